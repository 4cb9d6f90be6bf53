/*
 * Plays a book's audio resources on a background thread, one queued ResData at a time, and moves
 * on according to the PlayData mode. startPlay or setPlayData put the first resource into a
 * synchronized queue. run polls that queue, plays each entry through AudioPlayer and, once the
 * player reports completion, decides what to queue next. The player calls back into this object,
 * so the playing, paused and completed flags are shared between the polling loop and those
 * callbacks. Each played resource is announced on EventBus as an AnnotEvent, and a null AnnotEvent
 * is posted when playback stops in NORMAL or CONTINUE mode.
 */
package com.velvalix.frame.diandu.playback;

import android.content.Context;

import com.foxit.sdk.pdf.annots.Annot;
import com.velvalix.frame.analytics.core.EventLogger;
import com.velvalix.frame.diandu.bean.AnnotInfo;
import com.velvalix.frame.diandu.bean.NextResInfo;
import com.velvalix.frame.diandu.bean.PlayData;
import com.velvalix.frame.diandu.bean.PlayMode;
import com.velvalix.frame.diandu.bean.ResData;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.event.AnnotEvent;
import com.velvalix.frame.diandu.listener.AnnotClickListener;
import com.velvalix.frame.diandu.utils.AudioPlayer;
import com.velvalix.frame.diandu.utils.ResourcePathUtils;
import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.pepbook.HttpClientHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PlayThread extends Thread implements AudioPlayer.PlayerListener {
    private PlayData playData;
    private AudioPlayer player;
    /**
     * Pending resources; callers add to it from their own thread while run removes from it, which
     * is why the list is synchronized.
     */
    private List<ResData> resQueue;
    /**
     * playing gates the run loop; completed is set by player callbacks, cleared each time a new
     * file starts, and tells the loop when to pick the next resource.
     */
    private boolean playing = true, completed = false;
    private boolean paused = false;
    private ResData currentRes;
    private AnnotClickListener listener;
    /**
     * Last position and length reported by onProgress, handed to the click listener in onState.
     */
    private int currentTime, totalTime;

    public PlayThread(Context context, PlayData playData) {
        this.playData = playData;
        // The player reports back to this object, and those callbacks drive the queue.
        this.player = new AudioPlayer(context, context.getCacheDir());
        player.setListener(this);
        resQueue = Collections.synchronizedList(new ArrayList<ResData>());
    }

    private void playRes(ResData resData, PlayMode mode) {
        if (null == resData) return;
        File autoFile = new File(ResourcePathUtils.getRootDir() + resData.getAnnotInfo().getResOnPath());
        try {
            // A 200 ms pause before each resource; if interrupted, the interrupt flag is set again
            // so run's loop condition ends the thread.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            interrupt();
        }
        // A missing file counts as an immediate completion and stops the loop, with a NO_FILE
        // event for the UI; while paused the check is skipped and the code goes on to try playing
        // the file.
        if (!autoFile.exists()) {//文件未下载好
            if (!paused) {
                playing = false;
                onPlayComplete();
                LogManager.info("PlayThread", resData.getAnnotInfo().getOriWord());
                EventBus.getDefault().post(new AnnotEvent(resData, AnnotEvent.NO_FILE));
                return;
            }
        }
        EventBus.getDefault().post(new AnnotEvent(resData));
        // The analytics event carries the book id and the resource id joined by a comma.
        EventLogger.logEvent("dd100003", AppConfig.bookId + "," + resData.getAnnotInfo().getResid());
        if (null != resData) {
            try {
                if (mode == PlayMode.FOLLOW) {
                    // In FOLLOW mode only a slice of the file plays: for an oriWord like
                    // "hello||1.5,3.2" the range is 1.5 to 3.2 seconds, passed to the player as
                    // 1500 and 3200 ms.
                    String[] playtime = splitTimeRange(resData.getAnnotInfo().getOriWord());
                    if (null != playtime && playtime.length >= 2) {
                        LogManager.info("PlayThread", "播放音频--->" + (int) (Double.parseDouble(playtime[0]) * 1000) + "______" + (int) (Double.parseDouble(playtime[1]) * 1000));
                        player.playFile(autoFile, (int) (Double.parseDouble(playtime[0]) * 1000), (int) (Double.parseDouble(playtime[1]) * 1000));
                    } else {
                        // Without a usable time range the whole file plays.
                        player.play(autoFile);
                    }
                } else {
                    player.play(autoFile);
                    LogManager.info("PlayThread", "播放音频--->" + resData.getAnnotInfo().getOriWord());
                }
                // Cleared only after playback has started, so the loop waits for the player's next
                // onPlayComplete before advancing.
                completed = false;
            } catch (Exception e) {
                e.printStackTrace();
                // A failed start is treated as completion; otherwise completed would stay false
                // and the loop would never advance.
                onPlayComplete();
            }
        }
    }

    private String[] splitTimeRange(String oriWord) {
        String[] params = null;
        try {
            // Takes the text after the first "||" and splits it on commas; a null oriWord or one
            // without "||" throws, is caught, and yields null.
            params = oriWord.split("\\|\\|")[1].split(",");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    private void postAnnotEvent() {
        EventBus.getDefault().post(new AnnotEvent(null));
    }

    @Override
    public void onState(int state) {
        // report the current annotation with the last known play times
        if (state == 1) {
            if (null == listener) return;
            ResData res = currentRes;
            if (res != null) {
                AnnotInfo info = res.getAnnotInfo();
                // Passes the times last stored by onProgress, which still hold the previous file's
                // values if no progress has arrived for this one.
                listener.onAnnotClick(info, currentTime, totalTime);
            }
        }
    }

    @Override
    public void onProgress(int currentTime, int totalTime) {
        this.currentTime = currentTime;
        this.totalTime = totalTime;
        LogManager.info("PlayThread", "currentTime:" + currentTime + "______________totalTime:" + totalTime);
    }

    /**
     * Swaps in new data and queues its first resource while the thread keeps running; the thread
     * must already have been started by startPlay for the queue to be played.
     */
    public void setPlayData(PlayData resData) {
        this.playData = resData;
        if (null != playData) {
            playing = true;
            resQueue.add(playData.getFristResData());
        }
    }

    public void setListener(AnnotClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(String errorMsg) {
        // A player error is handled like the end of the file, so the loop moves on.
        onPlayComplete();
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onPlayComplete() {
        completed = true;
        // In NORMAL mode the null AnnotEvent is posted at once; CONTINUE and REPEAT decide the
        // next step in run.
        if (playData.getMode() == PlayMode.NORMAL) {
            postAnnotEvent();
        }
    }

    /**
     * Queues the first resource and starts the thread, so it can be called only once, as a second
     * Thread.start throws IllegalThreadStateException; with null playData nothing happens.
     */
    public void startPlay() {
        if (null != playData) {
            resQueue.add(playData.getFristResData());
            start();
        }
    }

    @Override
    public void onDownloadProgress(int progress) {
    }

    /**
     * paused works separately from playing: run idles while either blocks playback, and playRes
     * tries a missing file instead of stopping while paused is set.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Stops this loop's work but not the thread itself; run() keeps polling every 100 ms until the
     * thread is interrupted.
     */
    public void release() {
        playing = false;
        player.stopPlayThread();
        playData.clear();
    }

    /**
     * Stops the loop from advancing and pauses the player; resumePlay reverses both.
     */
    public void pause() {
        playing = false;
        player.pause();
    }

    public void resumePlay() {
        playing = true;
        player.resume();
    }

    @Override
    public void run() {
        ResData playingRes = null;
        // The loop ends when the thread is interrupted.
        while (!isInterrupted()) {
            try {
                // Idle poll every 100 ms while stopped or paused; an interrupt here ends the
                // thread.
                if (!playing || paused) {
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                if (resQueue.size() != 0) {
                    // The removed resource becomes currentRes, which onState reports, and stays in
                    // playingRes as the anchor for finding the next one.
                    playingRes = resQueue.remove(0);
                    currentRes = playingRes;
                    playRes(playingRes, playData.getMode());
                } else {
                    // The queue is empty: once the player has finished, the mode decides what
                    // comes next.
                    if (completed) {
                        if (playData.getMode() == PlayMode.CONTINUE) {
                            // CONTINUE walks forward through the resources and stops at the end,
                            // posting a null AnnotEvent.
                            NextResInfo nextResInfo = playData.getNextResInfo(playingRes);
                            if (nextResInfo == null) {
                                LogManager.info("PlayThread", "CONTINUE_nextResInfo == null");
                                postAnnotEvent();
                                playing = false;
                            } else {
                                // Waits the gap given by NextResInfo, then queues the following
                                // resource and records its chain index.
                                sleep(nextResInfo.getNextTime());
                                ResData resData = playData.getNext(playingRes, true);
                                if (resData == null) {
                                    LogManager.info("PlayThread", "CONTINUE_sleep");
                                    playing = false;
                                    postAnnotEvent();
                                    sleep(200);
                                } else {
                                    LogManager.info("PlayThread", "CONTINUE_resData != null");
                                    resQueue.add(resData);
                                    playData.setChainIndex(nextResInfo.getChainIndex());
                                }
                            }
                        } else if (playData.getMode() == PlayMode.REPEAT) {
                            // REPEAT wraps to the first resource whenever the end is reached or no
                            // next one is found, so it never stops by itself.
                            if (playData.isEnd(playingRes)) {
                                resQueue.add(playData.getFristResData());
                            } else {
                                NextResInfo nextResInfo = playData.getNextResInfo(playingRes);
                                if (nextResInfo == null) {
                                    resQueue.add(playData.getFristResData());
                                } else {
                                    sleep(nextResInfo.getNextTime());
                                    ResData resData = playData.getNext(playingRes, true);
                                    if (resData != null) {
                                        LogManager.info("PlayThread", "测评添加下一个");
                                        resQueue.add(resData);
                                        playData.setChainIndex(nextResInfo.getChainIndex());
                                    } else {
                                        resQueue.add(playData.getFristResData());
                                    }
                                }
                            }
                        } else {
                            // Any other mode stops after a single resource and clears the reader's
                            // current annotation.
                            playing = false;
                            HttpClientHolder.getInstance().getReader().setCurrentAnnot(null);
                        }
                    }
                    // Each pass without a new resource sleeps 100 ms; an interrupt from any sleep
                    // in this block returns and ends the thread.
                    sleep(100);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
