/*
 * GridView measured at an unbounded height, so it lays out every row at full height instead of
 * scrolling itself.
 */
package com.jalriria;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class YcanGridView extends GridView {

	public YcanGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YcanGridView(Context context) {
		super(context);
	}

	public YcanGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifting by 2 keeps the size inside the bits MeasureSpec allows for a size, since the
		// top two hold the mode.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
