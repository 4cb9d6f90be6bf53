/*
 * Lists, in a grid, the devices tied to the user id held in local config, and lets the user mark
 * or unmark a device as home or unbind it. onCreate styles the title bar from the stored system
 * colour. If a network is up, it then starts a worker thread running listDeviceRun and builds the
 * popup menu. Each of the three Runnables reads the config, signs its query parameters, calls the
 * server and reports back to the UI thread only through handler, as a text message under the key
 * "result". handler redraws the grid after a list reply, refetches the list after a successful
 * toggle or unbind, and toasts anything else; mapDeviceList and mapDeviceCur are shared between
 * worker threads and UI callbacks.
 */
package com.pelviro.digitallibrary.main.digitallibrary.Mine;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelviro.digitallibrary.utils.MessageUtil;
import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.utils.GloabFunc;
import com.pelviro.digitallibrary.utils.HttpUtil;
import com.pelviro.digitallibrary.utils.PhoneUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.velvalix.frame.diandu.config.Settings;

public class MyDevice extends Activity {

	private View mainview=null;
	private RelativeLayout rlytitlebar=null;
	private ImageView ivrestitlebarleft=null;
	private TextView tvtitlebarmid=null;
		
	private SysSettingDao mSysSettingDao=null;
	/**
	 * Rows of the grid, each with keys devicename, deviceid and devicetype; cleared and refilled
	 * by listDeviceRun on a worker thread, and read by handler and the item click listener on the
	 * UI thread.
	 */
	private List<Map<String,Object>> mapDeviceList=null;
	private MyDeviceDataAdp myDeviceDataAdp=null;
		
	private GloabFunc gloabFunc=null;
	
	private TextView tvnodevicedata=null;
	/**
	 * True when the stored system colour selects the ink-screen look; set by SetWidgetStyle and
	 * read by inkScreenCol.
	 */
	boolean inkscreen=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_device);
		
		// These must exist before InitTitleBar runs, since it calls SetWidgetStyle, which reads
		// the colour from mSysSettingDao.
		if (mSysSettingDao==null) mSysSettingDao=new SysSettingDao(getApplicationContext());
		if (mapDeviceList==null) mapDeviceList=new ArrayList<Map<String,Object>>();
		if (gloabFunc==null) gloabFunc=new GloabFunc(getApplicationContext());
		if (mapDeviceCur==null) mapDeviceCur=new HashMap<String, Object>();
		
		mainview = getLayoutInflater().inflate(R.layout.my_device, null);
		InitTitleBar();
				
		tvnodevicedata=(TextView) findViewById(R.id.tv_nodevicedata);
		RelativeLayout rlnonetwork=(RelativeLayout)findViewById(R.id.rly_nonetwork);
		
		// Offline, only the no-network panel shows and popmenu stays null. No list fetch runs, so
		// handler never attaches the item click listener that would open the menu.
		if (!PhoneUtil.isNetworkAvailable(getApplicationContext())){
			rlnonetwork.setVisibility(View.VISIBLE);
			tvnodevicedata.setVisibility(View.GONE);
		}
		else{
			rlnonetwork.setVisibility(View.GONE);
			new Thread(listDeviceRun).start();
			createpopMenu();
		}
		
	}
	
	private void InitTitleBar() {
		rlytitlebar=(RelativeLayout) findViewById(R.id.rly_titlebar);
		
		ivrestitlebarleft = (ImageView) findViewById(R.id.iv_titlebarleft);
		ivrestitlebarleft.setImageResource(R.drawable.back);
		ivrestitlebarleft.setOnClickListener(listener);
		
		tvtitlebarmid = (TextView) findViewById(R.id.tv_titlebarmid);
		tvtitlebarmid.setTextColor(Color.WHITE);
		tvtitlebarmid.setText("我的设备");
		
		TextView ivTitleBarMidTip = (TextView) findViewById(R.id.tv_titlebarmidtip);
		ivTitleBarMidTip.setTextColor(Color.WHITE);
		ivTitleBarMidTip.setText("(长按编辑)");
		// The hint text is set but hidden right away.
		ivTitleBarMidTip.setVisibility(View.GONE);
		SetWidgetStyle();
	}
	
	public void SetWidgetStyle() {
		// The colour must be a "#rrggbb" string of at least seven characters, and each pair is
		// read as hex, so "#1e90ff" gives r=30, g=144, b=255; a shorter string throws from
		// substring.
		String sysbgcol=mSysSettingDao.getSysColor();
		int r=Integer.valueOf(sysbgcol.substring(1, 3), 16);
		int g=Integer.valueOf(sysbgcol.substring(3, 5), 16);
		int b=Integer.valueOf(sysbgcol.substring(5, 7), 16);

		// Only this exact colour, in any letter case, selects the ink-screen look with a white
		// title bar; every other colour paints the bar opaque with its own channels.
		if (sysbgcol.equalsIgnoreCase("#f8f8ff")) {
			inkscreen=true;
			rlytitlebar.setBackgroundColor(Color.WHITE);
		}
		else {
			inkscreen=false;
			rlytitlebar.setBackgroundColor(Color.argb(255, r, g, b));
		}

		inkScreenCol();	
	}
	
	private PopupWindow popmenu=null;
	private TextView tvdevicesettype=null;
	private Map<String,Object> mapDeviceCur=null;
	/**
	 * Built once per onCreate and reused for every item. tvdevicesettype is kept so the item click
	 * can relabel the toggle entry for the picked device.
	 */
	private void createpopMenu(){
		View popupview=getLayoutInflater().inflate(R.layout.mydevicemenu, null);
		
		LinearLayout lldevicesettype=(LinearLayout)popupview.findViewById(R.id.lly_devicesettype);
		LinearLayout lldevicedel=(LinearLayout)popupview.findViewById(R.id.lly_devicedel);
		lldevicesettype.setOnClickListener(listener);
		lldevicedel.setOnClickListener(listener);
		tvdevicesettype=(TextView)popupview.findViewById(R.id.tv_devicesettype);

		popmenu=new PopupWindow(popupview,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		// A background drawable is set together with focusable and outside-touchable, so that
		// touches outside the popup and the back key dismiss it.
		popmenu.setBackgroundDrawable(new BitmapDrawable());
		popmenu.setFocusable(true);
		popmenu.setOutsideTouchable(true);
		
		// Undoes the 0.5 dimming applied when the menu opens, whichever way it closes.
		popmenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				gloabFunc.darkenBackground(1f, getWindow());
			}
		});
	}
	
	/**
	 * Fetches the device list, fills mapDeviceList and then tells handler how it went.
	 */
	private Runnable listDeviceRun=new Runnable(){

		@Override
		public void run() {
			SysConfigDao mSysConfigDao=new SysConfigDao(getApplicationContext());
			Map<String,Object> mapConfigData=mSysConfigDao.findOne();
			String productcode=mSysConfigDao.decrypt(mapConfigData.get("productcode").toString());
			String activitycode=mSysConfigDao.decrypt(mapConfigData.get("activitycode").toString());
			String userId=mapConfigData.get("userId").toString();
			String timestamp=String.valueOf(System.currentTimeMillis());
			String[] deviceParams=new String[]{"p="+productcode,"a="+activitycode,"u="+userId,"t="+timestamp};
			// The signature covers the parameters in sorted order, not the order they take in the
			// URL. Here that is a=, p=, t=, u=; key= is then appended, and the whole string is
			// MD5-hashed and upper-cased.
			Arrays.sort(deviceParams);
			
			String params="";
			for(int i=0;i<deviceParams.length;i++){
				params+=deviceParams[i]+"&";
			}
			params+="key=" + Settings.key("YOUR_SIGN_KEY");
			String sign=GloabFunc.md5(params).toUpperCase();	
		
			String url=null;
			Map<String,Object> mapData=null;
			try {
				// The list is emptied before the request, so on any failure it stays empty until
				// the next successful fetch.
				mapDeviceList.clear();

				url=Settings.host("http://textbook.example/interface/textbook/listDevice.action")+"?"+"p="+productcode+"&";
				url+="a="+activitycode+"&";
				// Long.valueOf throws on a non-numeric user id, and the catch below turns that
				// into an unknown-error toast.
				url+="u="+Long.valueOf(userId)+"&";
				url+="t="+Long.valueOf(timestamp)+"&";
				url+="s="+sign;

				mapData=HttpUtil.getMapData(getApplicationContext(),url,null);
				// Field "c" is the result code, and "0" means "d" holds the device list. Codes
				// 1000, 1001, 1004 and 9999 map to their own messages; any other code sends no
				// message, so the UI is left as it was.
				if (mapData!=null){
					String code=mapData.get("c").toString();
					if (code.equalsIgnoreCase("0")){
						List<Map<String,Object>> lstData=(List<Map<String,Object>>)mapData.get("d");
						for(int i=0;i<lstData.size();i++){
							Map<String,Object> itemMap=new HashMap<String,Object>();
							Map<String,Object> itemMapData=lstData.get(i);
							String devicename=itemMapData.get("dn").toString();
							String deviceid=itemMapData.get("dv").toString();
							// isHome becomes devicetype, where "1" is the value the item click and
							// syncHomeDeviceRun compare against.
							String devicetype=itemMapData.get("isHome").toString();
							// An empty name is replaced by a fallback text saying the name could
							// not be fetched.
							if (devicename.length()==0) devicename="设备名获取失败";
							itemMap.put("devicename", devicename);
							itemMap.put("deviceid", deviceid);
							itemMap.put("devicetype", devicetype);					
							mapDeviceList.add(itemMap);
						}	
						
						// handler matches this exact text to redraw the grid, so changing one
						// needs the other changed too.
						MessageUtil.sendMsg(handler,"result", "设备列表请求成功");
					}
					else if (code.equalsIgnoreCase("1000")){
						MessageUtil.sendMsg(handler,"result", "设备列表请求参数异常");
					}
					else if (code.equalsIgnoreCase("1001")){
						MessageUtil.sendMsg(handler,"result", "设备列表请求学校还没有开通教材点读功能");
					}
					else if (code.equalsIgnoreCase("1004")){
						MessageUtil.sendMsg(handler,"result", "设备列表请求失败");
					}
					else if (code.equalsIgnoreCase("9999")){
						MessageUtil.sendMsg(handler,"result", "设备列表请求未知错误");
					}					
				}
				else
					MessageUtil.sendMsg(handler,"result", "设备列表请求失败,数据null");

			} catch (Exception e) {
				e.printStackTrace();
				MessageUtil.sendMsg(handler,"result", "设备列表请求未知错误"+e.getMessage());
			}
		}		
	};
	
	/**
	 * Flips the home flag of mapDeviceCur, the device last tapped in the grid.
	 */
	private Runnable syncHomeDeviceRun=new Runnable(){

		@Override
		public void run() {
			SysConfigDao mSysConfigDao=new SysConfigDao(getApplicationContext());
			Map<String,Object> mapConfigData=mSysConfigDao.findOne();
			String productcode=mSysConfigDao.decrypt(mapConfigData.get("productcode").toString());
			String activitycode=mSysConfigDao.decrypt(mapConfigData.get("activitycode").toString());
			String userId=mapConfigData.get("userId").toString();
			String timestamp=String.valueOf(System.currentTimeMillis());
			String deviceid=mapDeviceCur.get("deviceid").toString();
			String devicetype=mapDeviceCur.get("devicetype").toString();
			// ds is the requested new state: a device whose devicetype is "1" gets ds=0, and any
			// other gets ds=1.
			int ds=1;
			if (!devicetype.equalsIgnoreCase("1")) ds=1;
			else ds=0;
			String[] deviceParams=new String[]{"p="+productcode,"a="+activitycode,"u="+userId,"t="+timestamp,"dv="+deviceid,"ds="+ds};
			// Sorting whole strings puts ds= before dv= because 's' precedes 'v', so the signed
			// string runs a=, ds=, dv=, p=, t=, u=, then key=.
			Arrays.sort(deviceParams);
			
			String params="";
			for(int i=0;i<deviceParams.length;i++){
				params+=deviceParams[i]+"&";
			}
			params+="key=" + Settings.key("YOUR_SIGN_KEY");
			String sign=GloabFunc.md5(params).toUpperCase();	

			String url=null;
			Map<String,Object> mapData=null;
			try {

				url=Settings.host("http://textbook.example/interface/textbook/syncHomeDevice.action")+"?"+"p="+productcode+"&";
				url+="a="+activitycode+"&";
				url+="u="+Long.valueOf(userId)+"&";
				url+="t="+Long.valueOf(timestamp)+"&";
				url+="dv="+deviceid+"&";
				url+="ds="+ds+"&";
				url+="s="+sign;
				

				mapData=HttpUtil.getMapData(getApplicationContext(),url,null);
				if (mapData!=null) {
					String retcode=mapData.get("c").toString();
					if (retcode.equalsIgnoreCase("0")){
						// handler matches this text to refetch the list, so the new flag shows.
						MessageUtil.sendMsg(handler,"result", "家用设备操作请求成功");				
					}
					else if (retcode.equalsIgnoreCase("1000")){
						MessageUtil.sendMsg(handler,"result", "家用设备操作请求参数异常");
					}
					else if (retcode.equalsIgnoreCase("1001")){
						MessageUtil.sendMsg(handler,"result", "家用设备操作请求学校还没有开通教材点读功能");
					}
					else if (retcode.equalsIgnoreCase("1004")){
						MessageUtil.sendMsg(handler,"result", "家用设备操作请求失败");
					}
					else if (retcode.equalsIgnoreCase("9999")){
						MessageUtil.sendMsg(handler,"result", "家用设备操作请求未知错误");
					}	
				}
				else
					MessageUtil.sendMsg(handler,"result", "家用设备操作请求失败,数据null");
			} catch (Exception e) {
				e.printStackTrace();
				MessageUtil.sendMsg(handler,"result", "家用设备操作请求未知错误"+e.getMessage());
			}
		}
		
	};
	
	/**
	 * Unbinds mapDeviceCur from the user. It is signed like the others with dv added, giving the
	 * order a=, dv=, p=, t=, u=.
	 */
	private Runnable cancelDeviceRun=new Runnable(){

		@Override
		public void run() {
			SysConfigDao mSysConfigDao=new SysConfigDao(getApplicationContext());
			Map<String,Object> mapConfigData=mSysConfigDao.findOne();
			String productcode=mSysConfigDao.decrypt(mapConfigData.get("productcode").toString());
			String activitycode=mSysConfigDao.decrypt(mapConfigData.get("activitycode").toString());
			String userId=mapConfigData.get("userId").toString();
			String timestamp=String.valueOf(System.currentTimeMillis());
			String deviceid=mapDeviceCur.get("deviceid").toString();
			
			String[] deviceParams=new String[]{"p="+productcode,"a="+activitycode,"u="+userId,"t="+timestamp,"dv="+deviceid};
			Arrays.sort(deviceParams);
			
			String params="";
			for(int i=0;i<deviceParams.length;i++){
				params+=deviceParams[i]+"&";
			}
			params+="key=" + Settings.key("YOUR_SIGN_KEY");
			String sign=GloabFunc.md5(params).toUpperCase();	

			String url=null;
			Map<String,Object> mapData=null;
			try {

				url=Settings.host("http://textbook.example/interface/textbook/cancelDevice.action")+"?"+"p="+productcode+"&";
				url+="a="+activitycode+"&";
				url+="u="+Long.valueOf(userId)+"&";
				url+="t="+Long.valueOf(timestamp)+"&";
				url+="dv="+deviceid+"&";
				url+="s="+sign;

				mapData=HttpUtil.getMapData(getApplicationContext(),url,null);
				if (mapData!=null) {
					String code=mapData.get("c").toString();
					if (code.equalsIgnoreCase("0")){
						// handler matches this text to refetch the list, which drops the unbound
						// device.
						MessageUtil.sendMsg(handler,"result", "解绑设备操作请求成功");
					}
					else if (code.equalsIgnoreCase("1000")){
						MessageUtil.sendMsg(handler,"result", "解绑设备操作请求参数异常");
					}
					else if (code.equalsIgnoreCase("1001")){
						MessageUtil.sendMsg(handler,"result", "解绑设备操作请求学校还没有开通教材点读功能");
					}
					else if (code.equalsIgnoreCase("1004")){
						MessageUtil.sendMsg(handler,"result", "解绑设备操作请求失败");
					}
					else if (code.equalsIgnoreCase("9999")){
						MessageUtil.sendMsg(handler,"result", "解绑设备操作请求未知错误");
					}				
				}
				else
					MessageUtil.sendMsg(handler,"result", "解绑设备操作请求失败,数据null");
			} catch (Exception e) {
				e.printStackTrace();
				MessageUtil.sendMsg(handler,"result", "解绑设备操作请求未知错误"+e.getMessage());
			}
		}
		
	};		
	
	private Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message from the Runnables carries its text under "result", and routing is
			// done by comparing that text, ignoring case.
			String value=(String)msg.getData().get("result");
			if (value.equalsIgnoreCase("设备列表请求成功")){
				GridView gridView = (GridView) findViewById(R.id.grid_mydevice);
				// With devices, the adapter is created once with the key-to-view mapping and the
				// click listener, and later replies just hand it the list. An empty reply shows
				// the no-data text and still updates any existing adapter, so stale rows go away.
				if (mapDeviceList.size()>0){
					tvnodevicedata.setVisibility(View.GONE);
					if (myDeviceDataAdp==null){
						myDeviceDataAdp=new MyDeviceDataAdp(getApplicationContext(), mapDeviceList, R.layout.mydeviceitem, 
								new String[] { "devicename","deviceid","devicetype"}, 
								new int[] { R.id.tv_devicename ,R.id.tv_deviceid,R.id.tv_deviceidtype });
						gridView.setAdapter(myDeviceDataAdp);
						// A fully transparent selector hides the grid's press highlight.
						gridView.setSelector(new ColorDrawable(0x0000000));
						gridView.setOnItemClickListener(itemClickListener);	
					} else myDeviceDataAdp.setData(mapDeviceList);						
				}
				else{
					tvnodevicedata.setVisibility(View.VISIBLE);
					if (myDeviceDataAdp!=null) myDeviceDataAdp.setData(mapDeviceList);
				}
			}
			else if (value.equalsIgnoreCase("家用设备操作请求成功")){
				new Thread(listDeviceRun).start();//refresh		
			}
			else if (value.equalsIgnoreCase("解绑设备操作请求成功")){
				new Thread(listDeviceRun).start();//refresh		
			}			
			else Toast.makeText(getApplicationContext(),value, Toast.LENGTH_SHORT).show();
		}
	};

	private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Dims the window to half before showing the menu; the dismiss listener restores it.
			gloabFunc.darkenBackground(0.5f, getWindow());
			int x=0, y=0;
			popmenu.showAtLocation(parent, Gravity.BOTTOM, x, y);	
			// Kept for syncHomeDeviceRun and cancelDeviceRun, which read deviceid and devicetype
			// from it when a menu entry is chosen.
			mapDeviceCur=mapDeviceList.get(position);
			String devicetype=mapDeviceCur.get("devicetype").toString();
			// The toggle entry reads as cancel-home for a device already marked "1", and as
			// set-home otherwise.
			if (devicetype.equalsIgnoreCase("1")){
				tvdevicesettype.setText("取消家用设备");
			}
			else{
				tvdevicesettype.setText("设置家用设备");
			}
		}
		
	};
	
	private View.OnClickListener listener=new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			int id=v.getId();
			if (id==R.id.iv_titlebarleft){
				finish();
			}
			else if (id==R.id.lly_devicesettype){
				// The popup is dismissed before the network check, so it closes even when the
				// action is refused with a toast.
				popmenu.dismiss();
				if (!PhoneUtil.isNetworkAvailable(getApplicationContext())){
					Toast.makeText(getApplicationContext(),"无可用网络，无法设置或取消家用设备", Toast.LENGTH_SHORT).show();
					return;					
				}	
				new Thread(syncHomeDeviceRun).start();	
			}
			else if (id==R.id.lly_devicedel){
				popmenu.dismiss();	
				if (!PhoneUtil.isNetworkAvailable(getApplicationContext())){
					Toast.makeText(getApplicationContext(),"无可用网络，无法解绑设备", Toast.LENGTH_SHORT).show();
					return;					
				}	
				new Thread(cancelDeviceRun).start();
			}
		}
	};
	
    /**
     * Called at the end of SetWidgetStyle, after inkscreen is set. It overrides the back icon
     * chosen in InitTitleBar and picks the matching title text colour.
     */
    private void inkScreenCol(){
    	if (inkscreen) { //墨水屏
    		ivrestitlebarleft.setImageResource(R.drawable.backink);
    		tvtitlebarmid.setTextColor(getResources().getColor(R.color.inktextcol));
    	}
    	else{
    		ivrestitlebarleft.setImageResource(R.drawable.back);
    		tvtitlebarmid.setTextColor(Color.WHITE);
    	}	
    }	
	
}
