/*
 * Binds outline rows for a list view. Each row is a freshly inflated layout. Every TextView listed
 * in mTo gets the string value that the key at the same index in mFrom maps to in the row's map
 * from mData. A parallel list of OutlineItem objects, indexed by the same position, sets how far
 * the first column is indented. On tablets the text is set larger.
 */
package com.zalratec.bookreadpdf.bookreadinfoview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalriria.Func;
import com.pelviro.OutlineItem;

import java.util.List;
import java.util.Map;

public class OutLineAdapter extends BaseAdapter {

	// 填充数据的list
	private List<? extends Map<String, ?>> mData;
	// 用于控制布局的ID
	private int mResource;
	// 布局中控件ID
	private int[] mTo;
	// list中map的key
	private String[] mFrom;
	// inflater
	private LayoutInflater mLayoutInflater;
	
	private Func mFunc = null;
	private boolean isPad = false;
	
	// 目录项
	private List<OutlineItem> mItems = null;
	// 当前的上下文对象
	private Context context = null;
	private int mCurOutLineIndex = 0;

	public OutLineAdapter(Context context, List<OutlineItem> items,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, int curOutLineIndex) {
		super();
		this.context = context;
		this.mItems = items;
		this.mData = data;
		this.mResource = resource;
		this.mFrom = from;
		this.mTo = to;
		this.mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCurOutLineIndex = curOutLineIndex;
		
		if(mFunc == null)
		{
			mFunc = new Func(context);
			isPad = mFunc.isTabletDevice(context);
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so every call inflates a new row.
		View v = mLayoutInflater.inflate(mResource, parent, false);
		OutlineItem item = mItems.get(position);
		for (int i = 0; i < mTo.length; i++) {
			TextView tv = (TextView) v.findViewById(mTo[i]);
			// Column i shows mData[position].get(mFrom[i]). mTo and mFrom must line up, and mItems
			// needs at least as many entries as mData.
			tv.setText(((Map<String, Object>) mData.get(position))
					.get(mFrom[i]).toString());
			
			if(isPad == true)
			{
				tv.setTextSize(18);
			}
			
			if (i == 0) {

				// Top-level items keep a flat 30 px inset. Nested items are indented by level:
				// level 2 gives 2 * 50 - 10 = 90 px on the left, level 1 gives 40 px.
				if (item.hasParent() == 0) {
					tv.setPadding(30, 30, 30, 30);

				} else {

					int ILevel = item.getLevel();

					tv.setPadding(ILevel * 50 - 10, 30, 30, 30);
				}

			} else if (i == 1) {

				tv.setPadding(30, 30, 30, 30);
			}
		}
		return v;
	}
}
