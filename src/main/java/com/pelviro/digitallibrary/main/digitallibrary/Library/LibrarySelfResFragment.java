/*
 * Fragment that shows a different bundled asset page, selfResNew.html, with the same
 * layout-inflate and WebViewUtil.initWebView setup as the media fragment.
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

public class LibrarySelfResFragment extends Fragment
{
	private View mainView = null;
	
	/**
	 * 创建fragment视图时调用
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState)
	{
		mainView = inflater.inflate(R.layout.fragment_libraryselfres, container, false);
		
		WebView webView = (WebView)mainView.findViewById(R.id.list_webview);
		// The root view is passed along with the WebView, so initWebView can work on other widgets
		// in this layout as well.
		WebViewUtil.initWebView(getActivity(), mainView, webView, "file:///android_asset/pages/bookcity/selfResNew.html");
		return mainView;
	}

	
}
