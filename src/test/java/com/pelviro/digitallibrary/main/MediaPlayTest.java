/*
 * Robolectric tests of media playback started from the media detail page. Audio plays through
 * MediaService, reached via the static MediaServiceControl.mediaBinder, and video through
 * VideoPlayActivity. files writes a media and its file rows as a download would and tells
 * ShadowMediaPlayer which files are playable. playFromPage opens the page and calls its playMedia
 * bridge method, control sends the audio.control broadcast, and sent and lastState read back the
 * app's broadcasts. Results are checked through the binder, broadcasts, notifications, toasts and
 * the times remembered in MediaDao.
 */
package com.pelviro.digitallibrary.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.MediaInfoDao;
import com.pelviro.digitallibrary.utils.JavaScriptUtil;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ycan.ycanmediaplay.Func;
import ycan.ycanmediaplay.MediaDao;
import ycan.ycanmediaplay.MediaService;
import ycan.ycanmediaplay.MediaServiceControl;
import ycan.ycanmediaplay.VideoPlayActivity;

import server.StubServer;
import testutil.Await;
import testutil.Library;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayTest {
    /**
     * Prefix of the app's broadcast actions, such as audio.control, audio.state and
     * audio.synctime.
     */
    private static final String PREFIX = "com.pelviro.digitallibrary.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The app keeps one database helper per process, so each test uses media ids of its own. */
    private final String mediaId = String.valueOf(System.nanoTime() % 1000000000L);
    /**
     * File ids are built from the media id, so they are just as distinct per test; with three
     * entries here, files() takes at most three durations.
     */
    private final ArrayList<String> fileIds = new ArrayList<>(Arrays.asList(mediaId + "1", mediaId + "2", mediaId + "3"));
    private final ArrayList<String> titles = new ArrayList<>(Arrays.asList("A", "B", "C"));
    /**
     * Every activity a test builds, so tearDown can destroy those still alive.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Only the first test starts a server, hence the null check in tearDown.
     */
    private StubServer server;

    @Before
    public void freshProcess() {
        MediaServiceControl.mediaBinder = null; // no service has connected yet
    }

    @After
    public void tearDown() {
        // The notification's stop: the page frees the service and closes.
        app.sendBroadcast(new Intent(app.getPackageName()).putExtra("status", "stop"));
        // Runs what the stop broadcast posted before any screen is destroyed.
        idle(0);
        for (ActivityController<?> screen : screens) {
            // A video screen may already have been destroyed by its test, so it is not destroyed
            // again.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        if (server != null) {
            Library.stop(server);
        }
    }

    private static void idle(long millis) {
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        // Moves the clock forward by millis, running the tasks due by then, and idle() then runs
        // anything those tasks posted for now; idle(0) only drains what is due.
        looper.idleFor(Duration.ofMillis(millis));
        looper.idle();
    }

    /**
     * The media and its files as their download saved them; per file its length in ms, 0 for a file
     * the player cannot open, null for one not downloaded.
     */
    private ArrayList<String> files(String type, Integer... durations) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        MediaInfoDao infos = new MediaInfoDao(app);
        ContentValues media = new ContentValues();
        media.put("mediaId", mediaId);
        // For example, files("audio", 60000, null) records a 60 s <id>_0.mp3 and lists <id>_1.mp3
        // without creating it.
        media.put("parentId", -1);
        media.put("type", type);
        infos.add(media);
        for (int i = 0; i < durations.length; i++) {
            File f = new File(app.getFilesDir(), mediaId + "_" + i + ("audio".equals(type) ? ".mp3" : ".mp4"));
            if (durations[i] != null) {
                f.createNewFile();
                // An empty file gets no MediaInfo, so the shadow player has nothing to open it
                // with; a positive duration registers that length with no preparation delay.
                if (durations[i] > 0) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(durations[i], 0));
                }
            }
            // The path is listed even when no file was created, so the list still has an entry to
            // step to.
            paths.add(f.getPath());
            ContentValues row = new ContentValues();
            row.put("mediaId", fileIds.get(i));
            row.put("parentId", mediaId);
            row.put("mediaIndex", i);
            // Starts at 0; the first test checks that playback changes it to "60" for a 60000 ms
            // file.
            row.put("duration", 0);
            row.put("title", titles.get(i));
            row.put("path", f.getPath());
            infos.add(row);
        }
        return paths;
    }

    private ActivityController<SubpageActivity> openPage() {
        ActivityController<SubpageActivity> page = Robolectric.buildActivity(SubpageActivity.class,
                new Intent(app, SubpageActivity.class).putExtra("subpageurl", "/bookshelf/mediaDetail.html")).setup();
        screens.add(page);
        return page;
    }

    /** The media page is open and a file of its list is tapped (ycan.playMedia). */
    private SubpageActivity playFromPage(int index) {
        SubpageActivity page = openPage().get();
        // The bridge is built directly around the page's WebView instead of being called from
        // script, and idle(100) lets what playMedia posted run.
        new JavaScriptUtil(page, page.findViewById(com.pelviro.digitallibrary.R.id.list_webview)).playMedia(mediaId, index);
        idle(100);
        return page;
    }

    private void control(int type) {
        // Type 1 moves to the next file, 2 to the previous one and 0 pauses, as the first test
        // shows.
        app.sendBroadcast(new Intent(PREFIX + "audio.control").putExtra("type", type));
        idle(100);
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        // All broadcasts the app has sent, in order; matching on the full action keeps only the
        // wanted kind.
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
            if ((PREFIX + action).equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    private Intent lastState() {
        List<Intent> states = sent("audio.state");
        // The newest audio.state; get throws when none has been sent.
        return states.get(states.size() - 1);
    }

    private static long saved(String path) {
        return new MediaDao(RuntimeEnvironment.getApplication()).getMedia(path).getTime();
    }

    private int notifications() {
        // Counts the notifications that the shadow NotificationManager currently shows.
        return Shadows.shadowOf(app.getSystemService(NotificationManager.class)).size();
    }

    @Test
    public void aFirstPlayShowsItsNotificationSavesItsLengthSyncsProgressAndControlsThePlayer() throws Exception {
        // Only this test logs in, so the playback report reaches the server and can be checked at
        // the end.
        server = Library.start();
        Library.login(server, "reader", "reader123");
        ArrayList<String> paths = files("audio", 60000, 30000);
        playFromPage(0);
        MediaService.MediaBinder player = MediaServiceControl.mediaBinder;
        assertTrue(player.isplaying());
        assertEquals(1, notifications());
        // The length is saved when the file opens, before any progress is made.
        assertEquals(60000, new MediaDao(app).getMedia(paths.get(0)).getLength());
        // The service's progress thread ticks once a second, in real time; the player's clock follows.
        for (int i = 0; i < 10 && (i < 3 || sent("audio.synctime").isEmpty() || saved(paths.get(0)) == 0); i++) {
            Thread.sleep(1100);
            idle(1000);
        }
        // The first progress report is for file A, with its 60000 ms length.
        Intent progress = sent("audio.synctime").get(0);
        assertEquals(fileIds.get(0), progress.getStringExtra("mediaFileId"));
        assertEquals(60000, progress.getLongExtra("mediaTotalTime", 0));
        long position = saved(paths.get(0));
        assertTrue(position > 0);
        // The file row's duration is kept in seconds, so 60000 ms becomes "60".
        assertEquals("60", new MediaInfoDao(app).findMediaFile(mediaId, fileIds.get(0)).get("duration"));
        // The server records playback of this file asynchronously, so the test waits for it.
        Await.until(() -> server.playback("1001", fileIds.get(0)) != null);

        control(1);
        assertTrue(player.isplaying());
        assertEquals("B", lastState().getStringExtra("fileName"));
        // Previous goes back to A, which resumes at or after its remembered position.
        control(2);
        assertEquals("A", lastState().getStringExtra("fileName"));
        assertTrue(player.getCurrentPosition() >= position); // resumed where A was left
        control(0);
        assertFalse(player.isplaying());
        assertEquals(0, lastState().getIntExtra("type", -1));
    }

    @Test
    public void aSecondTapOnTheListLeavesTheNotificationsNextOneFileOn() throws Exception {
        files("audio", 60000, 30000, 20000);
        SubpageActivity page = playFromPage(0);
        // Tapping the playing file again must not move the list position.
        new JavaScriptUtil(page, page.findViewById(R.id.list_webview)).playMedia(mediaId, 0);
        idle(100);
        app.sendBroadcast(new Intent(app.getPackageName()).putExtra("status", "next"));
        idle(100);
        // Next from A lands on B, not C, so the second tap did not advance the index.
        assertEquals("B", lastState().getStringExtra("fileName"));
    }

    @Test
    public void aFileThePlayerCannotOpenEndsInTheEnginesErrorAndTheNextOnePlays() throws Exception {
        ArrayList<String> paths = files("audio", 0, 30000);
        playFromPage(0);
        MediaService.MediaBinder player = MediaServiceControl.mediaBinder;
        assertEquals(7, player.playstatus()); // libVLC's error state: nothing opened, nothing saved
        assertFalse(player.isplaying());
        assertEquals(0, notifications());
        // A length of 0 is what a file that never opened leaves behind.
        assertEquals(0, new MediaDao(app).getMedia(paths.get(0)).getLength());
        // Next skips to the playable second file, which then records its 30000 ms length.
        control(1);
        assertTrue(player.isplaying());
        assertEquals(30000, new MediaDao(app).getMedia(paths.get(1)).getLength());
    }

    @Test
    public void nextToAFileNotDownloadedAndPrevBeforeTheFirstKeepTheCurrentFile() throws Exception {
        files("audio", 60000, null);
        playFromPage(0);
        // Next points at the file never created, so it shows the same toast as VideoPlayActivity's
        // missing-file case while the current file keeps playing.
        control(1);
        assertEquals("\u5f53\u524d\u6587\u4ef6\u4e0d\u5b58\u5728,\u8bf7\u5148\u4e0b\u8f7d", ShadowToast.getTextOfLatestToast());
        // Previous from the first file shows a different toast and stays on A.
        control(2);
        assertEquals("\u5df2\u64ad\u653e\u5230\u7b2c\u4e00\u9996", ShadowToast.getTextOfLatestToast());
        control(1);
        assertEquals("\u5f53\u524d\u6587\u4ef6\u4e0d\u5b58\u5728,\u8bf7\u5148\u4e0b\u8f7d", ShadowToast.getTextOfLatestToast());
        // After all three controls, A still plays and is the last file reported.
        assertTrue(MediaServiceControl.mediaBinder.isplaying());
        assertEquals("A", lastState().getStringExtra("fileName"));
    }

    @Test
    public void aFilePlayedToItsLastSecondStartsAgainFromTheBeginning() throws Exception {
        ArrayList<String> paths = files("audio", 60000, 30000);
        // AddMediaToDao creates the MediaDao rows, so a time can be saved before playing.
        new Func(app).AddMediaToDao("audio", paths, titles, titles, mediaId, fileIds);
        MediaDao dao = new MediaDao(app);
        // 59500 of 60000 ms is within the last second, so the file counts as played to its end.
        dao.updateMedia(paths.get(0), MediaDao.mediaColumn.MEDIA_TIME, 59500L);
        playFromPage(0);
        assertEquals(60000, dao.getMedia(paths.get(0)).getLength()); // opened: the length is known
        // The player starts near 0 instead of seeking to 59500.
        assertTrue(MediaServiceControl.mediaBinder.getCurrentPosition() < 1000);
    }

    @Test
    public void leavingThePageStopsItsPlayerEvents() {
        ActivityController<SubpageActivity> page = openPage();
        page.pause().stop().destroy();
        // Destroying the page unregisters it from the default EventBus.
        assertFalse(EventBus.getDefault().isRegistered(page.get()));
    }

    /** The page hands a video to VideoPlayActivity, which reports through the app's LibHttpOperate. */
    private ActivityController<VideoPlayActivity> video(int index) {
        // On a video entry the page starts VideoPlayActivity; the screen is built from that
        // recorded intent and tracked for tearDown.
        Intent started = Shadows.shadowOf(playFromPage(index)).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<VideoPlayActivity> screen = Robolectric.buildActivity(VideoPlayActivity.class, started).setup();
        screens.add(screen);
        return screen;
    }

    private static VideoView prepare(VideoPlayActivity screen) {
        // The content view's first child is onCreate's FrameLayout, and that layout's first child
        // is the VideoView.
        VideoView view = (VideoView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Sets what getDuration returns, then fires the prepared listener by hand; onPrepared
        // ignores its player argument, so null is passed.
        Shadows.shadowOf(view).setDuration(20000);
        Shadows.shadowOf(view).getOnPreparedListener().onPrepared(null);
        return view;
    }

    @Test
    public void aVideoPlaysToItsEndAndIsReported() throws Exception {
        ArrayList<String> paths = files("video", 20000);
        ActivityController<VideoPlayActivity> screen = video(0);
        ShadowVideoView shadow = Shadows.shadowOf(prepare(screen.get()));
        // onPrepared has started the video.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        shadow.getOnCompletionListener().onCompletion(null);
        Intent progress = sent("audio.synctime").get(sent("audio.synctime").size() - 1);
        // Completion reports the end as both the current and the total time, 20000 ms.
        assertEquals(20000, progress.getLongExtra("mediaCurrTime", 0));
        assertEquals(20000, progress.getLongExtra("mediaTotalTime", 0));
        // Type 2 is the stop that completion reports.
        assertEquals(2, lastState().getIntExtra("type", -1));
        assertTrue(screen.get().isFinishing());
        // The saved time is the full duration, which makes the next start begin at 0.
        assertEquals(20000, saved(paths.get(0)));
        // Destroyed before a second screen for the same file is opened.
        screen.destroy();

        // Watched to the end: the next start is from the beginning, not a seek to the end.
        assertEquals(0, prepare(video(0).get()).getCurrentPosition());
    }

    @Test
    public void aVideoResumesWhereItWasLeftAndAMissingOneCloses() throws Exception {
        ArrayList<String> paths = files("video", 20000, null);
        new Func(app).AddMediaToDao("video", paths, titles, titles, mediaId, fileIds);
        new MediaDao(app).updateMedia(paths.get(0), MediaDao.mediaColumn.MEDIA_TIME, 7000L);
        // 7000 + 1000 < 20000, so onPrepared seeks to 7000.
        assertEquals(7000, prepare(video(0).get()).getCurrentPosition());

        // The second file was never created, so this screen finishes inside onCreate and shows the
        // missing-file toast.
        ActivityController<VideoPlayActivity> missing = video(1);
        assertTrue(missing.get().isFinishing());
        assertEquals("\u5f53\u524d\u6587\u4ef6\u4e0d\u5b58\u5728,\u8bf7\u5148\u4e0b\u8f7d", ShadowToast.getTextOfLatestToast());
    }
}
