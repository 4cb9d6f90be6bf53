package com.pelviro.digitallibrary.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.pelviro.digitallibrary.data.dao.MediaInfoDao;
import com.pelviro.digitallibrary.utils.LibHttpOperate;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ycan.ycanmediaplay.Func;
import ycan.ycanmediaplay.MediaDao;
import ycan.ycanmediaplay.MediaService;
import ycan.ycanmediaplay.MediaServiceControl;
import ycan.ycanmediaplay.VideoPlayActivity;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayTest {
    private static final String PREFIX = "com.pelviro.digitallibrary.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The app keeps one database helper per process, so each test uses media ids of its own. */
    private final String mediaId = String.valueOf(System.nanoTime() % 1000000000L);
    private final ArrayList<String> fileIds = new ArrayList<>(Arrays.asList(mediaId + "1", mediaId + "2"));
    private final ArrayList<String> titles = new ArrayList<>(Arrays.asList("A", "B"));
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ServiceController<MediaService> service;

    @After
    public void tearDown() {
        if (service != null) {
            // The notification's stop: the page frees the service and closes.
            app.sendBroadcast(new Intent(app.getPackageName()).putExtra("status", "stop"));
            idle(0);
            // Android's part once its last client has unbound; it ends the service's progress thread.
            service.unbind().destroy();
        }
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    private static void idle(long millis) {
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofMillis(millis));
        looper.idle();
    }

    /** Media files as the catalogue saved them; a null duration is a file not downloaded. */
    private ArrayList<String> files(String type, Integer... durations) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        MediaInfoDao infos = new MediaInfoDao(app);
        for (int i = 0; i < durations.length; i++) {
            File f = new File(app.getFilesDir(), mediaId + "_" + i + "." + type);
            if (durations[i] != null) {
                f.createNewFile();
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(durations[i], 10));
            }
            paths.add(f.getPath());
            ContentValues row = new ContentValues();
            row.put("mediaId", fileIds.get(i));
            row.put("parentId", mediaId);
            row.put("mediaIndex", i);
            row.put("duration", 0);
            row.put("title", titles.get(i));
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

    /** The media page is open; the media.play broadcast starts the list at index. */
    private void playFromPage(ArrayList<String> paths, int index) {
        openPage();
        // Android's part of bindService: it creates the service and hands its binder to the page.
        Intent bind = new Intent(app, MediaService.class);
        bind.putExtra("mediaid", mediaId);
        bind.putStringArrayListExtra("mediapath", paths);
        bind.putStringArrayListExtra("mediafileid", fileIds);
        bind.putStringArrayListExtra("mediatitle", titles);
        bind.putStringArrayListExtra("mediaartist", titles);
        bind.putExtra("mediapos", index);
        bind.putExtra("mediaimgpath", "");
        MediaService.mediaPlayCall = new LibHttpOperate(app);
        service = Robolectric.buildService(MediaService.class, bind).create();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MediaService.class), service.get().onBind(bind));

        play("audio", paths, index);
        idle(100);
    }

    /** What the media page's script sends when a file of the list is tapped. */
    private void play(String type, ArrayList<String> paths, int index) {
        Intent play = new Intent(PREFIX + "media.play").putExtra("mediaIndex", index).putExtra("mediatype", type)
                .putExtra("mediaId", mediaId).putStringArrayListExtra("mediapath", paths)
                .putStringArrayListExtra("mediatitle", titles).putStringArrayListExtra("mediaauthor", titles)
                .putStringArrayListExtra("mediaFileId", fileIds);
        app.sendBroadcast(play);
    }

    private void control(int type) {
        app.sendBroadcast(new Intent(PREFIX + "audio.control").putExtra("type", type));
        idle(100);
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
            if ((PREFIX + action).equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    private Intent lastState() {
        List<Intent> states = sent("audio.state");
        return states.get(states.size() - 1);
    }

    private static long saved(String path) {
        return new MediaDao(RuntimeEnvironment.getApplication()).getMedia(path).getTime();
    }

    @Test
    public void thePagePlaysAudioSyncsProgressAndControlsThePlayer() throws Exception {
        ArrayList<String> paths = files("mp3", 60000, 30000);
        playFromPage(paths, 0);
        MediaService.MediaBinder player = MediaServiceControl.mediaBinder;
        assertTrue(player.isplaying());
        // The service's progress thread ticks once a second, in real time; the player's clock follows.
        for (int i = 0; i < 10 && (i < 3 || sent("audio.synctime").isEmpty() || saved(paths.get(0)) == 0); i++) {
            Thread.sleep(1100);
            idle(1000);
        }
        Intent progress = sent("audio.synctime").get(0);
        assertEquals(fileIds.get(0), progress.getStringExtra("mediaFileId"));
        assertEquals(60000, progress.getLongExtra("mediaTotalTime", 0));
        long position = saved(paths.get(0));
        assertTrue(position > 0);
        assertEquals("60", new MediaInfoDao(app).findMediaFile(mediaId, fileIds.get(0)).get("duration"));

        control(1);
        assertTrue(player.isplaying());
        assertEquals("B", lastState().getStringExtra("fileName"));
        control(2);
        assertEquals("A", lastState().getStringExtra("fileName"));
        assertTrue(player.getCurrentPosition() >= position); // resumed where A was left
        control(0);
        assertFalse(player.isplaying());
        assertEquals(0, lastState().getIntExtra("type", -1));
    }

    @Test
    public void nextToAFileNotDownloadedAndPrevBeforeTheFirstKeepTheCurrentFile() throws Exception {
        playFromPage(files("mp3", 60000, null), 0);
        control(1);
        assertEquals("当前文件不存在,请先下载", ShadowToast.getTextOfLatestToast());
        control(2);
        assertEquals("已播放到第一首", ShadowToast.getTextOfLatestToast());
        control(1);
        assertEquals("当前文件不存在,请先下载", ShadowToast.getTextOfLatestToast());
        assertTrue(MediaServiceControl.mediaBinder.isplaying());
        assertEquals("A", lastState().getStringExtra("fileName"));
    }

    @Test
    public void aFilePlayedToItsLastSecondStartsAgainFromTheBeginning() throws Exception {
        ArrayList<String> paths = files("mp3", 60000, 30000);
        new Func(app).AddMediaToDao("audio", paths, titles, titles, mediaId, fileIds);
        MediaDao dao = new MediaDao(app);
        dao.updateMedia(paths.get(0), MediaDao.mediaColumn.MEDIA_TIME, 59500L);
        playFromPage(paths, 0);
        assertEquals(60000, dao.getMedia(paths.get(0)).getLength()); // opened: the length is known
        assertTrue(MediaServiceControl.mediaBinder.getCurrentPosition() < 1000);
    }

    @Test
    public void leavingThePageStopsItsPlayerEvents() {
        ActivityController<SubpageActivity> page = openPage();
        page.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(page.get()));
    }

    /** The page hands a video to VideoPlayActivity, which reports through the app's LibHttpOperate. */
    private ActivityController<VideoPlayActivity> video(ArrayList<String> paths) {
        ActivityController<SubpageActivity> page = openPage();
        play("video", paths, 0);
        idle(0);
        Intent started = Shadows.shadowOf(page.get()).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<VideoPlayActivity> screen = Robolectric.buildActivity(VideoPlayActivity.class, started).setup();
        screens.add(screen);
        return screen;
    }

    private static VideoView prepare(VideoPlayActivity screen) {
        VideoView view = (VideoView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        Shadows.shadowOf(view).setDuration(20000);
        Shadows.shadowOf(view).getOnPreparedListener().onPrepared(null);
        return view;
    }

    @Test
    public void aVideoPlaysToItsEndAndIsReported() throws Exception {
        ArrayList<String> paths = files("mp4", 20000);
        ActivityController<VideoPlayActivity> screen = video(paths);
        ShadowVideoView shadow = Shadows.shadowOf(prepare(screen.get()));
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        shadow.getOnCompletionListener().onCompletion(null);
        Intent progress = sent("audio.synctime").get(sent("audio.synctime").size() - 1);
        assertEquals(20000, progress.getLongExtra("mediaCurrTime", 0));
        assertEquals(20000, progress.getLongExtra("mediaTotalTime", 0));
        assertEquals(2, lastState().getIntExtra("type", -1));
        assertTrue(screen.get().isFinishing());
        assertEquals(20000, saved(paths.get(0)));
        screen.destroy();

        // Watched to the end: the next start is from the beginning, not a seek to the end.
        assertEquals(0, prepare(video(paths).get()).getCurrentPosition());
    }

    @Test
    public void aVideoResumesWhereItWasLeftAndAMissingOneCloses() throws Exception {
        ArrayList<String> paths = files("mp4", 20000, null);
        new Func(app).AddMediaToDao("video", paths, titles, titles, mediaId, fileIds);
        new MediaDao(app).updateMedia(paths.get(0), MediaDao.mediaColumn.MEDIA_TIME, 7000L);
        assertEquals(7000, prepare(video(paths).get()).getCurrentPosition());

        Collections.reverse(paths);
        ActivityController<VideoPlayActivity> missing = video(paths);
        assertTrue(missing.get().isFinishing());
        assertEquals("当前文件不存在,请先下载", ShadowToast.getTextOfLatestToast());
    }
}
