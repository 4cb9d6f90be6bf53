/*
 * Pages a ViewPager through a caller-supplied list of ready-made views, one page per entry, and
 * uses each view itself as the page's key object. instantiateItem attaches the view at a position
 * and destroyItem detaches it. getItemPosition returns POSITION_NONE for every item, so each
 * notifyDataSetChanged rebuilds all pages.
 */
package com.zalratec.bookreadpdf.bookreadinfoview;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class BookReadInfoPagerAdapter extends PagerAdapter {

 

	public List<View> mListViews;
	
	public BookReadInfoPagerAdapter(List<View> mListViews) {
		this.mListViews = mListViews;
	}


	@Override
	public void destroyItem(View container, int position, Object object) {
		// Skips removal when the position is past the end of the list, so a list that has shrunk
		// does not throw on get.
		if(getCount()>position)
		((ViewPager) container).removeView(mListViews.get(position));
	}


	@Override
	public void finishUpdate(View container) {
		
	}


	@Override
	public int getCount() {
		 if(mListViews!=null)
         {
             return mListViews.size();
         }
         else
         {
             return 0;
         }
	}


	/**
	 * The view is removed before it is added, so a view still attached from an earlier pass is not
	 * added twice.
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).removeView(mListViews.get(position));
		 ((ViewPager)container).addView(mListViews.get(position));
         return mListViews.get(position);
	}


	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the view object itself.
		return view==(object);
	}


	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		
	}


	@Override
	public Parcelable saveState() {
		return null;
	}


	@Override
	public void startUpdate(View container) {
		
	}
	
	@Override
	public int getItemPosition(Object object) {  

	    return POSITION_NONE;  

	}  

 

	
}
