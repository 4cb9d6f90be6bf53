/*
 * Encodes bytes as Base64 on a single line; NO_WRAP leaves out the line breaks the default flags
 * insert.
 */
package com.pelviro.digitallibrary.utils;

import android.util.Base64;

/**
 * Base64编码(不换行)
 */
public class Base64Encoder {

	public String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
