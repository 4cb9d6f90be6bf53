/*
 * Shows the bookshelf book list as a bundled HTML page in a WebView and forwards app broadcasts
 * into it as JavaScript calls. The reading-progress and refresh receivers are registered when the
 * view is created and released in onDestroyView. The download-progress and hidden-menu receivers
 * are registered in onResume and released in onPause. Each receiver turns intent extras into a
 * javascript: URL loaded into the same WebView, with string extras passed through jsString so they
 * arrive as single-quoted literals.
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

/**
 * 图书页面
 */
public class BookShelfBookFragment extends Fragment {
	private View mainView = null;
	private WebView webView = null;
	private BroadcastReceiver downloadBroadCast = null;
	private BroadcastReceiver readBroadCast = null;
	private BroadcastReceiver refreshBroadCast = null;
	private BroadcastReceiver hiddenMenuBroadCast = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_bookshelfbook, container,false);
		webView = (WebView) mainView.findViewById(R.id.list_webview);
		// The receivers below call refreshBookState and refreshBookRate by name in the script
		// context of this page.
		WebViewUtil.initWebView(getActivity(), mainView, webView, "file:///android_asset/pages/bookshelf/bookshelf.html");
		
		/**
		 * 阅读完成后
		 */
		this.readBroadCast = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				String bookId = intent.getExtras().getString("bookId");
				// rate falls back to 0 when the extra is missing. Being an int, it is placed
				// inside the quotes without escaping, while bookId goes through jsString.
				int rate = intent.getExtras().getInt("rate",0);
				webView.loadUrl("javascript:refreshBookState("+jsString(bookId)+",'"+rate+"')");
			}
		};
		IntentFilter readIntentFilter = new IntentFilter();
		readIntentFilter.addAction("com.pelviro.digitallibrary.book.read");
		getActivity().registerReceiver(this.readBroadCast,readIntentFilter);
		/**
		 * 刷新书籍
		 */
		this.refreshBroadCast = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reloads the whole page rather than updating a single book.
				webView.loadUrl("javascript:window.location.reload();");
			}
		};
		IntentFilter refreshIntentFilter = new IntentFilter();
		refreshIntentFilter.addAction("com.pelviro.digitallibrary.bookshelf.refresh");
		getActivity().registerReceiver(this.refreshBroadCast,refreshIntentFilter);
		
		return mainView;
	}
	
	/**
	 * 下载书籍
	 */
	public void onResume(){
		super.onResume();
		/**
		 * 下载书籍
		 */
		this.downloadBroadCast = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				String bookId = intent.getExtras().getString("bookId");
				String downloadRate = intent.getExtras().getString("downloadRate");
				webView.loadUrl("javascript:refreshBookRate("+jsString(bookId)+","+jsString(downloadRate)+")");
			}
		};
		IntentFilter downloadIntentFilter = new IntentFilter();
		downloadIntentFilter.addAction("com.pelviro.digitallibrary.book.download");
		getActivity().registerReceiver(this.downloadBroadCast,downloadIntentFilter);
		/**
		 * 隐藏右侧菜单
		 */
		this.hiddenMenuBroadCast = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				
			}
		};
		IntentFilter hiddenMenuIntentFilter = new IntentFilter();
		hiddenMenuIntentFilter.addAction("com.pelviro.digitallibrary.bookshelf.hiddenmenu");
		getActivity().registerReceiver(this.hiddenMenuBroadCast,hiddenMenuIntentFilter);
		
	}

	public void onPause(){
		// Unregisters the two receivers that onResume registered, so each resume and pause pair
		// stays balanced.
		if(this.downloadBroadCast!=null){
			getActivity().unregisterReceiver(this.downloadBroadCast);
		}
		if(this.hiddenMenuBroadCast!=null){
			getActivity().unregisterReceiver(this.hiddenMenuBroadCast);
		}
		super.onPause();
	}
	
	/**
	 * 生成 JavaScript 单引号字符串字面量
	 */
	private static String jsString(String value) {
		// String.valueOf turns a null value into the text null, so a missing extra reaches the
		// page as the string 'null'.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 128 && Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.append('\'').toString();
	}

	public void onDestroyView(){
		// Released with the view, not in onPause, because these two were registered in onCreateView.
		if(this.readBroadCast!=null){
			getActivity().unregisterReceiver(this.readBroadCast);
			this.readBroadCast = null;
		}
		if(this.refreshBroadCast!=null){
			getActivity().unregisterReceiver(this.refreshBroadCast);
			this.refreshBroadCast = null;
		}
		super.onDestroyView();
	}
	
}
