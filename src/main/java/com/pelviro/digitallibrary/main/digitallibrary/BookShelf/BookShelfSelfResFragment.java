/*
 * Shows the self-resource bookshelf page in a WebView and pushes events to it through two
 * receivers registered on the activity. The shelf-refresh receiver lives from onCreateView to
 * onDestroy and reloads the page. The download receiver lives from onResume to onPause, so
 * download progress reaches the page's refreshSelfResRate function only while the fragment is
 * resumed.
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
import com.pelviro.digitallibrary.utils.WebViewUtil;

public class BookShelfSelfResFragment extends Fragment {

    private View mainView = null;
    private WebView webView = null;
    private BroadcastReceiver refreshBroadCast = null;
    private BroadcastReceiver downloadBroadCast = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView =inflater.inflate(R.layout.fragment_bookshelfselfres, container, false);
        webView = (WebView) mainView.findViewById(R.id.list_webview);

        WebViewUtil.initWebView(this.getActivity(),mainView,webView,"file:///android_asset/pages/bookshelf/selfResShelf.html");

        //刷新列表
        if(refreshBroadCast!=null)
            getActivity().unregisterReceiver(refreshBroadCast);
        // Any receiver from an earlier view creation was unregistered just above, so a recreated
        // view does not leave two reload receivers registered.
        refreshBroadCast =  new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                webView.loadUrl("javascript:window.location.reload();");
            }
        };
        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("com.pelviro.digitallibrary.bookshelf.refresh");
        getActivity().registerReceiver(refreshBroadCast,filter3);

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        //下载提示
        downloadBroadCast =  new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                String selfResId = intent.getExtras().getString("selfResId");
                String rate = intent.getExtras().getString("downloadRate");
                // Both values are written into the JavaScript call without quotes, so a value that
                // fails the number check drops the whole broadcast.
                if(!isJsNumber(selfResId) || !isJsNumber(rate))
                    return;
                webView.loadUrl("javascript:refreshSelfResRate("+selfResId+","+rate+")");
            }
        };
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("com.pelviro.digitallibrary.selfRes.download");
        getActivity().registerReceiver(downloadBroadCast,filter2);
    }

    /**
     * Matches an optional minus sign, then digits, then an optional fractional part, such as "-12"
     * or "45.5"; "1e3" and "12." do not match.
     */
    private static boolean isJsNumber(String value) {
        return value == null || value.matches("-?\\d+(\\.\\d+)?");
    }

    @Override
    public void onPause() {

        // Pairs with the registration in onResume. A new receiver is made on each resume, so each
        // pause releases the current one.
        if(downloadBroadCast!=null)
            getActivity().unregisterReceiver(downloadBroadCast);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(refreshBroadCast!=null)
            getActivity().unregisterReceiver(refreshBroadCast);

        super.onDestroy();
    }
}
