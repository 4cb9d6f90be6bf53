/*
 * Collects paging data for a chapter: its index, a page count, and lists of chapter titles,
 * section titles and paging positions in the buffer. The setters for the three lists append rather
 * than replace, and the list getters return the live lists themselves.
 */
package com.zalratec.bookreadtxt.bookslidview;

import java.util.ArrayList;
import java.util.List;

/**
 * Each Chapter paginate count
 */
public class PagingClass
{
	/**
	 * Stays -1 until SetChapterIndex is called.
	 */
	private int mChapterIndex = -1;

	private int mMaxPage = 0;
	
	private List<String> mStrChaptertitle = new ArrayList<String>();	
	
	private List<String> mStrSectiontitle = new ArrayList<String>();
	
	/**
	 * buffer中每章的分页位置，一章对应一个分页位置
	 */
	private List<String> Pagings = new ArrayList<String>();
	
	protected int GetChapterIndex()
	{
		return mChapterIndex;
	}

	protected void SetChapterIndex(int mChapterIndex)
	{
		this.mChapterIndex = mChapterIndex;
	}

	protected int GetMaxPage()
	{
		return mMaxPage;
	}

	protected void SetMaxPage(int mMaxPage)
	{
		this.mMaxPage = mMaxPage;
	}

	protected List<String> GetStrChaptertitle()
	{
		return mStrChaptertitle;
	}

	/**
	 * Despite its name, this appends; repeated calls build up the list and keep duplicates.
	 */
	protected void setStrChaptertitle(String mStrChaptertitle)
	{
		this.mStrChaptertitle.add(mStrChaptertitle);
	}

	protected List<String> GetStrSectiontitle()
	{
		return mStrSectiontitle;
	}

	protected void SetStrSectiontitle(String mStrSectiontitle)
	{
		this.mStrSectiontitle.add(mStrSectiontitle);
	}

	protected void SetPagingsIndex(String Pagings)
	{
		this.Pagings.add(Pagings);
	}

	protected String GetPagingIndex( int nPage)
	{
		// nPage is zero-based, in the order SetPagingsIndex was called; an index outside the list
		// throws IndexOutOfBoundsException.
		return Pagings.get( nPage);
	}
	
	protected List<String> GetListPagingIndex()
	{
		return Pagings;
	}
}
