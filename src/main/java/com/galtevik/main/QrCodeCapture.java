/*
 * Scans QR codes with the camera and either hands the decoded text back to the caller or, when no
 * "scancodetype" extra was given, treats it as a library resource link. In the borrowing path the
 * link is checked against the signed-in server, requested with the user's token on a worker
 * thread, and the reply text is posted to a main-thread handler. That handler uses the local cache
 * state worked out by bookCacheInfo to decide whether downloadBook starts one of three download
 * services. Resource type "1", "2" or "3" picks the book, media or self-resource DAO and service
 * throughout. The camera opens only once both onResume has run and the surface exists, tracked by
 * hasSurface, and onPause stops decoding and closes the camera.
 */
package com.galtevik.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelviro.digitallibrary.utils.MessageUtil;
import com.pelviro.digitallibrary.utils.StringUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.galtevik.camera.CameraManager;
import com.galtevik.decoding.CaptureActivityHandler;
import com.galtevik.decoding.InactivityTimer;
import com.galtevik.view.ViewfinderView;
import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.BookInfoDao;
import com.pelviro.digitallibrary.data.dao.MediaInfoDao;
import com.pelviro.digitallibrary.data.dao.SelfResInfoDao;
import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.data.service.DownloadMediaService;
import com.pelviro.digitallibrary.data.service.DownloadSelfResService;
import com.pelviro.digitallibrary.data.service.DownloadService;
import com.pelviro.digitallibrary.utils.FileUtil;
import com.pelviro.digitallibrary.utils.HttpUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class QrCodeCapture extends Activity implements SurfaceHolder.Callback {

	/**
	 * Decode handler, built in initCamera only after the camera driver opens and returned by
	 * getHandler; null means no decode loop is running.
	 */
	private CaptureActivityHandler Capturehandler;
	private ViewfinderView viewfinderView;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to choose between opening
	 * the camera at once and waiting for the surface callback.
	 */
	private boolean hasSurface;
	/**
	 * Reset to null on every resume before being passed to the decode handler.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet; 
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	/**
	 * Recomputed on each resume; false whenever the ringer is not in normal mode.
	 */
	private boolean playBeep;
	private static final float BEEP_VOLUME = 0.10f;
	private boolean vibrate;
	private static final long VIBRATE_DURATION = 200L;
	/**
	 * Part of the scanned link up to and including its last slash; it is reused as "rootUrl" for
	 * the download services.
	 */
	private String strQrCodeHttpRoot = "";
	private boolean inkscreen=false;
	/**
	 * Filled on the worker thread from the server reply and read later by the handler,
	 * bookCacheInfo and downloadBook.
	 */
	private String strResourceId = "";
	private String strType = "";
	private String strUserToken = "";
	private String strhttpRequst = "";
	private BookInfoDao bookInfoDao = null;
	private MediaInfoDao mediaInfoDao = null;
	private SelfResInfoDao selfresInfoDao = null;
	/**
	 * Cache state from bookCacheInfo: 1 means a complete local copy, -2 means none or it was
	 * discarded, 0 means neither case applied.
	 */
	private int bookfilehascache = 0;
	private List<Map<String, Object>> BookCityMediaListDataItem = null;// 媒体信息
	/**
	 * Id of the first media file in a type "2" reply; together with strResourceId it keys the
	 * media record.
	 */
	private String strVideoId = ""; 
	/**
	 * Null selects the borrowing flow; any other value returns the scanned text to the caller.
	 */
	private String strScancodeType="";

	private RelativeLayout personageAccountBar = null;
	private ImageView mIvBack = null;
	private TextView mqrcodetitle=null;

	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.qrcodescanview); 
	    strScancodeType=getIntent().getStringExtra("scancodetype");

	    //初始化 CameraManager
	    CameraManager.init(getApplication());

	    viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

		bookInfoDao = new BookInfoDao(getApplicationContext());
		mediaInfoDao = new MediaInfoDao(getApplicationContext());
		selfresInfoDao = new SelfResInfoDao(getApplicationContext());
	    SysConfigDao sysconfigdao = new SysConfigDao(getApplicationContext());
	    // With no config row the token stays an empty string and is still appended to the request.
	    Map<String, Object> sysconfig = sysconfigdao.findOne();
	    if (sysconfig != null) {
	    	strUserToken = sysconfig.get("token").toString();
	    }

	    mIvBack = (ImageView)findViewById(R.id.qrcode_back);
	    mIvBack.setOnClickListener(new View.OnClickListener(){
	      @Override
	      public void onClick(View v){
	        QrCodeCapture.this.finish();
	      }
	    });

	    mqrcodetitle= (TextView) findViewById(R.id.qrcode_title);

	    personageAccountBar = (RelativeLayout) findViewById(R.id.personageAccountBar);
        // Must run after the bar, back icon and title are looked up, since it styles all three.
        SetWidgetStyle();


	    hasSurface = false;
	    inactivityTimer = new InactivityTimer(this);
	  } 

	public void SetWidgetStyle(){

		SysSettingDao ssd = new SysSettingDao(getApplicationContext());
		String SysCol = ssd.getSysColor();
		// Parses a "#RRGGBB" string: "#3366cc" gives R=51, G=102, B=204. The string needs at least
		// seven characters.
		int R = Integer.valueOf(SysCol.substring(1, 3), 16);
		int G = Integer.valueOf(SysCol.substring(3, 5), 16);
		int B = Integer.valueOf(SysCol.substring(5, 7), 16);

		// This one colour switches to ink mode: a white bar, then inkScreenCol picks the ink icon
		// and text colour.
		if(SysCol.equalsIgnoreCase("#f8f8ff")){
			inkscreen=true;
			personageAccountBar.setBackgroundColor(Color.WHITE);
		}else{
			inkscreen=false;
			personageAccountBar.setBackgroundColor(Color.argb(255,R,G,B));

		}
		inkScreenCol();
	}

	  @Override
	  protected void onResume() {
	    super.onResume();
	    SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
	    SurfaceHolder surfaceHolder = surfaceView.getHolder();
	    // After a pause without surface loss the surface still exists, so the camera opens now;
	    // otherwise surfaceCreated opens it later.
	    if (hasSurface) {
	      
	      initCamera(surfaceHolder);
	    } else {

	      surfaceHolder.addCallback(this);
	      surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    }
	    decodeFormats = null;
	    characterSet = null;

	    playBeep = true;
	    AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
	    if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
	      playBeep = false;
	    }
	    // Builds the player only when a beep is wanted and none exists yet.
	    initBeepSound();
	    vibrate = true;
	    
	  }

	  @Override
	  protected void onPause() {
	    super.onPause();
	    // The decode handler is stopped and dropped before the camera driver closes; because
	    // initCamera only creates it when null, a fresh one is built on the next resume.
	    if (Capturehandler != null) {
	      Capturehandler.quitSynchronously();
	      Capturehandler = null;
	    }
	    CameraManager.get().closeDriver();
	  }

	  @Override
	  protected void onDestroy() {
	    inactivityTimer.shutdown();
	    super.onDestroy();
	  }

	  /**
	   * 处理扫描结果
	   * @param result
	   */
	  public void handleDecode(Result result) {
	    // Reports activity to the inactivity timer, then gives the beep and vibration feedback
	    // before reading the text.
	    inactivityTimer.onActivity();
	    playBeepSoundAndVibrate();
	    String resultString = result.getText();
	    // An empty result shows a failure toast and falls through to finish.
	    if (resultString.equals("")) {
	    	
	    	Toast.makeText(QrCodeCapture.this, "文件扫描失败", Toast.LENGTH_SHORT)
					.show();
	    }else {

			if (strScancodeType == null) {
				// The user's token goes only to the library server that the user signed in to.
				String strServer = HttpUtil.getBaseUrl(QrCodeCapture.this);
				if (resultString.contains("http") && resultString.contains("resourceDownloadPage.action")
						&& strServer != null && resultString.startsWith(strServer + "/")) {
					// For "S/dir/resourceDownloadPage.action?id=7" the root is "S/dir/" and the
					// request becomes "resourceDownloadPage.action?id=7&clientToken=" followed by
					// the token.
					strQrCodeHttpRoot = resultString
							.substring(0,resultString.lastIndexOf("/")+1);
					strhttpRequst = resultString
							.substring(resultString.lastIndexOf("/")+1,
							resultString.length())
							+ "&clientToken=" + strUserToken;
					// The activity finishes right after this thread starts; the reply still
					// reaches handler, which was created on the main thread and posts there.
					new Thread(QrcodeDownloadbook).start();
				} else {
					Toast.makeText(
							getApplicationContext(),
							"扫描文件不正确，请重新扫描或确认文件",
							Toast.LENGTH_SHORT).show();
					// Returning here skips the second finish at the end of the method.
					finish();
					return;
				}

			} else {
					// Reuses the launching intent to carry the text under "result", with result
					// code 1.
					Intent resultIntent = getIntent();
					resultIntent.putExtra("result", resultString);
					setResult(1, resultIntent);
			}
	    }
	    finish();
	  }

		// 数据及请求
		private Runnable QrcodeDownloadbook = new Runnable() {

			@Override
			public void run() {
				// Stays null if the request throws, which leads to the scan-error message.
				Map<String, Object> record = null;
				try {
					record = HttpUtil.getMapData(QrCodeCapture.this,
							strQrCodeHttpRoot + strhttpRequst, null);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (record == null) {

					MessageUtil.sendMsg(handler, "result", "扫描数据错误");

				} else {
					// Reply codes: "0" success, "1" server message, "2" already borrowed, "3" all
					// copies out; any other code shows the server's "msg".
					if (record.get("result").equals("0")) {
						strType = record.get("type").toString();
						if (strType.equals("1")) {
							strResourceId = record.get("bookId").toString();
						} else if (strType.equals("2")) {
							strResourceId = record.get("mediaId").toString();
							// A media reply carries a list of files; only the first one's id is
							// kept.
							BookCityMediaListDataItem = (List<Map<String, Object>>) record
									.get("mediaFiles");
							if (BookCityMediaListDataItem.size() > 0) {
								// 当前播放视频ID
								strVideoId = BookCityMediaListDataItem.get(0)
										.get("id").toString();
							}
						} else if (strType.equals("3")) {
							strResourceId = record.get("selfResId").toString();
						}

						// Worked out on this thread before the success text is posted, so the
						// handler reads a value that is already set.
						bookfilehascache = bookCacheInfo();
						MessageUtil.sendMsg(handler, "result", "借阅成功");
					} else if (record.get("result").equals("1")) {

						MessageUtil.sendMsg(handler, "result", record.get("msg")
								.toString());
					} else if (record.get("result").equals("2")) {

						MessageUtil.sendMsg(handler, "result", "借阅过这本书！");
					} else if (record.get("result").equals("3")) {

						MessageUtil.sendMsg(handler, "result", "本书已经全部借出，请过几天再来借阅");
					} else {

						MessageUtil.sendMsg(handler, "result", record
								.get("msg").toString());
					}
				}
			}

		};

		// 接受Handler消息，处理结果
		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// Branches on exact text equality, so these strings must match the ones the
				// Runnable sends.
				String result = (String) msg.getData().get("result");
				if (result.equals("借阅成功")) {
					// With 1 only a toast appears; with -2 a toast appears and a download starts;
					// with 0 nothing is shown.
					if (bookfilehascache == 1) {

						Toast.makeText(QrCodeCapture.this, "借阅成功,文件已经下载",
								Toast.LENGTH_SHORT).show();
					} else if (bookfilehascache == -2) {

						Toast.makeText(QrCodeCapture.this, "借阅成功",
								Toast.LENGTH_SHORT).show();

						downloadBook();
					}

				} else if (result.equals("借阅失败！")) {
					Toast.makeText(QrCodeCapture.this, "借阅失败",
							Toast.LENGTH_SHORT).show();

				} else if (result.equals("借阅过这本书！")) {
					// Already borrowed: the download starts again when there is no local record or
					// the local copy is partial.
					Map<String, Object> record = null;
					if (strType.equals("1")) {
						record = bookInfoDao.findOne(strResourceId);
					} else if (strType.equals("2")) {
						record = mediaInfoDao.findMediaFile(strResourceId,
								strVideoId);
					} else if (strType.equals("3")) {
						record = selfresInfoDao.findOne(strResourceId);
					}
					if (record == null) {
						downloadBook();

					} else {
						long downloadSize = Long.valueOf(record.get(
								"downloadSize").toString());
						long fileSize = Long.valueOf(record.get("fileSize")
								.toString());

						// For example, downloadSize 500 with fileSize 1000 starts a new download;
						// equal sizes do nothing.
						if (downloadSize < fileSize) {

							downloadBook();
						}

					}

				} else if (result.equals("本书已经全部借出，请过几天再来借阅")) {

					Toast.makeText(QrCodeCapture.this, "本书已经全部借出，请过几天再来借阅！",
							Toast.LENGTH_SHORT).show();
				} else if (StringUtils.isNotBlank(result)) {

					Toast.makeText(QrCodeCapture.this, result,
							Toast.LENGTH_SHORT).show();
				}
			}

		};

		/**
		 * Checks the local record for the current resource and may delete stale records or files,
		 * returning 1, -2 or 0 as described at bookfilehascache.
		 */
		private int bookCacheInfo() {
			Map<String, Object> recordbook = null;
			if (strType.equals("1")) {

				recordbook = bookInfoDao.findOne(strResourceId);
			} else if (strType.equals("2")) {

				recordbook = mediaInfoDao.findMediaFile(strResourceId,
						strVideoId);
			} else if (strType.equals("3")) {

				recordbook = selfresInfoDao.findOne(strResourceId);
			}
			if (recordbook != null) {

				long downloadSize = Long.valueOf(recordbook.get("downloadSize")
						.toString());
				long fileSize = Long.valueOf(recordbook.get("fileSize")
						.toString());
				// An empty record map gives 0.
				if (!(recordbook.size() > 0)) {

					return 0;
				} else {
					// A partial download is removed from its DAO and reported as -2, so the
					// handler starts a full download.
					if (downloadSize < fileSize) {

						if (strType.equals("1")) {
							bookInfoDao.delete(strResourceId);
						} else if (strType.equals("2")) {
							mediaInfoDao.delete(strResourceId, strVideoId);
						} else if (strType.equals("3")) {
							selfresInfoDao.delete(strResourceId);
						}

						return -2;
					} else {
						// Expiry is read as "yyyy-MM-dd HH:mm:ss"; text that fails to parse counts
						// as no expiry.
						Object endDateStr = recordbook.get("expiredDate");

						Date endDate = null;
						// 日期转换
						if (endDateStr != null) {
							try {
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								endDate = sdf.parse(endDateStr.toString());
							} catch (Exception e) {
								endDate = null;
							}
						}

						if (endDate != null) {
							Date today = new Date();
							// Not yet expired, and a time equal to the expiry still counts as
							// valid. The file is looked for at fileDir + "books/" + id + "." +
							// fileType, for example "/x/" and "42" with "pdf" give
							// "/x/books/42.pdf".
							if (!today.after(endDate)) {
								// 文件存在数据库中吗，且存在于SD卡中
								String path = null;
								SysSettingDao sysSettingDao = new SysSettingDao(
										QrCodeCapture.this);
								String fileDir = sysSettingDao.getFileDir();
								String fileType = recordbook.get("fileType")
										.toString();
								path = fileDir + "books/" + strResourceId + "."
										+ fileType;
								File file = new File(path);

								if (file.exists()) {

									return 1;
								} else {

									bookInfoDao.delete(strResourceId);
									return -2;
								}
							} else {
								// Expired: the book record and its file are both removed, and -2
								// asks for a fresh download.
								String path = null;
								SysSettingDao sysSettingDao = new SysSettingDao(
										QrCodeCapture.this);
								String fileDir = sysSettingDao.getFileDir();
								String fileType = recordbook.get("fileType")
										.toString();
								path = fileDir + "books/" + strResourceId + "."
										+ fileType;
								bookInfoDao.delete(strResourceId);
								File file = new File(path);
								if (file.exists()) {
									file.delete();
								}

								return -2;
							}
						} else {
							// Without an expiry, media and self resources are checked through
							// their stored "path"; type "1" falls through to the final return of
							// 0.
							if (strType.equals("2")) {
								if (recordbook.containsKey("downloadSize")) {
									downloadSize = Long.valueOf(recordbook.get(
											"downloadSize").toString());
								}
								long fileSize2 = Long.valueOf(recordbook.get(
										"fileSize").toString());
								// Any size mismatch, whether larger or smaller, drops the record
								// and reports -2.
								if (downloadSize != fileSize2) {
									mediaInfoDao.delete(strResourceId);
									return -2;
								}
								String path = recordbook.get("path").toString();
								File file = new File(path);
								if (file.exists()) {
									return 1;
								} else {
									mediaInfoDao.delete(strResourceId);
									return -2;
								}
							} else if (strType.equals("3")) {
								if (recordbook.containsKey("downloadSize")) {
									downloadSize = Long.valueOf(recordbook.get(
											"downloadSize").toString());
								}
								long fileSize2 = Long.valueOf(recordbook.get(
										"fileSize").toString());
								if (downloadSize != fileSize2) {
									selfresInfoDao.delete(strResourceId);
									return -2;
								}
								String path = recordbook.get("path").toString();
								File file = new File(path);
								if (file.exists()) {
									return 1;
								} else {
									selfresInfoDao.delete(strResourceId);
									return -2;
								}
							}
						}

					}
				}

			} else {

				// No local record, so -2 makes the handler start a download.
				return -2;
			}

			return 0;
		}

		private void downloadBook() {

			// Returns without starting a service when the storage check fails.
			if (!FileUtil.checkSDCanDownload(QrCodeCapture.this)) {
				return;
			}

			Intent intent = null;

			if (strType.equals("1")) {
				intent = new Intent(QrCodeCapture.this, DownloadService.class);
				intent.putExtra("bookId", strResourceId);
			} else if (strType.equals("2")) {
				intent = new Intent(QrCodeCapture.this,
						DownloadMediaService.class);
				intent.putExtra("mediaId", strResourceId);
				intent.putExtra("mediaFileId", strVideoId);
			} else if (strType.equals("3")) {
				intent = new Intent(QrCodeCapture.this,
						DownloadSelfResService.class);
				intent.putExtra("selfResId", strResourceId);
			}

			// Passes the scanned root so the service talks to the same server the link came from.
			intent.putExtra("rootUrl", strQrCodeHttpRoot);
			startService(intent);
		}

	  private void initCamera(SurfaceHolder surfaceHolder) {
	    try {
	      // If the driver fails to open, the method returns and Capturehandler stays null, so no
	      // decoding runs.
	      CameraManager.get().openDriver(surfaceHolder);
	    } catch (IOException ioe) {
	      return;
	    } catch (RuntimeException e) {
	      return;
	    }
	    if (Capturehandler == null) {
	      Capturehandler = new CaptureActivityHandler(QrCodeCapture.this, decodeFormats, characterSet);
	    }
	  }

	  public void surfaceCreated(SurfaceHolder holder) {
	    // Guards against a second surfaceCreated reopening the camera.
	    if (!hasSurface) {
	      hasSurface = true;
	      initCamera(holder);
	    }
	  }

	  public void surfaceDestroyed(SurfaceHolder holder) {
	    // Cleared so the next onResume registers the callback again instead of opening the camera.
	    hasSurface = false;
	  }

	  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	  }

	  public ViewfinderView getViewfinderView() {
	    return viewfinderView;
	  }

	  /**
	   * Returns the decode handler, not the handler that receives the borrowing results.
	   */
	  public Handler getHandler() {
	    return Capturehandler;
	  }

	  public void drawViewfinder() {
	    viewfinderView.drawViewfinder();
	  }
	  private void initBeepSound() {
		    // The player is created once and reused for every beep.
		    if (playBeep && mediaPlayer == null) {
		      // Play the beep on the music stream.
		      setVolumeControlStream(AudioManager.STREAM_MUSIC);
		      mediaPlayer = new MediaPlayer();
		      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		      mediaPlayer.setOnCompletionListener(beepListener);
		      AssetFileDescriptor file = getResources().openRawResourceFd(
		          R.raw.beep);
		      try {
		        mediaPlayer.setDataSource(file.getFileDescriptor(),
		            file.getStartOffset(), file.getLength());
		        file.close();
		        mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
		        mediaPlayer.prepare();
		      } catch (IOException e) {
		        // On failure the player is left null, so playBeepSoundAndVibrate skips the sound
		        // but still vibrates.
		        mediaPlayer = null;
		      }
		    }
		  }
	  private void playBeepSoundAndVibrate() {
		    if (playBeep && mediaPlayer != null) {
		      mediaPlayer.start();
		    }
		    if (vibrate) {
		      // vibrate is set to true on every resume, so each successful decode vibrates for
		      // VIBRATE_DURATION milliseconds.
		      Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		      vibrator.vibrate(VIBRATE_DURATION);
		    }
		  }

	  /**
	   * 提示音播放完毕后回到开头
	   */
	  private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
	    public void onCompletion(MediaPlayer mediaPlayer) {
	      mediaPlayer.seekTo(0);
	    }
	  };
	  
	  
		private void inkScreenCol() {
			// Ink mode uses the ink back icon and ink text colour; otherwise the normal icon with
			// white text.
			if (inkscreen) {
				mIvBack.setImageResource(R.drawable.backink);
				mqrcodetitle.setTextColor(getResources().getColor(R.color.inktextcol));
			} else {
				mIvBack.setImageResource(R.drawable.back);
				mqrcodetitle.setTextColor(getResources().getColor(R.color.white));
			}
			
		}
}
