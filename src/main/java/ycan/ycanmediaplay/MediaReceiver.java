/*
 * Turns broadcasts from the notification buttons into calls on the shared binder in
 * MediaServiceControl. For pause, play and stop it also posts a matching UpdateUI event so screens
 * can change their state.
 */
package ycan.ycanmediaplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

public class MediaReceiver extends BroadcastReceiver {
    private Func func = null;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before a binder has been stored are dropped.
        if (MediaServiceControl.mediaBinder == null) return;
        if (func == null) func = new Func(context);
        // Only intents whose action equals the package name from Func are handled; MediaService
        // builds its button intents with that same action.
        if (!func.getPackageName().equals(intent.getAction())) return;
        String status = intent.getStringExtra("status");
        if ("prev".equals(status)) {
            MediaServiceControl.mediaBinder.playPrev();
        } else if ("pause".equals(status)) {
            MediaServiceControl.mediaBinder.pause();
            EventBus.getDefault().post(new UpdateUI("", "pauseui"));
        } else if ("play".equals(status)) {
            MediaServiceControl.mediaBinder.play();
            EventBus.getDefault().post(new UpdateUI("", "playui"));
        } else if ("next".equals(status)) {
            MediaServiceControl.mediaBinder.playNext();
        } else if ("stop".equalsIgnoreCase(status)) {
            MediaServiceControl.mediaBinder.stop();
            EventBus.getDefault().post(new UpdateUI("", "stopui"));
        }
    }
}
