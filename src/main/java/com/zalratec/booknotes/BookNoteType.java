/*
 * Gives the Type codes of a note's Comment as constants and turns a code into its display name.
 */
package com.zalratec.booknotes;

import android.content.Context;

/**
 *   类名称：BookNoteType
 *   内容摘要：笔记类型（Comment 的 Type 属性）：1 直线、2 箭头、3 椭圆、4 矩形、9 高亮、10 下划线、13 铅笔
 */
public class BookNoteType {
	public static final String LINE = "1";
	public static final String ARROW = "2";
	public static final String ELLIPSE = "3";
	public static final String RECTANGLE = "4";
	public static final String HIGHLIGHT = "9";
	public static final String UNDERLINE = "10";
	public static final String PENCIL = "13";

	private Context mContext = null;

	public BookNoteType(Context context) {
		mContext = context;
	}

	/** 类型的显示名称，未知类型原样返回 */
	public static String GetTypeName(String type) {
		// Matched with equals on the constant, so a null type falls through and comes back null;
		// "10" gives the underline name, "5" gives "5".
		if (LINE.equals(type)) return "直线";
		if (ARROW.equals(type)) return "箭头";
		if (ELLIPSE.equals(type)) return "椭圆";
		if (RECTANGLE.equals(type)) return "矩形";
		if (HIGHLIGHT.equals(type)) return "高亮";
		if (UNDERLINE.equals(type)) return "下划线";
		if (PENCIL.equals(type)) return "铅笔";
		return type;
	}
}
