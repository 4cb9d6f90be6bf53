/*
 * Declares the operations for a user's book notes (fetch, add, update, delete, sync, share) and
 * for reading time and progress; six of the eight take their parameters in a string-keyed map.
 */
package com.jalriria;

import java.util.Map;

public abstract interface BookReadHttpOperate
{
	public void GetBookNoteDetails( Map<String,Object> nmap);	//获取笔记的详细信息
	public void AddUserBookNote( Map<String,Object> nmap);		//添加用户阅读的笔记信息
	public void UpdateUserBookNote( Map<String,Object> nmap);	//更新在线的笔记信息
	public void DeleteUserBookNote( Map<String,Object> nmap);	//删除在线的笔记信息
	public void SyncUserBookNote(Map<String,Object> nmap);		//同步笔记信息
	
	public void AddUserReadBookTime(String uid, String bookid);
	public void SynchReadSchedule(Map<String,Object> nmap);		//同步阅读进度
	public void ShareNote(String uid);							//分享笔记
}
