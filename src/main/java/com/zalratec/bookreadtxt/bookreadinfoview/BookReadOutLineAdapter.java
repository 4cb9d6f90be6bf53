/*
 * Supplies the rows of an outline list from a list of maps. The from array gives map keys and the
 * to array gives view ids. Each call to getView inflates a new row from the layout resource. Only
 * the first mapped field gets text: the title, with its § marks removed, cut to 16 characters and
 * indented by nesting depth. On tablets every mapped TextView also gets a larger text size.
 */
package com.zalratec.bookreadtxt.bookreadinfoview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalriria.Func;

import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class BookReadOutLineAdapter extends BaseAdapter
{

	private LayoutInflater mLayoutInflater;

	private List<Map<String, Object>> mData;

	private int mResource;

	private String[] mFrom;

	private int[] mTo;

	private Func mFunc = null;

	private boolean isPad = false;

	private Context context = null;

	private int mCurOutLineIndex = 0; // Current Out-line item index :

	public BookReadOutLineAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from,
			int[] to, int curOutlineIndex)
	{
		this.context = context;
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCurOutLineIndex = curOutlineIndex;// current out-line index
		if (mFunc == null)
		{
			mFunc = new Func(context);
			isPad = mFunc.isTabletDevice(context);
		}
	}

	@Override
	public int getCount()
	{
		return mData.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mData.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position; // which item is selected,return item option as item id
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = mLayoutInflater.inflate(mResource, parent, false);
		for (int i = 0; i < mTo.length; i++)
		{
			TextView tv = (TextView) v.findViewById(mTo[i]);
			if (isPad)
			{
				// setTextSize with a bare number is in sp, so tablets get 18sp; phones keep the
				// size from the layout.
				tv.setTextSize(18);
			}
			if (i == 0) // first title item
			{
				// mFrom[0] is the title's key in each row map; if the key is missing, get returns
				// null and toString throws.
				String strText = mData.get(position).get(mFrom[i]).toString();
				// 首先查看，当前的标题是否有缩进符“§§§”
				int titleBackp = 2;
				// A title containing three § marks in a row is indented one level deeper: left
				// padding becomes 3 * 20 = 60 pixels instead of 2 * 20 = 40.
				int resultBack = strText.indexOf("§§§", 0); // 标题带有三个缩进符“§§§”时增加缩进
				if (resultBack != -1)
				{
					titleBackp = 3;
				}
				// 去掉中间的缩进符
				strText = strText.replaceAll("§", "");
				// Because the test is >=, a title of exactly 16 characters also gets "..."
				// appended; a 20-character title keeps its first 16 characters plus "...".
				if (strText.length() >= 16)
				{
					strText = strText.substring(0, 16) + "...";
				}
				tv.setText(strText);
				if (i == 0)
				{
					tv.setPadding(titleBackp * 20, 30, 30, 30);
				}
			}
		}
		return v;
	}
}
