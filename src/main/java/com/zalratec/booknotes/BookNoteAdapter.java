/*
 * Binds note rows like SimpleAdapter, then replaces the raw notetype code with its display name
 * from BookNoteType.
 */
package com.zalratec.booknotes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * The catalog screen's note list: keys time, pagenum|seltextpos, notetype, seltext, notes. The note type code is
 * shown by its name.
 */
public class BookNoteAdapter extends SimpleAdapter {
	private int mTypeViewId = 0;

	public BookNoteAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		// Finds the view that "notetype" is bound to; if the key appears twice, the last mapping
		// wins.
		for (int i = 0; i < from.length && i < to.length; i++) {
			if ("notetype".equals(from[i])) {
				mTypeViewId = to[i];
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// With no notetype mapping the id stays 0 and rows are left as SimpleAdapter drew them.
		if (mTypeViewId != 0) {
			View type = view.findViewById(mTypeViewId);
			Object code = ((Map<?, ?>) getItem(position)).get("notetype");
			// Runs after super has bound the raw code: "9" becomes the highlight name, and an
			// unknown code stays as it is.
			if (type instanceof TextView && code != null) {
				((TextView) type).setText(BookNoteType.GetTypeName(code.toString()));
			}
		}
		return view;
	}
}
