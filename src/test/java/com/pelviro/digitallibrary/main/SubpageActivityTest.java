package com.pelviro.digitallibrary.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.utils.JavaScriptUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import server.StubServer;
import testutil.Await;
import testutil.Library;

/** Sub-pages: the loading animation over a page. */
@RunWith(RobolectricTestRunner.class)
public class SubpageActivityTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = Library.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stop() {
        Library.stop(server);
    }

    /** The page as the bridge's openSubpage starts it. */
    private SubpageActivity open(String url) {
        return Robolectric.buildActivity(SubpageActivity.class, new Intent(app, SubpageActivity.class)
                .putExtra("subpageurl", url)).setup().get();
    }

    private static JavaScriptUtil ycan(WebView webView) {
        return (JavaScriptUtil) Shadows.shadowOf(webView).getJavascriptInterface("ycan");
    }

    @Test
    public void aPageShowsItsLoadingAnimationUntilItHasLoaded() throws Exception {
        WebView webView = (WebView) open("/my/mySet.html").findViewById(R.id.list_webview);
        View cover = webView.findViewById(0x1a00001);
        AnimationDrawable frames = (AnimationDrawable) cover.findViewById(0x1a00002).getBackground();
        assertEquals(View.GONE, cover.getVisibility());

        // What common/ycan.js calls as the page starts and once its onload has run.
        ycan(webView).startAnimation();
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertTrue(frames.isRunning());
        ycan(webView).stopAnimation("file:///android_asset/pages/my/mySet.html");
        Await.until(() -> cover.getVisibility() == View.GONE);
        assertFalse(frames.isRunning());
    }
}
