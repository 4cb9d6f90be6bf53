/*
 * Shows a feed screen: a title bar with a round avatar button on the left, above a WebView that
 * WebViewUtil loads with a bundled local HTML page. On each resume, SetWidgetStyle starts a worker
 * thread that reads the portrait URL from the stored config, downloads the image and crops it to a
 * circle, then posts a result string to handler. The handler shows either that bitmap or the
 * default avatar drawable on the left button. The same resume step recolours the title bar from
 * the system colour setting, and the value "#f8f8ff" switches to a white bar with ink-coloured
 * text. onCreateView must run before onResume, because the resume path uses the views and the
 * avatar size that it sets.
 */
package com.pelviro.digitallibrary.main.digitallibrary.Dynamic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelviro.digitallibrary.utils.MessageUtil;
import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.main.MainFragmentActivity;
import com.pelviro.digitallibrary.utils.GloabFunc;
import com.pelviro.digitallibrary.utils.WebViewUtil;

import java.util.Map;

public class DynamicMain extends Fragment{
	
	private View mainView = null;                          //主页面view
	private RelativeLayout rlytitlebar = null;             //顶部标题控件布局
	private ImageView ivrestitlebarleft = null;            //左侧按钮(可跳转到侧滑页面)
	private TextView tvtitlebarmid = null;                 //标题栏中间文本
	
	/**
	 * Written on the GetPortraitRun thread and read by handler once the success message arrives.
	 * It is never cleared, so after one successful load, a later run that finds no portrait URL
	 * still reports success and shows the earlier bitmap.
	 */
	private Bitmap bmpportrait = null;                    //用户头像数据
	private GloabFunc mGloabFunc = null;                    //端全局函数引用
	/**
	 * Pixel size of the default headportrait drawable, passed as the target size for the
	 * downloaded portrait.
	 */
	private int HeadPortraitBitmapW = 0;                    //头像Bitmap 宽
	private int HeadPortraitBitmapH = 0;                    //头像Bitmap 高
	private ImageView ivexistmsg = null;                  //是否存在未读消息
	/**
	 * True when the system colour is "#f8f8ff"; inkScreenCol reads it to pick the title text
	 * colour.
	 */
	private boolean inkscreen = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		mainView = inflater.inflate(R.layout.fragment_dynamicmain, container, false);
		
		// Created only once per fragment instance, so it survives when the view is inflated again.
		if (mGloabFunc == null)
			mGloabFunc = new GloabFunc(getActivity());
		//获取头像资源图片信息，以及设置尺寸
		Bitmap decodeResource = BitmapFactory.decodeResource(getResources(),R.drawable.headportrait);
		// The default drawable is decoded only to read its width and height.
		HeadPortraitBitmapW = decodeResource.getWidth();
		HeadPortraitBitmapH = decodeResource.getHeight();
		
		InitTitleBar(mainView);                 //初始化标题栏
		WebView selfResWebview =  (WebView) mainView.findViewById(R.id.list_webview);
		// WebViewUtil receives both the root view and the WebView, together with the asset page to
		// load.
		WebViewUtil.initWebView(getActivity(), mainView, selfResWebview, "file:///android_asset/pages/dynamic/dynamicIndex.html");
		return mainView;
	}
	
	/**
	 * 初始化标题栏
	 */
	private void InitTitleBar(View main)
	{
		rlytitlebar = (RelativeLayout) main.findViewById(R.id.rly_titlebar);                   //顶部标题控件布局
		ivexistmsg = (ImageView) main.findViewById(R.id.iv_existmsg);                   //是否存在未读消息
		
		ivrestitlebarleft = (ImageView) main.findViewById(R.id.iv_titlebarleft);            //头像按钮
		ivrestitlebarleft.setOnClickListener(listener);
		tvtitlebarmid = (TextView) main.findViewById(R.id.tv_titlebarmid);                  //标题文本
		tvtitlebarmid.setTextColor(Color.WHITE);
		tvtitlebarmid.setText("动态");
		
		ImageView ivresrestitlebarright = (ImageView) main.findViewById(R.id.iv_titlebarright);            //搜索按钮
		ivresrestitlebarright.setImageResource(R.drawable.search);
		ivresrestitlebarright.setOnClickListener(listener);
		// The button gets an icon and the shared listener but is hidden with GONE, so it takes no
		// clicks while it stays hidden.
		ivresrestitlebarright.setVisibility(View.GONE);
	}
	
	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume()
	{
		// The style is applied before super.onResume, and every resume starts a new portrait
		// thread.
		SetWidgetStyle();
		super.onResume();
	}
	
	/**
	 * 设置样式
	 */
	public void SetWidgetStyle()
	{
		// The portrait fetch runs on its own thread and reports back through handler, so the
		// colour work below does not wait for it.
		new Thread(GetPortraitRun).start();
		//得到系统背景颜色
		String mcolor = new SysSettingDao(getActivity()).getSysColor();
		// Parses "#RRGGBB" into three 0–255 channels; for "#1e90ff" this gives a=0x1e=30,
		// b=0x90=144, c=0xff=255. getSysColor must return at least seven characters with hex
		// digits at positions 1–6, otherwise substring or valueOf throws.
		int a=Integer.valueOf(mcolor.substring(1,3),16);
		int b=Integer.valueOf(mcolor.substring(3,5),16);
		int c=Integer.valueOf(mcolor.substring(5,7),16);
		
		// The match is case-insensitive, so "#F8F8FF" also selects the white bar instead of the
		// parsed colour.
		if (mcolor.equalsIgnoreCase("#f8f8ff"))
		{
			inkscreen = true;
			rlytitlebar.setBackgroundColor(Color.WHITE);
		}
		else
		{
			inkscreen = false;
			rlytitlebar.setBackgroundColor(Color.argb(0xff, a, b, c));
		}
		
		// Must run after inkscreen is set above, because it reads that flag.
		inkScreenCol();
	}
	
	/**
	 * 墨水屏 颜色
	 */
	private void inkScreenCol()
	{
		if (inkscreen)
		{
			tvtitlebarmid.setTextColor(getResources().getColor(R.color.inktextcol));
		}
		else
		{
			tvtitlebarmid.setTextColor(Color.WHITE);
		}
	}
	
	/**
	 * 获取头像数据
	 */
	private Runnable GetPortraitRun = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
                //获取头像路径
                SysConfigDao mSysConfigDao = new SysConfigDao(getActivity());
                // If findOne returns null, the next line throws a NullPointerException. The catch
                // below swallows it, no message is posted, and the button keeps its current image.
                Map<String, Object> findOne = mSysConfigDao.findOne();
                Object value = findOne.get("portrait");
                if (value != null)
                {
                	String mUrl = value.toString();
                	
                	// An empty URL skips the download, so the result then depends on whatever
                	// bmpportrait already holds.
                	if (!mUrl.equalsIgnoreCase(""))
                	{
                		// Requested at the default drawable's size; getCircleBitmap runs only when
                		// the download returned a bitmap.
                		bmpportrait = mGloabFunc.getHttpBitmap(mUrl,HeadPortraitBitmapW,HeadPortraitBitmapH);
                		if (bmpportrait != null)
                			bmpportrait = mGloabFunc.getCircleBitmap(bmpportrait);
                	}
                }

                // The string is sent under the key "result", and handler matches it against these
                // exact literals.
                if (bmpportrait != null)
                	MessageUtil.sendMsg(handler,"result","头像数据获取成功");
				else 
					MessageUtil.sendMsg(handler,"result","头像数据获取失败");
			}
			catch(Exception e)
			{
				// On an exception the error is only printed and no message is sent.
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * 接收线程消息
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			//得到线程带过来的消息
			String result = (String) msg.getData().get("result");

			// Any string other than the two literals sent by GetPortraitRun is ignored.
			if (result.equals("头像数据获取成功"))
			{
				//设置头像
				ivrestitlebarleft.setImageBitmap(bmpportrait);
			}
			else if (result.equals("头像数据获取失败"))
			{
				//设置头像
				ivrestitlebarleft.setImageResource(R.drawable.headportrait);
			}
		}
	};
	
	/**
	 * 设置点击事件监听
	 */
	private View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Both title bar buttons share this listener, and the view id selects the action.
			switch (v.getId())
			{
				case R.id.iv_titlebarleft:
					MainFragmentActivity.sm.toggle();
					break;
				case R.id.iv_titlebarright:
					Toast.makeText(getActivity(),"右边", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
}
