/*
 * Supplies a pager with two fixed pages: position 0 is a FragmentSourceDevice and position 1 is a
 * FragmentSourceAccount.
 */
package com.zenrivio.xd1ui.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class SourcePagerAdapter extends FragmentPagerAdapter {

	public SourcePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		// 2 sources
		return 2;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		// Any position other than 0 or 1 returns null, and getCount keeps the pager within those
		// two.
		switch (position) {
		case 0:
			fragment = new FragmentSourceDevice();
			break;
		case 1:
			fragment = new FragmentSourceAccount();
			break;
		}
		return fragment;
	}

}
