package com.fenvoto.niurentang.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Scroller with a fixed duration for every page change, put into a ViewPager by reflection.
 */
public class ViewPagerScroller extends Scroller {
	private int scrollDuration = 250;

	public ViewPagerScroller(Context context) {
		super(context);
	}

	public void setScrollDuration(int duration) {
		scrollDuration = duration;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, scrollDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, scrollDuration);
	}

	/** Replaces the pager's private mScroller with this one. */
	public void initViewPagerScroll(ViewPager viewPager) {
		try {
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			field.set(viewPager, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
