/*
 * Binds a list of string-keyed maps to reusable list rows. For each row, the value under mFrom[i]
 * goes into the view whose id is mTo[i], so the two arrays pair up by index. A row layout is
 * inflated only when the list has no recycled view to hand back. setData replaces the list and
 * triggers a redraw. The first two slots are copied as text; the third is shown as one of two
 * fixed labels.
 */
package com.pelviro.digitallibrary.main.digitallibrary.Mine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class MyDeviceDataAdp extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    /**
     * Each map is one row; its keys must include every name in mFrom, and each value must be
     * non-null because getView calls toString on it.
     */
    private List<? extends Map<String, ?>> mData;
    private int mResource;
    /**
     * Parallel to mTo: mFrom[i] is the map key whose value fills the view with id mTo[i].
     */
    private String[] mFrom;
    private int[] mTo;
    private Context context = null;


    public MyDeviceDataAdp(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super();
        this.context = context;
        mData = data;
        mResource = resource;
        mFrom = from;
        mTo = to;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Callers can swap in a fresh list; notifyDataSetChanged makes the attached view call getCount
     * and getView again.
     */
    public void setData(List<? extends Map<String, ?>> data) {
        mData = data;
        notifyDataSetChanged();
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

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(mResource, parent, false);
        }
        // The loop runs over mTo, so mFrom must be at least as long. Slots 0 to 2 must be
        // TextViews. Any slot from index 3 on is read but nothing is set.
        for (int i = 0; i < mTo.length; i++) {
            Object objvalue = mData.get(position).get(mFrom[i]);
            View v = convertView.findViewById(mTo[i]); // 找到需要设置内容的View
            if (i == 0) {
                TextView tv = (TextView) v;
                tv.setText(objvalue.toString());
            } else if (i == 1) {
                TextView datetv = (TextView) v;
                datetv.setText(objvalue.toString());
            } else if (i == 2) {
                TextView datetv = (TextView) v;
                // The label depends on the text of the value: "1" (case ignored) picks the first
                // label, and anything else, such as "0" or "2", picks the second.
                datetv.setText(objvalue.toString().equalsIgnoreCase("1") == true ? "家用设备" : "非家用设备");
            }
        }
        return convertView;
    }

}
