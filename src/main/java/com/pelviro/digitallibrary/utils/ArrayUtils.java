/*
 * Copies a byte range, clamping out-of-range indices to the array bounds.
 */
package com.pelviro.digitallibrary.utils;

/**
 * 数组工具
 */
public class ArrayUtils {

	/**
	 * 截取[startIndex, endIndex)之间的元素，下标越界时取到数组边界
	 */
	public static byte[] subarray(byte[] array, int startIndex, int endIndex) {
		if (array == null) {
			return null;
		}
		// With length 5, start -2 and end 10 the range becomes 0..5 and 5 bytes are copied.
		if (startIndex < 0) {
			startIndex = 0;
		}
		if (endIndex > array.length) {
			endIndex = array.length;
		}
		int size = endIndex - startIndex;
		// When start is not before end, for example start 4 and end 2, an empty array is returned.
		if (size <= 0) {
			return new byte[0];
		}
		byte[] sub = new byte[size];
		System.arraycopy(array, startIndex, sub, 0, size);
		return sub;
	}
}
