/*
 * Bundles helpers for a reader screen: a short beep with a vibration, working folders under
 * external storage (or app-private storage when none is mounted), unpacking a bundled zip resource
 * into a folder and checking it is complete, and drawing text-selection handles and a magnifier
 * onto canvases. The constructor decodes the two handle bitmaps and the paints. Selection drawing,
 * hit-testing and magnifier cropping all read those shared sizes, so they need a constructed
 * instance. initBeepSound must run before PalyShock for any sound; the vibration happens either
 * way.
 */
package com.jalriria;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;

import com.zalratec.ycanbookreader.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Func {
	private static final long VIBRATE_DURATION = 100L;
	private static final float BEEP_VOLUME = 0.10f;
	private Context mcontext = null;
	private MediaPlayer mediaPlayer;
	
	private Paint paintselectpic = null;
	private Bitmap SelectBmpDown = null,SelectBmpUp=null;
	/**
	 * Both values are read from the up-handle bitmap and are used for the down handle too, in
	 * drawing and in hit tests alike.
	 */
	private int SelectBmpW=0,SelectBmpH=0;
	
	/**
	 * Magnifier size in pixels, used both to crop the snapshot and to place it on screen.
	 */
	private int bigGlassW = 210;
	private int bigGlassH = 130;
	private Paint paintbigglass=null;
	
	/**
	 * Written by getAllFiles during isUserRcDirExists.
	 */
	private int rcfilecount=0;
	private boolean fontsiexist=false;

	public Func(Context context) {
		mcontext = context;

		if (paintselectpic == null) {
			paintselectpic = new Paint();
			paintselectpic.setDither(true);
			paintselectpic.setAntiAlias(true);
			paintselectpic.setDither(true);
			paintselectpic.setFilterBitmap(true);
		}
		
		if (SelectBmpDown == null) {
			SelectBmpDown = BitmapFactory.decodeResource(mcontext.getResources(),
					R.drawable.selecttextdown);
		}
		
		if (SelectBmpUp == null) {
			SelectBmpUp = BitmapFactory.decodeResource(mcontext.getResources(),
					R.drawable.selecttextup);
			SelectBmpW = SelectBmpUp.getWidth();
			SelectBmpH = SelectBmpUp.getHeight();
		}
		
		if (paintbigglass==null) {
			paintbigglass = new Paint();
			paintbigglass.setColor(Color.GREEN);
		    // setARGB replaces the green colour set above, leaving a black stroke at alpha 100 of
		    // 255.
		    paintbigglass.setARGB(100, 0, 0, 0);
		    paintbigglass.setStyle(Paint.Style.STROKE);
		    paintbigglass.setStrokeWidth(8);
		}
	}

	/**
	 * Creates the player only when the ringer mode is normal; otherwise mediaPlayer stays null and
	 * PalyShock only vibrates.
	 */
	public void initBeepSound() {
		AudioManager audioService = (AudioManager) mcontext
				.getSystemService(Context.AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			return;
		}
		if (mediaPlayer == null) {
			audioService.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_SAME, 0);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = mcontext.getResources()
					.openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// A failed load discards the player, so later beeps are silently skipped.
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Plays the prepared beep, if there is one, then vibrates for 100 ms.
	 */
	public void PalyShock() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
		Vibrator vibrator = (Vibrator) mcontext
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
	}

	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds after each play so the next start() plays the sound from the beginning.
			mediaPlayer.seekTo(0);
		}
	};

	/**
	 * Returns an empty string rather than null when the folder is absent; the same holds for the
	 * two checks below.
	 */
	public String isUserDirExists() {
		String StrPath = "";
		StrPath = GetNoRootPath();
		StrPath = StrPath + "/ycanPDFReader";
		File f = new File(StrPath);
		if (!f.exists())
			return "";
		return StrPath;
	}

	public String isUserTmpDirExists() {
		String StrPath = "";
		StrPath = GetNoRootPath();
		StrPath = StrPath + "/ycanPDFReader/tmp";
		File f = new File(StrPath);
		if (!f.exists())
			return "";
		return StrPath;
	}

	public String isUserRcDirExists() {
		String StrPath = "";
		StrPath = GetNoRootPath();
		StrPath = StrPath + "/ycanPDFReader/RC";
		File f = new File(StrPath);
		if (!f.exists())
			return "";
		
		// The counters are fields that getAllFiles only adds to, so they must be reset before each
		// walk.
		rcfilecount=0;
		fontsiexist=false;
		getAllFiles(f);
		// The folder counts as complete only with exactly 175 regular files, subfolders included,
		// one of which has the expected font file name in any letter case.
		if (rcfilecount!=175 || fontsiexist==false)
			return "";

		return StrPath;
	}
	
	/**
	 * Walks the tree depth-first, counting regular files and skipping directories that cannot be
	 * listed.
	 */
	private void getAllFiles(File root){
		// listFiles returns null for an unreadable directory, which is then skipped.
		File files[]=root.listFiles();
		if(files==null)
			return;
		for(File f:files)
			if(f.isDirectory()){
				getAllFiles(f);
			}else{
				if(f.getName().equalsIgnoreCase("SourceHanSerifCN-Regular.otf"))
					fontsiexist=true;
				rcfilecount++;
			}
	}

	public String CreateUserDir() {
		String StrPath = "";
		StrPath = GetNoRootPath();
		StrPath = StrPath + "/ycanPDFReader";
		File f = new File(StrPath);
		// mkdir creates only the last path level, and the path is returned even if creation fails.
		if (!f.exists())
			f.mkdir();
		return StrPath;
	}
	
	/**
	 * Removes only the direct children of the folder, through DeleteFileTmp.
	 */
	public void delPDFTmpFile(String dir){
		File f=new File(dir);
		if(f.exists())
			DeleteFileTmp(f);
	}

	/**
	 * Base folder for all paths built in this class.
	 */
	public String GetNoRootPath() {
		String dirStr = "";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			dirStr = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		} else {
			dirStr = mcontext.getFilesDir().getAbsolutePath();
		}
		return dirStr;
	}

	public String CreateFilesTmpDir(String dir) {
		String SavePath = "";
		SavePath = dir + "/tmp";
		File f = new File(SavePath);
		if (!f.exists())
			f.mkdir();
		return SavePath;
	}

	public String CreateFilesRcDir(String dir) {
		String SavePath = "";
		SavePath = dir + "/RC";
		// The returned path assumes the archive places its files under an RC folder; the method
		// itself only reports whether unpacking succeeded.
		if (unpack(dir)) {
			return SavePath;
		} else {
			return "";
		}
	}

	/**
	 * Extracts the raw zip resource under SavePath, copying each file entry in 16384-byte chunks.
	 * Any IOException stops the loop and returns false, leaving the files already written in
	 * place.
	 */
	boolean unpack(String SavePath) {
		int count;
		String path = SavePath + "/";
		byte[] buffer = new byte[0x4000];
		try {
			FileInputStream localFileInputStream = mcontext.getResources()
					.openRawResourceFd(R.raw.rc).createInputStream();
			ZipInputStream localZipInputStream = new ZipInputStream(
					localFileInputStream);
			for (ZipEntry localZipEntry = localZipInputStream.getNextEntry(); localZipEntry != null; localZipEntry = localZipInputStream
					.getNextEntry()) {
				if (!localZipEntry.isDirectory()) {
					String entryName = localZipEntry.getName();
					String entryPath = path + entryName;
					// Canonicalising normalises the path before it is split at its last '/' into
					// folder and file name.
					entryPath = new File(entryPath).getCanonicalPath();

					String SaveFileName = entryPath.substring(
							entryPath.lastIndexOf("/") + 1, entryPath.length());
					String SaveFileDir = entryPath.substring(0,
							entryPath.lastIndexOf("/"));

					File ziptmoDir = new File(SaveFileDir);
					// Parent folders are created for each file, because a file entry may come
					// before its directory entry.
					ziptmoDir.mkdirs();

					File localFile = new File(SaveFileDir, SaveFileName);
					localFile.createNewFile();

					FileOutputStream localFileOutputStream = new FileOutputStream(
							localFile);
					while (true) {
						count = localZipInputStream.read(buffer);
						// read returns -1 at the end of the current entry, which ends this file's
						// copy.
						if (count <= 0)
							break;
						localFileOutputStream.write(buffer, 0, count);
					}
					localFileOutputStream.close();
				} else {
					String dirName = localZipEntry.getName();
					String dirPath = path + dirName;
					new File(dirPath).mkdir();
				}
			}
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * File.delete fails on a non-empty subdirectory, so nested content survives.
	 */
	public void DeleteFileTmp(File dir){
		File[] files=dir.listFiles();
		if(files==null)
			return;
		for (int i=0;i<files.length;i++)
		{
			files[i].delete();
		}
	}

	/**
	 * Decodes the bitmap on every call and draws it with its right edge at x and its top at y.
	 */
	public void AddBookMarkStyle(Canvas canvas, float x, float y) {
		Paint paint = new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);

		Bitmap bmp = BitmapFactory.decodeResource(mcontext.getResources(),
				R.drawable.bookmarkclick);

		canvas.drawBitmap(bmp, x - bmp.getWidth(), y, paint);
	}


	/**
	 * Needs at least three leftPoints and four rightPoints. The up handle is centred on the
	 * midpoint of leftPoints[0] and [2] with its bottom at leftPoints[1]; the down handle is
	 * centred on rightPoints[0] and [2] with its top at rightPoints[3]. Example: leftPoints 100,
	 * 40, 120 gives x = 110.
	 */
	public void AddBookNoteSelectPic(Canvas canvas,Vector<Float> leftPoints,Vector<Float> rightPoints) {

		float x1=leftPoints.get(0);
		float x2=leftPoints.get(2);
		float x=x1+(x2-x1)/2f;
		float y1=rightPoints.get(0);
		float y2=rightPoints.get(2);
		float y=y1+(y2-y1)/2f;
		
		float yup=leftPoints.get(1);
		float ydown=rightPoints.get(3);

		canvas.drawBitmap(SelectBmpUp, x-SelectBmpW/2, yup-SelectBmpH, paintselectpic);
		canvas.drawBitmap(SelectBmpDown, y-SelectBmpW/2, ydown, paintselectpic);
	}

	/**
	 * Renders the whole view into a bitmap and crops a 210 by 130 region. It starts 105 px left of
	 * x and one handle height above y, and is clamped inside the view. Example: width 1080, x 1000
	 * gives 895, then 895 + 210 exceeds 1080, so x becomes 870. The view must be at least 210 by
	 * 130, or the crop throws.
	 */
	public Bitmap GetBigglassBmp( View v,long x, long y) {
		
		Bitmap bmpsrc=Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Bitmap bmpret;
		
		Canvas bmpcanvas=new Canvas(bmpsrc);
		v.draw(bmpcanvas);

	    x=x-bigGlassW/2;
	    y=y-SelectBmpH;
	    int width=bmpsrc.getWidth();
	    int height=bmpsrc.getHeight();

	    if (x<0){
	            x=0;
	    }
	    else{
	        if (x+bigGlassW>width){
	                x=width-bigGlassW;
	        }
	    }

		    if (y<0){
		            y=0;
		    }
		    else{
		        if (y+bigGlassH>height){
	                y=height-bigGlassH;
	        }
		    }

		    bmpret=Bitmap.createBitmap(bmpsrc,(int)x,(int)y,bigGlassW,bigGlassH);
		    
		    
		    Canvas bmpretcanvas=new Canvas(bmpret);
		    // The clip bounds cover the whole crop, so the 8 px translucent frame outlines the
		    // magnifier.
		    bmpretcanvas.drawRect(bmpretcanvas.getClipBounds(), paintbigglass);

		return bmpret;
	}

	/**
	 * Places the magnifier centred on x and two glass heights above y. It keeps a 10 px margin
	 * from the left and right canvas edges, shifted by the absolute offsets. If it would pass the
	 * top, it flips to just below y. Example: y = 300 gives 40; y = 200 gives -60, so it moves to
	 * 330.
	 */
	public void AddBookNoteSelectBigglass(Canvas canvas,Bitmap bitmap,float x, float y, int Canvas_W,int Canvas_H,float offset_x,float offset_y) {

	    float x1,y1;
	    x1=x-bigGlassW/2;
	    y1=y-bigGlassH-bigGlassH;

	    if ( (x-Math.abs(offset_x))+bigGlassW/2 >= Canvas_W){
	        x1=Canvas_W-bigGlassW-10 + Math.abs(offset_x);
	    }

	    if ( (x1-Math.abs(offset_x)-10) <=0){
	    	x1=10+Math.abs(offset_x);
	    }

	    if (offset_y<0){
	        if (y1-Math.abs(offset_y)<=0){
	            y1=y+bigGlassH;
	        }
	    }
	    else{
	        if (y1<=0){
	            y1=y+bigGlassH;
	        }
	    }

	    canvas.drawBitmap(bitmap, x1, y1, paintselectpic);
	}
	
	/**
	 * Returns 1 when the touch is on the up handle, 2 on the down handle, 0 otherwise. The
	 * rectangles match the ones AddBookNoteSelectPic draws; the up handle is tested first, so
	 * overlap yields 1.
	 */
	public int onClickSelectPic(Vector<Float> leftPoints,Vector<Float> rightPoints,float x,float y){

		float x1=leftPoints.get(0);
		float x2=leftPoints.get(2);
		float x3=x1+(x2-x1)/2f;
		float y1=rightPoints.get(0);
		float y2=rightPoints.get(2);
		float y3=y1+(y2-y1)/2f;
		
		float yup=leftPoints.get(1);
		float ydown=rightPoints.get(3);

		RectF rectup = new RectF( x3-SelectBmpW/2,yup-SelectBmpH,x3+SelectBmpW/2,yup);
		RectF rectdown = new RectF( y3-SelectBmpW/2,ydown,y3+SelectBmpW/2,ydown+SelectBmpH);
		
		if (rectup.contains(x, y)){
			return 1;
		}
		else if (rectdown.contains(x, y)){
			return 2;
		}else {
			return 0;
		}
	}

	/**
	 * The radius is the larger half-side, so a 200 by 100 image gets a radius-100 circle at (100,
	 * 50). That keeps the full height and trims only the corners. SRC_IN then keeps source pixels
	 * only inside the circle.
	 */
	public Bitmap getCircleBitmap(Bitmap bitmap) {  
            // 创建一个新的和SRC长度宽度一样的位图  
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),  
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);  
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());  
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();  
            paint.setAntiAlias(true);
            // 画圆  
            int x=bitmap.getWidth()/2;
            int y=bitmap.getHeight()/2;
            canvas.drawCircle(x, y, Math.max(x, y), paint);
            // 设置xfermodes的paint  
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
    		////把图片画到矩形去。
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return output;  
    }
	
	//直接设置宽度和高度
	public static Bitmap getLocalBitmap(Bitmap bitmap,int nwidth,int nheight) { 
		Bitmap b=bitmap;
		try { 
			int width = b.getWidth();    
			int height = b.getHeight(); 
			if(nwidth!=0&&nheight!=0){
				// 计算缩放比例     
				float scaleWidth = ((float) nwidth) / width;    
				float scaleHeight = ((float) nheight) / height;
				// 取得想要缩放的matrix参数     
				Matrix matrix = new Matrix();     
				matrix.postScale(scaleWidth, scaleHeight);
				b = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
			}else{
				return bitmap;
			}
		} catch (Exception e) {     
			e.printStackTrace(); 
			b=null;
		}    
		return b; 
	} 
	/**
	 * True for large and extra-large screen layouts; a null context gives false.
	 */
	public boolean isTabletDevice(Context context) {
	    if (context == null)     
	        return false; 
	    return ((context.getResources().getConfiguration().screenLayout & 
	                    Configuration.SCREENLAYOUT_SIZE_MASK) >= 
	            Configuration.SCREENLAYOUT_SIZE_LARGE); 
	}
}
