package com.zalratec.bookreadpdf.bookreadslideview;

/**
 * State of a signature field, indexed by the int a click result carries.
 */
public enum SignatureState {
	/**
	 * Indexed by ordinal, so reordering these values changes what each int means.
	 */
	NoSupport, Unsigned, Signed
}
