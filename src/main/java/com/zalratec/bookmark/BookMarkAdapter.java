package com.zalratec.bookmark;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The catalog screen's bookmark list: keys createTime, pageNum, content bound to the given text views.
 */
public class BookMarkAdapter extends SimpleAdapter {

	/**
	 * Plain SimpleAdapter binding: from and to must pair up key by key, with the same length.
	 */
	public BookMarkAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
