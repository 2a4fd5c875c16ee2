package com.fenvoto.niurentang.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a pull-to-refresh header (a CircleRefreshView) and a load-more footer. Pulling the
 * header past its height and releasing refreshes; scrolling to the footer or tapping it loads more.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener, View.OnClickListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	/** Wraps headerContent: a list measures a header of height 0 as wrap_content, so the height is set inside. */
	private LinearLayout header;
	private LinearLayout headerContent;
	private CircleRefreshView indicator;
	private LinearLayout footer;
	private TextView tvFooter;
	/** Header height at which a release refreshes, and the height kept while refreshing. */
	private int threshold;
	private float lastY = -1;
	private boolean refreshing;
	private boolean loading;
	private boolean pullLoad;
	/** A refresh asked for before any listener was set; it fires in setXListViewListener. */
	private boolean pending;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float dp = context.getResources().getDisplayMetrics().density;
		threshold = (int) (60 * dp);
		header = new LinearLayout(context);
		headerContent = new LinearLayout(context);
		headerContent.setGravity(Gravity.CENTER);
		header.addView(headerContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		indicator = new CircleRefreshView(context, null);
		headerContent.addView(indicator, new LinearLayout.LayoutParams((int) (30 * dp), (int) (30 * dp)));
		addHeaderView(header, null, false);

		footer = new LinearLayout(context);
		tvFooter = new TextView(context);
		tvFooter.setGravity(Gravity.CENTER);
		tvFooter.setPadding(0, (int) (12 * dp), 0, (int) (12 * dp));
		tvFooter.setTextColor(0xff888888);
		tvFooter.setText("加载更多");
		tvFooter.setVisibility(GONE);
		footer.addView(tvFooter, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		footer.setOnClickListener(this);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
		if (pending) {
			pending = false;
			listener.onRefresh();
		}
	}

	/**
	 * true shows the header refreshing and calls onRefresh, at once or when the listener is set;
	 * false only resets the header.
	 */
	public void setRefreshing(boolean refresh) {
		if (refresh) {
			startRefresh();
		} else {
			stopRefresh();
		}
	}

	public void stopRefresh() {
		refreshing = false;
		pending = false;
		indicator.switchMode(CircleRefreshView.MANUAL);
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		tvFooter.setText("加载更多");
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoad = enable;
	}

	public void hideFooterView(boolean hide) {
		tvFooter.setVisibility(hide ? GONE : VISIBLE);
	}

	private void startRefresh() {
		refreshing = true;
		indicator.switchMode(CircleRefreshView.AUTO);
		setHeaderHeight(threshold);
		if (listener != null) {
			listener.onRefresh();
		} else {
			pending = true;
		}
	}

	private void startLoadMore() {
		if (pullLoad && !loading && listener != null) {
			loading = true;
			tvFooter.setText("正在加载...");
			listener.onLoadMore();
		}
	}

	private void setHeaderHeight(int height) {
		headerContent.getLayoutParams().height = height;
		headerContent.requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int height = headerContent.getLayoutParams().height;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = lastY == -1 ? 0 : ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (!refreshing && getFirstVisiblePosition() == 0 && (height > 0 || dy > 0)) {
				// Half the finger's travel, so a full pull needs twice the header height.
				height = Math.max(height + (int) (dy / 2), 0);
				setHeaderHeight(height);
				indicator.setProgress(Math.min(1f, height / (float) threshold));
				setSelection(0);
			}
			break;
		default:
			lastY = -1;
			if (!refreshing && height > 0) {
				if (height >= threshold) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onClick(View v) {
		startLoadMore();
	}
}
