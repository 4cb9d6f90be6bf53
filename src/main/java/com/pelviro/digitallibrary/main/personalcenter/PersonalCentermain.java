/*
 * Fragment whose layout holds a WebView. The WebView is handed to WebViewUtil along with a page
 * URL inside the app's bundled assets, and WebViewUtil does the setup and loading.
 */
package com.pelviro.digitallibrary.main.personalcenter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.utils.WebViewUtil;

public class PersonalCentermain extends Fragment {

    private View mainView = null;
    private WebView webView = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_personalcentermain, container, false);
        webView = (WebView) mainView.findViewById(R.id.list_webview);
        WebViewUtil.initWebView(getActivity(), mainView, webView, "file:///android_asset/pages/my/personalCenter.html");
        return mainView;

    }
}
