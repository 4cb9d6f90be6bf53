/*
 * Checks how SearchPageActivity handles the reader's close events posted on the default EventBus.
 * uploads counts syncUsedData requests from HttpUtil's log lines, so the first test can show that
 * a screen destroyed before the event adds no second upload. The second test drops all networks
 * and expects the page from the CloseInfo to be written to a book row seeded with readpage -1.
 */
package com.pelviro.digitallibrary.main.digitallibrary;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.pelviro.digitallibrary.data.dao.BaseDianDuBookInfoDao;
import com.velvalix.frame.diandu.bean.CloseInfo;
import com.velvalix.frame.diandu.bean.PlayTrackInfo;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import server.StubServer;
import testutil.Await;
import testutil.Library;

@RunWith(RobolectricTestRunner.class)
public class SearchPageActivityTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = Library.start();
    }

    @After
    public void stop() {
        Library.stop(server);
    }

    /** Opens the search page as the bookshelf's search icon does. */
    private static ActivityController<SearchPageActivity> openSearch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchPageActivity.class);
        // The extras viewindex 3 and type 1 are the ones the bookshelf's search icon passes.
        intent.putExtra("viewindex", 3);
        intent.putExtra("type", 1);
        return Robolectric.buildActivity(SearchPageActivity.class, intent).setup();
    }

    /** The syncUsedData requests HttpUtil has answered, as it logs them. */
    private static int uploads() {
        int count = 0;
        // Counts only HttpUtil log lines that start with "request path is" and mention
        // syncUsedData; other lines under that tag are ignored.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HttpUtil")) {
            if (item.msg.startsWith("request path is") && item.msg.contains("syncUsedData")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void readerCloseUploadsOnceFromTheOpenScreenNotFromOneClosedBefore() throws Exception {
        Library.login(server, "reader", "reader123");
        Library.activatePointRead();
        // The first screen goes through its whole lifecycle and is destroyed before the second
        // opens, so only the open screen may upload on the close event.
        openSearch().pause().stop().destroy();
        openSearch();

        // what the reader posts when it closes
        CloseInfo close = new CloseInfo();
        close.pageIndex = 1;
        close.readingTime = 90;
        close.title = "小学英语 三年级上册";
        close.unit = "Unit 1 Hello";
        EventBus.getDefault().post(close);
        Await.until(() -> uploads() > 0);
        // After the first upload appears, a one-second pause gives a late second upload time to be
        // logged before the count must be exactly 1.
        Thread.sleep(1000);
        assertEquals(1, uploads());
    }

    @Test
    public void readerClosedOfflineKeepsThePageItWasOn() throws Exception {
        Library.login(server, "reader", "reader123");
        Library.activatePointRead();
        BaseDianDuBookInfoDao rows = new BaseDianDuBookInfoDao(RuntimeEnvironment.getApplication());
        ContentValues row = new ContentValues();
        row.put("bookid", "1001");
        row.put("bookname", "1001");
        row.put("iconurl", "");
        // Seeded as -1 so that the 7 asserted below can only come from the close event.
        row.put("readpage", -1);
        rows.add(row);
        ActivityController<SearchPageActivity> search = openSearch();
        // Removing all networks from the connectivity manager's shadow puts the screen in the
        // offline case.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).clearAllNetworks();

        // what the reader posts when it closes: its tracks, then the page it was on
        PlayTrackInfo tracks = new PlayTrackInfo();
        tracks.setBook_id("1001");
        // The tracks naming book 1001 are posted before the close, in the order the reader posts
        // them.
        EventBus.getDefault().post(tracks);
        CloseInfo close = new CloseInfo();
        close.pageIndex = 7;
        close.title = "小学英语 三年级上册";
        close.unit = "Unit 1 Hello";
        EventBus.getDefault().post(close);
        // Read back straight after the posts, the stored page compares as the string "7".
        assertEquals("7", rows.findDataByBookid("1001").get("readpage").toString());
        // Closed here because stop only stops the server.
        search.pause().stop().destroy();
    }
}
