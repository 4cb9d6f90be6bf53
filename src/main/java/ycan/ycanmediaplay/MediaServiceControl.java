/*
 * Sets up a shared singleton that starts, binds and releases the media playback service for a
 * playlist. newService hands the callback to MediaService's static field, passes the lists to
 * Func.AddMediaToDao, packs them into the bind Intent, binds, and registers a MediaReceiver for
 * broadcasts whose action is the package name. The binder arrives later, in onServiceConnected,
 * and is kept in a static field. freeService relies on that binder, so it must come after
 * newService and after the connection is made.
 */
package ycan.ycanmediaplay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;

public class MediaServiceControl {
    private Func func = null;
    private static MediaServiceControl mInstance = null;
    public static MediaService.MediaBinder mediaBinder = null;
    private MediaServiceConn mediaServiceConn = null;
    private MediaReceiver mediaReceiver = null;

    /**
     * The instance is created lazily on first call and then reused by every later caller.
     */
    public static MediaServiceControl getInstance() {
        if (null == mInstance) {
            mInstance = new MediaServiceControl();
        }
        return mInstance;
    }
    public class MediaServiceConn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is stored statically so other code can reach the service. It stays null
            // until the connection completes, which happens after bindService returns.
            mediaBinder = (MediaService.MediaBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    public void newService(
            Context context,
            MediaPlayCall _MediaPlayCall,
            ArrayList<String> MediaPathAll,
            ArrayList<String> MediaTitleAll,
            ArrayList<String> MediaArtistAll,
            String _DaoListName,
            int _PlayPosition,

            String _NotifiTitle,
            ArrayList<String> MeidaFildId,
            String MediaImgPath) {

        // Func is built once, from the first context passed in; later calls reuse it.
        if (null == func) {
            func = new Func(context);
        }
        MediaService.mediaPlayCall = _MediaPlayCall;

        func.AddMediaToDao(_DaoListName, MediaPathAll, MediaTitleAll, MediaArtistAll,
                _NotifiTitle, MeidaFildId);

        Intent mediaIntent = new Intent(context, MediaService.class);
        mediaIntent.putExtra("mediaid", _NotifiTitle);

        mediaIntent.putStringArrayListExtra("mediapath", MediaPathAll);
        mediaIntent.putStringArrayListExtra("mediafileid", MeidaFildId);
        mediaIntent.putStringArrayListExtra("mediatitle", MediaTitleAll);
        mediaIntent.putStringArrayListExtra("mediaartist", MediaArtistAll);

        mediaIntent.putExtra("mediapos", _PlayPosition);
        mediaIntent.putExtra("mediaimgpath",MediaImgPath);

        if (null == mediaServiceConn) {
            mediaServiceConn = new MediaServiceConn();
        } else {
            // A connection from an earlier call is unbound before rebinding, so one connection
            // object serves each new playlist; its receiver goes with it.
            context.unbindService(mediaServiceConn);
            context.unregisterReceiver(mediaReceiver);
        }
        // BIND_AUTO_CREATE starts the service if it is not running, and the service reads the
        // playlist from these extras.
        context.bindService(mediaIntent, mediaServiceConn, Context.BIND_AUTO_CREATE);

        //注册以包名为动作的广播接收
        mediaReceiver = new MediaReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(func.getPackageName());
        // On API 33 and up the receiver is marked not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mediaReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mediaReceiver, filter);
        }
    }

    public void freeService(Context context){
        // Throws if called before the service has connected, since mediaBinder is still null then.
        mediaBinder.hideNotification();
        context.unbindService(mediaServiceConn);

        // Clearing the connection sends the next newService down the create branch, which does not
        // unbind a second time.
        mediaServiceConn=null;
        context.unregisterReceiver(mediaReceiver);
    }
}
