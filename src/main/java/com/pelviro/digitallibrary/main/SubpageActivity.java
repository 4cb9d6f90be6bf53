/*
 * Hosts a web page in a WebView and bridges it to native features: audio and video playback,
 * download progress, a camera-and-crop portrait flow and a portrait upload. onCreate builds the
 * page URL and registers the playback-state receiver, while onResume registers further receivers
 * chosen by substrings of that URL and onPause unregisters them. Each receiver and the upload
 * Handler report back by calling a JavaScript function on the page, passing values through
 * jsString or jsNumber. The portrait flow chains activity results 2 or 1, then 3, then a
 * background upload whose outcome the Handler applies on the main thread. finish() hands a refresh
 * code back to the opening screen.
 */
package com.pelviro.digitallibrary.main;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.MediaInfoDao;
import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.utils.AESEncryptUtil;
import com.pelviro.digitallibrary.utils.Constants;
import com.pelviro.digitallibrary.utils.GloabFunc;
import com.pelviro.digitallibrary.utils.HttpUtil;
import com.pelviro.digitallibrary.utils.LibHttpOperate;
import com.pelviro.digitallibrary.utils.MessageUtil;
import com.pelviro.digitallibrary.utils.WebViewUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ycan.ycanmediaplay.Func;
import ycan.ycanmediaplay.MediaServiceControl;
import ycan.ycanmediaplay.UpdateUI;
import ycan.ycanmediaplay.VideoPlayActivity;

/**
 * A subpage screen. Playback events arrive both as broadcasts and as EventBus UpdateUI events, and
 * playback is controlled through the shared MediaServiceControl.
 */
public class SubpageActivity extends Activity implements View.OnClickListener{
	/**
	 * Either the online URL taken from the intent or an asset URL; the receiver set registered in
	 * onResume depends on substrings of this value.
	 */
	private String pagePath=null;
	private WebView webView=null;
	private View mainView=null;
	/**
	 * The receivers are created per page type. Only audioStateBroadCast lives from onCreate to
	 * onDestroy; the other four are registered in onResume and unregistered in onPause.
	 */
	private BroadcastReceiver downloadBroadCast=null;
	private BroadcastReceiver mediaPlayBroadCast=null;
	private BroadcastReceiver audioTimeBroadCast=null;
	private BroadcastReceiver audioStateBroadCast=null;
	private BroadcastReceiver audioControlBroadCast=null;
	private MediaServiceControl mediaServiceControl=null;
	/**是否是声音同步时间广播**/
	private boolean isAudioTimeBroadCast=false;
	/**
	 * Handed to the video player and to the media service as their callback for network
	 * operations.
	 */
	private LibHttpOperate mLibHttpOperate=null;
	/**
	 * The scaled portrait bitmap produced in the crop result; uploading starts only once it is
	 * non-null.
	 */
	private Bitmap bmppersonalcenterportrait = null;
	/**我的里面的图标设定宽度**/
	private int PersonalportraitBmpW = 125;
	/**我的里面的图标设定高度**/
	private int PersonalportraitBmpH = 125;
	/**
	 * Supplies the content-URI lookup for the camera file and saves the scaled portrait to local
	 * storage.
	 */
	private GloabFunc m_GloabFunc = null;
	/**上传照片返回的数据**/
	private String path=null;
	/**是否刷新标识:true刷新;false不刷新**/
	private boolean isRefresh=false;
	/**刷新类型:0刷新首页;1更新笔记列表和收藏列表,2动态消息列表,3刷新评论列表**/
	private int refreshType=0;

	/**
	 * The layout is set as the content view, and a second, detached copy is inflated as mainView
	 * for WebViewUtil. findViewById therefore returns views from the displayed layout, not from
	 * mainView.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subpage);
		// Passed only to WebViewUtil.initWebView; it is never attached to the window.
		mainView=getLayoutInflater().inflate(R.layout.activity_subpage, null);
		//申请权限
		initPermission(Manifest.permission.CAMERA);
		// The back button is only shown for online pages. For asset pages it stays GONE, so
		// leaving relies on the system back action.
		iv_loginback=(ImageView) findViewById(R.id.iv_loginback);
		iv_loginback.setOnClickListener(this);
		if (m_GloabFunc == null)
			m_GloabFunc = new GloabFunc(getApplicationContext());
		if (mLibHttpOperate==null)
			mLibHttpOperate=new LibHttpOperate(getApplicationContext());
		EventBus.getDefault().register(this);
		if (mediaServiceControl==null)
			mediaServiceControl=mediaServiceControl.getInstance();
		// A missing extra counts as offline, so the asset branch builds the path.
		boolean isOnline=getIntent().getBooleanExtra("isOnline", false);
		iv_loginback.setVisibility(isOnline?View.VISIBLE:View.GONE);
		pagePath=isOnline?getIntent().getExtras().getString("subpageurl"):"file:///android_asset/pages"+getIntent().getExtras().getString("subpageurl");
		webView=(WebView) findViewById(R.id.list_webview);
		// The page is loaded here, before any receiver can call into it.
		WebViewUtil.initWebView(SubpageActivity.this, mainView, webView, pagePath);
		// The same three page checks are repeated in onResume. Only the media pages listen for
		// playback state.
		if (pagePath.contains("mediaCataLog.html")||pagePath.contains("audioPlay.html")||pagePath.contains("bookshelf/mediaDetail.html"))
		{
			// Reports play-state changes of a media file to the page as playingState(mediaId,
			// fileName, state), with state defaulting to 0.
			audioStateBroadCast=new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Clears the flag so that later sync-time broadcasts are not skipped.
					isAudioTimeBroadCast=false;
					String mediaId=intent.getExtras().getString("mediaId");	
					String fileName=intent.getExtras().getString("fileName");
					int state=intent.getExtras().getInt("type",0);
					// mediaId goes through jsNumber, so a numeric id arrives as a JS number and
					// anything else as an escaped string.
					webView.loadUrl("javascript:playingState("+jsNumber(mediaId)+","+jsString(fileName)+","+state+")");
				}
			};
			IntentFilter audioStateFilter=new IntentFilter();
			audioStateFilter.addAction("com.pelviro.digitallibrary.audio.state");
			registerReceiver(audioStateBroadCast, audioStateFilter);
		}
	}

	/**
	 * Registers receivers on every resume. This balances the unregistering in onPause, and a new
	 * receiver object is created each time.
	 */
	public void onResume()
	{
		// Reset first, so time sync resumes after returning to the page.
		isAudioTimeBroadCast=false;
		super.onResume();
		if (pagePath.contains("mediaCataLog.html")||pagePath.contains("audioPlay.html")||pagePath.contains("bookshelf/mediaDetail.html"))
		{
			/**多媒体添加资源返回、播放**/
			mediaPlayBroadCast=new BroadcastReceiver() {
				// Starts playback of the list carried by the broadcast. Its mediapath, mediatitle,
				// mediaauthor and mediaFileId lists are index-aligned, and mediaIndex (default 0)
				// picks the start item.
				@Override
				public void onReceive(Context context, Intent intent) {
					isAudioTimeBroadCast=false;
					// An unknown mediatype matches neither branch, so the broadcast is ignored.
					int mediaIndex=intent.getIntExtra("mediaIndex",0);
					String mediaType=intent.getExtras().getString("mediatype");
					ArrayList<String> mediaPath=intent.getStringArrayListExtra("mediapath");
					ArrayList<String> mediaTitle=intent.getStringArrayListExtra("mediatitle");
					ArrayList<String> mediaArtist=intent.getStringArrayListExtra("mediaauthor");
					ArrayList<String> mediaFileId=intent.getStringArrayListExtra("mediaFileId");
					String mediaId=intent.getExtras().getString("mediaId");
					// A null mediatype extra would throw here, because equalsIgnoreCase is called
					// on it.
					if (mediaType.equalsIgnoreCase("video"))
					{
						// Video items are stored through Func before the player opens.
						new Func(getApplicationContext()).AddMediaToDao(mediaType, mediaPath, mediaTitle, mediaArtist,mediaId,mediaFileId);
						// The received broadcast intent is reused as the launch intent and keeps
						// its extras, with lowercase keys added for the player.
						intent.setClass(getApplicationContext(), VideoPlayActivity.class);
						// Static hand-off: the player reads its network callback from this field,
						// not from the intent.
						VideoPlayActivity.mediaPlayCall=mLibHttpOperate;
						intent.putExtra("mediaid", mediaId);
						intent.putStringArrayListExtra("mediapath", mediaPath);
						intent.putStringArrayListExtra("mediafileid",mediaFileId);
						intent.putStringArrayListExtra("mediatitle", mediaTitle);
						intent.putStringArrayListExtra("mediaartist", mediaArtist);
						// Required because startActivity is called from a receiver context with
						// the application context as target.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
					else if (mediaType.equalsIgnoreCase("audio"))
					{
						// The stored headImagePath is used as cover art; an unknown mediaId or a
						// null column leaves it as an empty string.
						Map<String,Object> datamap=(new MediaInfoDao(context)).findOne(mediaId);
						String mediaHeadImg="";
						if (datamap!=null)
						{
							Object obj=datamap.get("headImagePath");
							if (obj!=null)
								mediaHeadImg=obj.toString();
						}
						// Creates or replaces the playback service for the whole list, starting at
						// mediaIndex.
						mediaServiceControl.newService(getApplicationContext(), mLibHttpOperate, mediaPath,mediaTitle,mediaArtist,mediaType,mediaIndex,mediaId,mediaFileId,mediaHeadImg);
					}
				}
			};			
			// Every media action uses a fixed string under the app's package prefix; senders must
			// use exactly these values.
			IntentFilter mediaPlayFilter=new IntentFilter();
			mediaPlayFilter.addAction("com.pelviro.digitallibrary.media.play");
			registerReceiver(mediaPlayBroadCast, mediaPlayFilter);
			/**多媒体下载进度**/
			downloadBroadCast=new BroadcastReceiver() {
				// Forwards download progress of one media file as refreshMediaRate(mediaId,
				// mediaFileId, rate), with all three values passed as JS strings.
				@Override
				public void onReceive(Context context, Intent intent) {
					String mediaId=intent.getExtras().getString("mediaId");
					String mediaFileId=intent.getExtras().getString("mediaFileId");
					String rate=intent.getExtras().getString("downloadRate");
					// downloadRate is read as a String extra, so a sender putting a number would
					// deliver null, shown to the page as 'null'.
					webView.loadUrl("javascript:refreshMediaRate("+jsString(mediaId)+","+jsString(mediaFileId)+","+jsString(rate)+")");
				}
			};
			IntentFilter downloadFilter=new IntentFilter();
			downloadFilter.addAction("com.pelviro.digitallibrary.media.download");
			registerReceiver(downloadBroadCast, downloadFilter);
			// Relays playback position to the page and keeps the stored duration in step with the
			// player.
			audioTimeBroadCast=new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Skipped while isAudioTimeBroadCast is true; every other receiver sets it
					// back to false.
					if(isAudioTimeBroadCast==false)
					{	
						String mediaId=intent.getExtras().getString("mediaId");				
						String mediaFileId=intent.getExtras().getString("mediaFileId");	
						// Times arrive in milliseconds and are truncated to whole seconds, for
						// example 185900 ms becomes 185.
						long currentPosition=intent.getExtras().getLong("mediaCurrTime", 0)/1000;
						long totalTime=intent.getExtras().getLong("mediaTotalTime", 0)/1000;
						// A total of 0 means the player does not know the length yet, so neither
						// the database nor the page is updated.
						if (totalTime!=0)
						{
							MediaInfoDao mediaInfoDao=new MediaInfoDao(context);
							// Compares against the duration column of the first row returned for
							// this media file. The database is written only when the value
							// differs, which keeps repeated ticks from writing.
							if ( totalTime!=(Long.valueOf(mediaInfoDao.findMediaFiles(mediaId, mediaFileId).get(0).get("duration").toString())))
							{
								ContentValues contentValues=new ContentValues();
								contentValues.put("duration", totalTime);
								mediaInfoDao.update(contentValues, " mediaId = ? ", mediaFileId);
							}
							boolean isPlaying=intent.getExtras().getBoolean("isPlaying", false);
							// refreshTime(mediaId, mediaFileId, currentSeconds, totalSeconds,
							// isPlaying). isPlaying is written as a bare JS boolean.
							webView.loadUrl("javascript:refreshTime("+jsNumber(mediaId)+","+jsNumber(mediaFileId)+","+currentPosition+","+totalTime+","+isPlaying+")");
						}
					}	
				}
			};
			IntentFilter audioTimeFilter=new IntentFilter();
			audioTimeFilter.addAction("com.pelviro.digitallibrary.audio.synctime");
			registerReceiver(audioTimeBroadCast, audioTimeFilter);
			// Handles the page's player buttons. Each case needs a bound mediaBinder and otherwise
			// shows a toast asking the user to start from the list.
			audioControlBroadCast=new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					isAudioTimeBroadCast=false;
					int type=intent.getExtras().getInt("type", 0);
					/**0播放暂停;1下一首;2上一首;3拖动进度条**/
					switch(type)
					{
					case Constants.AUDIO_CONTROL_PLAY_OR_PAUSE:
						// mediaBinder is null until a service has been started through newService,
						// so this guard covers page controls used before any playback.
						if (mediaServiceControl.mediaBinder==null)
						{
							Toast.makeText(getApplicationContext(), "当前无正在播放的数据,请点击列表播放", Toast.LENGTH_SHORT).show();
							return;
						}
						// Playing pauses. Status 6, the value onEventMainThread treats as
						// finished, restarts from the beginning. Any other state resumes; pause
						// and resume also refresh the notification.
						if(mediaServiceControl.mediaBinder.isplaying())
						{
							mediaServiceControl.mediaBinder.pause();
							mediaServiceControl.mediaBinder.showNotification();
						}else if(mediaServiceControl.mediaBinder.playstatus()==6)
						{
							// replay is used here instead of play because a finished track has to
							// start again from its beginning.
							mediaServiceControl.mediaBinder.replay();
						}else{
							mediaServiceControl.mediaBinder.play();
							mediaServiceControl.mediaBinder.showNotification();
						}
						break;
					case Constants.AUDIO_CONTROL_NEXT:
						if (mediaServiceControl.mediaBinder==null)
						{
							Toast.makeText(getApplicationContext(), "当前无正在播放的数据,请点击列表播放", Toast.LENGTH_SHORT).show();
							return;
						}
						mediaServiceControl.mediaBinder.playNext();
						break;
					case Constants.AUDIO_CONTROL_PREVIOUS:
						if (mediaServiceControl.mediaBinder==null)
						{
							Toast.makeText(getApplicationContext(), "当前无正在播放的数据,请点击列表播放", Toast.LENGTH_SHORT).show();
							return;
						}
						mediaServiceControl.mediaBinder.playPrev();
						break;
					case Constants.AUDIO_CONTROL_SETTIME:
						if (mediaServiceControl.mediaBinder==null)
						{
							Toast.makeText(getApplicationContext(), "当前无正在播放的数据,请点击列表播放", Toast.LENGTH_SHORT).show();
							return;
						}
						// The seek target is a long extra (default 0) narrowed to int for the
						// binder; values above Integer.MAX_VALUE would wrap.
						long time=intent.getExtras().getLong("time", 0);
						mediaServiceControl.mediaBinder.seekToPosition((int)time);
						break;
					}
				}
			};
			IntentFilter audioControlFilter=new IntentFilter();
			audioControlFilter.addAction("com.pelviro.digitallibrary.audio.control");
			registerReceiver(audioControlBroadCast, audioControlFilter);
		}
		// Book and self-resource pages reuse the downloadBroadCast field, so only one download
		// receiver is active per page, and onPause unregisters whichever one was set.
		if (pagePath.contains("bookDetail.html"))
		{
			downloadBroadCast=new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String bookId=intent.getExtras().getString("bookId");
					String rate=intent.getExtras().getString("downloadRate");
					// refreshBookRate(bookId, rate), with both values passed as escaped JS
					// strings.
					webView.loadUrl("javascript:refreshBookRate("+jsString(bookId)+","+jsString(rate)+")");
				}
			};
			IntentFilter downloadFilter=new IntentFilter();
			downloadFilter.addAction("com.pelviro.digitallibrary.book.download");
			registerReceiver(downloadBroadCast, downloadFilter);
		}
		// Checked independently of the other conditions, so a URL matching several patterns
		// registers each matching receiver, and the last one assigned to downloadBroadCast is the
		// one unregistered.
		if (pagePath.contains("selfResDetail.html"))
		{
			downloadBroadCast=new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String selfResId=intent.getExtras().getString("selfResId");
					String rate=intent.getExtras().getString("downloadRate");
					// Unlike the book case, both values go through jsNumber. Plain integers reach
					// the page as numbers, and a value such as "45%" falls back to a string.
					webView.loadUrl("javascript:refreshSelfResRate("+jsNumber(selfResId)+","+jsNumber(rate)+")");
				}
			};
			IntentFilter downloadFilter=new IntentFilter();
			downloadFilter.addAction("com.pelviro.digitallibrary.selfRes.download");
			registerReceiver(downloadBroadCast, downloadFilter);
		}	
	}

	/**
	 * Unregisters the receivers that onResume registered, so that broadcasts are not delivered to
	 * a paused page.
	 */
	@Override
	public void onPause()
	{
		// The fields keep their references after unregistering. The next onResume replaces them
		// before registering again, which keeps the register and unregister calls paired.
		if (downloadBroadCast != null)
			unregisterReceiver(downloadBroadCast);
		if (mediaPlayBroadCast != null)
			unregisterReceiver(mediaPlayBroadCast);
		if (audioTimeBroadCast != null)
			unregisterReceiver(audioTimeBroadCast);
		if (audioControlBroadCast != null)
			unregisterReceiver(audioControlBroadCast);
		// audioStateBroadCast is left registered here and is only released in onDestroy.
		super.onPause();
	}

	/**
	 * Runs on the main thread, so it may touch the notification and finish the activity directly.
	 * The handled flags are "reday", "pauseui", "playui", "stopui", "ended" and "undatetime".
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(UpdateUI mess) {
		String flag=mess.getFlag();
		// Flags are compared ignoring case. Every handled flag except "stopui" uses mediaBinder
		// without a null check, so these events assume a bound service.
		if (flag.equalsIgnoreCase("reday")) {
			int totalTime = (int) mess.getData();
			mediaServiceControl.mediaBinder.updateSeekBar();
			mediaServiceControl.mediaBinder.showNotification();
		} else if (flag.equalsIgnoreCase("pauseui")) {
			mediaServiceControl.mediaBinder.showNotification();
		} else if(flag.equalsIgnoreCase("playui")){

			if (mediaServiceControl.mediaBinder.playstatus()!=6) {
				mediaServiceControl.mediaBinder.showNotification();
			}else {//播放完毕回到开头
				mediaServiceControl.mediaBinder.replay();
			}
		} else if (flag.equalsIgnoreCase("stopui")) {//退出activity 所有的操作都取消
			// Releases the playback service, stops further events reaching this page, then closes
			// it. finish() still runs the refresh-result logic.
			mediaServiceControl.freeService(getApplicationContext());
			EventBus.getDefault().unregister(this);
			finish();
		} else if (flag.equalsIgnoreCase("ended")) {
			mediaServiceControl.mediaBinder.showNotification();
		} else if (flag.equalsIgnoreCase("undatetime")) {
			// Position updates are ignored once playback has finished.
			if (mediaServiceControl.mediaBinder.playstatus()==6) { //播放完毕 不更新进度
				return;
			}
			int currentTime = (int) mess.getData();
		}
	}

	/**
	 * Releases the two registrations made in onCreate: the state receiver and the EventBus
	 * subscription.
	 */
	protected void onDestroy()
	{
		if (audioStateBroadCast != null)
			unregisterReceiver(audioStateBroadCast);
		// Registered in onCreate; a closed page must not go on handling the player's events.
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Sets a result before closing so that the opening screen knows what to reload. Both the back
	 * button and the "stopui" event pass through here.
	 */
	public void finish()
	{
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		// An intent without extras returns no result and only finishes.
		if (bundle!=null)
		{
			//刷新类型0刷新首页;1更新笔记列表和收藏列,2动态消息列表,3刷新评论列表
			String url=bundle.getString("subpageurl", "");
			// A result is set when setRefresh(true) was called or when the page is one of the
			// listed personal, comment or note pages. Any other page returns no result unless the
			// flag is set.
			if (isRefresh || url.contains("commentList.html") || url.contains("commentMessage.html")
					|| url.contains("myMessage.html") || url.contains("myComment.html") 
					|| url.contains("myNote.html") || url.contains("noteDetail.html") 
					|| url.contains("bookMarks.html") || url.contains("mySet.html") 
					|| url.contains("myMessageSet.html") || url.contains("myReader.html")
					|| url.contains("myNews.html") || url.contains("replyComment.html")
					|| url.contains("myAttention.html") || url.contains("myFans.html")
					|| url.contains("changeOrder.html")

					)
			{
				// noteDetail gives 1 and the comment pages give 3. dynamicMessage.html is not in
				// the list above, so it only yields 2 when isRefresh is true. Other matching pages
				// keep the current refreshType, which is 0 unless setRefreshType changed it.
				if (url.contains("noteDetail.html"))
					refreshType=1;
				else if (url.contains("dynamicMessage.html"))
					refreshType=2;
				else if (url.contains("commentList.html") || url.contains("commentMessage.html"))
					refreshType=3;
				// Example: closing a page whose URL contains commentMessage.html returns result 3
				// with result code 10.
				intent.putExtra("result", refreshType);
				// The result code is the fixed value 10, not RESULT_OK; the opener is expected to
				// check for it.
				setResult(10,intent);
			}
		}
		super.finish();
	}

	/**
	 * Request codes: 1 is an album pick, 2 the camera, 3 the crop, and 10 a child subpage
	 * returning its refresh code. Both 1 and 2 lead into cropPhoto, which reports back as 3.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The picked image's URI is passed straight to the cropper.
		case 1: // 相册
			if (resultCode == RESULT_OK) {
				cropPhoto(data.getData());
			}
			break;
		// The camera wrote to strphotographpath, set in takePhotoMain. That file is converted to a
		// content URI before cropping.
		case 2: // 拍照
			if (resultCode == RESULT_OK) {
				// Depends on strphotographpath surviving until the result arrives; a null path
				// would throw in the File constructor.
				File picture = new File(strphotographpath);
				cropPhoto(m_GloabFunc.getImageContentUri(this.getApplicationContext(),picture));
			}
			break;
		// resultCode is not checked here, so a cancelled crop reaches the decode step, finds no
		// file and shows the failure toast.
		case 3:
			// Stays null when the crop output file cannot be opened; the exception is only logged.
			Bitmap photo = null;
			try {
				photo = BitmapFactory.decodeStream(getContentResolver()
						.openInputStream(uriCorpphotographpath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// Scaling, saving, temp-file cleanup and upload happen only when a bitmap was decoded.
			if (photo != null) {

				int width = photo.getWidth();
				int height = photo.getHeight();

				// 设置想要的大小
				int newWidth = PersonalportraitBmpW;
				// Both targets are 125, so the result is always square.
				int newHeight = PersonalportraitBmpH;
				// 计算缩放比例
				float scaleWidth = ((float) newWidth) / width;
				// Example: a 500x400 crop gives scales 0.25 and 0.3125, and both axes end at 125
				// pixels, so a non-square input is stretched.
				float scaleHeight = ((float) newHeight) / height;
				// 取得想要缩放的matrix参数
				Matrix matrix = new Matrix();
				// createBitmap applies this matrix to the full source rectangle, with filtering
				// enabled by the true argument.
				matrix.postScale(scaleWidth, scaleHeight);
				// 获得新的图片
				bmppersonalcenterportrait = Bitmap.createBitmap(photo, 0, 0, width, height, matrix,
						true);

				// Saves under the fixed name "portrait.jpg"; the upload thread reads this same
				// name from the file directory.
				m_GloabFunc.SavePicToLocal(bmppersonalcenterportrait,
						"portrait.jpg");

				// Removes the camera photo and the crop output once the portrait is saved. Both
				// paths are cleared so a later result cannot reuse them.
				if (strphotographpath != null) {
					File delfile = new File(strphotographpath);
					if (delfile.exists())
						delfile.delete();
					strphotographpath = null;
				}

				if (uriCorpphotographpath != null) {
					String imgPath = uriCorpphotographpath.getPath();
					File delfile = new File(imgPath);
					if (delfile.exists())
						delfile.delete();
					uriCorpphotographpath = null;
				}
				// Network work runs on a separate thread; its result comes back through handler.
				if (bmppersonalcenterportrait != null)
				{
					//上传服务器
					new Thread(UpLoadPicThread).start();
				}
			}else {
				Toast.makeText(getApplicationContext(), "头像数据回调失败", Toast.LENGTH_SHORT).show();
			}
			break;
		// Refresh codes from finish() of a child subpage. 0 and 1 both rerun init(), 3 reloads
		// comments, and 2 or any other value does nothing.
		case 10:
			if (data!=null)
			{
				// data is checked for null, but its extras are read directly.
				int result=data.getExtras().getInt("result", 0);
				if (result == 0)
				{
					webView.loadUrl("javascript:init()");
				}else if (result == 1)
					webView.loadUrl("javascript:init()");
				else if (result==3)
				{
					webView.loadUrl("javascript:getBookComment()");
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 调用系统相机
	public void takePhotoMain() {
		// Launches the camera with a fixed output file; the photo is read back under request code
		// 2.
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

		// The same directory is used for camera photos, crop output and portrait.jpg. File names
		// are built by plain concatenation, so getFileDir must end with a separator.
		String dir=new SysSettingDao(getApplicationContext()).getFileDir();

		File path = new File(dir);

		if (!path.exists()) {
			path.mkdirs();
		}

		// A random UUID name prevents collisions with earlier captures that were not cleaned up.
		strphotographpath = dir + UUID.randomUUID().toString() + ".jpg";

		File picture=new File(strphotographpath);

		Uri imageUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			imageUri = FileProvider.getUriForFile(this,"com.pelviro.digitallibrary.fileprovider", picture);
		} else {
			imageUri = Uri.fromFile(picture);
		}
		// With EXTRA_OUTPUT set, the camera writes to the file, and the result intent's data is
		// not used for case 2.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

		// Request code 2 routes the result to the camera branch of onActivityResult.
		startActivityForResult(intent, 2);
	}

	// 通过Uri调用系统裁剪
	public void cropPhoto(Uri uri) {
		// Starts the system crop action on the given URI; its output is handled under request code
		// 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		// Aspect and output both use the portrait size, so the crop box is square and already
		// 125x125 before the scaling step.
		intent.putExtra("aspectX", PersonalportraitBmpW);
		intent.putExtra("aspectY", PersonalportraitBmpH);
		intent.putExtra("outputX", PersonalportraitBmpW);
		intent.putExtra("outputY", PersonalportraitBmpH);

		String dir=new SysSettingDao(getApplicationContext()).getFileDir();

		File path = new File(dir);

		if (!path.exists()) {
			path.mkdirs();
		}

		String filePath = dir + UUID.randomUUID().toString() + ".jpg";

		// The crop output goes to a new random file in the app's file directory; case 3 decodes
		// this URI and later deletes the file.
		uriCorpphotographpath = Uri.parse("file:///" + filePath);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCorpphotographpath);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		// Request code 3 triggers decoding, scaling, saving and uploading in onActivityResult.
		startActivityForResult(intent, 3);
	}

	/**
	 * 相机拍照保存图片
	 */
	private String strphotographpath = null;
	/**
	 * Set by cropPhoto and cleared after a decoded crop result.
	 */
	private Uri uriCorpphotographpath = null;//图片裁剪的临时目录

	/**
	 * 申请权限
	 */
	private void initPermission(String writeType) {
		// 判断相应权限是否已经通过
		if (ContextCompat.checkSelfPermission(getApplicationContext(),
				writeType) != PackageManager.PERMISSION_GRANTED) {
			// 判断是否需要显示一个说明
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					writeType)) {
				// 提示用户的对话框消失后，重新请求权限
				ActivityCompat.requestPermissions(this,
						new String[] { writeType }, 1);
			} else {
				// 去申请权限
				ActivityCompat.requestPermissions(this,
						new String[] { writeType }, 1);
			}
		}
	}



	/**
	 * Handles the camera request made in onCreate with request code 1. A denial shows a toast.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Covers only request code 1 with a non-empty result array; an empty array arrives when
		// the request was interrupted.
		if (requestCode == 1 && grantResults.length > 0) {
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(getApplicationContext(), "请求权限被拒绝",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// Any other request code, or an empty result, shows the failure toast.
			Toast.makeText(getApplicationContext(), "请求权限失败",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 上传照片线程
	 */
	Runnable UpLoadPicThread=new Runnable() {
		// Any exception from the upload is logged, and then the thread ends.
		@Override
		public void run() {
			try {
				UploadFile();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		// Posts portrait.jpg as multipart part "portrait" to the upload endpoint, then decrypts
		// the response and reports the outcome to handler.
		public void UploadFile(){
			//创建一个http请求对象
			HttpClient httpClient=new DefaultHttpClient();
			try{
				//设定上传文件路径
				String dir=new SysSettingDao(getApplicationContext()).getFileDir()+"portrait.jpg";
				FileBody fileBody=new FileBody(new File(dir));
				//设定上传服务器地址
				SysConfigDao sysConfigDao=new SysConfigDao(getApplicationContext());
				// Server address and token come from the stored config row; a missing key throws
				// and is caught below, so no message is sent.
				Map<String,Object> map=sysConfigDao.findOne();
				String userId=sysConfigDao.getUserId();
				String token,serverAddress;
				serverAddress=map.get("server").toString();
				token=map.get("token").toString();
				//转为地址
				String url="";

				Map<String,Object> netmap = new HashMap<String, Object>();
				netmap.put("userId", userId);
				netmap.put("token", token);
				// userId and token are passed to HttpUtil.makeUrl along with the endpoint path.
				url = HttpUtil.makeUrl(serverAddress,
						"/v2/uploadUserPortrait.action", netmap);

				HttpPost httpPost=new HttpPost(url);
				//创建多媒体实体
				MultipartEntity multipartEntity=new MultipartEntity();
				multipartEntity.addPart("portrait",fileBody);
				httpPost.setEntity(multipartEntity);
				// Blocking network call, which is why this runs off the main thread.
				HttpResponse httpResponse=httpClient.execute(httpPost);
				HttpEntity httpEntity=httpResponse.getEntity();
				if(httpEntity!=null){
					String result = EntityUtils.toString(httpEntity,
							org.apache.http.protocol.HTTP.UTF_8);

					ObjectMapper mapper = new ObjectMapper();
					// The response body is decrypted with AESEncryptUtil before JSON parsing; a
					// decrypt or parse error ends the upload silently.
					String decryptData = AESEncryptUtil.decrypt(result);
					Map<String,Object> maptemp = mapper.readValue(decryptData, Map.class);
					// Success is the string "0" in the result field. Anything else sends the
					// parameter-failure message, which handleMessage shows no toast for.
					if (maptemp.get("result").equals("0"))
					{
						// The path is stored in the activity field before messaging, so
						// handleMessage can read it on the main thread.
						path=maptemp.get("path").toString();
						MessageUtil.sendMsg(handler, "result", "上传成功");
					}else
					{
						MessageUtil.sendMsg(handler, "result", "上传请求参数失败");
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may update toasts and the WebView.
	 */
	Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// The message carries a single "result" string, as put by MessageUtil.sendMsg.
			String result=(String) msg.getData().get("result");
			String url="";
			if (result.equals("上传成功"))
			{
				SysConfigDao sysConfigDao=new SysConfigDao(getApplicationContext());
				Map<String,Object> map=sysConfigDao.findOne();
				url= map.get("server").toString();

				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url ="http://"+ url;
				}

				// Together with stripping one leading slash from path below, this joins base and
				// path with exactly one slash; a base ending in "/" and a path "/img/a.jpg" give
				// base + "img/a.jpg".
				if (!url.endsWith("/")) {
					url = url + "/";
				}
				// path is the server-relative location returned by the upload.
				if (path.startsWith("/")) {
					url=url+path.substring(1);
				}else
				{
					url=url+path;
				}
				// Stores the full portrait URL in the config. The page receives only the relative
				// path through changePhoto.
				sysConfigDao.update(url);
				Toast.makeText(getApplicationContext(), "上传成功", Toast.LENGTH_SHORT).show();
				//刷新界面
				webView.loadUrl("javascript:changePhoto("+jsString(path)+")");
			}else if (result.equals("上传失败"))
			{
				Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_SHORT).show();
			}
		}


	};

	/** 返回按钮 */
	private ImageView iv_loginback;

	/**
	 * The back image closes the page through finish(), so its refresh result is set.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_loginback:
				finish();
				break;
		}
	}

	public void setAudioTimeBroadCast(boolean audioTimeBroadCast) {
	}

	/**是否刷新**/
	public void setRefresh(boolean isRef)
	{
		// Read only in finish(), where true forces a result even for pages outside the list.
		isRefresh=isRef;
	}

	/**
	 * The value may be replaced in finish() for noteDetail, dynamicMessage and comment pages.
	 */
	public void setRefreshType(int type)
	{
		refreshType=type;
	}

	/**转为JavaScript字符串字面量**/
	private static String jsString(String value)
	{
		// String.valueOf turns a null argument into the text "null", so the page receives the
		// string 'null' rather than JS null.
		String text=String.valueOf(value);
		StringBuilder sb=new StringBuilder("'");
		for (int i=0;i<text.length();i++)
		{
			char c=text.charAt(i);
			if ((c>='a'&&c<='z')||(c>='A'&&c<='Z')||(c>='0'&&c<='9')||c==' '||c=='_'||c=='-'||c=='.'||c==':'||c=='/'||c==',')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		// Closing quote appended after the loop, so an empty input yields ''.
		return sb.append('\'').toString();
	}

	/**整数原样输出,其它转为JavaScript字符串字面量**/
	private static String jsNumber(String value)
	{
		// null becomes bare JS null here, unlike jsString.
		if (value==null)
			return "null";
		// One leading minus sign is allowed, so "-12" passes through as -12.
		int start=value.startsWith("-")?1:0;
		// An empty string or a lone "-" has no digits and is quoted, so "-" becomes '-'.
		if (value.length()<=start)
			return jsString(value);
		// Any non-digit after the optional sign quotes the whole value, for example "12a" becomes
		// '12a'. No length limit is applied, so long digit runs pass through unquoted.
		for (int i=start;i<value.length();i++)
		{
			char c=value.charAt(i);
			if (c<'0'||c>'9')
				return jsString(value);
		}
		// Only an optional minus followed by ASCII digits reaches this point, so the value is
		// inserted unquoted as a JS number.
		return value;
	}
}
