/*
 * Adapter for the storage-location grid. Each row map supplies four slots, paired by index with
 * view ids: a check state drawn as one of two checkbox images, the path trimmed to its last
 * segment, and two size strings shown as given. Views are inflated only when no recycled one is
 * passed in.
 */
package com.pelviro.digitallibrary.main.personalcenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelviro.digitallibrary.R;

import java.util.List;
import java.util.Map;

public class EditSavePathAdp extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private List<? extends Map<String, ?>> mData;
    private int mResource;
    private String[] mFrom;
    private int[] mTo;
    private Context context = null;


    public EditSavePathAdp(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super();
        this.context = context;
        mData = data;
        mResource = resource;
        mFrom = from;
        mTo = to;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mData.size();
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * mFrom and mTo must have matching order: slot 0 is an ImageView and slots 1 to 3 are
     * TextViews. Every value must be non-null, since toString is called on it.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(mResource, parent, false);
        }
        for (int i = 0; i < mTo.length; i++) {
            Object objvalue = mData.get(position).get(mFrom[i]);
            View v = convertView.findViewById(mTo[i]); // 找到需要设置内容的View
            if (i == 0) {
                ImageView imgcheck = (ImageView) v;
                // Boolean.valueOf(String) is true only for "true" in any case. A Boolean stored in
                // the map turns into "true" or "false" first.
                Boolean ischecked = Boolean.valueOf(objvalue.toString());
                if (ischecked == true) { // 选中
                    imgcheck.setImageResource(R.drawable.checkbox_pressed);
                } else {
                    imgcheck.setImageResource(R.drawable.checkbox_normal);
                }
            } else if (i == 1) {
                TextView tv = (TextView) v;
                String strpath = objvalue.toString();
                // Shows only the text after the last slash. For example, "/storage/emulated/0"
                // becomes "0"; a path ending in "/" shows an empty name.
                strpath = strpath.substring(strpath.lastIndexOf("/")+1,strpath.length());
                tv.setText(strpath);
            } else if (i == 2) {
                TextView datetv = (TextView) v;
                datetv.setText(objvalue.toString());
            } else if (i == 3) {
                TextView datetv = (TextView) v;
                datetv.setText(objvalue.toString());
            }
        }
        return convertView;
    }
}
