/*
 * Robolectric tests of MainFragmentActivity's start against a stub server, which is started and
 * stopped around each test. A logged-in start logs in again with a new token, takes reading
 * progress from the server into the local book table and then builds the tabs. Two tests hold the
 * server back during that start. They check that Back shows the exit hint meanwhile, and that
 * leaving and returning still ends with the tabs built.
 */
package com.pelviro.digitallibrary.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.BookInfoDao;
import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.utils.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import server.StubServer;
import testutil.Await;
import testutil.Library;

@RunWith(RobolectricTestRunner.class)
public class MainSyncTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = Library.start();
    }

    @After
    public void stop() {
        Library.stop(server);
    }

    @Test
    public void loggedInStartLogsInAgainSyncsReadPagesThenBuildsTheTabs() throws Exception {
        Library.login(server, "reader", "reader123");
        String oldToken = new SysConfigDao(app).getUserToken();
        // Read on another device up to page 7 of book 2001, which is also on this shelf at page 0.
        Map<String, Object> progress = new HashMap<>();
        progress.put("bookId", "2001");
        progress.put("pageNum", "7");
        progress.put("maxPage", "12");
        progress.put("type", "pdf");
        // The reply's result must be "0" before the test goes on, so the server now holds page 7
        // for the book.
        assertEquals("0", HttpUtil.getMapData(app, "readBookSynchronize.action", progress).get("result"));
        ContentValues book = new ContentValues();
        book.put("bookId", "2001");
        book.put("bookName", "Little Prince (PDF)");
        book.put("fileType", "pdf");
        book.put("path", "");
        // Local page 0 is behind the server's 7, so the start has to move it forward.
        book.put("pageNum", 0);
        new BookInfoDao(app).add(book);

        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent(app, MainFragmentActivity.class)).setup().get();
        // The tabs appear only after the start's login and sync, so the test waits for the
        // bookshelf pager.
        Await.until(() -> main.findViewById(R.id.v_bookshelfmainpager) != null);

        assertNotNull(main.findViewById(R.id.menu_frame));
        // A new token shows the start logged in again rather than reusing the saved one.
        assertNotEquals(oldToken, new SysConfigDao(app).getUserToken());
        // Read back as the string "7", although it was stored as the int 0.
        assertEquals("7", new BookInfoDao(app).findOne("2001").get("pageNum"));
    }

    @Test
    public void backPressedWhileTheStartSyncRunsShowsTheExitHint() throws Exception {
        Library.login(server, "reader", "reader123");
        // A fresh start: no sliding menu has been built yet.
        MainFragmentActivity.sm = null;
        ActivityController<MainFragmentActivity> c;
        // A slow server: it answers the start's login only after Back is pressed.
        synchronized (Library.field(StubServer.class, server, "library")) {
            c = Robolectric.buildActivity(MainFragmentActivity.class, new Intent(app, MainFragmentActivity.class)).setup();
            // Back is pressed while the start is still waiting, before any tab exists.
            c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // Once the block is left the start completes, and the tabs are still built.
        Await.until(() -> c.get().findViewById(R.id.v_bookshelfmainpager) != null);
        // Torn down before stop() shuts the server.
        c.pause().stop().destroy();
    }

    @Test
    public void leavingWhileTheStartSyncRunsBuildsTheTabsOnReturn() throws Exception {
        Library.login(server, "reader", "reader123");
        ActivityController<MainFragmentActivity> c;
        // A slow server: the user leaves before it answers the start's login.
        synchronized (Library.field(StubServer.class, server, "library")) {
            c = Robolectric.buildActivity(MainFragmentActivity.class, new Intent(app, MainFragmentActivity.class)).setup();
            // Saving state and stopping while the login is pending puts the activity in the
            // background before the start's reply arrives.
            c.pause().saveInstanceState(new Bundle()).stop();
        }
        // The sliding menu's frame is built even while the activity is stopped.
        Await.until(() -> c.get().findViewById(R.id.menu_frame) != null);

        // The tabs are only built once the activity is back in the foreground.
        c.restart().start().resume();
        Await.until(() -> c.get().findViewById(R.id.v_bookshelfmainpager) != null);
        c.pause().stop().destroy();
    }
}
