/*
 * Plays MP3 files by decoding them natively on a background thread, passing the PCM samples
 * through Sonic to change speed, and writing them to a streaming AudioTrack. A download thread can
 * fetch a URL into a temporary file, start playback on the partial file and then copy it into the
 * URL-keyed cache. Worker threads never call the listener directly: they post messages to a
 * Handler bound to the main looper, and handleMessage forwards them, so listener callbacks run on
 * the main thread. The audioTrack field is shared: the playback thread creates and releases it,
 * while pause, resume and getPlayState read it from the caller's thread. Each play request cancels
 * the current PlaybackThread and starts a new one, and the static decodeLock makes the new thread
 * wait until the old one has left its run method.
 */
package com.velvalix.frame.diandu.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.jni.NativeLib;
import com.velvalix.frame.diandu.jni.Sonic;
import com.velvalix.frame.diandu.view.ToastUtils;
import com.velvalix.frame.pepbook.HttpClientHolder;
import com.velvalix.frame.pepbook.io.StreamWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AudioPlayer implements Handler.Callback {

    private static final String TAG = "AudioPlayer";

    private static final int MSG_CALL_BACK = 1;  // 状态更新
    private static final int MSG_ERROR = 0;  // 播放异常
    private static final int MSG_PROGRESS = 2;  // 进度更新
    private static final int MSG_DOWNLOAD_PROGRESS = 3;  // 下载进度更新
    /**
     * Posted only when the decode loop ends without a cancel; handleMessage turns it into
     * onPlayComplete.
     */
    private static final int MSG_COMPLETE = 4;
    /**
     * Delayed message that pauses playback once the media time reaches pauseAtMs. pause() and the
     * start of each playback loop remove any pending one, so an old timer cannot pause newer
     * audio.
     */
    private static final int MSG_PAUSE = 5;

    /**
     * Directory for downloaded files; getCacheFile names each file inside it by the MD5 of its
     * URL.
     */
    private File cacheDir;

    /**
     * Bound to the main looper with this object as its callback, so every message posted from a
     * worker thread is handled by handleMessage on the main thread.
     */
    private Handler handler;
    private PlaybackThread playThread;
    private DownloadThread downloadThread;

    private PlayerListener listener;
    private Context context;
    /**
     * Static, so the locks are shared by every AudioPlayer in the process: downloadLock lets one
     * copyFile run at a time, and decodeLock lets one PlaybackThread at a time run its decode
     * loop.
     */
    private static final Object downloadLock = new Object();
    private static final Object decodeLock = new Object();
    /**
     * Set by initAudioTrack from the minimum buffer size, or 1024 when that call reports a
     * non-positive value; the decode loop sizes its chunks from it.
     */
    private int bufferSize;
    /**
     * Created by initAudioTrack on the playback thread and set back to null after the loop ends;
     * getPlayState reports STOPPED while it is null.
     */
    private AudioTrack audioTrack;

    private AudioManager audioManager;
    /**
     * Tracks whether focus is held, so requestAudioFocus and abandonAudioFocus call the
     * AudioManager only when the state would change.
     */
    private boolean hasAudioFocus;

    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            LogManager.info(TAG, "audio focus change: " + focusChange);
            // Only a permanent loss cancels playback; any other change value leaves playback and
            // the flag as they are, but the listener is still told the current flag.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                stopPlayThread();
                hasAudioFocus = false;
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                hasAudioFocus = true;
            }
            if (listener != null) {
                listener.onFocusChanged(hasAudioFocus);
            }
        }
    };

    public interface PlayerListener {
        public void onState(int state);

        public void onProgress(int timeMs, int durationMs);

        public void onError(String errorMsg);

        public void onFocusChanged(boolean focused);

        public void onPlayComplete();

        public void onDownloadProgress(int progress);
    }

    public AudioPlayer(Context context, File cacheDir) {
        this.context = context;
        this.cacheDir = cacheDir;
        handler = new Handler(context.getMainLooper(), this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public File getCacheFile(String url) {
        // Hashing the URL gives the same cache file for the same URL on every call.
        return new File(cacheDir, Md5Utils.md5(url));
    }

    public void pause() {
        LogManager.info(TAG, "pause__________" + getPlayState());
        // getPlayState returns STOPPED when audioTrack is null, so the state check is reached only
        // with a track present; a track that is not playing makes this a no-op.
        if (getPlayState() != AudioTrack.PLAYSTATE_PLAYING || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) return;
        LogManager.info(TAG, "pause__________PLAYSTATE_PLAYING");
        try {
            audioTrack.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Drops a pending timed pause so it cannot fire after this manual pause; resume schedules
        // it again from the current position.
        handler.removeMessages(MSG_PAUSE);
        // The new state goes through the handler, so onState(PAUSED) reaches the listener on the
        // main thread.
        Message msg = handler.obtainMessage(MSG_CALL_BACK);
        msg.arg1 = AudioTrack.PLAYSTATE_PAUSED;
        handler.sendMessage(msg);
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void play(File file) {
        // Plays the whole file from byte offset 0.
        playFromPosition(file, 0, file.length());
    }

    /**
     * beginTimeMs is turned into a byte offset by the playback thread from the decoded bitrate. A
     * pauseAtTimeMs not greater than beginTimeMs schedules no timed pause.
     */
    public void playFile(File file, int beginTimeMs, int pauseAtTimeMs) {
        LogManager.info(TAG, "playFile: " + beginTimeMs + "->" + pauseAtTimeMs);
        warnIfVolumeLow();

        // cancel only sets a flag; the old thread keeps decodeLock until its loop ends, so the new
        // thread's run waits for it.
        if (playThread != null) {
            playThread.cancel();
            playThread = null;
        }
        // Passed as a fallback; the thread reads the length again itself.
        long fileSize = file.length();
        requestAudioFocus();
        playThread = new PlaybackThread(file, fileSize, beginTimeMs, pauseAtTimeMs);
        playThread.start();
    }

    /**
     * fromPosition is a byte offset. The download thread also calls this with a partial temporary
     * file and the expected full length, so playback can start before the download ends.
     */
    private void playFromPosition(File file, long fromPosition, long fileSize) {
        LogManager.info(TAG, "playFileFromPosition: " + fromPosition);
        if (playThread != null) {
            playThread.cancel();
            playThread = null;
        }
        requestAudioFocus();
        playThread = new PlaybackThread(file, fromPosition, fileSize);
        playThread.start();
    }

    public void resume() {
        LogManager.info(TAG, "resume__________" + getPlayState());
        if (getPlayState() != AudioTrack.PLAYSTATE_PAUSED || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) return;
        LogManager.info(TAG, "resume__________PLAYSTATE_PAUSED");
        audioTrack.play();
        PlaybackThread thread = playThread;
        // Reschedules the timed pause from the remaining media time divided by the speed:
        // pauseAtMs 10000, currentTimeMs 6000 and speed 2.0 give a 2000 ms delay.
        if (thread != null && thread.pauseAtMs > thread.currentTimeMs) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_PAUSE),
                    (long) ((thread.pauseAtMs - thread.currentTimeMs) / AppConfig.playSpeed));
        }
        Message msg = handler.obtainMessage(MSG_CALL_BACK);
        msg.arg1 = AudioTrack.PLAYSTATE_PLAYING;
        handler.sendMessage(msg);
    }

    /**
     * Unlike release, keeps audio focus and any running download.
     */
    public void stopPlayThread() {
        if (playThread != null) {
            playThread.cancel();
            playThread = null;
        }
    }

    /**
     * Cancels both threads and gives up focus; each thread stops at its next check of its
     * cancelled flag.
     */
    public void release() {
        if (downloadThread != null) {
            downloadThread.cancel();
            downloadThread = null;
        }
        if (playThread != null) {
            playThread.cancel();
            playThread = null;
        }
        abandonAudioFocus();
    }

    public int getPlayState() {
        return audioTrack != null ? audioTrack.getPlayState() : AudioTrack.PLAYSTATE_STOPPED;
    }


    /**
     * Decodes one MP3 file on its own thread and streams the PCM to an AudioTrack through Sonic,
     * so playback speed follows AppConfig.playSpeed. A new instance is made for every play request.
     */
    private class PlaybackThread extends Thread {
        /**
         * Byte offset where decoding starts; derived from startTimeMs when the caller gave a time
         * instead.
         */
        private long startPos;
        private File sourceFile;
        private long fileSize;
        /**
         * Read from the decoder and treated as bits per second by bytesToMs and msToBytes, which
         * assume a constant bitrate.
         */
        private long bitrate;
        private int sampleRate;
        private int channels;
        /**
         * Set by cancel from another thread; the loop checks it after each chunk, and a cancelled
         * thread posts no progress or completion message.
         */
        private boolean cancelled;
        private int startTimeMs;
        /**
         * startTimeMs plus the decoder time, updated every chunk; resume reads it on the main
         * thread to compute the remaining delay until pauseAtMs.
         */
        private int currentTimeMs;
        private int durationMs;
        /**
         * Media time at which to pause; the MSG_PAUSE handler sets it to 0 so a later resume
         * schedules nothing.
         */
        private int pauseAtMs;

        /**
         * prepareFile runs here on the caller's thread, so the copy is made before the thread
         * starts.
         */
        PlaybackThread(File file, long fileSize, int startMs, int pauseAtMs) {
            super("AudioThread");
            this.sourceFile = prepareFile(file);
            try {
                // The length of the file passed in is used, not the length of the prepared copy.
                this.fileSize = file.length();
            } catch (Exception e) {
                e.printStackTrace();
                this.fileSize = fileSize;
            }
            this.startTimeMs = startMs;
            this.pauseAtMs = pauseAtMs;
        }

        /**
         * startTimeMs and pauseAtMs stay 0, so playback starts at startPos and no timed pause is
         * set.
         */
        PlaybackThread(File file, long startPos, long fileSize) {
            this.sourceFile = prepareFile(file);
            this.startPos = startPos;
            try {
                this.fileSize = file.length();
            } catch (Exception e) {
                e.printStackTrace();
                this.fileSize = fileSize;
            }
        }

        /**
         * Copies the source into a temporary directory under the app cache, keyed by file name,
         * and returns the copy. An existing non-empty copy is reused as is, and any exception
         * falls back to returning the original file.
         */
        File prepareFile(File file) {
            try {
                String targetPath = context.getCacheDir() + "audio_d_temp";
                File targetDir = new File(targetPath);
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }
                File targetFile = new File(targetPath, file.getName());
                trimCache(targetDir, targetFile);
                if (!targetFile.exists()) {
                    InputStream is = new FileInputStream(file);
                    NetUtils.copyToFile(new StreamWrapper(is), targetFile);
                    LogManager.info(TAG, "file size is" + targetFile.length());
                } else {
                    // A zero-length copy is deleted and copied again.
                    if (targetFile.length() <= 0) {
                        targetFile.delete();
                        InputStream is = new FileInputStream(file);
                        NetUtils.copyToFile(new StreamWrapper(is), targetFile);
                        LogManager.info(TAG, "file size is" + targetFile.length());
                    }
                }
                return targetFile;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return file;
        }

        /**
         * Also removes pending progress messages so the listener gets no stale positions once the
         * thread is cancelled.
         */
        void cancel() {
            cancelled = true;
            handler.removeMessages(MSG_PROGRESS);
        }

        /**
         * Runs only when the directory holds more than 10 entries; then every entry except one
         * whose name matches the target, ignoring case, is deleted. With 11 entries, at most one
         * survives.
         */
        void trimCache(File cacheDir, File tagetFile) {
            if (cacheDir.listFiles() != null && cacheDir.listFiles().length > 10) {
                for (File child : cacheDir.listFiles()) {
                    if (!child.getName().equalsIgnoreCase(tagetFile.getName()))
                        child.delete();
                }
            }
        }

        @Override
        public void run() {
            // The lock is held for the whole run, so a new thread waits until the previous one has
            // released its AudioTrack; without it two threads would set and clear the shared
            // audioTrack field.
            synchronized (decodeLock) {
                LogManager.info(TAG, "***audio thread start****");

                // Stays -1 when init throws, which sends the thread down the error path below.
                int iRet = -1;
                NativeLib decoder = new NativeLib();
                LogManager.info(TAG, "startPos=" + startPos + ", startTimeMs=" + startTimeMs);

                try {
                    if (!isMp3File(sourceFile)) {
                        LogManager.error(TAG, "invalid file");
                        Message msg = handler.obtainMessage(MSG_ERROR);
                        msg.obj = "无效的音频文件";
                        handler.sendMessage(msg);
                        return;
                    }
                    LogManager.info(TAG, "file length=" + sourceFile.length());
                    iRet = decoder.init(sourceFile.getAbsolutePath(), startPos);
                } catch (Exception e) {
                    LogManager.error(TAG, "can't init NativeMP3Decoder");
                }
                if (iRet == -1) {
                    LogManager.error(TAG, "can't open file '" + sourceFile + "'");
                    Message msg = handler.obtainMessage(MSG_ERROR);
                    msg.obj = "无法播放文件";
                    handler.sendMessage(msg);
                    // The failed file is deleted so the next play copies it again; sourceFile may
                    // be the original if prepareFile fell back to it.
                    if (sourceFile.exists() && sourceFile.delete()) {
                        LogManager.error(TAG, "delete file");
                    }
                    return;
                }

                sampleRate = decoder.getAudioSamplerate();
                channels = toChannelCount(decoder.getMode(), decoder.getExtMode());
                bitrate = decoder.getAudioBitrate();
                LogManager.info(TAG, "sampleRate=" + sampleRate + ", bitrate=" + bitrate + ", channels=" + channels);
                // A zero bitrate would make bytesToMs divide by zero, so the file is rejected
                // here.
                if (bitrate == 0) {
                    Message msg = handler.obtainMessage(MSG_ERROR);
                    msg.obj = "播放失败请重试";
                    handler.sendMessage(msg);
                    if (sourceFile.exists() && sourceFile.delete()) {
                        LogManager.error(TAG, "bitrate = 0, delete file");
                    }
                    return;
                }
                // Duration estimated from size and bitrate: 960000 bytes at 128000 gives 960000 *
                // 8000 / 128000 = 60000 ms.
                durationMs = bytesToMs(fileSize, bitrate);

                // A time start: the time becomes a byte offset, e.g. 30000 ms at 128000 gives
                // 480000 bytes, and the decoder, first opened at offset 0, is reopened there.
                if (startPos == 0 && startTimeMs != 0) {
                    startPos = msToBytes(startTimeMs, bitrate);
                    LogManager.info(TAG, "startPos=" + startPos);
                    if (startPos >= sourceFile.length()) {
                        Message msg = handler.obtainMessage(MSG_ERROR);
                        msg.obj = "文件出错，请重试";
                        handler.sendMessage(msg);
                        if (sourceFile.exists() && sourceFile.delete()) {
                            LogManager.error(TAG, "file error, delete file");
                        }
                        return;
                    }
                    decoder.closeAudioFile();
                    iRet = decoder.init(sourceFile.getAbsolutePath(), startPos);
                    if (iRet == -1) {
                        LogManager.error(TAG, "can't open file '" + sourceFile + "'");
                        Message msg = handler.obtainMessage(MSG_ERROR);
                        msg.obj = "无法播放文件";
                        handler.sendMessage(msg);
                        return;
                    }
                } else {
                    // A byte start: the offset is turned back into a time, so progress reports
                    // absolute positions in the file.
                    startTimeMs = bytesToMs(startPos, bitrate);
                    LogManager.info(TAG, "startTimeMs=" + startTimeMs);
                }

                try {
                    // initAudioTrack also starts the track, so the writes below are heard as they
                    // arrive.
                    initAudioTrack(sampleRate, channels);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = handler.obtainMessage(MSG_ERROR);
                    msg.obj = "初始化播放失败";
                    handler.sendMessage(msg);
                    return;
                }

                LogManager.info(TAG, "init sonic");
                // Pitch and rate stay at 1 so only the tempo changes; the volume factor of 1.5
                // raises the amplitude.
                Sonic sonic = new Sonic(sampleRate, channels);
                sonic.setSpeed(AppConfig.playSpeed);
                sonic.setPitch(1.0F);
                sonic.setRate(1.0F);
                sonic.setVolume(1.5F);

                // The chunk is counted in 16-bit samples, half the byte buffer size, with a floor
                // of 1024. The byte buffer holds two bytes per sample and grows if Sonic returns
                // more bytes, as it can at slower speeds.
                int size = bufferSize / 2;
                if (size < 1024) {
                    size = 1024;   // just protection
                }
                short[] shortBuffer = new short[size];
                byte[] byteBuffer = new byte[size * 2];
                LogManager.info(TAG, "start play..., size=" + size);
                Message msg = handler.obtainMessage(MSG_CALL_BACK);
                msg.arg1 = AudioTrack.PLAYSTATE_PLAYING;
                handler.sendMessage(msg);

                // The pause delay is wall time: pauseAtMs 20000, startTimeMs 5000 and speed 1.5
                // give 10000 ms. Decoding goes on after that; the pause stops the track itself.
                handler.removeMessages(MSG_PAUSE);
                if (pauseAtMs > startTimeMs) {
                    Message pauseMessage = handler.obtainMessage(MSG_PAUSE);
                    long pauseDelay = (long) ((pauseAtMs - startTimeMs) / AppConfig.playSpeed);
                    LogManager.info(TAG, "will pause after " + pauseDelay);
                    handler.sendMessageDelayed(pauseMessage, pauseDelay);
                }

                int rc = 0;
                do {
                    // While the track is paused the thread sleeps in 100 ms steps without
                    // decoding. continue jumps to the loop condition, so a cancel ends the wait,
                    // and the wait continues only while rc from the last chunk is positive.
                    if (getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                        try {
                            LogManager.info(TAG, "paused, sleep 100");
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    //从jni获取pcm数据
                    rc = decoder.getAudioBuf(shortBuffer, shortBuffer.length);
                    // Treated as the time decoded since the decoder's start offset; it is added to
                    // startTimeMs below.
                    int timeMs = decoder.getTime();
                    // The speed is reapplied on every chunk, so a change to AppConfig.playSpeed takes
                    // effect during playback.
                    sonic.setSpeed(AppConfig.playSpeed);
                    //把pcm数据送入sonic，读完后冲刷剩余数据
                    if (rc > 0) {
                        sonic.putSamples(shortBuffer, rc);
                    } else {
                        sonic.flush();
                    }
                    // In stream mode write blocks until the track has room, which paces this loop
                    // to playback speed.
                    int qty = sonic.availableBytes();
                    if (qty > 0) {
                        if (byteBuffer.length < qty) byteBuffer = new byte[qty];
                        sonic.receiveBytes(byteBuffer, qty);
                        //播放sonic
                        audioTrack.write(byteBuffer, 0, qty);
                    }

                    currentTimeMs = startTimeMs + timeMs;
                    if (!cancelled) {
                        Message progressMessage = handler.obtainMessage(MSG_PROGRESS);
                        progressMessage.arg1 = currentTimeMs;
                        progressMessage.arg2 = durationMs;
                        handler.sendMessage(progressMessage);
                    }
                } while (!cancelled && rc > 0);

                // The track is torn down on this thread and the field cleared, so pause and resume
                // then see STOPPED and do nothing.
                audioTrack.flush();
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;

                decoder.closeAudioFile();
                LogManager.info(TAG, "stop play..., canceled=" + cancelled);

                // STOPPED is posted on every exit of the loop; COMPLETE only when it ended without
                // a cancel, that is, when the decoder returned no more samples.
                msg = handler.obtainMessage(MSG_CALL_BACK);
                msg.arg1 = AudioTrack.PLAYSTATE_STOPPED;
                handler.sendMessage(msg);
                if (!cancelled) {
                    msg = handler.obtainMessage(MSG_COMPLETE);
                    handler.sendMessage(msg);
                }

                LogManager.info(TAG, "***audio thread end****");
            }
        }
    }

    /**
     * Bits divided by bits per millisecond: 960000 bytes at 128000 gives 60000 ms.
     */
    private static int bytesToMs(long bytes, long bitrate) {
        return (int) (bytes * 1000 * 8 / bitrate);
    }

    /**
     * The cast to long before multiplying keeps large times times the bitrate from overflowing
     * int.
     */
    private static long msToBytes(int msTime, long bitrate) {
        return ((long) msTime * bitrate / 8000);
    }

    /**
     * Mode 1 gives two channels, mode 3 gives two only when extMode is non-zero, and every other
     * mode gives one.
     */
    private static int toChannelCount(int mode, int extMode) {
        int channelCount;
        switch (mode) {
            case 0:
                channelCount = 1;
                break;
            case 1:
                channelCount = 2;
                break;
            case 2:
                channelCount = 1;
                break;
            case 3:
                channelCount = extMode != 0 ? 2 : 1;
                break;
            default:
                channelCount = 1;
        }
        return channelCount;
    }

    private int toChannelConfig(int channelCount) {
        return channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
    }

    private void initAudioTrack(int sampleRate, int channelCount) {
        int channelConfig = toChannelConfig(channelCount);
        int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        LogManager.info(TAG, "initAudioTrack, minSize=" + minSize);
        // A non-positive minimum means the parameters were not accepted, so 1024 bytes is used
        // instead.
        bufferSize = minSize > 0 ? minSize : 1024;
        // Releases a track left from an earlier run before the field is replaced.
        if (audioTrack != null) audioTrack.release();
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    /**
     * Downloads url into a timestamped temporary file beside its cache file, reporting progress,
     * and copies it to the cache file when done. owner and url are read in run, so they must be
     * set before the thread starts.
     */
    private class DownloadThread extends Thread {

        private String url;
        private boolean cancelled;
        private long totalLength;
        File tmpFile;
        /**
         * When true, playback starts once more than 20480 bytes are written, or after the download
         * if that never happens; it is cleared at the first start so playback starts once.
         */
        boolean notifyPlayPending;
        AudioPlayer owner;
        private int progress;

        public void cancel() {
            cancelled = true;
        }

        /**
         * cancelled is the caller's value at call time. Returns true when the source existed and
         * the copy ran, deleting the destination if cancelled, and false when the source is
         * missing or an exception occurs, in which case a partial destination is deleted.
         */
        boolean copyFile(File srcFile, File dstFile, boolean cancelled) {
            synchronized (downloadLock) {
                LogManager.info(TAG, "start copyFile");
                try {
                    if (srcFile.exists()) {
                        FileInputStream fis = new FileInputStream(srcFile);
                        FileOutputStream fos = new FileOutputStream(dstFile);
                        int len;
                        byte[] buffer = new byte[1024];
                        while (!cancelled && (len = fis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                        fos.flush();
                        fos.close();
                        fis.close();
                        if (cancelled && dstFile.exists()) {
                            dstFile.delete();
                        }
                        LogManager.info(TAG, "stop copyFile");
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (dstFile.exists()) dstFile.delete();
                }
                return false;
            }
        }

        @Override
        public void run() {
            // A random tag to tell apart the log lines of downloads running at the same time.
            final String ditag = "[" + new Random().nextInt(10000) + "]";
            LogManager.info(TAG, ditag + "***download start***");
            long start = System.currentTimeMillis();
            File cacheFile = owner.getCacheFile(url);
            // The start time in the name keeps two downloads of the same URL from writing one
            // temporary file.
            tmpFile = new File(cacheFile.getAbsolutePath() + "_tmp_" + start);
            // FORCE_NETWORK skips OkHttp's response cache, so the data is fetched from the server.
            final Request request = new Request.Builder()
                    .url(NetUtils.encodeUrl(url))
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();
            OkHttpClient client = HttpClientHolder.getInstance().getClient();
            try {
                if (tmpFile.exists()) {
                    if (tmpFile.delete()) LogManager.warn(TAG, ditag + "delete tmp file");
                }
                Response response = client.newCall(request).execute();

                if (!response.isSuccessful()) {
                    throw new IllegalStateException("Response is not successful.");
                }

                InputStream is = response.body().byteStream();
                totalLength = response.body().contentLength();
                LogManager.info(TAG, ditag + "write tmp, totalLength=" + totalLength);
                // An unknown length (-1) is rejected because the progress division and the final
                // size check both use it.
                if (totalLength == -1) {
                    throw new IllegalStateException("invalid contentLength");
                }
                FileOutputStream fos = new FileOutputStream(tmpFile);
                byte[] buffer = new byte[2048];
                int len;
                long current = 0;
                while (!cancelled && (len = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                    current += len;
                    // Whole percent: 51200 of 204800 bytes gives 25.
                    progress = (int) (current * 100 / totalLength);
                    // Progress is posted only while the current playback thread's source file is
                    // this temporary file.
                    if (owner.playThread != null && owner.playThread.sourceFile.equals(tmpFile)) {
                        Message msg = owner.handler.obtainMessage(MSG_DOWNLOAD_PROGRESS);
                        msg.arg1 = progress;
                        owner.handler.sendMessage(msg);
                    }

                    // start playing the partial file once enough data has arrived
                    if (notifyPlayPending && !cancelled && current > 1024 * 20) {
                        LogManager.info(TAG, ditag + "needNotifyPlay, current=" + current);
                        notifyPlayPending = false;
                        owner.playFromPosition(tmpFile, 0, totalLength);
                    }
                }

                // A download that finished without a cancel must match the announced length; a
                // cancelled one skips the check.
                if (!cancelled && totalLength != tmpFile.length()) {
                    throw new IllegalStateException("contentLength != file length");
                }
                LogManager.info(TAG, ditag + "write finished, copy: tmp -> cache");
                copyFile(tmpFile, cacheFile, cancelled);

                // Covers files that finished below the 20480 byte threshold; the cache copy is
                // preferred when it exists.
                if (notifyPlayPending && !cancelled) {
                    LogManager.info(TAG, ditag + "needNotifyPlay");
                    File source = cacheFile.exists() ? cacheFile : tmpFile;
                    owner.playFromPosition(source, 0, totalLength);
                }
                is.close();
                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
                // A cancelled download reports no error to the listener.
                if (!cancelled) {
                    Message msg = owner.handler.obtainMessage(MSG_ERROR);
                    msg.obj = "音频下载失败";
                    owner.handler.sendMessage(msg);
                }
            }
            if (cancelled && tmpFile.exists()) {
                tmpFile.delete();
            }
            LogManager.info(TAG, ditag + "***download end***");
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CALL_BACK: {
                if (listener != null) {
                    listener.onState(msg.arg1);
                }
            }
            return true;
            case MSG_ERROR: {
                if (listener != null) {
                    listener.onError((String) msg.obj);
                }
            }
            return true;
            case MSG_PROGRESS: {
                if (listener != null)
                    listener.onProgress(msg.arg1, msg.arg2);
            }
            return true;
            case MSG_DOWNLOAD_PROGRESS: {
                if (listener != null)
                    listener.onDownloadProgress(msg.arg1);
            }
            return true;
            case MSG_COMPLETE: {
                if (listener != null)
                    listener.onPlayComplete();
            }
            return true;
            case MSG_PAUSE: {
                LogManager.info(TAG, "MSG_PAUSE");
                // Zeroing pauseAtMs stops resume from scheduling the same pause again, since
                // resume needs pauseAtMs above currentTimeMs.
                if (playThread != null) playThread.pauseAtMs = 0;
                pause();
            }
            return true;
        }
        return false;
    }

    private static boolean isMp3File(File file) {
        // Files shorter than 100 bytes are rejected before reading; a read error also gives false.
        if (!file.exists() || file.length() < 100) return false;
        FileInputStream dataInputStream = null;
        byte[] buf = new byte[3];
        boolean flag = true;
        try {
            dataInputStream = new FileInputStream(file);
            if (dataInputStream.read(buf, 0, buf.length) == -1)
                flag = false;
            else {
                // accept an MPEG frame sync byte or an "ID3" tag header
                if (((buf[0] & 0xff) == 255)) {
                } else if (buf[0] == 73 && buf[1] == 68) {
                    if (buf[2] == 51) {
                    } else flag = false;
                } else flag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        } finally {
            if (dataInputStream != null)
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return flag;
    }

    /**
     * Focus is requested for the music stream; the flag is set only on a granted request, and
     * playback starts even when the request is denied.
     */
    private void requestAudioFocus() {
        if (!hasAudioFocus) {
            int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            LogManager.info(TAG, "requestFocus:" + result);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = true;
            }
        }
    }

    /**
     * The flag is cleared only when the release is granted, so a failed release is attempted again
     * on the next call.
     */
    private void abandonAudioFocus() {
        if (hasAudioFocus) {
            int result = audioManager.abandonAudioFocus(focusListener);
            LogManager.info(TAG, "abandonAudioFocus:" + result);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = false;
            }
        }
    }

    /**
     * Integer percent of the music stream volume: 2 of 15 gives 13, below 15, so the toast is
     * shown. The max > 0 check avoids a division by zero.
     */
    private void warnIfVolumeLow() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (max > 0) {
            int percent = 100 * current / max;
            if (percent < 15) {
                ToastUtils.makeToast(context.getApplicationContext(), "音量偏小，请调节", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
