/*
 * Provides one pager page that inflates its layout and hands its list_webview to WebViewUtil,
 * which loads the bundled book recommendation page; it keeps no other state.
 */
package com.pelviro.digitallibrary.main.digitallibrary.Library;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.utils.WebViewUtil;

//阅读资源View - 电子书条目
public class LibraryBookFragment extends Fragment {

    private View mainView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        mainView = inflater.inflate(R.layout.fragment_librarybook, container, false);
        //推荐书籍 webview
        WebView bookRecommendWebView = (WebView) mainView.findViewById(R.id.list_webview);
        WebViewUtil.initWebView(getActivity(), mainView, bookRecommendWebView, "file:///android_asset/pages/bookcity/bookRecommend.html");
        return mainView;
    }
}
