/*
 * Serves fragments by position from the list given to the constructor; getCount reports zero for a
 * null list.
 */
package com.pelviro.digitallibrary.main.digitallibrary;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 书架/书城ViewPager的分页适配器，每页一个Fragment
 */
public class ReaderFragmentPagerAdapter extends FragmentPagerAdapter {

	private ArrayList<Fragment> fragmentsList;

	public ReaderFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		// The list is kept as given and not copied.
		this.fragmentsList = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// position must lie within the list size.
		return fragmentsList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentsList == null ? 0 : fragmentsList.size();
	}
}
