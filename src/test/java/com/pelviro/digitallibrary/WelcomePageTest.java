package com.pelviro.digitallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.pelviro.digitallibrary.main.MainFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

import testutil.Await;

@RunWith(RobolectricTestRunner.class)
public class WelcomePageTest {

    private static WelcomePage start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pelviro.digitallibrary");
        return Robolectric.buildActivity(WelcomePage.class, launcher).setup().get();
    }

    /** Lets the page's timer run out, then starts the screen it asked for, as Android would. */
    private static MainFragmentActivity next(WelcomePage welcome, int seconds) {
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
        guide.setCurrentItem(2);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.WelcomeproBarLoad).getVisibility());

        MainFragmentActivity main = next(welcome, 3);
        Await.until(() -> main.findViewById(R.id.v_bookshelfmainpager) != null
                && main.findViewById(R.id.v_bookshelfmainpager).findViewById(R.id.list_webview) != null);
        WebView shelf = main.findViewById(R.id.v_bookshelfmainpager).findViewById(R.id.list_webview);
        assertEquals("file:///android_asset/pages/bookshelf/bookshelf.html", Shadows.shadowOf(shelf).getLastLoadedUrl());
    }

    @Test
    public void secondStartGoesStraightThrough() {
        start();
        WelcomePage again = start();
        assertNull(again.findViewById(R.id.WelcomeViewPager));
        assertNotNull(next(again, 1));
    }
}
