/*
 * Drives SubpageActivity under Robolectric against the stub library server. Each test opens the
 * page on a relative URL, takes the WebView's "ycan" JavaScript interface and calls it the way the
 * page script would. The portrait test chains activity results: it reads each started intent,
 * feeds a result back, and reads the next one, from pick or camera through crop to upload. The
 * upload is then awaited through SysConfigDao. start must run before open so that the server and
 * the mounted external storage exist, and stop closes any opened page before the server stops.
 */
package com.pelviro.digitallibrary.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.utils.JavaScriptUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import server.StubServer;
import testutil.Await;
import testutil.Library;

/** Sub-pages: the settings page's new portrait, the loading animation over a page. */
@RunWith(RobolectricTestRunner.class)
public class SubpageActivityTest {
    /**
     * Started fresh for each test in start and stopped in stop.
     */
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by open, so it stays null in a test that never opens a page, which is why stop
     * checks it.
     */
    private ActivityController<SubpageActivity> page;

    @Before
    public void start() throws Exception {
        server = Library.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stop() {
        // A closed page stops taking the player's events.
        if (page != null) {
            // The lifecycle steps run in order, and the page is closed before the server it loads
            // from is stopped.
            page.pause().stop().destroy();
        }
        Library.stop(server);
    }

    /** The page as the bridge's openSubpage starts it. */
    private SubpageActivity open(String url) {
        // setup runs create, start and resume, so the WebView and its registered interface exist
        // when this returns; the URL travels under the extra key subpageurl.
        page = Robolectric.buildActivity(SubpageActivity.class, new Intent(app, SubpageActivity.class)
                .putExtra("subpageurl", url)).setup();
        return page.get();
    }

    private static JavaScriptUtil ycan(WebView webView) {
        // The shadow returns whatever object the activity registered under the name ycan, cast
        // here to JavaScriptUtil.
        return (JavaScriptUtil) Shadows.shadowOf(webView).getJavascriptInterface("ycan");
    }

    private static void jpeg(File file) throws Exception {
        // ImageIO.write to a file whose directory is missing would fail, so the parent directories
        // are created first.
        file.getParentFile().mkdirs();
        // Writes a blank 300x200 RGB JPEG, enough for the crop and upload steps to handle as a
        // real image.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    @Test
    public void theSettingsPageTakesOrPicksAPortraitWhichIsCroppedAndUploaded() throws Exception {
        // The portrait upload runs for a logged-in reader.
        Library.login(server, "reader", "reader123");
        WebView webView = (WebView) open("/my/mySet.html").findViewById(R.id.list_webview);
        ShadowActivity screen = Shadows.shadowOf(page.get());

        // From the album: the picked image goes to the crop.
        ycan(webView).choosePhoto();
        // Each call consumes the earliest queued start, so later calls see the crop and camera
        // intents in turn.
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Hands the picked URI back to the activity as the result of the pick's own intent.
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        // The crop is started with request code 3 and the camera with 2, and the crop keeps the
        // picked URI as its data.
        assertEquals(3, crop.requestCode);
        assertEquals(picked, crop.intent.getData());

        // With the camera: its photo goes to the crop through the app's FileProvider.
        ycan(webView).takePhoto();
        ShadowActivity.IntentForResult camera = screen.getNextStartedActivityForResult();
        assertEquals(2, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No camera runs, so the test writes the photo itself into the app's file directory, named
        // by the last segment of the FileProvider URI given as output.
        File photo = new File(new SysSettingDao(app).getFileDir(), output.getLastPathSegment());
        jpeg(photo);
        // Null data: a camera result leaves its image in the EXTRA_OUTPUT file rather than in a
        // returned intent.
        screen.receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop = screen.getNextStartedActivityForResult();
        assertEquals("com.pelviro.digitallibrary.fileprovider", crop.intent.getData().getAuthority());
        // The bitwise check requires read permission on the content URI to be granted to the crop
        // activity.
        assertTrue((crop.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The crop writes its result; the portrait is uploaded and becomes the user's.
        jpeg(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        screen.receiveResult(crop.intent, Activity.RESULT_OK, null);
        // The upload runs off the test thread, so the config is polled until its portrait value
        // ends in .jpg.
        Await.until(() -> new SysConfigDao(app).findOne().get("portrait").toString().endsWith(".jpg"));
        String portrait = new SysConfigDao(app).findOne().get("portrait").toString();
        assertTrue(portrait.startsWith(server.baseUrl()));
        try (InputStream in = new URL(portrait).openStream()) {
            // The bytes served at the portrait URL must equal the local portrait.jpg, so the
            // uploaded file is the cropped one.
            assertArrayEquals(Files.readAllBytes(new File(new SysSettingDao(app).getFileDir(), "portrait.jpg").toPath()), in.readAllBytes());
        }
        // The page is told of the new portrait through a javascript: URL loaded into the WebView.
        assertTrue(Shadows.shadowOf(webView).getLastLoadedUrl().startsWith("javascript:changePhoto("));
        // The camera's photo is removed once the crop result has been handled.
        assertFalse(photo.exists());
    }

    @Test
    public void aPageShowsItsLoadingAnimationUntilItHasLoaded() throws Exception {
        WebView webView = (WebView) open("/my/mySet.html").findViewById(R.id.list_webview);
        // The cover and its animated image are found by fixed ids inside the WebView.
        View cover = webView.findViewById(0x1a00001);
        AnimationDrawable frames = (AnimationDrawable) cover.findViewById(0x1a00002).getBackground();
        assertEquals(View.GONE, cover.getVisibility());

        // What common/ycan.js calls as the page starts and once its onload has run.
        ycan(webView).startAnimation();
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertTrue(frames.isRunning());
        // Hiding happens asynchronously after this call, hence the wait before checking that the
        // frames stopped.
        ycan(webView).stopAnimation("file:///android_asset/pages/my/mySet.html");
        Await.until(() -> cover.getVisibility() == View.GONE);
        assertFalse(frames.isRunning());
    }
}
