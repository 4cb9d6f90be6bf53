/*
 * Shows the media bookshelf page in a WebView and keeps it in step with audio playback and shelf
 * changes through two broadcast receivers registered on the activity. The playback receiver looks
 * up where the playing file sits among its media's sections through MediaInfoDao, turns that into
 * a percentage and calls the page's refreshMediaState function. The refresh receiver reloads the
 * page. Both receivers are created in onCreateView and unregistered in onDestroy. The last media
 * and file ids are kept so that repeated playback broadcasts are dropped.
 */
package com.pelviro.digitallibrary.main.digitallibrary.BookShelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.MediaInfoDao;
import com.pelviro.digitallibrary.utils.WebViewUtil;

import java.util.Map;

public class BookShelfMediaFragment extends Fragment {

    private View mainView = null;
    private WebView webView = null;
    private BroadcastReceiver refreshBroadCast = null;
    private BroadcastReceiver listeningBroadCast = null;

    private String lastMediaId = "";
    private String lastMediaFileId = "";
    private MediaInfoDao mediaInfoDao = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView =inflater.inflate(R.layout.fragment_bookshelfmedia, container, false);
        webView = (WebView) mainView.findViewById(R.id.list_webview);

        WebViewUtil.initWebView(this.getActivity(),mainView,webView,"file:///android_asset/pages/bookshelf/mediaShelf.html");

        // The DAO is made once and kept if the view is recreated.
        if(mediaInfoDao == null){
            mediaInfoDao = new MediaInfoDao(this.getActivity());
        }

        // Receivers left from an earlier view creation are unregistered first, so at most one of
        // each stays registered and the page is not refreshed twice per broadcast.
        if(listeningBroadCast!=null)
            getActivity().unregisterReceiver(listeningBroadCast);
        if(refreshBroadCast!=null)
            getActivity().unregisterReceiver(refreshBroadCast);

        //播放音频，接收广播，刷新js页面
        listeningBroadCast =  new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                String mediaId = intent.getExtras().getString("mediaId");
                String mediaFileId = intent.getExtras().getString("mediaFileId");

                long currTime = intent.getExtras().getLong("mediaCurrTime",0)/1000;
                long totalTime = intent.getExtras().getLong("mediaTotalTime",0)/1000;

                int rate = 0;

                // The last ids start empty, so the first broadcast with non-empty ids refreshes.
                // Later broadcasts for the same file return here without touching the database or
                // the page.
                if(lastMediaId.equals(mediaId)&&lastMediaFileId.equals(mediaFileId))     //同一文件音频，不刷新
                    return;
                else{
                    lastMediaId = mediaId;
                    lastMediaFileId = mediaFileId;

                    Map<String,Object> mediaFile = mediaInfoDao.findMediaFile(mediaId,mediaFileId);
                    int index = Integer.parseInt(mediaFile.get("mediaIndex").toString());
                    int startIndex = mediaInfoDao.getStartIndex(mediaId);
                    // The file's position within its media, counted from 1: mediaIndex 12 with a
                    // start index of 10 gives 3.
                    int selectIndex = index-startIndex+1;

                    Map<String,Object> mediaInfo = mediaInfoDao.findOne(mediaId);
                    int total = Integer.parseInt(mediaInfo.get("totalSectionCount").toString());

                    // Integer percentage of sections reached, rounded down: section 3 of 10 gives
                    // 30. totalSectionCount must be non-zero or this division throws.
                    rate = (100*selectIndex)/total;
                    // The media id goes between single quotes as a JavaScript string, and the rate
                    // as a bare number.
                    webView.loadUrl("javascript:refreshMediaState('"+mediaId+"',"+rate+")");
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelviro.digitallibrary.audio.synctime");
        getActivity().registerReceiver(listeningBroadCast,filter);


        //刷新列表
        refreshBroadCast =  new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                webView.loadUrl("javascript:window.location.reload();");
            }
        };
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("com.pelviro.digitallibrary.bookshelf.refresh");
        getActivity().registerReceiver(refreshBroadCast,filter2);

        return mainView;
    }

    @Override
    public void onDestroy() {
        // Both receivers were registered on the activity, so they are unregistered from it here,
        // or broadcasts would keep reaching this destroyed fragment.
        if(refreshBroadCast!=null)
            getActivity().unregisterReceiver(refreshBroadCast);
        if(listeningBroadCast!=null)
            getActivity().unregisterReceiver(listeningBroadCast);
        super.onDestroy();
    }
}
