/*
 * Stores a piece of text together with its bounding box as four doubles, and can hand the box out
 * as an Android RectF.
 */
package com.pelviro;

import android.graphics.RectF;

public class PDFText {
	private String mstrText;
	private double mleft;
	private double mtop;
	private double mright;
	private double mbottom;
	
	public PDFText(String text,double left,double top,double right,double bottom){
		mstrText = text;
		mleft = left;
		mtop= top;
		mright = right;
		mbottom = bottom;
	}
	
	public String GetStrText(){
		return mstrText;
	}
	
	public double GetTextLeft(){
		return mleft;
	}
	
	public double GetTextTop(){
		return mtop;
	}
	
	public double GetTextRight(){
		return mright;
	}
	
	public double GetTextBottom(){
		return mbottom;
	}

	/**
	 * Each call builds a new RectF by casting the doubles to float, so any precision beyond float
	 * is lost. Callers can change the returned rectangle without affecting this object.
	 */
	public RectF getTextRect(){
		return new RectF((float) mleft, (float) mtop, (float)mright, (float)mbottom);
	}
}
