package com.evdaro.trms.adapter;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Pages over a fixed list of fragments.
 */
public class FragmentAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> mFragments;

	public FragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	/**
	 * Shows the pages in pager under the titles, the i-th title TextView of titles naming page i: a
	 * tap on a title selects its page, and the current page's title is highlighted.
	 */
	public void bindTitles(final ViewPager pager, final ViewGroup titles) {
		pager.setAdapter(this);
		for (int i = 0; i < titles.getChildCount(); i++) {
			final int page = i;
			titles.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(page);
				}
			});
		}
		ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < titles.getChildCount(); i++) {
					((TextView) titles.getChildAt(i)).setTextColor(i == position ? Color.BLUE : Color.DKGRAY);
				}
			}
		};
		pager.setOnPageChangeListener(listener);
		listener.onPageSelected(pager.getCurrentItem());
	}
}
