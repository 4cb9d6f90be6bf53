/*
 * Holds one piece of page text with its Rect bounds and a string index giving its position in the
 * text buffer, each set and read through plain accessors.
 */
package com.zalratec.bookreadtxt;

import android.graphics.Rect;

public class TextViewContent
{
	private String mstrText;

	private Rect mrect = null;

	private String mStrTextIndext = ""; 
	
	/**
	 * mrect is always null at this point, so each instance starts with an empty Rect instead of
	 * null.
	 */
	public TextViewContent()
	{
		if (mrect == null)
		{
			mrect = new Rect();
		}
	}

	public void SetStrText(String text)
	{
		mstrText = text;
	}

	public String GetStrText()
	{
		return mstrText;
	}

	public void SetRect(Rect rect)
	{
		mrect = rect;
	}

	public Rect GetRect()
	{
		return mrect;
	}

	/**
	 * 设置当前文字在buffer文件中的位置：
	 * index 号码
	 * @param mStrIndex
	 */
	public void SetTextIndex( String mStrIndex)
	{
		mStrTextIndext = mStrIndex;
	}

	public String GetTextIndex()
	{
		return mStrTextIndext;
	}

}
