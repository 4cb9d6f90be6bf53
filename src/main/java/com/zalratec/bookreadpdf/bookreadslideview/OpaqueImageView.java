package com.zalratec.bookreadpdf.bookreadslideview;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView that always covers what lies behind it, so the framework skips drawing that.
 */
public class OpaqueImageView extends ImageView {

	public OpaqueImageView(Context context) {
		super(context);
	}

	@Override
	public boolean isOpaque() {
		// This only holds while the image fills the whole view with no transparent pixels.
		return true;
	}
}
