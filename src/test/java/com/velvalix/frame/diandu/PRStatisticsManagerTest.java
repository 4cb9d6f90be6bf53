/*
 * Checks the usage statistics manager and the event logger. Running time is saved in milliseconds
 * and reported in whole seconds, as a JSON string whose data array holds one object per day;
 * clearing it leaves an empty string. Screen time is measured on a real video list activity across
 * a pause and a resume. Logged events are cached in a local database table and uploaded as one
 * batch on the thirtieth event, after which the table must be empty.
 */
package com.velvalix.frame.diandu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.velvalix.frame.analytics.core.EventLogger;
import com.velvalix.frame.cache.BigDataDbHelper;
import com.velvalix.frame.diandu.activity.MathVideoListActivity;
import com.velvalix.frame.diandu.bean.Knowledges;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import server.StubServer;
import testutil.Await;
import testutil.Library;

@RunWith(RobolectricTestRunner.class)
public class PRStatisticsManagerTest {

    @Test
    public void runningTimeAddsUpInWholeSecondsPerDayUntilCleared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PRStatisticsManager statistics = PRStatisticsManager.getInstance();
        // Worked numbers: 61500 ms and 1999 ms give 62 below. That is 61 plus 1, so each save is
        // cut to whole seconds before the days' totals are added; adding first would give 63499
        // ms, or 63.
        statistics.saveAppTime(app, 61500);
        statistics.saveAppTime(app, 1999);

        JSONObject day = new JSONObject(statistics.getStatisString(app)).getJSONArray("data").getJSONObject(0);
        assertEquals(62, day.getInt("app_duration"));

        statistics.clearTime(app);
        // After clearTime the statistics string is empty, not JSON with an empty data array.
        assertEquals("", statistics.getStatisString(app));
    }

    @Test
    public void screenTimeIsTheTimeOnScreenAcrossAPauseAndResume() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MathVideoListActivity.start(host, new ArrayList<Knowledges>(), "知识讲解", 1);
        ActivityController<MathVideoListActivity> screen = Robolectric.buildActivity(MathVideoListActivity.class,
                Shadows.shadowOf(host).getNextStartedActivity()).setup();
        // the screen reads the wall clock: about a second on screen, a pause, another second
        Thread.sleep(1100);
        // Pausing ends the first interval on screen and resuming starts the second. The gap
        // between them is near zero, so two waits of 1.1 s are expected to give 2 whole seconds.
        screen.pause().resume();
        Thread.sleep(1100);
        screen.pause();

        JSONObject day = new JSONObject(PRStatisticsManager.getInstance().getStatisString(app)).getJSONArray("data").getJSONObject(0);
        assertEquals(2, day.getInt("app_duration"));
    }

    @Test
    public void thirtiethEventUploadsTheBatchAndEmptiesTheCache() throws Exception {
        StubServer server = Library.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            EventLogger.init(app, "ak1", "", "", false);
            // Empties the cache table first, so rows left from earlier runs in the same database
            // cannot throw off the count of 29 below.
            BigDataDbHelper.getInstance(app).execSql("delete from datainfo");
            for (int i = 0; i < 29; i++) {
                EventLogger.logEvent("open", "book" + i);
            }
            // After 29 events every row is cached and nothing has been sent yet.
            Await.until(() -> BigDataDbHelper.getInstance(app).query("select * from datainfo", null).size() == 29);
            assertTrue(server.collected().isEmpty());

            EventLogger.logEvent("open", "book29");
            Await.until(() -> server.collected().size() == 1);
            // The batch arrives as one body with one line per event, so the thirtieth event sends
            // all 30.
            assertEquals(30, server.collected().get(0).trim().split("\n").length);
            Await.until(() -> BigDataDbHelper.getInstance(app).query("select * from datainfo", null).isEmpty());
        } finally {
            // This test starts its own server, so it is stopped in finally even when an assertion
            // fails.
            Library.stop(server);
        }
    }
}
