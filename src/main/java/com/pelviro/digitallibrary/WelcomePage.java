/*
 * Runs the launch screen and decides between a short splash and a swipeable three-image guide. It
 * compares the app's versionName with the "shownum" preference, then saves the current version so
 * the guide appears only on the first launch of each version. The splash moves to
 * MainFragmentActivity after 1 s. In the guide, reaching the last page schedules the same move
 * after 3 s, and tapping the go image moves at once. The shared GoPage flag stops a delayed move
 * once the tap has started one. A background thread also asks the server for a newer version and
 * hands the answer to the main-thread handler.
 */
package com.pelviro.digitallibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.main.MainFragmentActivity;
import com.pelviro.digitallibrary.utils.ApkDownLoad;
import com.pelviro.digitallibrary.utils.GloabFunc;
import com.pelviro.digitallibrary.utils.HttpUtil;
import com.pelviro.digitallibrary.utils.MessageUtil;
import com.zalratec.bookreadpdf.bookreadinfoview.BookReadInfoPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WelcomePage extends Activity
{
	/**
	 * WelcomePage 欢迎页面
	 */

	/**
	 * 欢迎界面图片资源
	 */
	private int[] WelcomePageImage = { R.drawable.welcomefirst, R.drawable.welcomesec, R.drawable.welcomethird };

	/**
	 * 欢迎界面View列表
	 */
	private List<View> WelcomePageView = new ArrayList<View>();

	/**
	 * viewPager控件
	 */
	private ViewPager Welcomepager = null;

	/**
	 * 欢迎界面底部当前页标
	 */
	private ImageView curPageDots = null;
	/**
	 * 底部当前页标的宽度
	 */
	private int curPageDotsoffset = 0;

	/**
	 * 上一次的滑动的位置
	 */
	private int PagercurPos = 0;

	/**
	 * WelcomeProgressBar,当导向页滑到最后一页时显示
	 */
	private ProgressBar mWelcomeproBarLoad = null;

	/**
	 * 数据持久化的编辑器
	 * */
	private SharedPreferences.Editor editor = null;

	/**
	 * 数据持久化
	 * */
	private SharedPreferences share = null;

	/**
	 * 跳转到下一个页面
	 **/
	private ImageView ivWelcomeGo = null;

	/**
	 * 跳转页面
	 * */
	private boolean GoPage = false;

	/**
	 * Map<String, Object> mapNewVersion 新版本信息
	 **/
	private Map<String, Object> mapNewVersion = null;

	/**
	 * 向服务器检查新版本，并把结果通过handler发送给主线程
	 **/
	private Runnable getVersionUpDate = new Runnable()
	{
		// Runs on a worker thread started at the end of onCreate, so the HTTP call does not block
		// the UI thread.
		public void run()
		{
			try
			{
				// 获取新版本信息
				GloabFunc fun = new GloabFunc(getApplicationContext());
				Map<String, Object> params = new HashMap<String, Object>();
				// The server compares against the installed version sent under "ver".
				params.put("ver", fun.getVersion());
				// The response is kept in the mapNewVersion field because handleMessage later
				// reads its "link" entry; its "msg" text is posted under the key "result", which
				// handleMessage reads back.
				mapNewVersion = HttpUtil.getMapData(
						getApplicationContext(),
						"checkAndroidAppVersion.action", params);
				// 把检查结果发送给主线程
				MessageUtil.sendMsg(handler, "result",
						mapNewVersion.get("msg").toString());
			} catch (Exception e)
			{
				// If any step fails, including a missing "msg" entry, no message is posted and the
				// user sees nothing.
				e.printStackTrace();
			}
		}
	};

	/**
	 * 根据版本检查结果更新UI，有新版本时开始后台下载
	 **/
	private Handler handler = new Handler()
	{
		// The Handler is built during field initialisation on the activity's thread, so this runs
		// on the main thread and may show toasts.
		public void handleMessage(Message msg)
		{
			String gVersionupdate = msg.getData().getString("result");
			// There are three outcomes: the new-version text starts a download, the no-new-version
			// text is silent, and any other text (for example a server error) is shown as a toast.
			if (gVersionupdate.equals("有新版本"))
			{
				// This is safe to read here because the worker assigns mapNewVersion before it
				// posts the message.
				String constrAPKURL = mapNewVersion.get("link").toString();
				String TitleD = getApplicationContext().getResources()
						.getString(R.string.app_name);
				// The download runs in the background with the app name as its title, so the
				// welcome flow continues.
				new ApkDownLoad(getApplicationContext(), constrAPKURL, TitleD,
						TitleD + "下载").execute();
				Toast.makeText(getApplicationContext(), "版本有更新,开始后台下载...",
						Toast.LENGTH_SHORT).show();
			} else if (!gVersionupdate.equals("没有新版本"))
				Toast.makeText(getApplicationContext(), gVersionupdate,
						Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 当前版本第一次启动时显示WelcomeGuidance页面
		share = getSharedPreferences("DigitalLibrary", MODE_PRIVATE);
		// One editor is shared by every branch below; each branch writes "shownum" and commits it.
		editor = share.edit();

		// 获取当前版本名
		String value = "";
		// If the package lookup fails, value stays empty and that empty string is what gets
		// compared and stored.
		try
		{
			PackageInfo packInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			value = packInfo.versionName;
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// For example, stored "1.2" and current "1.2" gives the splash; stored "1.1" or no key
		// gives the guide, and the stored value becomes "1.2".
		if (share.contains("shownum"))
		{
			if (share.getString("shownum", "").equalsIgnoreCase(value))
			{
				// The splash layout has no pager, so initView is not called and only the 1-second
				// timer leads onward.
				setContentView(R.layout.activity_welcomepage);

				editor.putString("shownum", value);
				editor.commit();

				// 设置自动跳转到主页面;
				skipActivity(1);
			} else
			{
				// 存入shared里面进行持久化保存
				editor.putString("shownum", value);
				// The version is committed before the guide is shown, so killing the app during
				// the guide still skips it on the next launch.
				editor.commit();
				// 显示WelcomeGuidance页面
				setContentView(R.layout.activity_welcomeguidancepage);
				// 初始化控件
				initView();
			}
		} else
		{
			// 存入shared里面进行持久化保存
			editor.putString("shownum", value);
			editor.commit();
			setContentView(R.layout.activity_welcomeguidancepage);
			// 初始化控件
			initView();
		}

		// 读取已保存的登录信息
		Map<String, Object> config = new SysConfigDao(getApplicationContext()).findOne();
		if (config != null)
		{
			new HashMap<String, Object>();
			Object token = config.get("token");
			Object account = config.get("account");
			Object password = config.get("password");
			if (token != null && account != null && password != null)
			{
				String tokenStr = token.toString();
				String accountStr = account.toString();
				String passwordStr = password.toString();
				if (tokenStr.length() > 0 && accountStr.length() > 0)
				{
					passwordStr.length();
				}
			}
		}

		// 检查新版本
		new Thread(getVersionUpDate).start();
	}

	/**
	 * 初始化控件
	 * */
	private void initView()
	{

		// 初始化欢迎页面图片
		for (int image : WelcomePageImage)
		{
			// Each ImageView becomes one pager page, in the order of WelcomePageImage.
			ImageView pageView = new ImageView(WelcomePage.this);
			pageView.setImageResource(image);
			pageView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			pageView.setScaleType(ImageView.ScaleType.FIT_XY);
			WelcomePageView.add(pageView);
		}
		// 设置立即使用页面的绑定事件
		ivWelcomeGo = (ImageView) findViewById(R.id.Iv_WelcomeGo);
		ivWelcomeGo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// The flag is set before leaving so a pending skipActivity runnable sees it and
				// does not start a second MainFragmentActivity.
				GoPage = true;
				Intent intent = new Intent(WelcomePage.this,
						MainFragmentActivity.class);
				// CLEAR_TOP removes activities above an existing MainFragmentActivity instead of
				// stacking a new copy on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
		// 初始化进度条
		mWelcomeproBarLoad = (ProgressBar) findViewById(R.id.WelcomeproBarLoad);
		// 初始化底部游标
		curPageDots = (ImageView) findViewById(R.id.WelcomecurPagedot);
		// 添加监听
		ViewTreeObserver vto = curPageDots.getViewTreeObserver();
		// The width is only known after layout, so it is read before each draw; until the first
		// draw curPageDotsoffset stays 0 and the cursor does not move.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{
			public boolean onPreDraw()
			{
				curPageDotsoffset = curPageDots.getWidth(); // 获取宽度
				return true;
			}
		});
		// 初始化适配器
		BookReadInfoPagerAdapter adapter = new BookReadInfoPagerAdapter(WelcomePageView);
		// 初始化ViewPager对象
		Welcomepager = (ViewPager) findViewById(R.id.WelcomeViewPager);
		Welcomepager.setAdapter(adapter);
		// setOnPageChangeListener replaces any earlier listener; only onPageSelected has work to
		// do here.
		Welcomepager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			// 页面滑动事件
			@Override
			public void onPageScrollStateChanged(int arg0)
			{

			}

			// 页面滑动事件
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{

			}

			// 页面被选定事件的实现
			@Override
			public void onPageSelected(int arg0)
			{
				// 设置当前页标的偏移量
				moveCursorTo(arg0);
				// 选中最后一页时自动跳转到首页
				if (arg0 == WelcomePageImage.length - 1)
				{
					// With three images the last index is 2, so selecting page 2 starts the
					// 3-second timer and shows the progress bar as a hint.
					skipActivity(3);
					mWelcomeproBarLoad.setVisibility(View.VISIBLE);
				} else
				{
					// Swiping back from the last page hides the bar, but a timer that is already
					// scheduled still fires.
					mWelcomeproBarLoad.setVisibility(View.GONE);
					ivWelcomeGo.setVisibility(View.GONE);
				}
				// 设置当前滑动的页数为最后一次滑动的位置
				PagercurPos = arg0;
			}
		});

	}

	/**
	 * 移动页面标的游标
	 * */
	private void moveCursorTo(int position)
	{
		// 计算当前游标移动到那个位置
		int one = curPageDotsoffset * position;
		// 上一次的游标的位置
		float Presoffset = curPageDotsoffset * PagercurPos;
		// The animation runs from the previous page's offset to the new one; with a 20 px dot,
		// going from page 0 to page 2 slides from 0 to 40 px.
		TranslateAnimation animation = new TranslateAnimation(Presoffset, one,
				0, 0);

		animation.setDuration(300);
		// Without fillAfter the dot would snap back to its layout position when the 300 ms
		// animation ends.
		animation.setFillAfter(true);
		curPageDots.startAnimation(animation);
	}

	/**
	 * 延时跳转到MainFragmentActivity
	 * */
	private void skipActivity(int Second)
	{
		// A new Handler on the main thread posts the delayed jump; Second is converted to
		// milliseconds, so 3 becomes 3000.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			public void run()
			{

				// The jump is skipped if the go button already started MainFragmentActivity.
				if (!GoPage)
				{
					Intent intent = new Intent(WelcomePage.this,
							MainFragmentActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}

			}
		}, Second * 1000);

	}
}
