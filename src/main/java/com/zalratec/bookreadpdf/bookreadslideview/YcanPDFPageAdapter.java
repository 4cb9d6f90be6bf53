/*
 * Feeds PDF pages to an adapter view, one YcanPDFPageView per page. getCount asks the PDF core for
 * the page count. getView turns the zero-based position into a one-based page number and reuses or
 * builds a page view. It then sets the page size from a cache, or shows a blank page while the
 * size is fetched in the background. New page views share one bitmap the size of the parent, which
 * is recreated when the parent's size changes.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelviro.PDFLib;

public class YcanPDFPageAdapter extends BaseAdapter {

	//图片尺寸
	private final SparseArray<PointF>  mPageSizes    = new SparseArray<PointF>(); 
	private final Context              mContext; 

	//PDF核心
	private final PDFLib            mCore;
	//PDF文档句柄
	private final long mhPDF; 
	//书本ID
	private String mstrBookId;
	//各页共用的位图
	private Bitmap mSharedHqBm;
	
	//模式
	private long mscreenMode = 0;
	
	
	public YcanPDFPageAdapter(Context context,
							PDFLib core,
							long hPDF,String strBookId,
							long screenMode) {
		
		mContext = context;
		mCore    = core;
		mhPDF    = hPDF;
		mstrBookId = strBookId;		//书本ID
		mscreenMode = screenMode;	//模式
		
	}
	
	public int getCount() {
		
		return (int)mCore.getMaxPage(mhPDF);
	}

	public Object getItem(int position) {
		
		return null;
	}

	public long getItemId(int position) {
		
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		 // Positions start at 0 but the core and page views count pages from 1, so position 0
		 // shows page 1.
		 final int pos = position + 1;
		 YcanPDFPageView pageView;
		 
		 if (convertView == null) {
			 
			 
			 // The shared bitmap is reallocated only when it is missing or no longer matches the
			 // parent's width and height.
			 if (mSharedHqBm == null || mSharedHqBm.getWidth() != parent.getWidth() || mSharedHqBm.getHeight() != parent.getHeight())
			 {	  			  
				 mSharedHqBm = Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888);
			 }		
			 
			 pageView = new YcanPDFPageView(mContext,mhPDF,
						mCore, new Point(parent.getWidth(), parent.getHeight()),
						mSharedHqBm,mstrBookId,mscreenMode);
			 
		 } else {
			
			 pageView = (YcanPDFPageView)convertView;
		 }

		 
		 PointF pageSize = mPageSizes.get(pos);
		 
		 if (pageSize != null) 
		 {
			 //有图片尺寸缓存,立刻设置pageSize
			 pageView.setPage(pos, pageSize);
			 
		 } 
		 else 
		 {
			 //无图片尺寸缓存,显示空白 
			 pageView.blank(pos);
				
			 // 后台取图片尺寸
			 final YcanPDFPageView pageViewCopy = pageView;			
			 // The size lookup runs off the UI thread. On completion the size is cached under the
			 // page number. It is applied only if the view still shows that page, because a
			 // recycled view may have moved to another page by then.
			 new AsyncTask<Void,Void,PointF>() {
				 
				 @Override
				 protected PointF doInBackground(Void... params) {
					
					 long width,height;
					 width   = mCore.getOriPageWidth(mhPDF,pos);
					 height  = mCore.getOriPageHeight(mhPDF,pos);
					 return new PointF(width,height);
						
				 }
				
				 @Override
				 protected void onPostExecute(PointF result) {
					
					 super.onPostExecute(result);
					 
					 mPageSizes.put(pos, result);
					 
					 if (pageViewCopy.getPage() == pos) {
						
						 pageViewCopy.setPage(pos, result);
					 }
				}
				
			 }.execute((Void)null);
			
		}
			
		return pageView;
	}

}
