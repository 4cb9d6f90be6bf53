/*
 * Fragment for the "我" tab: a title bar with the user's portrait and a title sits above a WebView
 * that shows a bundled asset page. onCreateView inflates the layout, records the default
 * portrait's size and wires the title bar before it sets up the WebView. Each onResume restyles
 * the bar from the stored system colour, starts a worker thread that fetches the portrait, and
 * calls the page's JavaScript init(). The worker stores a round bitmap in bmpportrait and posts a
 * result string to handler, which then sets the portrait icon.
 */
package com.pelviro.digitallibrary.main.digitallibrary.Mine;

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

/**
 * 我（我的页）
 *
 */
public class MineMain extends Fragment
{
	private View mainView = null;
	
	private RelativeLayout rlytitlebar = null;
	private ImageView ivrestitlebarleft = null;				//左边的头像图标（当前登录用户的头像）
	private TextView tvtitlebarmid = null;					//中间的标题
	
	private Bitmap bmpportrait = null;						//头像图片内容
	private GloabFunc mGloabFunc = null;
	
	/**
	 * Pixel size of the default portrait drawable, used as the target size when a downloaded
	 * portrait is decoded.
	 */
	private int HeadPortraitBitmapW = 0;
	private int HeadPortraitBitmapH = 0;
	
	private ImageView ivexistmsg = null;
	
	private WebView webView = null;
	
	/**
	 * Set by SetWidgetStyle and read by inkScreenCol, so the colour choice and the title text
	 * colour stay in step.
	 */
	private boolean inkscreen = false;//是否为水墨屏
	
	/**
	 * 创建fragment视图时调用
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState)
	{
		mainView = inflater.inflate(R.layout.fragment_minemain, container, false);
		
		if(mGloabFunc == null)
			mGloabFunc = new GloabFunc(getActivity());
		// The default drawable is decoded only to read its size; the bitmap itself is not kept.
		Bitmap bitmaptemp = BitmapFactory.decodeResource(getResources(), R.drawable.headportrait);
		HeadPortraitBitmapW = bitmaptemp.getWidth();
		HeadPortraitBitmapH = bitmaptemp.getHeight();
		InitTitleBar(mainView);
		
		webView = (WebView)mainView.findViewById(R.id.list_webview);
		String url = "file:///android_asset/pages/my/myIndex.html";
		WebViewUtil.initWebView(getActivity(), mainView, webView, url);
		return mainView;
	}

	//标题栏初始化
	private void InitTitleBar(View mainview) 
	{
		rlytitlebar = (RelativeLayout)mainview.findViewById(R.id.rly_titlebar);
		ivexistmsg = (ImageView)mainview.findViewById(R.id.iv_existmsg);
		
		//左边的头像
		ivrestitlebarleft= (ImageView) mainview.findViewById(R.id.iv_titlebarleft);
		ivrestitlebarleft.setOnClickListener(listener);
	
		//中间的标题
		tvtitlebarmid = (TextView) mainview.findViewById(R.id.tv_titlebarmid);
		// Only the first look; inkScreenCol resets this colour on every resume.
		tvtitlebarmid.setTextColor(Color.WHITE);//文字颜色
		tvtitlebarmid.setText("我");
		
		//右边的搜索按钮（隐藏）
		ImageView ivRight = (ImageView)mainview.findViewById(R.id.iv_titlebarright);
		ivRight.setImageResource(R.drawable.search);
		ivRight.setOnClickListener(listener);
		// The click listener stays attached, but with GONE the button is neither drawn nor
		// clickable.
		ivRight.setVisibility(View.GONE);
	}

	@Override
	public void onResume()
	{
		SetWidgetStyle();
		// Before onCreateView has run, webView is null, so the JavaScript call is skipped.
		if(webView != null)
		{
			webView.loadUrl("javascript:init()");
		}
		super.onResume();
	}
	
	//获取头像信息
	private Runnable GetPortraitRun = new Runnable()
	{
		
		@Override
		public void run() 
		{
			try
			{
				String url = "";
				Object portrait = new SysConfigDao(MineMain.this
						.getActivity()).findOne().get("portrait");
				// If no portrait address is stored, bmpportrait keeps whatever an earlier run set,
				// so an earlier loaded portrait still reports success.
				if(portrait != null)
				{
					url = portrait.toString();//头像地址
					if(!url.equalsIgnoreCase(""))
					{
						bmpportrait = mGloabFunc.getHttpBitmap(url, HeadPortraitBitmapW, HeadPortraitBitmapH);
						if(bmpportrait != null)
						{
							bmpportrait = mGloabFunc.getCircleBitmap(bmpportrait);
						}
					}
				}
						
				if(bmpportrait != null )
				{
					MessageUtil.sendMsg(handler, "result", "头像数据获取成功");
				}
				else
				{
					MessageUtil.sendMsg(handler, "result", "头像数据获取失败");
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	//处理头像数据获取的显示问题
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle b = msg.getData();
			String result = (String) b.get("result");
			// These strings must match the ones sent by GetPortraitRun exactly; any other result
			// leaves the icon unchanged.
			if (result.equals("头像数据获取成功"))
			{
				ivrestitlebarleft.setImageBitmap(bmpportrait);
			} else if(result.equals("头像数据获取失败"))
			{
				ivrestitlebarleft.setImageResource(R.drawable.headportrait);
			}
		}
	};
	
	/**
	 * 设置控件样式
	 */
	public void SetWidgetStyle() {
		// A new fetch thread is started on every call, which means on every resume.
		new Thread(GetPortraitRun).start();
		
		SysSettingDao temp = new SysSettingDao(getActivity());
		String colorval = temp.getSysColor();
		// colorval must be "#rrggbb", or substring throws. For example, "#3366cc" gives r = 0x33 =
		// 51, g = 0x66 = 102 and b = 0xcc = 204.
		int colorr = Integer.valueOf(colorval.substring(1, 3), 16);
		int colorg = Integer.valueOf(colorval.substring(3, 5), 16);
		int colorb = Integer.valueOf(colorval.substring(5, 7), 16);

		// This one stored value switches to ink-screen mode, with a white bar and the inktextcol
		// title text instead of the parsed colour.
		if (colorval.equalsIgnoreCase("#f8f8ff")) {
			inkscreen = true;
			rlytitlebar.setBackgroundColor(Color.WHITE);
		} else {
			inkscreen = false;
			rlytitlebar.setBackgroundColor(Color.argb(255, colorr, colorg, colorb));
		}

		// This must come after inkscreen is assigned above, or the title keeps the previous mode's
		// colour.
		inkScreenCol();
	}

	// 根据是否为水墨屏设置标题文字颜色
	private void inkScreenCol() {
		if (inkscreen) {// true为水墨屏
			
			tvtitlebarmid.setTextColor(getResources().getColor(R.color.inktextcol));// 中间标题

		} else {
			tvtitlebarmid.setTextColor(Color.WHITE);// 中间标题，白色
			
		}
	}


	private android.view.View.OnClickListener listener = new android.view.View.OnClickListener()
    {
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
				case R.id.iv_titlebarleft:
					// Tapping the portrait calls toggle() on MainFragmentActivity.sm.
					MainFragmentActivity.sm.toggle();//toggle是切换的意思
					break;
				case R.id.iv_titlebarright:
					Toast.makeText(getActivity(), "右边", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	};
}
