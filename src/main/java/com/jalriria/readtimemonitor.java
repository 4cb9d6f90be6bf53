/*
 * Holds a context and returns the current wall-clock time in epoch milliseconds.
 */
package com.jalriria;

import android.content.Context;

import java.util.Date;

public class readtimemonitor {
	private Context m_Context = null;
	public static final int STOPTIME = 30;
	
	public readtimemonitor(Context context){
		m_Context=context;
	}
	
	public long CurDataTime(){
    	Date dt=new Date();
    	return dt.getTime();
    }
}
