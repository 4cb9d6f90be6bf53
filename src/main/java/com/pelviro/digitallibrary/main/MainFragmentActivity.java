/*
 * Main screen of the library app. On create it asks for storage permissions; with a network it
 * starts a worker thread that logs in and copies server read-page numbers into the local book
 * table, then posts a message whose handler builds the UI on the main thread, while without a
 * network it builds the UI at once. Building the UI fills the content and sliding-menu frames with
 * fragments, then starts the SDK when the stored config has diandustate "1". SDK start-up syncs
 * orders with an MD5 sign. Back presses and activity results drive the menu and reload web lists
 * through javascript init().
 */
package com.pelviro.digitallibrary.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.velvalix.frame.diandu.PRSDKManager;
import com.velvalix.frame.diandu.callback.ReqCallBack;
import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.BookInfoDao;
import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.main.digitallibrary.DigitalLibrarymain;
import com.pelviro.digitallibrary.main.personalcenter.PersonalCentermain;
import com.pelviro.digitallibrary.utils.GloabFunc;
import com.pelviro.digitallibrary.utils.HttpUtil;
import com.pelviro.digitallibrary.utils.LoginUtil;
import com.pelviro.digitallibrary.utils.MessageUtil;
import com.pelviro.digitallibrary.utils.PhoneUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.velvalix.frame.diandu.config.Settings;

public class MainFragmentActivity extends FragmentActivity{
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; onKeyDown compares
	 * the next press against it.
	 */
	private long firstTime=0;//记录第一次按下退出键的时候
	/**
	 * Set only by initSlidingMenu, so it stays null until the UI is built; onKeyDown checks for
	 * that.
	 */
	public static SlidingMenu sm;
	private GloabFunc gloabFunc = null;
	private LoginUtil loginUtil = null;
	// 线程：自动同步读完的书籍页码
	private Runnable synchonizationReadPageRun = new Runnable() {

		// Runs on a worker thread. The unchecked cast is the server's "data" entry read as a list
		// of maps.
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// Sync happens only when login returns 1; otherwise it falls through to the message so
			// the UI is still built.
			if (loginUtil.login() == 1) {
				BookInfoDao dao = new BookInfoDao(getApplicationContext());
				List<Map<String, Object>> lstBook = dao.findList();
				if (lstBook != null) {// 有购买书籍时
					// Builds a comma list and the substring drops the trailing comma, so books 3
					// and 7 are sent as "3,7".
					String bookId = "";
					for (Map<String, Object> map : lstBook) {
						bookId += map.get("bookId") + ",";
					}
					Map<String, Object> parm = new HashMap<String, Object>();
					parm.put("bookIds", bookId.substring(0,
							bookId.length() - 1));

					Map<String, Object> data = null;
					// A failed request is printed and leaves data null, which skips the update
					// below.
					try {
						data = HttpUtil.getMapData(getApplicationContext(),
								"synchonizationReadPage.action", parm);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// A "0" result is what this code treats as success.
					if (lstBook != null && data != null
							&& (data.get("result").equals("0"))) {
						List<Map<String, Object>> lstInfo = (List<Map<String, Object>>) data
								.get("data");
						// Matches local and server rows by bookId as strings; each match writes
						// the server readPage, cast to Integer, into the local row.
						for (Map<String, Object> dto : lstBook) {
							for (Map<String, Object> mp : lstInfo) {
								if (dto.get("bookId").toString()
										.equals(mp.get("bookId").toString())) {
									dao.updateReadPage(dto.get("bookId").toString(), (Integer)mp.get("readPage"));
								}
							}
						}
					}
				}
			}
			// Sent on every path, so the handler always gets a chance to build the UI.
			MessageUtil.sendMsg(handler, "result", "登录完成");
		}
	};

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may set views
	 * and commit fragments.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			//处理返回结果
			Bundle b = msg.getData();
			// Only the "登录完成" message, sent by the sync thread, triggers the UI set-up.
			String result = b.get("result").toString();
			if(result.equalsIgnoreCase("登录完成")){
				initSlidingMenu();
				SysConfigDao dao = new SysConfigDao(getApplication());
				Map<String,Object> map = dao.findOne();
				// The SDK is only set up when diandustate is "1"; a config row without that key
				// leaves it unset.
				if(null != map && map.get("diandustate") != null && map.get("diandustate").toString().equalsIgnoreCase("1")){
					initDianduSdk();
				}
			}
		};
	};

	/**
	 * Wraps UserLoginBkRun so an exception is printed instead of ending the thread.
	 */
	private Runnable LoginBk = new Runnable() {
		@Override
		public void run() {
			try {
				UserLoginBkRun();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Only WRITE_EXTERNAL_STORAGE is checked, but every given permission is requested, with
	 * request code 1 in both branches.
	 */
	private void initPermission(String[] permissions) {

		if (ContextCompat.checkSelfPermission(getApplicationContext(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {


			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				ActivityCompat.requestPermissions(this,permissions,1);
			} else {
				ActivityCompat.requestPermissions(this,permissions,1);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first grant result is looked at; a different request code or an empty result
		// array shows the failure toast.
		if(requestCode==1 && grantResults.length>0){
			if(grantResults[0]!= PackageManager.PERMISSION_GRANTED){
				Toast.makeText(getApplicationContext(),"请求权限被拒绝",Toast.LENGTH_SHORT).show();
			}
		}else {
			Toast.makeText(getApplicationContext(),"请求权限失败",Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        // Created once per activity instance and later used by syncOrder for the MD5 sign.
        if (null == gloabFunc) {
        	gloabFunc = new GloabFunc(getApplicationContext());
		}

		//检查权限

		String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
		initPermission(permissions);

		if (null == loginUtil) {
			loginUtil = new LoginUtil(getApplicationContext());
		}

		//有网络时先登录并同步阅读页码，否则直接初始化界面
		boolean isNetworkAvailable = PhoneUtil.isNetworkAvailable(this);
		// With a network the UI waits for the sync thread's message; without one it is built here
		// directly.
		if(isNetworkAvailable){
			Thread thread = new Thread(synchonizationReadPageRun);
			thread.start();
		}else{
			initSlidingMenu();
			SysConfigDao dao = new SysConfigDao(getApplication());
			Map<String,Object> map = dao.findOne();
			if(null != map && map.get("diandustate") != null && map.get("diandustate").toString().equalsIgnoreCase("1")){
				initDianduSdk();
			}
		}
	}

	/**
	 * Callers have already checked diandustate; the config row is read again here before starting
	 * the SDK.
	 */
	private void initDianduSdk(){
		
		SysConfigDao dao = new SysConfigDao(getApplicationContext());
		Map<String,Object> map = dao.findOne();
		if(null != map && map.get("diandustate").toString().equalsIgnoreCase("1")){

			// The SDK is set up with the application and a key from Settings before any order
			// sync.
			PRSDKManager.getInstance().init(getApplication(), Settings.key("YOUR_APP_ID"));

			boolean isNetworkAvailable = PhoneUtil.isNetworkAvailable(getApplication());
			if(!isNetworkAvailable){
				Toast.makeText(getApplication(), "无可用网络，同步订单失败", Toast.LENGTH_SHORT).show();
			}else{
				syncOrder();
			}

		}
	}
	
	/**
	 * The sign is the lower-cased MD5 of decrypted productcode, decrypted activitycode and userId
	 * joined in that order, so "P1", "A2" and "9" hash "P1A29".
	 */
	public void syncOrder(){

		Map<String, String> params = new HashMap<String, String>();

		SysConfigDao dao = new SysConfigDao(getApplicationContext());
		Map<String, Object> map = dao.findOne();

		String productcode = dao.decrypt(map.get("productcode").toString());
		String activitycode = dao.decrypt(map.get("activitycode").toString());
		String userid = map.get("userId").toString();

		String temp = productcode+activitycode+userid;
		String sign = gloabFunc.md5(temp);
		sign=sign.toLowerCase();
		// On success the reply is parsed as a JSON string; only errmsg "success", in any case,
		// leads to getDevices, and a missing key is caught as JSONException.
		PRSDKManager.getInstance().syncOrder(sign, new ReqCallBack() {
		    @Override
		    public void onReqSuccess(Object result) {
		    	try {
		            JSONObject json = new JSONObject((String) result);
		            String errcode = json.getString("errcode");
		            if(json.getString("errmsg").equalsIgnoreCase("success")){
		            	JSONArray books = json.getJSONArray("books");
						JSONArray devlist = json.getJSONArray("devlist");
						PRSDKManager.getInstance().getDevices();
		            }
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }

		    }


		    @Override
		    public void onReqFailed(int errorCode, String failedReason) {
		        Toast.makeText(getApplicationContext(), "同步订单接口返回的错误码"+errorCode+"错误信息"+failedReason, Toast.LENGTH_LONG).show();

		    }
		});
	
	
	
	}
	
	/**
	 * Posts getBakcGroundImage.action with no parameters; a failure is printed and the reply stays
	 * in a local map.
	 */
	public void UserLoginBkRun(){
		
		// 业务处理
		Map<String, Object> parm = new HashMap<String, Object>();		
		Map<String, Object> map = null;
		
		try {
			map = HttpUtil.getMapData(getApplicationContext(),
					"getBakcGroundImage.action",parm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses commitAllowingStateLoss because this can run from the handler after state is saved,
	 * where commit would throw.
	 */
	private void initSlidingMenu(){
		
		setContentView(R.layout.content_frame);
			
		//设置主内容
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new DigitalLibrarymain()).commitAllowingStateLoss();
		
	    // configure the SlidingMenu
        sm = new SlidingMenu(this);
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        sm.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        // setMenu must come first so that menu_frame exists when the menu fragment replaces into
        // it.
        sm.setMenu(R.layout.menu_frame);
        
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new PersonalCentermain()).commitAllowingStateLoss();
        
        //添加菜单打开监听事件
        sm.setOnOpenListener(new SlidingMenu.OnOpenListener()
        {
            @Override
            public void onOpen()
            {
            	// Each menu opening re-runs javascript init() in the first list_webview found in
            	// the activity's views.
            	WebView wb=(WebView)findViewById(R.id.list_webview);
    			wb.loadUrl("javascript:init()");
            }
        });
        
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
        case KeyEvent.KEYCODE_BACK://监控/拦截/屏蔽 退出键  
        	if(sm == null || !sm.isMenuShowing()){
        		long secondTime= System.currentTimeMillis();
	        	// A second press within 800 ms exits: a press at 1000 then 1500 gives 500, so
	        	// finish runs; at 1000 then 2000 it gives 1000, so the toast shows again.
	        	if(secondTime-firstTime>800){
                    Toast.makeText(getBaseContext(), "再按一次退出",
	    					Toast.LENGTH_SHORT).show();
					firstTime=secondTime;//更新firstTime
					break;                                   
				}
				else{
					finish();
				}  
        	}else{
        		// An open menu is closed by the back key rather than counting toward exit.
        		sm.toggle();
        	}
        	
        	break;
        default:
        	return super.onKeyDown(keyCode, event);
        }
			
		// Back presses are consumed here and return false; other keys go to super.
		return false;
	}
	
	//当menu界面调用回调
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 10 carries a "result" extra, 0 when absent; 0 reloads the list_webview, 1
		// and 2 reload lists under the manager's fragment at position 2.
		if(requestCode == 10){
			if(data==null) {
				return;
			}
			
			int result=0;
			result=data.getExtras().getInt("result",0);
			if(result==0){
				WebView wb=(WebView)findViewById(R.id.list_webview);
				wb.loadUrl("javascript:init()");
			}else if(result==1){
			//如果实体更新时，更新数字化内容的列表	
				List<Fragment> f =getSupportFragmentManager().getFragments();

				// Relies on position 2 of getFragments having at least two child fragments, each
				// with a list_webview.
				Fragment page= f.get(2);
				
				List<Fragment> t =page.getChildFragmentManager().getFragments();
	    			
				WebView wb=(WebView)t.get(0).getView().findViewById(R.id.list_webview);
		 		wb.loadUrl("javascript:init()");
		 		
		 		wb=(WebView)t.get(1).getView().findViewById(R.id.list_webview);
		 		wb.loadUrl("javascript:init()");
			}else if(result==2){
 			//	如果数字化时，刷新个人中心的列表
				List<Fragment> f =getSupportFragmentManager().getFragments();

				Fragment page= f.get(2);
				
				WebView wb=(WebView)page.getView().findViewById(R.id.list_webview);
		 		wb.loadUrl("javascript:init()");
			}
		}
		
		// Every request code, including 10, is still passed on to super.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
