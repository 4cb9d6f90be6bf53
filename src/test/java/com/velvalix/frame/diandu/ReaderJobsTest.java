/*
 * Drives the point-read reader through its own buttons, on textbooks that the download manager
 * fetches from a stub server. Each test downloads a book and waits until it counts as downloaded.
 * It then opens the book from a blank host activity through the view manager and builds each next
 * screen from the intent the previous screen started. A Robolectric create listener collects every
 * media player made during a test, and playing() reports the file of whichever one has started.
 * The teardown resets the static pad flag and channel in AppConfig, so a change made in one test
 * does not carry into the next.
 */
package com.velvalix.frame.diandu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.velvalix.frame.diandu.activity.EvaluateActivity;
import com.velvalix.frame.diandu.activity.GuideReadActivity;
import com.velvalix.frame.diandu.activity.MathVideoListActivity;
import com.velvalix.frame.diandu.activity.PRPlayerActivity;
import com.velvalix.frame.diandu.activity.PRViewActivity;
import com.velvalix.frame.diandu.bean.BookList;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.evaluate.EvaluateActivityHD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.StubServer;
import testutil.Await;
import testutil.Library;
import testutil.Textbooks;

/** Jobs of the point-read reader, from its own buttons, on textbooks downloaded from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {
    private StubServer server;
    /**
     * Synchronized because players can be created off the test thread. playing() iterates it
     * inside a synchronized block, which a synchronized list requires for iteration.
     */
    private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());

    @Before
    public void start() throws Exception {
        server = Library.start();
        PRSDKManager.getInstance().init(RuntimeEnvironment.getApplication(), "ak1");
        // Gives Robolectric's StatFs shadow block counts for the book directory, so a free-space
        // query there sees nonzero sizes.
        ShadowStatFs.registerStats(AppConfig.bookDir, 100000, 100000, 100000);
        // preparing takes 1 ms of the looper's clock, as it takes time on a device
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 1));
        // Keeps every created player's shadow, so playing() can look for one in the STARTED state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void stop() {
        Library.stop(server);
        // Restores the phone defaults that the evaluation test changes.
        AppConfig.isPad = false;
        AppConfig.channel = null;
    }

    private static BookList.TextbooksBean downloaded(String bookId) throws Exception {
        BookList.TextbooksBean book = Textbooks.get("u1001", bookId);
        // The download runs in the background, so the wait polls isDownloaded until it turns true.
        PRDownloaderManager.getInstance().download(book);
        Await.until(() -> PRDownloaderManager.getInstance().isDownloaded(book));
        return book;
    }

    /** Opens the book as the app does and waits until its pages are loaded. */
    private static ActivityController<PRViewActivity> open(BookList.TextbooksBean book) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // openBook only starts the reader from the host. Robolectric does not launch started
        // activities itself, so the reader is built from the intent that started() picks up.
        PRViewManager.getInstance().openBook(host, book, true);
        ActivityController<PRViewActivity> reader = Robolectric.buildActivity(PRViewActivity.class, started(host)).setup();
        // Loaded means the loading overlay is gone and the preview list has at least one page.
        Await.until(() -> reader.get().findViewById(R.id.read_load_res_rel).getVisibility() == View.GONE
                && ((RecyclerView) reader.get().findViewById(R.id.rclv_preview)).getAdapter().getItemCount() > 0);
        return reader;
    }

    private static Intent started(Activity from) throws Exception {
        // A one-element array lets the lambda hand the intent back out, since a captured local
        // must be effectively final.
        Intent[] next = new Intent[1];
        // The assignment inside the condition both polls for the intent and keeps it.
        Await.until(() -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Taps a button of the reader until it starts a screen: the reader drops taps less than 666 ms apart. */
    private static Intent tap(Activity reader, int button) throws Exception {
        Intent[] next = new Intent[1];
        // Clicks again on each poll only while nothing has started; once an intent appears, no
        // further click is sent.
        Await.until(() -> {
            next[0] = Shadows.shadowOf(reader).getNextStartedActivity();
            if (next[0] == null) {
                reader.findViewById(button).performClick();
            }
            return next[0] != null;
        });
        return next[0];
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Fails early if the previous screen started a different activity from the one expected.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The file the started media player plays, or null, after 10 ms more of the looper's clock. */
    private String playing() throws Exception {
        // Advances the main looper by 10 ms. Preparing takes 1 ms under the media info provider
        // from setup, so a player prepared before this call has time to reach STARTED.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        // The path a DataSource holds is read through its declared field dataSource by reflection.
        Field source = DataSource.class.getDeclaredField("dataSource");
        source.setAccessible(true);
        synchronized (players) {
            for (ShadowMediaPlayer player : players) {
                // Returns the first started player's file. When none has started it returns null,
                // so callers keep polling.
                if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                    return (String) source.get(player.getDataSource());
                }
            }
        }
        return null;
    }

    @Test
    public void aSecondBookOpensAfterTheFirstIsClosed() throws Exception {
        // The first reader goes through pause, stop and destroy before the second book is opened,
        // so the second opening happens with the first fully closed.
        open(downloaded("1001")).pause().stop().destroy();
        BookList.TextbooksBean second = downloaded("1002");
        PRViewActivity reader = open(second).get();
        assertEquals("小学英语 三年级下册 三年级下册", ((TextView) reader.findViewById(R.id.tv_catalog_title)).getText().toString());
        // Book 1002 is expected to show two page previews.
        assertEquals(2, ((RecyclerView) reader.findViewById(R.id.rclv_preview)).getAdapter().getItemCount());
    }

    @Test
    public void theVideoButtonPlaysTheMathVideoOnItsSignedAddress() throws Exception {
        // on Wi-Fi the player starts without asking
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Opens book 2001 and taps the reader's video menu button.
        PRViewActivity reader = open(downloaded("2001")).get();
        MathVideoListActivity list = open(MathVideoListActivity.class, tap(reader, R.id.rl_menu_video));
        RecyclerView videos = list.findViewById(R.id.rclv_math_videos);
        // page 1's two videos
        assertEquals(2, videos.getAdapter().getItemCount());
        // Clicking the first video's icon starts the player screen.
        videos.getChildAt(0).findViewById(R.id.iv_video_icon).performClick();
        PRPlayerActivity player = open(PRPlayerActivity.class, started(list));
        VideoView view = (VideoView) ((ViewGroup) player.findViewById(R.id.video_player)).getChildAt(0);
        String[] address = new String[1];
        // Polls until the VideoView has been given a URI.
        Await.until(() -> (address[0] = Shadows.shadowOf(view).getVideoURIString()) != null);
        // The signed address must return 200; with "&t=" and everything after it cut off, the stub
        // must refuse the same address with 403.
        assertEquals(200, status(address[0]));
        // the stub serves the video on VideoUrlLoader's signed address only
        assertEquals(403, status(address[0].replaceAll("&t=.*", "")));
    }

    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // getResponseCode returns a 4xx status without throwing, unlike reading the body. The
            // connection is closed in finally either way.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void theEvaluationButtonPlaysTheModelAudioOnPhoneAndPad() throws Exception {
        BookList.TextbooksBean book = downloaded("1001");
        // The downloaded model audio is read first, so the comparison below proves the played file
        // has the same bytes wherever the evaluation stored it.
        byte[] model = Files.readAllBytes(new File(AppConfig.bookDir, "pub_cloud/52/1001/audio/1001_p1_1.mp3").toPath());
        PRViewActivity reader = open(book).get();
        // phone: the guide of page 1's one group, then the evaluation, which fetches the audio
        GuideReadActivity guide = open(GuideReadActivity.class, tap(reader, R.id.rl_menu_test));
        // start_read is clicked on each poll until the guide is finishing; the screen it started
        // is then expected to be the evaluation.
        Await.until(() -> {
            guide.findViewById(R.id.start_read).performClick();
            return guide.isFinishing();
        });
        open(EvaluateActivity.class, started(guide));
        String[] file = new String[1];
        // Waits until some player reaches STARTED.
        Await.until(() -> (file[0] = playing()) != null);
        assertTrue(file[0], file[0].endsWith("/1001_p1_1.mp3"));
        assertArrayEquals(model, Files.readAllBytes(new File(file[0]).toPath()));
        // pad: the evaluation plays the downloaded book's audio
        players.clear();
        // players is cleared first so the phone evaluation's player cannot be reported. With the
        // pad flag set, the same menu button is expected to start EvaluateActivityHD.
        AppConfig.isPad = true;
        open(EvaluateActivityHD.class, tap(reader, R.id.rl_menu_test));
        Await.until(() -> (file[0] = playing()) != null);
        assertTrue(file[0], file[0].endsWith("/1001_p1_1.mp3"));
        assertArrayEquals(model, Files.readAllBytes(new File(file[0]).toPath()));
    }
}
