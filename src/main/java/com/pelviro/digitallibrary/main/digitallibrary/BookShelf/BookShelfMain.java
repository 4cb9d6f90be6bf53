/*
 * Hosts the bookshelf screen: a title bar with an avatar, a search button and up to four tabs over
 * a ViewPager of book, media, self-built-resource and click-learn pages. onCreateView reads the
 * click-learn flag from the stored config first, because InitTitleBar and InitViewPager both use
 * it to decide whether the fourth tab and page exist. onResume recolors the bar from the stored
 * system color and starts a worker thread that fetches the avatar; a second worker, started only
 * for logged-in users, may rename the third tab. The worker threads touch no views; they post
 * result strings to handler, which updates the UI. Tab clicks move the pager, and onPageSelected
 * keeps the tab highlight and ViewIndex in step with the page.
 */
package com.pelviro.digitallibrary.main.digitallibrary.BookShelf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelviro.digitallibrary.utils.MessageUtil;
import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.main.MainFragmentActivity;
import com.pelviro.digitallibrary.main.digitallibrary.ReaderFragmentPagerAdapter;
import com.pelviro.digitallibrary.main.digitallibrary.SearchPageActivity;
import com.pelviro.digitallibrary.utils.GloabFunc;
import com.pelviro.digitallibrary.utils.HttpUtil;
import com.pelviro.digitallibrary.utils.LoginUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BookShelfMain extends Fragment {
	//初始化变量
	private View mainView = null;
	private ViewPager mLibraryPager = null; 
	private ArrayList<Fragment> fragmentsList = null;
	//标题栏布局
	private RelativeLayout rlyrestitlebar = null;
	//标签
	private TextView tvTabBookShelfBook = null;
	private TextView tvTabBookShelfAudio = null;
	private TextView tvTabBookShelfSelfRes = null;
	private TextView tvTabBookShelfClickLearn = null;
	
	//页面
	private Fragment mBookShelfBook = null;
	private Fragment mBookShelfMedia = null;
	private Fragment mBookShelfSelfRes = null;
	private Fragment mBookShelfClickLearn = null;
	/**
	 * drawabletext is the unselected tab background, recolored to the bar color in SetWidgetStyle;
	 * drawabletextcheck is the selected background, shared by whichever tab is current.
	 */
	private GradientDrawable drawabletext = null;
	private GradientDrawable drawabletextcheck = null;
	private ImageView ivrestitlebarleft = null;
	private ImageView ivrestitlebarRight = null;
	/**
	 * Written by the avatar worker thread and read by handler once the success message arrives.
	 */
	private Bitmap bmpportrait = null;
	private GloabFunc mGloabFunc = null;
	/**
	 * Target size for the downloaded avatar, taken in onCreateView from the bundled default avatar
	 * drawable.
	 */
	private int HeadPortraitBitmapW = 0;
	private int HeadPortraitBitmapH = 0;
	private ImageView ivresexistmsg = null;
	//视图
	private int ViewIndex = 0;
	/**
	 * Click-learn flag from the config: only "1" shows the fourth tab and adds its page, and the
	 * value stays "0" when the config has no such entry.
	 */
	private String strdiandustate = "0";
	//墨水屏
	private boolean inkscreen = false;
	//根据用户机构显示自建资源标签
	private Runnable getUserInfoMoreRun = new Runnable(){
		@Override
		public void run() {
			try {
				HashMap<String, Object> datamap = new HashMap<String, Object>();
				
				// Sends the request with no parameters. Only a result of "0" together with
				// mechanism "9" posts the tab-rename message; any other answer, or an exception,
				// leaves the tab text unchanged.
				Map MoreInfomapupdate = HttpUtil.getMapData(getContext(), "getUserInfoMore.action", datamap);
				if (MoreInfomapupdate != null) {
					String result = MoreInfomapupdate.get("result")
							.toString();
					if (result.equalsIgnoreCase("0")) {
						Object objmechanism= MoreInfomapupdate.get("mechanism");
						if (objmechanism != null
								&& objmechanism.toString().equalsIgnoreCase(
										"9")) {
							MessageUtil.sendMsg(handler, "result", "自建资源");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};
	
	/**
	 * 获取头像
	 */
	private Runnable GetPortraitRun = new Runnable() {
		@Override
		public void run() {
			try {
				// 更新头像
				boolean bisupdate = false;
				// A missing config row and an empty token both end with the failure message, so
				// handler shows a default avatar.
				SysConfigDao sysconfigdao = new SysConfigDao(getActivity());
				Map mapconfig = sysconfigdao.findOne();
				if (mapconfig != null) {
					String token = mapconfig.get("token").toString();
					if (token.equalsIgnoreCase("")) {
						MessageUtil.sendMsg(handler, "result", "头像数据获取失败");
						return;
					}
					String portrait = "";
					Object objpotrait = mapconfig.get("portrait");
					// The server is queried only when the config already holds a portrait entry;
					// without one, bmpportrait keeps whatever it held before and that alone
					// decides the message below.
					if (objpotrait != null) {
						portrait = objpotrait.toString();
						Map<String, Object> datamap = new HashMap<String, Object>();
						datamap.put("token", token);
						Map tempMapDatetime = HttpUtil.getMapData(getActivity()
								.getBaseContext(), "getUserInfoMore.action",
								datamap);

						if (tempMapDatetime != null) {
							Object result = tempMapDatetime.get("result");

							if (result.equals("0")) {
								Map user = (Map) tempMapDatetime.get("user");
								String userportrait = user.get("portrait")
										.toString();

								String server = mapconfig.get("server")
										.toString();
								// Builds the full avatar URL. A scheme is added when missing, a
								// trailing slash is ensured and a leading slash is cut from the
								// path, so a bare host and a path such as /img/a.jpg join with
								// exactly one slash between them.
								if (server.startsWith("http://") == false
										&& server.startsWith("https://") == false) {
									server = "http://" + server;
								}
								if (server.endsWith("/") == false) {
									server += "/";
								}
								if (userportrait.startsWith("/")) {
									userportrait = userportrait.substring(1);
								}
								server += userportrait;
								// 判断头像是否发生改变
								if (portrait.length() > 0 && server.equals(portrait) == false) {
									bisupdate = true;
									portrait = server;
								}
							}
						}
						if (portrait.equalsIgnoreCase("") == false) {
							bmpportrait = mGloabFunc.getHttpBitmap(portrait,HeadPortraitBitmapW, HeadPortraitBitmapH);
							SysSettingDao sysSettingDao = new SysSettingDao(getActivity());
							String strfiledir = sysSettingDao.getFileDir();
							strfiledir += "portrait.jpg";
							File file = new File(strfiledir);
							// The config is updated and the bitmap saved when the URL changed or
							// no local portrait.jpg exists yet, and only if the download produced
							// a bitmap. The circle crop comes after this step, so the uncropped
							// bitmap is what reaches SavePicToLocal.
							if (bisupdate || file.exists() == false) {
								if(bmpportrait!=null){
									sysconfigdao.update(portrait);
									mGloabFunc.SavePicToLocal(bmpportrait,"portrait.jpg");
								}
							}
							if(bmpportrait!=null){
								bmpportrait = mGloabFunc.getCircleBitmap(bmpportrait);
							}
							
						}
					}
					// The message depends only on whether bmpportrait is set, and it may still
					// hold a bitmap from an earlier run.
					if (bmpportrait != null) {
						MessageUtil.sendMsg(handler, "result", "头像数据获取成功");
					} else {
						MessageUtil.sendMsg(handler, "result", "头像数据获取失败");
					}
				} else {
					MessageUtil.sendMsg(handler, "result", "头像数据获取失败");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * 在主线程更新界面
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Both worker threads pass result as the key to MessageUtil.sendMsg, and the text they
			// send is matched here.
			String strPortraitHandler = (String) msg.getData().get("result");
			if (strPortraitHandler.equals("头像数据获取成功")) {
				ivrestitlebarleft.setImageBitmap(bmpportrait);
			} else if (strPortraitHandler.equals("头像数据获取失败")) {
				// inkscreen is set by SetWidgetStyle, so the fallback avatar follows the current
				// color mode.
				if(inkscreen){
					ivrestitlebarleft.setImageResource(R.drawable.headportraitink);
				}else{
					ivrestitlebarleft.setImageResource(R.drawable.headportrait);
				}
			}else if(strPortraitHandler.equalsIgnoreCase("自建资源")){
				// The received text becomes the label of the third tab.
				tvTabBookShelfSelfRes.setText(strPortraitHandler);
				
			}
		};
	};
	//点击事件监听
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_restitlebarleft:
				MainFragmentActivity.sm.toggle();
				break;
			case R.id.iv_restitlebarright:
				Intent intent = new Intent(getActivity(), SearchPageActivity.class);
				// Tells the search screen which tab was showing; this screen always sends type 1.
				intent.putExtra("viewindex", ViewIndex);
				intent.putExtra("type", 1);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			}
			
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_bookshelfmain, container, false);
		// mGloabFunc is kept when the view is recreated, and InitTitleBar and the avatar thread
		// both need it.
		if(mGloabFunc==null){
			mGloabFunc = new GloabFunc(getActivity());
		}
		//点读
		SysConfigDao sysconfigdao=new SysConfigDao(getContext());
		Map mapconfig=sysconfigdao.findOne();
		if(mapconfig!=null && mapconfig.get("diandustate")!=null){
			strdiandustate=mapconfig.get("diandustate").toString();
		}
		//添加头像
		Bitmap map = BitmapFactory.decodeResource(this.getResources(), R.drawable.headportrait);
		HeadPortraitBitmapW = map.getWidth();
		HeadPortraitBitmapH = map.getHeight();
		// Runs after diandustate is read, because both init methods check it. The views found here
		// are used later by SetWidgetStyle in onResume.
		this.InitTitleBar(mainView);
		this.InitViewPager(mainView);
		//加入个人资源组
		LoginUtil loginutil=new LoginUtil(getContext());
		// Only logged-in users trigger the request that may rename the self-built-resource tab.
		if(loginutil.isLogin(getContext())){
			new Thread(getUserInfoMoreRun).start();
		}
		return mainView;
		
	}

	/**
	 * 初始化标题栏
	 * @param v
	 */
	private void InitTitleBar(View v) {
		rlyrestitlebar = (RelativeLayout) v.findViewById(R.id.rly_restitlebar);
		/**
		 * 选中状态
		 */
		if (drawabletextcheck == null) {
			// Created once and reused when the view is recreated; inkScreenCol sets its color
			// again.
			drawabletextcheck = new GradientDrawable();
			drawabletextcheck.setColor(Color.argb(80, 255, 255, 255));
			//4为弧度大小
			drawabletextcheck.setCornerRadius(4);
		}
		if (drawabletext == null) {
			drawabletext = new GradientDrawable();
		}
		//资源
		ivresexistmsg = (ImageView) v.findViewById(R.id.iv_resexistmsg);
		// 头像
		ivrestitlebarleft = (ImageView) v.findViewById(R.id.iv_restitlebarleft);
		ivrestitlebarleft.setOnClickListener(listener);
		SysSettingDao sysSettingDao = new SysSettingDao(getActivity());
		String strsyscolor = sysSettingDao.getSysColor();
		// This color marks ink-screen mode, the same test SetWidgetStyle uses to set inkscreen.
		if(strsyscolor.equalsIgnoreCase("#f8f8ff")){
			ivrestitlebarleft.setImageResource(R.drawable.headportraitink);
		}else{
			ivrestitlebarleft.setImageResource(R.drawable.headportrait);
		}
		//标签
		tvTabBookShelfBook = (TextView) v.findViewById(R.id.tv_book);
		tvTabBookShelfAudio= (TextView) v.findViewById(R.id.tv_audio);
		tvTabBookShelfSelfRes= (TextView) v.findViewById(R.id.tv_selfres);
		tvTabBookShelfClickLearn= (TextView) v.findViewById(R.id.tv_clicklearnres);
		// The tab is hidden, not removed, so the four listeners below keep indexes 0 to 3 aligned
		// with the pager pages.
		if(strdiandustate.equalsIgnoreCase("1")){
			tvTabBookShelfClickLearn.setVisibility(View.VISIBLE);
		}else{
			tvTabBookShelfClickLearn.setVisibility(View.GONE);
		}
		if(mGloabFunc.isTabletDevice(getContext())){
			tvTabBookShelfBook.setTextSize(19);
			tvTabBookShelfAudio.setTextSize(19);
			tvTabBookShelfSelfRes.setTextSize(19);
			tvTabBookShelfClickLearn.setTextSize(19);
		}
		tvTabBookShelfBook.setSelected(true);
		// Tab 0 starts highlighted, matching setCurrentItem(0) in InitViewPager.
		tvTabBookShelfBook.setBackgroundDrawable(drawabletextcheck);
		tvTabBookShelfAudio.setBackgroundDrawable(drawabletext);
		tvTabBookShelfSelfRes.setBackgroundDrawable(drawabletext);
		tvTabBookShelfClickLearn.setBackgroundDrawable(drawabletext);
		tvTabBookShelfBook.setOnClickListener(new MyOnClickListener(0));
		tvTabBookShelfAudio.setOnClickListener(new MyOnClickListener(1));
		tvTabBookShelfSelfRes.setOnClickListener(new MyOnClickListener(2));
		tvTabBookShelfClickLearn.setOnClickListener(new MyOnClickListener(3));
		//右侧
		ivrestitlebarRight= (ImageView) v.findViewById(R.id.iv_restitlebarright);
		ivrestitlebarRight.setImageResource(R.drawable.search);
		ivrestitlebarRight.setOnClickListener(listener);
	}
	
	/**
	 * 标签点击切换页面
	 */
	public class MyOnClickListener implements View.OnClickListener {
		/**
		 * Pager index of this tab. Index 3 can only be clicked while the click-learn tab is
		 * visible, which is exactly when the fourth page exists.
		 */
		private int index = 0;  
        public MyOnClickListener(int i) {  
               index = i;  
         }  
		@Override
		public void onClick(View v) {
			mLibraryPager.setCurrentItem(index);
			
		}
		
	}
	
	@Override
	public void onResume() {
		// Styles are applied before super.onResume. This relies on onCreateView having already
		// found the title bar and tab views and created drawabletext.
		SetWidgetStyle();
		super.onResume();
	}
	/**
	 * 头像、背景 等样式
	 */
	public void SetWidgetStyle() {
		//头像
		new Thread(GetPortraitRun).start();
		
		//背景色
		SysSettingDao sysSettingDao = new SysSettingDao(getActivity());
		String strBGCol = sysSettingDao.getSysColor();
		// Expects the color as #RRGGBB and reads characters 1-2, 3-4 and 5-6 as hex, so #f8f8ff
		// gives 248, 248 and 255, drawn fully opaque.
		int iCol1 = Integer.valueOf(strBGCol.substring(1, 3), 16);
		int iCol2 = Integer.valueOf(strBGCol.substring(3, 5), 16);
		int iCol3 = Integer.valueOf(strBGCol.substring(5, 7), 16);
		rlyrestitlebar.setBackgroundColor(Color.argb(255, iCol1, iCol2, iCol3));
		drawabletext.setColor(Color.argb(255, iCol1, iCol2, iCol3));
		// inkscreen has to be set before inkScreenCol reads it.
		if(strBGCol.equalsIgnoreCase("#f8f8ff")){
			inkscreen = true;
		}else{
			inkscreen = false;
		}
		inkScreenCol();
		
	}
	
	/**
	 * 初始化ViewPager
	 * @param v
	 */
	private void InitViewPager(View v) {
		mLibraryPager = (ViewPager) v.findViewById(R.id.v_bookshelfmainpager);
		// The page order here is the tab index order used by MyOnClickListener and onPageSelected.
		fragmentsList = new ArrayList<Fragment>(); // ViewPager要用到的页面
		mBookShelfBook = new BookShelfBookFragment();
		mBookShelfMedia = new BookShelfMediaFragment();
		mBookShelfSelfRes = new BookShelfSelfResFragment();
		mBookShelfClickLearn = new BookShelfClickLearnFragment();
		fragmentsList.add(mBookShelfBook);
		fragmentsList.add(mBookShelfMedia);
		fragmentsList.add(mBookShelfSelfRes);
		//点读
		if(strdiandustate.equalsIgnoreCase("1")){
			fragmentsList.add(mBookShelfClickLearn);
		}
		
		// getChildFragmentManager makes these pages children of this fragment rather than of the
		// activity.
		mLibraryPager.setAdapter(new ReaderFragmentPagerAdapter(this.getChildFragmentManager(), fragmentsList));
		mLibraryPager.setOnPageChangeListener(new MyOnPageChangeListener());
		mLibraryPager.setCurrentItem(0);
	}
	/**
	 * 滑动监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// Pages 0 and 1 send the hidden-menu broadcast, which BookShelfBookFragment receives
			// between its onResume and onPause.
			if(position<2){
				//隐藏右侧
				Intent intent = new Intent();
				intent.setAction("com.pelviro.digitallibrary.bookshelf.hiddenmenu");
				getActivity().sendBroadcast(intent);
			}
			// Each case selects exactly one tab and gives it the shared checked drawable, while
			// the others get the bar-colored one. ViewIndex follows the page so the search button
			// knows the current tab.
			switch (position){
				case 0:
					ViewIndex = 0;
					tvTabBookShelfBook.setSelected(true);
					tvTabBookShelfAudio.setSelected(false);
					tvTabBookShelfSelfRes.setSelected(false);
					tvTabBookShelfClickLearn.setSelected(false);
					tvTabBookShelfBook.setBackgroundDrawable(drawabletextcheck);
					tvTabBookShelfAudio.setBackgroundDrawable(drawabletext);
					tvTabBookShelfSelfRes.setBackgroundDrawable(drawabletext);
					tvTabBookShelfClickLearn.setBackgroundDrawable(drawabletext);
					break;
				case 1:
					ViewIndex = 1;
					tvTabBookShelfBook.setSelected(false);
					tvTabBookShelfAudio.setSelected(true);
					tvTabBookShelfSelfRes.setSelected(false);
					tvTabBookShelfClickLearn.setSelected(false);
					tvTabBookShelfBook.setBackgroundDrawable(drawabletext);
					tvTabBookShelfAudio.setBackgroundDrawable(drawabletextcheck);
					tvTabBookShelfSelfRes.setBackgroundDrawable(drawabletext);
					tvTabBookShelfClickLearn.setBackgroundDrawable(drawabletext);
					break;
				case 2:
					ViewIndex = 2;
					tvTabBookShelfBook.setSelected(false);
					tvTabBookShelfAudio.setSelected(false);
					tvTabBookShelfSelfRes.setSelected(true);
					tvTabBookShelfClickLearn.setSelected(false);
					tvTabBookShelfBook.setBackgroundDrawable(drawabletext);
					tvTabBookShelfAudio.setBackgroundDrawable(drawabletext);
					tvTabBookShelfSelfRes.setBackgroundDrawable(drawabletextcheck);
					tvTabBookShelfClickLearn.setBackgroundDrawable(drawabletext);
					break;
				case 3:
					ViewIndex = 3;
					tvTabBookShelfBook.setSelected(false);
					tvTabBookShelfAudio.setSelected(false);
					tvTabBookShelfSelfRes.setSelected(false);
					tvTabBookShelfClickLearn.setSelected(true);
					tvTabBookShelfBook.setBackgroundDrawable(drawabletext);
					tvTabBookShelfAudio.setBackgroundDrawable(drawabletext);
					tvTabBookShelfSelfRes.setBackgroundDrawable(drawabletext);
					tvTabBookShelfClickLearn.setBackgroundDrawable(drawabletextcheck);
					break;
				default:
					break;
			}
			// Reapplied after each switch so the text colors and the checked drawable match the
			// current mode.
			inkScreenCol();
		}
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		
	}
	/**
	 * 根据墨水屏替换颜色
	 */
	private void inkScreenCol(){
		// Ink mode uses the ink text color, a mostly opaque grey highlight and the ink search
		// icon. Otherwise it uses white text, the same translucent white highlight as InitTitleBar
		// and the normal icon. Because drawabletextcheck is shared, changing its color affects
		// whichever tab is selected.
		if(inkscreen){
			tvTabBookShelfBook.setTextColor(getResources().getColor(R.color.inktextcol));
			tvTabBookShelfAudio.setTextColor(getResources().getColor(R.color.inktextcol));
			tvTabBookShelfSelfRes.setTextColor(getResources().getColor(R.color.inktextcol));
			tvTabBookShelfClickLearn.setTextColor(getResources().getColor(R.color.inktextcol));
			drawabletextcheck.setColor(Color.argb(200, 190, 190, 190));
			ivrestitlebarRight.setImageResource(R.drawable.searchink);
			
		}else{
			tvTabBookShelfBook.setTextColor(Color.WHITE);
			tvTabBookShelfAudio.setTextColor(Color.WHITE);
			tvTabBookShelfSelfRes.setTextColor(Color.WHITE);
			tvTabBookShelfClickLearn.setTextColor(Color.WHITE);
			drawabletextcheck.setColor(Color.argb(80, 255, 255, 255));
			ivrestitlebarRight.setImageResource(R.drawable.search);
		}
	}
}
