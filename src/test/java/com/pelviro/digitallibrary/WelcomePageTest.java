/*
 * Robolectric tests of the launch screen. A first start shows a three-page guide and then opens
 * the main screen's bookshelf, and a later start skips the guide. A newer release found on a stub
 * server is downloaded through a simulated DownloadManager but not installed. start builds the
 * screen from the package's launcher intent, and next advances the main looper so the screen's
 * delayed start of MainFragmentActivity happens, then builds that activity from the captured
 * intent.
 */
package com.pelviro.digitallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.pelviro.digitallibrary.main.MainFragmentActivity;
import com.pelviro.digitallibrary.utils.ApkDownLoad;
import com.pelviro.digitallibrary.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import server.StubServer;
import testutil.Await;
import testutil.Library;

@RunWith(RobolectricTestRunner.class)
public class WelcomePageTest {

    private static WelcomePage start() {
        // Uses the launcher intent so the screen starts as it would from the home screen; setup
        // runs create, start and resume and makes it visible.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pelviro.digitallibrary");
        return Robolectric.buildActivity(WelcomePage.class, launcher).setup().get();
    }

    /** Lets the page's timer run out, then starts the screen it asked for, as Android would. */
    private static MainFragmentActivity next(WelcomePage welcome, int seconds) {
        // idleFor moves the paused looper's clock forward, running every task due within that many
        // seconds; getNextStartedActivity then takes the intent the screen recorded instead of
        // starting it.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Intent intent = Shadows.shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainFragmentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
    }

    @Test
    public void firstStartShowsTheGuideAndReachesTheBookshelf() throws Exception {
        WelcomePage welcome = start();
        ViewPager guide = welcome.findViewById(R.id.WelcomeViewPager);
        assertEquals(3, guide.getAdapter().getCount());
        // Moving to the last page, index 2 of 3, is what makes the loading bar visible.
        guide.setCurrentItem(2);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.WelcomeproBarLoad).getVisibility());

        // Three seconds covers the guide's timer. The bookshelf fragment and its web view are made
        // later, so the test waits for both.
        MainFragmentActivity main = next(welcome, 3);
        Await.until(() -> main.findViewById(R.id.v_bookshelfmainpager) != null
                && main.findViewById(R.id.v_bookshelfmainpager).findViewById(R.id.list_webview) != null);
        WebView shelf = main.findViewById(R.id.v_bookshelfmainpager).findViewById(R.id.list_webview);
        assertEquals("file:///android_asset/pages/bookshelf/bookshelf.html", Shadows.shadowOf(shelf).getLastLoadedUrl());
    }

    @Test
    public void secondStartGoesStraightThrough() {
        // The first start only makes the second one a later start; its screen is left as it is.
        start();
        WelcomePage again = start();
        // No guide pager is inflated on a later start, and one second is enough for its timer.
        assertNull(again.findViewById(R.id.WelcomeViewPager));
        assertNotNull(next(again, 1));
    }

    @Test
    public void newerReleaseIsOfferedAndDownloadedButItsUnsignedFileIsNotInstalled() throws Exception {
        StubServer server = Library.start();
        try {
            Library.login(server, "reader", "reader123");
            Application app = RuntimeEnvironment.getApplication();
            start();
            // The update check runs in the background, so the test waits for its toast before
            // reading the download id.
            Await.until(() -> "版本有更新,开始后台下载...".equals(ShadowToast.getTextOfLatestToast()));

            // The host's download manager fetches the link to the request's file and reports it done.
            long id = PreferencesUtils.getLong(app, ApkDownLoad.APK_DOWNLOAD_ID);
            DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            // The id kept in preferences is the one the screen got when it queued the download;
            // the shadow keeps the request so its link and destination can be checked.
            ShadowDownloadManager.ShadowRequest request = Shadows.shadowOf(Shadows.shadowOf(manager).getRequest(id));
            assertEquals(server.baseUrl() + "/files/app/DigitalLibrary.apk", request.getUri().toString());
            // The expected destination is the app name followed by apk, in an update folder of
            // external storage, exactly as the request names it.
            File apk = new File(Environment.getExternalStorageDirectory(), "update/" + app.getString(R.string.app_name) + "apk");
            assertEquals(apk.getPath(), request.getDestination().getPath());
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                // Fetches the stub server's file over HTTP and writes it to the destination, doing
                // the real download manager's part.
                Files.copy(in, apk.toPath());
            }
            // Marked successful before the broadcast, so any status query made on completion sees
            // a finished download.
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            // Delivers the completion broadcast to the app's receiver on the main looper.
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            // -1 shows the stored id was cleared once the download finished. The file stays, and
            // no installer or other activity is started for it.
            assertEquals(-1L, PreferencesUtils.getLong(app, ApkDownLoad.APK_DOWNLOAD_ID));
            assertTrue(apk.length() > 0);
            assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            Library.stop(server);
        }
    }
}
