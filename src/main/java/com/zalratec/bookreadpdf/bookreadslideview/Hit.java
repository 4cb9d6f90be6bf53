package com.zalratec.bookreadpdf.bookreadslideview;

/**
 * What a tap on a page hit. Taps never hit anything in this reader.
 */
public enum Hit {
	/**
	 * The only value, so passClickEvent can only return Nothing.
	 */
	Nothing
}
