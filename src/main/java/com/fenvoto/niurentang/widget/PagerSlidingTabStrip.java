/*
 * Builds one TextView per adapter page in a LinearLayout inside a horizontal scroller. Each tab's
 * click sets the pager's page, and the pager's selection calls back into select(), which recolours
 * all tabs and centres the chosen one. setViewPager must run after the pager has its adapter.
 */
package com.fenvoto.niurentang.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvoto.niurentang.R;

/**
 * Row of tabs, one per page title of a ViewPager's adapter. A tap selects the page; the selected
 * tab is shown in red and follows the pager.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	private LinearLayout container;
	private ViewPager pager;
	private int textSize;
	/**
	 * This one instance is removed before it is added, so repeated setViewPager calls never
	 * register it twice.
	 */
	private ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			select(position);
		}
	};

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Filling the viewport lets the weighted tabs stretch across the strip when they are
		// narrower in total.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		container = new LinearLayout(context);
		addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Text size in px. */
	public void setTextSize(int px) {
		// The size is kept so that tabs built later by setViewPager get it too; 0 keeps the
		// TextView default.
		textSize = px;
		for (int i = 0; i < container.getChildCount(); i++) {
			((TextView) container.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
		}
	}

	/** Builds the tabs from the pager's current adapter; call again after a new adapter. */
	public void setViewPager(ViewPager viewPager) {
		pager = viewPager;
		pager.removeOnPageChangeListener(pageListener);
		pager.addOnPageChangeListener(pageListener);
		container.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(pad, 0, pad, 0);
			if (textSize > 0) {
				tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			}
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			// Weight 1 shares spare width evenly; when the tabs overflow, the row scrolls instead.
			container.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
		}
		select(pager.getCurrentItem());
	}

	private void select(int position) {
		for (int i = 0; i < container.getChildCount(); i++) {
			((TextView) container.getChildAt(i)).setTextColor(getResources().getColor(i == position ? R.color.red : R.color.text_gray));
		}
		View tab = container.getChildAt(position);
		if (tab != null) {
			// This centres the tab: a tab at left 300 and width 100 in a strip 400 wide gives a
			// scroll of 150. smoothScrollTo clamps negative targets.
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
	}
}
