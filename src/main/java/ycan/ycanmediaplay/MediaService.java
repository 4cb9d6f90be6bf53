/*
 * Plays a list of local media files with LibVLC as a bound service and holds the playlist state
 * its binder works on. onBind reads parallel lists of paths, file ids, titles and artists plus a
 * start index, creates the player and starts the item at mediaPos. Its event listener saves the
 * length, resumes from the saved time and moves on at the end. MediaPlay checks the index and the
 * file before switching, and each start, pause and stop is reported through the static
 * mediaPlayCall. The binder also runs a progress thread and builds the foreground notification
 * whose buttons reach MediaReceiver.
 */
package ycan.ycanmediaplay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class MediaService extends Service {
    private Func func = null;//公共方法

    private LibVLC mLibVLC;/**媒体库*/
    /**
     * One id for the whole list, sent with every control and progress report; the per-item ids are
     * in mediaFileid.
     */
    private String strmediaid = "";
    /**
     * mediaPath, mediaFileid, mediaTitle and mediaArtist are all read at the same mediaPos, so
     * they must have the same length and order.
     */
    private ArrayList<String> mediaPath;//媒体播放路径
    private ArrayList<String> mediaFileid;
    private ArrayList<String> mediaTitle;//媒体标题
    private ArrayList<String> mediaArtist;//媒体歌手
    /**
     * playPrev and playNext change this before MediaPlay checks it, and MediaPlay steps it back
     * when the move cannot be made.
     */
    private int mediaPos = 0;//要播放的位置
    private String strImagePath = "";//包含图片路径

    /**
     * Must be set before playback starts, since mediaControl and the progress thread call it
     * directly.
     */
    public static MediaPlayCall mediaPlayCall;

    private MediaPlayer mediaPlayer;//mediaPlayer实例
    /**
     * Cleared by MediaPlay for each new item and set when the listener handles the opened state,
     * so the length save and resume run once per item.
     */
    private boolean isMeadiaOpened = false;//媒体是否加载完成
    /**
     * Guards the end handling so one finished item triggers playNext only once; it is cleared when
     * the next item opens.
     */
    private boolean isMediaEnded = false;//媒体是否播放结束
    /**
     * Ends the progress thread loop; set in onUnbind and cleared in onBind.
     */
    private boolean isStopThread = false;//是否停止线程

    /**
     * Package name from Func, set in onCreate; used as the notification channel name and as the
     * broadcast action MediaReceiver checks.
     */
    private String PALYER_TAG = "";
    /**
     * Serves as the notification id and, as text, as the channel id.
     */
    private int PLAYER_ID = 111;//播放器id
    private MediaDao mMediaDao = null;
    /**
     * Size of the default cover, measured in onCreate; createRound scales cover images to it.
     */
    private int initbmpW = 0;
    private int initbmpH = 0;

    /**
     * 音频播放服务
     *
     * @return ---> 返回IBinder实例：媒体操作类
     */
    @Override
    public IBinder onBind(Intent intent) {//启动后（播放的路径）
        // Cleared so that a progress thread started after a new bind keeps running.
        isStopThread = false;//onunbind之同关闭线程

        strmediaid = intent.getStringExtra("mediaid");/**mediaid*/
        mediaPath = intent.getStringArrayListExtra("mediapath");/**mediapath*/
        mediaFileid = intent.getStringArrayListExtra("mediafileid");
        mediaTitle = intent.getStringArrayListExtra("mediatitle");/**mediatitle*/
        mediaArtist = intent.getStringArrayListExtra("mediaartist");/**mediaartist*/
        mediaPos = intent.getIntExtra("mediapos", 0);/**pos*/
        strImagePath = intent.getStringExtra("mediaimgpath");/**图片路径*/

        /**获取播放内核*/
        final ArrayList<String> options = new ArrayList<String>();
        options.add("media");
        // LibVLC is created once per service instance and reused across binds, while each bind
        // makes a new MediaPlayer and MediaPlay(0) starts the item at mediaPos at once.
        if (mLibVLC == null) mLibVLC = new LibVLC(this.getApplication(), options);
        if (mLibVLC != null) {
            mediaPlayer = new MediaPlayer(mLibVLC);/** Create a new media player*/
            MediaPlay(0);
        }
        // The listener is attached after playback has started; it runs for every player event and
        // acts only on the player state.
        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                if (mediaPlayer == null) return;//未初始化，直接退出
                int state = mediaPlayer.getPlayerState();
                if (state == 1) return; //播放加载，直接退出
                // The opened branch runs once per item, and only after MediaServiceControl holds
                // the binder.
                if ((!isMeadiaOpened) && (MediaServiceControl.mediaBinder != null)) {
                    if (state == 3) {//打开
                        int totaltime = (int) mediaPlayer.getLength();//更新长度
                        // The length is saved before the row is read back, so getMedia below sees
                        // the new length when comparing the saved time.
                        mMediaDao.updateMedia(mediaPath.get(mediaPos), MediaDao.mediaColumn.MEDIA_LENGTH, (long) totaltime);
                        EventBus.getDefault().post(new UpdateUI(totaltime, "reday"));

                        isMeadiaOpened = true;//设置为是打开状态
                        isMediaEnded = false;

                        MediaObject mediaObject = mMediaDao.getMedia(mediaPath.get(mediaPos));

                        // A stored row means the item was played before: playback resumes at its
                        // saved time unless that time is within one second of the length, e.g.
                        // time 179500 with length 180000 gives 180500, which is not below 180000,
                        // so it restarts at 0.
                        if (mediaObject != null) {//播放过，继续播放
                            long lastplayedtime = mediaObject.getTime();
                            long atemp = lastplayedtime + 1000;
                            if (atemp >= mediaObject.getLength()) {
                                lastplayedtime = 0;//结束,从头开始
                            }
                            if (lastplayedtime >= 0) {
                                mediaPlayer.setTime(lastplayedtime);
                            }
                        }
                    }
                }
                // On state 6 the player is stopped and playNext advances; at the last item
                // MediaPlay shows a toast and keeps the index.
                if ((state == 6) && (!isMediaEnded)) {//当前播放结束
                    EventBus.getDefault().post(new UpdateUI("", "ended"));

                    mediaPlayer.stop();
                    MediaServiceControl.mediaBinder.playNext();//若是所有媒体播放完，会进行提示--->播放到最后一首

                    isMediaEnded = true;
                }
            }
        });

        return new MediaBinder();
    }


    /**
     * 播放媒体
     *
     * @param type 切换方向(0：当前，-1：上一首，1：下一首)，文件不存在时据此恢复播放位置
     */
    public void MediaPlay(int type) {
        // Both range checks undo the step that playPrev or playNext made and show a toast, so
        // mediaPos is moved back inside the list; e.g. with 3 items, playNext at index 2 makes 3,
        // which is stepped back to 2.
        if (mediaPlayer != null) {
            //当开始位置+1大于路径长度则表示超过最后一首(退回开始位置)
            if (mediaPos > mediaPath.size() - 1) {
                mediaPos--;//恢复当前播放位置
                Toast.makeText(getApplicationContext(), "\u5df2\u64ad\u653e\u5230\u6700\u540e\u4e00\u9996", Toast.LENGTH_SHORT).show();
                return;
            }

            if (mediaPos < 0) {
                mediaPos++;//恢复当前播放位置
                Toast.makeText(getApplicationContext(), "\u5df2\u64ad\u653e\u5230\u7b2c\u4e00\u9996", Toast.LENGTH_SHORT).show();
                return;
            }

            String strmediapath = mediaPath.get(mediaPos);
            File file = new File(strmediapath);
            // A missing file undoes the step only for types -1 and 1; for 0 the index is left as
            // it is.
            if (!file.exists()) {//文件不存在
                if (type == -1)
                    mediaPos++;//恢复当前播放位置
                else if (type == 1) mediaPos--;//恢复当前播放位置
                Toast.makeText(getApplicationContext(), "\u5f53\u524d\u6587\u4ef6\u4e0d\u5b58\u5728,\u8bf7\u5148\u4e0b\u8f7d", Toast.LENGTH_SHORT).show();
                return;
            }

            Media vlcMedia = new Media(mLibVLC, strmediapath);
            mediaPlayer.setMedia(vlcMedia);//setmedia
            vlcMedia.release();/**release media*/

            mediaPlayer.play();//play media
            // Reports the start to mediaPlayCall; pause sends 0 and stop sends 2.
            mediaControl(1);//同步到后台开始符

            // Cleared after play() so the listener's opened branch runs again for this new item.
            isMeadiaOpened = false;//播放从0开始，默认没打开
        } else {
            // Without a player the index step is undone by type and a toast is shown instead of
            // playing.
            if (type == -1)
                mediaPos++;//恢复当前播放位置
            else if (type == 1) mediaPos--;//恢复当前播放位置
            Toast.makeText(getApplicationContext(), "\u5f53\u524d\u65e0\u6b63\u5728\u64ad\u653e\u7684\u6570\u636e,\u8bf7\u70b9\u51fb\u5217\u8868\u64ad\u653e", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 创建媒体服务生成媒体控件
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Func and MediaDao are created here, before any bind, because the listener and the
        // progress thread use mMediaDao and the notification uses PALYER_TAG.
        if (func == null) func = new Func(getApplicationContext());
        PALYER_TAG = func.getPackageName();
        if (mMediaDao == null) mMediaDao = new MediaDao(getApplicationContext());
        // The default cover is decoded only to learn its width and height for createRound.
        Bitmap bmp = BitmapFactory.decodeResource(getApplication().getResources(), R.mipmap.play_cover);
        initbmpW = bmp.getWidth();
        initbmpH = bmp.getHeight();
    }

    /**
     * 音频服务停止销毁
     */
    @Override
    public boolean onUnbind(Intent intent) {//销毁
        // The progress thread sees this flag on its next loop check and ends.
        isStopThread = true;
        // The player is released and the field is nulled.
        mediaPlayer.release();
        mediaPlayer = null;
        return super.onUnbind(intent);
    }

    /**
     * 媒体服务类
     */
    public class MediaBinder extends Binder implements MediaOperation {
        /**
         * play, pause and stop act on the current player and report 1, 0 and 2 through
         * mediaControl; they need onBind to have created the player.
         */
        @Override
        public void play() {
            mediaPlayer.play();
            mediaControl(1);
        }

        @Override
        public void pause() {
            // The report is sent only when the player was playing, so a second pause sends
            // nothing.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaControl(0);
            }
        }

        @Override
        public void stop() {
            mediaPlayer.stop();
            mediaControl(2);
        }

        @Override
        public boolean isplaying() {
            if (mediaPlayer != null) {
                return mediaPlayer.isPlaying();
            }
            return false;
        }

        @Override
        public int playstatus() {
            if (mediaPlayer != null) {
                return mediaPlayer.getPlayerState();//play stop pause
            }
            // Without a player, 6 is returned, the same value the listener treats as the end of an
            // item.
            return 6;
        }

        @Override
        public void replay() {
            // Restarts the item at mediaPos; the listener then resumes it from its saved time if a
            // row exists.
            MediaPlay(0);
        }

        @Override
        public void playPrev() {//当前播放位置-1
            mediaPos--;
            MediaPlay(-1);
        }

        @Override
        public void playNext() {//当前播放位置+1
            mediaPos++;
            MediaPlay(1);
        }

        @Override
        public long getCurrentPosition() {
            return mediaPlayer.getTime();
        }

        @Override
        public void seekToPosition(final int msec) {
            mediaPlayer.setTime(msec);//设置播放时间
        }

        /**
         * 更新进度 1.EventBus传递Activity，展示进度在界面 2.更新数据库
         */
        public void updateSeekBar() {
            // Each call starts its own thread, and every such thread loops until onUnbind sets
            // isStopThread.
            new Thread() {//开启线程
                @Override
                public void run() {
                    while (!isStopThread) {
                        try {
                            // The time is read before the one-second sleep but reported and saved
                            // after it, so the stored value lags by up to a second.
                            int currenttime = (int) mediaPlayer.getTime();//当前播放时间

                            EventBus.getDefault().post(new UpdateUI(currenttime, "undatetime"));//更新页面时间

                            Thread.sleep(1000);

                            // Nothing is reported while the time is 0 or while the player is in
                            // state 6, so no progress goes out for a finished item.
                            if (currenttime > 0) {//当前播放有时间，则更新同步播放(当前播放无停止，则每秒更新进度同步)
                                String strmediapath = mediaPath.get(mediaPos);
                                String strmediafileid = mediaFileid.get(mediaPos);
                                //同步播放进度
                                if (mMediaDao == null) mMediaDao = new MediaDao(getApplication());
                                if ((mediaPlayer != null) && (mediaPlayer.getPlayerState() != 6)) {
                                    long totaltime = mediaPlayer.getLength();
                                    Map<String,Object> mediaParams = new HashMap<>();
                                    mediaParams.put("mediaId",strmediaid);
                                    mediaParams.put("mediaFileId",strmediafileid);
                                    mediaParams.put("mediaTotalTime",totaltime);
                                    // currenttime is an int, turned into a Long through its string
                                    // form so the map holds the same type as mediaTotalTime.
                                    mediaParams.put("mediaCurrTime",Long.parseLong(String.valueOf(currenttime)));
                                    mediaParams.put("mediaPlayState",mediaPlayer.isPlaying());

                                    mediaPlayCall.SynchMediaPlaySchedule(mediaParams);

                                    // This saved time is what the listener resumes from the next
                                    // time this path opens.
                                    mMediaDao.updateMedia(strmediapath, MediaDao.mediaColumn.MEDIA_TIME, (long) currenttime);//播放记忆
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }

        /**
         * 显示控制面板
         */
        public void showNotification() {
            // Builds a custom notification with cover, title, artist and four buttons, posts it
            // and makes the service foreground under the same id.
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);//获取通知管理器对象

            //适配版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0需要创建channel
                // The channel id is PLAYER_ID as text, matching setChannelId below, which replaces
                // the builder's "default" id.
                notificationManager.createNotificationChannel(new NotificationChannel(String.valueOf(PLAYER_ID), PALYER_TAG, NotificationManager.IMPORTANCE_LOW));//NotificationChannel(渠道id，渠道名称，重要等级)
            }
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "default");//创建一个通知栏样式的构造者

            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.audionotification);//获取自定义视图

            //判断封面是否存在
            Bitmap bitmap = createRound();
            if (bitmap != null) {//存在修改bitmap
                remoteViews.setImageViewBitmap(R.id.iv_audionotifycover, bitmap);
            } else {//为空--->使用默认图片
                remoteViews.setImageViewResource(R.id.iv_audionotifycover, R.mipmap.play_cover);
            }

            String strtitle = mediaTitle.get(mediaPos);
            // An empty title or artist is replaced by a fixed placeholder string.
            if (strtitle.length() == 0) strtitle = "\u672a\u77e5";
            remoteViews.setTextViewText(R.id.tv_audionotifyname, strtitle);

            String strartist = mediaArtist.get(mediaPos);
            if (strartist.length() == 0) strartist = "\u672a\u77e5";
            remoteViews.setTextViewText(R.id.tv_audionotifyartist, strartist);

            remoteViews.setImageViewResource(R.id.ib_audionotifyprev, R.mipmap.play_prev);
            // Each button sends a broadcast with action PALYER_TAG and a status extra that
            // MediaReceiver dispatches on; the request codes 0 to 3 keep the four PendingIntents
            // distinct, since their intents differ only in extras.
            Intent prevIntent = new Intent(PALYER_TAG);
            prevIntent.putExtra("status", "prev");
            PendingIntent prevPIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.ib_audionotifyprev, prevPIntent);

            // The play/pause button reflects the state when the notification is built, so it must
            // be rebuilt after a state change to flip.
            boolean isplaying = MediaServiceControl.mediaBinder.isplaying();//根据当前播放状态进行显示状态
            remoteViews.setImageViewResource(R.id.ib_audionotifyplayorpause, isplaying ? R.mipmap.play_pause : R.mipmap.play_play);
            Intent pauseIntent = new Intent(PALYER_TAG);
            pauseIntent.putExtra("status", isplaying ? "pause" : "play");
            PendingIntent pausePIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.ib_audionotifyplayorpause, pausePIntent);

            remoteViews.setImageViewResource(R.id.ib_audionotifynext, R.mipmap.play_next);
            Intent nextIntent = new Intent(PALYER_TAG);
            nextIntent.putExtra("status", "next");
            PendingIntent nextPIntent = PendingIntent.getBroadcast(getApplicationContext(), 2, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.ib_audionotifynext, nextPIntent);

            remoteViews.setImageViewResource(R.id.ib_audionotifystop, R.mipmap.play_stop);
            Intent stopIntent = new Intent(PALYER_TAG);
            stopIntent.putExtra("status", "stop");
            PendingIntent stopPIntent = PendingIntent.getBroadcast(getApplicationContext(), 3, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.ib_audionotifystop, stopPIntent);

            notificationBuilder.setContent(remoteViews).setSmallIcon(R.mipmap.ic_launcher).setChannelId(String.valueOf(PLAYER_ID));//设置id

            //显示通知
            Notification notification = notificationBuilder.build();
            // FLAG_NO_CLEAR keeps the user from swiping it away; hideNotification removes it
            // through stopForeground(true).
            notification.flags = Notification.FLAG_NO_CLEAR;//表示常驻

            notificationManager.notify(PLAYER_ID, notification);
            startForeground(PLAYER_ID, notification);//开启服务为前台服务
        }

        /**
         * 移除通知
         */
        public void hideNotification() {
            stopForeground(true);
        }


        /**
         * bitmap转为圆形bitmap
         */
        public Bitmap createRound() {
            // The cover is scaled to the default cover's size, then drawn through a rounded
            // rectangle whose corner radius is half the scaled height, which gives a circle when
            // the result is square.
            if ((strImagePath.length() > 0) && (new File(strImagePath).exists())) {
                FileInputStream fls = null;
                try {
                    fls = new FileInputStream(strImagePath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                Bitmap bitmap = BitmapFactory.decodeStream(fls);
                if (bitmap == null) return null;
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                //设置缩放系数--->缩放到默认封面的宽高
                float scaleWidth = (float) initbmpW / width;
                float scaleHeight = (float) initbmpH / height;

                //获取Matirx
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
                // The full-size source is recycled as soon as the scaled copy exists.
                if (!bitmap.isRecycled()) bitmap.recycle();//实现bitmap缩放与回收

                int widthscale = scaled.getWidth();
                int heightscale = scaled.getHeight();

                Bitmap output = Bitmap.createBitmap(initbmpW, initbmpH, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);

                final Paint paint = new Paint();
                final Rect rect = new Rect(0, 0, widthscale, heightscale);
                final RectF rectF = new RectF(rect);

                paint.setAntiAlias(true);
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(0xffff0000);
                // Integer division happens before the float conversion: a height of 201 gives a
                // radius of 100.
                float roundPx = heightscale / 2;
                canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

                // SRC_IN keeps image pixels only where the red shape was drawn, so the red itself
                // never shows and the rest stays transparent from drawARGB.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(scaled, rect, rect, paint);
                return output;
            }
            return null;
        }
    }

    /**
     * Sends the action code with the list id and current title to mediaPlayCall; nothing is sent
     * while mediaPos is negative.
     */
    private void mediaControl(int i) {
        if (mediaPos >= 0) {
            String strTitle = mediaTitle.get(mediaPos);
            Map<String,Object> mediaParams = new HashMap<>();
            mediaParams.put("type",i);
            mediaParams.put("mediaId",strmediaid);
            mediaParams.put("mediaTitle",strTitle);
            mediaPlayCall.MediaControl(mediaParams);
        }
    }
}
