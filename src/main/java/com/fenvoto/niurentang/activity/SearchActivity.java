/*
 * Runs a search screen with three views shown one at a time: a pull-to-refresh home view
 * (auto-advancing banner carousel, six hot-search keys, recommendation fragment), a history list
 * shown while typing, and a two-column result grid. A key from the editor, a hot key or a history
 * row goes through search(), which fetches page 1, replaces the result list and records the key.
 * Scrolling near the grid's end calls searchMore() for later pages, so it relies on the state
 * search() set: curKey, pageIndex, totalCount and searchCount. History is loaded in onCreate and
 * saved in onDestroy, and a Handler loop advances the carousel every five seconds while resumed.
 */
package com.fenvoto.niurentang.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.gson.Gson;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.fragment.RecommendFragment;
import com.fenvoto.niurentang.model.BannerInfoList;
import com.fenvoto.niurentang.model.ShowList;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.fenvoto.niurentang.utils.ViewPagerScroller;
import com.fenvoto.niurentang.widget.ClearEditText;
import com.my.androidutils.CommonUtils;
import com.my.androidutils.ConfigUtil;
import com.my.androidutils.DialogUtil;
import com.my.androidutils.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索
 */
public class SearchActivity extends FragmentActivity implements OnClickListener {
	private ClearEditText etSearch;
	private ViewPager viewPager;
	private ImageView ivSearchCenter;
	private ImageView ivSearchLeft;
	private LinearLayout llSearchCenter;
	private LinearLayout llDots;

	private RelativeLayout rlContainerResult;
	private RelativeLayout rlHistory;
	private TextView tvTip;
	private SwipeRefreshLayout srlRefresh;
	private TextView tvCancel;
	/**
	 * Result items for the current key; search() replaces its contents, searchMore() appends to
	 * it, and both grid adapters read it by position.
	 */
	private List<ShowList.ShowInfo> list = new ArrayList<ShowList.ShowInfo>();
	private MyAdapter resultAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	private GridView gvResult;
	/**
	 * Items per page, sent as pager:pageSize on every media list request.
	 */
	private final int PAGE_SIZE = 20;

	private int dp36;
	private int dp6;

	private HistAdapter histAdapter;
	private ListView lvHistKey;
	/**
	 * Next page to request. search() sends 1 and moves it to 2 only when page 1 came back
	 * non-empty; each non-empty searchMore() reply moves it on by one.
	 */
	private int pageIndex = 1;
	/**
	 * Total match count from the latest reply; hasMoreData() compares the list size against it.
	 */
	private int totalCount;
	private TextView tvEmpty;
	/**
	 * Width of one grid column in pixels, computed in onCreate; getView also uses it as the
	 * thumbnail height, so thumbnails are square.
	 */
	private int imgWidth;
	/**
	 * Hot keys from the last reply, in server order; the entry at index i belongs to the TextView
	 * at index i of hSlist.
	 */
	private List<BannerInfoList> hotSearchList = new ArrayList<BannerInfoList>();
	private RecommendFragment recommendfragment;
	/**
	 * The six hot-search TextViews in layout order, hotSearch1 to hotSearch6, filled in initView.
	 */
	private ArrayList<TextView> hSlist = new ArrayList<TextView>();
	private int dotPading;
	private TextView tvBannerTitle;
	private DisplayImageOptions options;

	private int vpCenterIndex = Integer.MAX_VALUE / 2;
	/**
	 * Pager positions map onto this list by modulo, and switchDot() draws one dot per entry.
	 */
	private List<BannerInfoList> adList = new ArrayList<BannerInfoList>();// 图片轮播
	/**
	 * Key of the results on screen, reused by searchMore() so that later pages match the first
	 * one.
	 */
	private String curKey="";
	/**
	 * True while a load-more request is pending, so the grid's scroll listener does not request
	 * the same page again.
	 */
	private boolean isLoadingMore =false;
	/**
	 * Counts search() calls, so that a load-more reply for an earlier search is dropped.
	 */
	private int searchCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_search);
		// Two columns share the screen width less 15dp. Example: on a 1080-pixel screen where 15dp
		// is 45 pixels, each column is (1080 - 45) / 2 = 517 pixels.
		imgWidth = (Config.SCREEN_WIDTH - CommonUtils.dp2px(this, 15)) / 2;
		dp6 = CommonUtils.dp2px(this, 6);
		dp36 = CommonUtils.dp2px(this, 36);
		dotPading = CommonUtils.dp2px(this, 4);
		

		// Views are bound before the three requests below, since their callbacks write to
		// viewPager, llDots, srlRefresh and the hot-key TextViews.
		initView();
		getBanner();
		getHotkey();
		initRecommend();
		readHistory();

		// Grid thumbnails show the head drawable while loading, on failure and for an empty URI,
		// and are cached in memory and on disk.
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading()
				.showImageForEmptyUri(R.drawable.head)
				.showImageOnFail(R.drawable.head)
				.showImageOnLoading(R.drawable.head).cacheOnDisk(true)
				.cacheInMemory(true).build();
	}

	/**
	 * 获取"牛人"
	 */
	private void initRecommend() {
		// Kept in a field so the pull-to-refresh handler can call its refresh().
		recommendfragment = new RecommendFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.flRecommend, recommendfragment).commit();
	}
	

	/**
	 * 获取热搜的关键字
	 */
	private void getHotkey() {
		Map<String, String> map = new HashMap<String, String>();
		HttpUtil.postForm("service=search&action=hot", map,
				new DefaultCallback() {
					@Override
					public void onSuccess(String str) {
						hotSearchList = getBannerJson(str);
						// The six hot-search TextViews are filled by index. Entries past the sixth
						// have no TextView and are not shown.
						for (int i = 0; i < hotSearchList.size() && i < hSlist.size(); i++) {
							hSlist.get(i).setText(
									hotSearchList.get(i).getTitle());
						}
					}

					// Failures are ignored, so the hot-search TextViews keep whatever text they
					// had before.
					@Override
					public void onFailed(String code, String msg) {
					}

					@Override
					public void onException(String code, String msg) {
					}
				});
	}

	/**
	 * Parses a reply of the form {"objects": [...]} into BannerInfoList entries; both the banner
	 * and the hot-key requests use it. optString turns a missing field into an empty string
	 * instead of throwing. If parsing throws, for example because there is no objects array, the
	 * exception is printed and the entries parsed so far are returned, so the result may be empty
	 * but is never null.
	 */
	public ArrayList<BannerInfoList> getBannerJson(String str) {
		ArrayList<BannerInfoList> list = new ArrayList<BannerInfoList>();
		try {
			JSONObject obj1 = new JSONObject(str);
			JSONArray objects = obj1.getJSONArray("objects");

			for (int i = 0; i < objects.length(); i++) {
				JSONObject obj2 = objects.getJSONObject(i);
				String id = obj2.optString("id");
				String title = obj2.optString("title");
				String picture = obj2.optString("picture");
				String url = obj2.optString("url");
				String description = obj2.optString("description");
				String weight = obj2.optString("weight");
				String enabled = obj2.optString("enabled");
				String creatorId = obj2.optString("creatorId");
				String createdAt = obj2.optString("createdAt");
				String updaterId = obj2.optString("updaterId");
				String updatedAt = obj2.optString("updatedAt");
				BannerInfoList bannerInfoList = new BannerInfoList(id, title,
						picture, url, description, weight, enabled, creatorId,
						createdAt, updaterId, updatedAt);
				list.add(bannerInfoList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Search keys, newest first, at most ten after addHistList(); HistAdapter shows them and
	 * saveHistory() persists them.
	 */
	private List<String> histList = new ArrayList<String>();;

	/**
	 * Moves key to the front and caps the history at ten entries. Removing key first keeps entries
	 * unique, and trimming to nine before inserting leaves room for it. Example: with ten entries
	 * that do not contain key, index 9 is removed, nine remain, and key becomes entry 0 of ten. If
	 * key was already present, the removal alone brings the count below ten.
	 */
	private void addHistList(String key) {
		histList.remove(key);// 去除重复的值
		if (histList.size() >= 10) {
			for (int i = histList.size() - 1; i >= 9; i--) {
				histList.remove(i);
			}
		}
		histList.add(0, key);
	}

	/**
	 * 搜索时自动切换视图
	 * 
	 * @param key
	 */
	private void search(final String key) {
		// A hot key or history row reaches here without typing, so the key is written into the
		// editor with the cursor at its end.
		etSearch.setText(key);
		etSearch.setSelection(etSearch.length());
		curKey = key;
		// Incrementing the count makes any load-more reply still pending for the previous key be
		// dropped.
		searchCount++;
		pageIndex = 1;
		Map<String, String> map = new HashMap<String, String>();
		map.put("filter:objectType", "KalturaMediaEntryFilter");
		map.put("filter:nameLike", key);
		map.put("pager:objectType", "KalturaFilterPager");
		map.put("pager:pageSize", PAGE_SIZE + "");
		map.put("pager:pageIndex", pageIndex + "");
		HttpUtil.postForm("service=media&action=list", map,
				new DefaultCallback() {

					@Override
					public void onSuccess(String str) {
						CommonUtils.hideKeyboard(SearchActivity.this,
								etSearch);

						// Page 1 replaces the list. The key enters history only after a successful
						// reply, so a failed request leaves history unchanged.
						ShowList showlist = new Gson().fromJson(str,
								ShowList.class);
						totalCount = showlist.totalCount;

						list.clear();
						list.addAll(showlist.objects);
						addHistList(key);
						// A non-empty page moves pageIndex to 2 for searchMore(); an empty one
						// leaves it at 1 and shows tvEmpty instead.
						if (list.size() > 0) {
							pageIndex++;
							gvResult.setVisibility(View.VISIBLE);
							resultAdapter.notifyDataSetChanged();
							tvEmpty.setVisibility(View.GONE);
						} else {
							resultAdapter.notifyDataSetChanged();
							tvEmpty.setVisibility(View.VISIBLE);
						}
						// The result view opens on both branches, so an empty search shows tvEmpty
						// inside it.
						showResult();
					}

					@Override
					public void onFailed(String code, String msg) {
						// On failure the current view stays as it is and the server message is
						// shown as a toast.
						DialogUtil.toast(SearchActivity.this, msg);
					}

					@Override
					public void onException(String code, String msg) {
						DialogUtil.toast(SearchActivity.this, msg);
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// History is written only here, so keys added in this session are stored when the activity
		// is destroyed.
		saveHistory();

	}

	/**
	 * Requests the page at pageIndex for curKey and appends it to the list. It captures
	 * searchCount before sending, so the reply can be matched to the search that was current at
	 * that time.
	 */
	private void searchMore() {
		isLoadingMore =true;
		final int count = searchCount;
		Map<String, String> map = new HashMap<String, String>();
		map.put("filter:objectType", "KalturaMediaEntryFilter");
		map.put("filter:nameLike", curKey);
		map.put("pager:objectType", "KalturaFilterPager");
		map.put("pager:pageSize", PAGE_SIZE + "");
		map.put("pager:pageIndex", pageIndex + "");
		HttpUtil.postForm("service=media&action=list", map,
				new DefaultCallback() {

					@Override
					public void onSuccess(String str) {
						// The page of an earlier key does not belong to the results shown now.
						if (count != searchCount) {
							isLoadingMore =false;
							return;
						}
						ShowList showlist = new Gson().fromJson(str,
								ShowList.class);
						totalCount = showlist.totalCount;

						// New items follow those already shown, and totalCount is refreshed so
						// hasMoreData() stops paging once the list reaches it.
						list.addAll(showlist.objects);
						if (list.size() > 0) {
							isLoadingMore =false;
							pageIndex++;
							resultAdapter.notifyDataSetChanged();
							tvEmpty.setVisibility(View.GONE);
						} else {
							tvEmpty.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onFailed(String code, String msg) {
						isLoadingMore =false;
						DialogUtil.toast(SearchActivity.this, msg);
					}

					@Override
					public void onException(String code, String msg) {
						isLoadingMore =false;
						DialogUtil.toast(SearchActivity.this, msg);
					}
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * More pages remain while the list holds fewer items than the total the server last reported.
	 */
	private boolean hasMoreData() {
		return list.size() < totalCount;
	}

	private void initView() {
		etSearch = (ClearEditText) findViewById(R.id.etSearch);
		viewPager = (ViewPager) findViewById(R.id.vp_searchBanner);
		ivSearchCenter = (ImageView) findViewById(R.id.ivSearchCenter);
		ivSearchLeft = (ImageView) findViewById(R.id.ivSearchLeft);

		rlContainerResult = (RelativeLayout) findViewById(R.id.rlContainerResult);
		rlHistory = (RelativeLayout) findViewById(R.id.rlHistory);
		tvTip = (TextView) findViewById(R.id.tvTip);
		srlRefresh = (SwipeRefreshLayout) findViewById(R.id.srlRefresh);
		tvCancel = (TextView) findViewById(R.id.tvCancel);
		llSearchCenter = (LinearLayout) findViewById(R.id.llSearchCenter);
		llDots = (LinearLayout) findViewById(R.id.llDots);
		lvHistKey = (ListView) findViewById(R.id.lvHistKey);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		tvBannerTitle = (TextView) findViewById(R.id.tvBannerTitle);
		gvResult = (GridView) findViewById(R.id.gv);

		// The footer is added with isSelectable false, so item clicks never report its position
		// and histList.get(position) stays in range.
		View footer = View.inflate(this, R.layout.footer_clear_history, null);
		TextView tvClear = (TextView) footer.findViewById(R.id.tvClear);

		tvClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				histList.clear();
				histAdapter.notifyDataSetChanged();
			}
		});
		lvHistKey.addFooterView(footer, null, false);

		// Pull-to-refresh reloads the banner, the hot keys and the recommendations; only
		// getBanner()'s callbacks stop the spinner.
		srlRefresh
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// 刷新方法
						getBanner();
						getHotkey();
						recommendfragment.refresh();
					}
				});

		ViewPagerScroller scroller = new ViewPagerScroller(this);
		scroller.setScrollDuration(1000);
		scroller.initViewPagerScroll(viewPager);

		histAdapter = new HistAdapter();
		lvHistKey.setAdapter(histAdapter);
		lvHistKey.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Dragging the history list hides the keyboard.
				if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					CommonUtils.hideKeyboard(SearchActivity.this, etSearch);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		viewPager.addOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// The pager position is reduced modulo the slide count to pick the title and the
				// highlighted dot; with 5 slides, position 503 selects slide 3.
				int i = arg0 % adList.size();
				tvBannerTitle.setText(adList.get(i).getTitle());
				switchDot(i);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// Pull-to-refresh is enabled only while the pager is idle, so a horizontal swipe
				// on the banner does not start a refresh.
				srlRefresh.setEnabled(arg0 == 0);
				// After every swipe settles, auto-advance restarts from a full five-second delay,
				// and it pauses while the user drags.
				switch (arg0) {
				case 0:// 空闲
					// 移除原来设置的任务
					handler.removeMessages(WHAT_SWITCH_BANNER);
					// 开启一个新的任务
					handler.sendEmptyMessageDelayed(WHAT_SWITCH_BANNER, 5000);
					break;
				case 1:// 拖动中
						// 移除所有任务
					handler.removeMessages(WHAT_SWITCH_BANNER);
					break;
				}
			}
		});

		TextView hotSearch1 = (TextView) findViewById(R.id.hotSearch1);
		TextView hotSearch2 = (TextView) findViewById(R.id.hotSearch2);
		TextView hotSearch3 = (TextView) findViewById(R.id.hotSearch3);
		TextView hotSearch4 = (TextView) findViewById(R.id.hotSearch4);
		TextView hotSearch5 = (TextView) findViewById(R.id.hotSearch5);
		TextView hotSearch6 = (TextView) findViewById(R.id.hotSearch6);
		// The order matters: onClick and getHotkey() map each TextView's index in this list to the
		// hot key at the same index.
		hSlist.add(hotSearch1);
		hSlist.add(hotSearch2);
		hSlist.add(hotSearch3);
		hSlist.add(hotSearch4);
		hSlist.add(hotSearch5);
		hSlist.add(hotSearch6);
		// All six share the activity's onClick, which dispatches by view id.
		hotSearch1.setOnClickListener(this);
		hotSearch2.setOnClickListener(this);
		hotSearch3.setOnClickListener(this);
		hotSearch4.setOnClickListener(this);
		hotSearch5.setOnClickListener(this);
		hotSearch6.setOnClickListener(this);

		lvHistKey.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list has no header, so position indexes histList directly.
				search(histList.get(position));
			}
		});

		resultAdapter = new MyAdapter();
		gvResult.setAdapter(resultAdapter);
		// PauseOnScrollListener pauses image loading during scrolls and flings and passes the
		// scroll events on to the inner listener.
		gvResult.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true, new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 接近底部时加载更多
				if (firstVisibleItem + visibleItemCount > totalItemCount-6
						&& hasMoreData()&&!isLoadingMore) {
					// Fires when the visible items reach within six of the end. Example: with 20
					// loaded items and positions 8 to 14 visible, 8 + 7 = 15 > 14. isLoadingMore
					// blocks repeat calls while a page is pending, and hasMoreData() blocks them
					// after the last page.
					searchMore();
				}
			}
		}));

		etSearch.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
					// Only the search action is handled, and input that is empty after trimming is
					// rejected with a toast; every action is reported as consumed.
					String key = etSearch.getText().toString().trim();
					if(TextUtils.isEmpty(key)){
						DialogUtil.toast(SearchActivity.this, "请输入关键字");
					}else{
						pageIndex = 1;
						search(etSearch.getText().toString().trim());// 执行搜索
					}
					break;
				default:
					break;
				}
				return true;
			}
		}
				);

		// Taps on the editor go to onClick, which switches to the history view.
		etSearch.setOnClickListener(this);
		tvCancel.setOnClickListener(this);

	}

	/**
	 * 设置刷新开启关闭
	 */
	public void setRefreshEnable(boolean enable) {
		srlRefresh.setEnabled(enable);
	}

	/**
	 * 获取轮播广告栏
	 */
	private void getBanner() {
		Map<String, String> map = new HashMap<String, String>();
		HttpUtil.postForm("service=slider&action=list", map,
				new DefaultCallback() {
					@Override
					public void onSuccess(String str) {
						adList = getBannerJson(str);
						initBanner();
						viewPager.setAdapter(new MyPagerAdapter());// 广告主要就是要在数据加载进来之后才能设置adapter
						// Starting at size * 100 leaves room to swipe backward on the endless
						// pager, and that position maps to slide 0; with 4 slides the pager starts
						// at 400. With no slides the count is 0, so there is no page.
						viewPager.setCurrentItem(adList.size() * 100, false);
						srlRefresh.setRefreshing(false);
					}

					@Override
					public void onFailed(String code, String msg) {
						srlRefresh.setRefreshing(false);
					}

					@Override
					public void onException(String code, String msg) {
						srlRefresh.setRefreshing(false);
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the auto-advance loop on each resume; onPause removes the pending message, so the
		// loop stops while the screen is hidden.
		handler.sendEmptyMessageDelayed(WHAT_SWITCH_BANNER, 5000);
	};

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeMessages(WHAT_SWITCH_BANNER);
	};

	private void initBanner() {
		switchDot(0);
	};

	/**
	 * Rebuilds one gray dot per slide on every call, then darkens the dot at index. Rebuilding
	 * keeps the dot count in step when a refresh changes the number of slides; with no slides no
	 * dot is highlighted.
	 */
	private void switchDot(int index) {
		llDots.removeAllViews();
		for (int i = 0; i < adList.size(); i++) {
			ImageView iv = new ImageView(this);
			iv.setImageResource(R.drawable.circle_fill_gray_light);
			iv.setPadding(dotPading, 0, dotPading, 0);
			llDots.addView(iv);
		}
		if (adList.size() > 0) {
			((ImageView) llDots.getChildAt(index))
					.setImageResource(R.drawable.circle_fill_gray_dark);
		}
	}

	/**
	 * Each WHAT_SWITCH_BANNER message moves the pager one page forward and posts the next message
	 * five seconds later, so a single pending message keeps the loop running until removeMessages
	 * clears it.
	 */
	private final int WHAT_SWITCH_BANNER = 1;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_SWITCH_BANNER:// 切换
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);

				// 循环向主线程
				handler.sendEmptyMessageDelayed(WHAT_SWITCH_BANNER, 5000);
				break;
			}
		}
	};

	private class MyPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// The pager reports an effectively endless page count. Every position is folded back
			// onto adList with position % adList.size(), which makes the carousel loop. With no
			// slides there is no page, so no page is ever selected.
			return adList.size() == 0 ? 0 : Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// getCount() is 0 without slides, so this guard only covers a call made while the list
			// is empty.
			if (adList.size() == 0)
				return null;

			int vpCurrentItem = position % adList.size();
			ImageView imageView = new ImageView(SearchActivity.this);
			imageView.setScaleType(ScaleType.CENTER_CROP);
			// The tag holds the slide index, so the click handler finds its slide without keeping
			// the pager position.
			imageView.setTag(vpCurrentItem);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					BannerInfoList bannerInfo = adList.get(index);
					// A slide with an empty url does nothing on tap; any other slide opens
					// WebViewActivity with its title and url.
					if (!TextUtils.isEmpty(bannerInfo.getUrl())) {
						startActivity(new Intent(SearchActivity.this,
								WebViewActivity.class).putExtra("title",
								bannerInfo.getTitle()).putExtra("url",
								bannerInfo.getUrl()));
					}
				}
			});

			ImageLoader.getInstance().displayImage(
					adList.get(vpCurrentItem).getPicture(), imageView);
			// A view is attached only for positions beyond the slide count, and destroyItem
			// detaches under the same test, so attach and detach stay paired.
			if (position > adList.size()) {
				container.addView(imageView);
			}
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (position > adList.size()) {
				container.removeView((View) object);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// A hot-search button with no entry loaded (the hot-key request has not answered, or
		// returned fewer entries) searches nothing.
		if (hSlist.indexOf(v) >= hotSearchList.size()) {
			return;
		}
		// For views outside hSlist, indexOf gives -1, which never meets the size test, so cancel
		// and editor taps always reach the switch.
		switch (v.getId()) {
		case R.id.tvCancel:
			// Cancel returns to the home view: the editor is cleared and unfocused, results and
			// history are hidden, pull-to-refresh is shown and the left padding goes back to 6dp.
			tvCancel.setVisibility(View.GONE);
			llSearchCenter.setVisibility(View.VISIBLE);
			ivSearchLeft.setVisibility(View.GONE);

			etSearch.setFocusable(false);
			etSearch.setText("");
			gvResult.setVisibility(View.GONE);
			tvEmpty.setVisibility(View.GONE);
			CommonUtils.hideKeyboard(this, etSearch);

			etSearch.setPadding(dp6, etSearch.getPaddingTop(),
					etSearch.getPaddingRight(), etSearch.getPaddingBottom());

			srlRefresh.setVisibility(View.VISIBLE);
			rlContainerResult.setVisibility(View.GONE);
			rlHistory.setVisibility(View.GONE);

			break;
		case R.id.etSearch:
			// Tapping the editor opens the history view with the keyboard shown and refreshes the
			// history rows.
			switchInput();
			CommonUtils.showKeyboard(this, etSearch);
			rlHistory.setVisibility(View.VISIBLE);
			rlContainerResult.setVisibility(View.GONE);
			srlRefresh.setVisibility(View.GONE);
			histAdapter.notifyDataSetChanged();
			break;
		case R.id.hotSearch1:
			// Each hot key switches to input mode before search(), so the editor shows the key in
			// the search layout.
			switchInput();
			search(hotSearchList.get(0).getTitle());
			break;
		case R.id.hotSearch2:
			switchInput();
			search(hotSearchList.get(1).getTitle());
			break;
		case R.id.hotSearch3:
			switchInput();
			search(hotSearchList.get(2).getTitle());
			break;
		case R.id.hotSearch4:
			switchInput();
			search(hotSearchList.get(3).getTitle());
			break;
		case R.id.hotSearch5:
			switchInput();
			search(hotSearchList.get(4).getTitle());
			break;
		case R.id.hotSearch6:
			switchInput();
			search(hotSearchList.get(5).getTitle());
			break;
		case R.id.tvClear:// 清除历史
			histList.clear();
			histAdapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}

	/**
	 * 切换到输入视图
	 */
	private void switchInput() {
		// Enters input mode: the cancel button and left icon are shown, the centered hint is
		// hidden, the editor becomes focusable and focused, and its left padding widens to 36dp.
		// The cancel branch of onClick undoes each of these.
		tvCancel.setVisibility(View.VISIBLE);
		llSearchCenter.setVisibility(View.GONE);
		ivSearchLeft.setVisibility(View.VISIBLE);

		etSearch.setFocusable(true);
		etSearch.setFocusableInTouchMode(true);
		etSearch.requestFocus();
		etSearch.setPadding(dp36, etSearch.getPaddingTop(),
				etSearch.getPaddingRight(), etSearch.getPaddingBottom());
		etSearch.setCursorVisible(true);
	}

	/**
	 * 切换到搜索结果视图
	 */
	private void showResult() {
		// Leaves the editor focused but hides its cursor; switchInput() shows the cursor again.
		srlRefresh.setVisibility(View.GONE);
		rlHistory.setVisibility(View.GONE);
		rlContainerResult.setVisibility(View.VISIBLE);
		etSearch.setCursorVisible(false);
	}

	/**
	 * Grid adapter over list. getItem and getItemId return placeholders, so callers rely on
	 * positions only.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyViewHolder holder = null;
			// A new row gets its holder stored in the view's tag by the MyViewHolder constructor,
			// and a recycled row reads it back from the tag.
			if (convertView == null) {
				convertView = View.inflate(SearchActivity.this,
						R.layout.item_search_result, null);
				holder = new MyViewHolder(convertView);
			} else {
				holder = (MyViewHolder) convertView.getTag();
			}
			final ShowList.ShowInfo info = list.get(position);

			// 由于没有获取到相关的图片尺寸，需要根据屏幕宽度来指定图片显示的宽和高度
			holder.ivPic.getLayoutParams().height = imgWidth;
			// setLayoutParams is called again so that the changed height takes effect in the next
			// layout.
			holder.ivPic.setLayoutParams(holder.ivPic.getLayoutParams());

			// Thumbnails load with options, which clear a recycled view first, so an earlier
			// item's image does not show while the new one loads.
			ImageLoader.getInstance().displayImage(
					info.thumbnailUrl + "/width/480", holder.ivPic, options);
			ImageLoader.getInstance().displayImage(info.creator_picture,
					holder.ivHead, headListener);

			holder.tvName.setText(info.creator);
			holder.tvTitle.setText(info.name);// 视频名字
			holder.tvLikeNum.setText(info.votes + "");
			holder.tvPlayNum.setText(info.plays + "");

			// The official-account check wins over the role check.
			if (Const.OFFICAL.equals(info.creator)) {
				holder.ivGuan.setVisibility(View.VISIBLE);
				holder.ivGuan.setImageResource(R.drawable.ic_guan);
			} else if (Const.NIU_REN_TAG.equals(info.creater_role)) {
				holder.ivGuan.setVisibility(View.VISIBLE);
				holder.ivGuan.setImageResource(R.drawable.head_niu);
			} else {
				holder.ivGuan.setVisibility(View.GONE);
			}

			// A new listener is set on each bind and captures this row's info, so a recycled view
			// opens the item now at its position.
			holder.ivPic.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(SearchActivity.this,
							PlayActivity2.class).putExtra("info", info));
				}
			});

			return convertView;
		}
	}

	// 头像显示为圆形

	private ImageLoadingListener headListener = new SimpleImageLoadingListener() {
		// Replaces the loaded avatar with a circular copy; a null bitmap leaves the view as the
		// loader left it.
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				((ImageView) view).setImageBitmap(ImageUtil
						.createCircleImage(loadedImage));
			}
		};
	};

	// 显示图片，如果图片不存在设置默认图片
	private ImageLoadingListener picListener = new ImageLoadingListener() {
		// Falls back to default_pic on failure or on a null bitmap, and passes each bitmap through
		// ImageUtil.createTopRoundRect with imgWidth.
		@Override
		public void onLoadingStarted(String imageUri, View view) {

		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {// 如果图片加载失败，需要手动进行处理
			Bitmap failedImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.default_pic);
			// 手动设置上圆角的形状的bitmap
			((ImageView) view).setImageBitmap(ImageUtil.createTopRoundRect(
					SearchActivity.this, failedImage, imgWidth, 6));
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {// 图片加载成功
			if (loadedImage == null) {
				// 如果图片请求成功并且为空的话，手动设置上默认图片
				loadedImage = BitmapFactory.decodeResource(getResources(),
						R.drawable.default_pic);
			}

			// UIL从内存中加载的图片上圆角切割
			((ImageView) view).setImageBitmap(ImageUtil.createTopRoundRect(
					SearchActivity.this, loadedImage, imgWidth, 6));
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {

		}
	};

	/**
	 * Used by MyAdapter with a GridView. Extending RecyclerView.ViewHolder supplies the itemView
	 * field, and the tag set in the constructor is what lets getView reuse the holder.
	 */
	class MyViewHolder extends RecyclerView.ViewHolder {
		public ImageView ivPic;
		public ImageView ivHead;
		public ImageView ivGuan;
		public TextView tvName;
		public TextView tvTitle;
		public TextView tvLikeNum;
		public TextView tvPlayNum;

		public MyViewHolder(View view) {
			super(view);
			ivPic = (ImageView) view.findViewById(R.id.ivPic);
			ivHead = (ImageView) view.findViewById(R.id.ivHead);
			ivGuan = (ImageView) view.findViewById(R.id.ivGuan);
			tvName = (TextView) view.findViewById(R.id.tvName);
			tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			tvLikeNum = (TextView) view.findViewById(R.id.tvLikeNum);
			tvPlayNum = (TextView) view.findViewById(R.id.tvPlayNum);
			view.setTag(this);
		}

	}

	/**
	 * RecyclerView adapter over the same list. It binds fewer fields than MyAdapter (no title, no
	 * height change) and opens PlayActivity rather than PlayActivity2. addData and removeData only
	 * send notifications, so list must already be changed when they are called.
	 */
	class StaggeredAdapter extends
			RecyclerView.Adapter<StaggeredAdapter.MyViewHolder> {
		private LayoutInflater mInflater;

		public StaggeredAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			MyViewHolder holder = new MyViewHolder(mInflater.inflate(
					R.layout.item_search_result, parent, false));
			return holder;
		}

		@Override
		public void onBindViewHolder(MyViewHolder holder, int position) {
			final ShowList.ShowInfo info = list.get(position);
			ImageLoader.getInstance().displayImage(
					info.thumbnailUrl + "/width/480", holder.ivPic);
			ImageLoader.getInstance().displayImage(info.creator_picture,
					holder.ivHead, headListener);

			holder.tvName.setText(info.creator);
			holder.tvLikeNum.setText(info.votes + "");
			holder.tvPlayNum.setText(info.plays + "");

			if (Const.OFFICAL.equals(info.creator)) {
				holder.ivGuan.setVisibility(View.VISIBLE);
				holder.ivGuan.setImageResource(R.drawable.ic_guan);
			} else if (Const.NIU_REN_TAG.equals(info.creater_role)) {
				holder.ivGuan.setVisibility(View.VISIBLE);
				holder.ivGuan.setImageResource(R.drawable.head_niu);
			} else {
				holder.ivGuan.setVisibility(View.GONE);
			}

			holder.ivPic.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(SearchActivity.this,
							PlayActivity.class).putExtra("info", info));
				}
			});
		}

		@Override
		public int getItemCount() {
			return list.size();
		}

		public void addData(int position) {
			notifyItemInserted(position);
		}

		public void removeData(int position) {
			notifyItemRemoved(position);
		}

		/**
		 * Shadows the outer MyViewHolder inside this adapter and sets no tag.
		 */
		class MyViewHolder extends RecyclerView.ViewHolder {
			public ImageView ivPic;
			public ImageView ivHead;
			public TextView tvName;
			public TextView tvLikeNum;
			public TextView tvPlayNum;
			public ImageView ivGuan;

			public MyViewHolder(View view) {
				super(view);
				ivPic = (ImageView) view.findViewById(R.id.ivPic);
				ivHead = (ImageView) view.findViewById(R.id.ivHead);
				tvName = (TextView) view.findViewById(R.id.tvName);
				tvLikeNum = (TextView) view.findViewById(R.id.tvLikeNum);
				tvPlayNum = (TextView) view.findViewById(R.id.tvPlayNum);
				ivGuan = (ImageView) view.findViewById(R.id.ivGuan);
			}

		}

	}

	/**
	 * Inflates a new row for every position without reusing convertView; rows follow histList
	 * order, newest first.
	 */
	private class HistAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return histList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(SearchActivity.this,
					R.layout.item_search_hist, null);
			TextView tvKey = (TextView) view.findViewById(R.id.tvKey);
			tvKey.setText(histList.get(position));
			return view;
		}
	}

	/***************************** 记录搜索历史 *****************************/
	/**
	 * 读取历史搜索记录并加到view中
	 */
	private void readHistory() {
		// History is stored as one comma-joined string, and an empty value means there is no
		// history.
		String hist = ConfigUtil.get(Const.KEY_HISTORY_INFO, "");
		if (!hist.isEmpty()) {
			String[] arr = hist.split(",");
			for (int i = 0; i < arr.length; i++) {
				histList.add(arr[i]);
			}
		} else {
			return;
		}
	}

	/***
	 * 保存历史到本地
	 */
	private void saveHistory() {
		// Builds ",a,b,c" and drops the leading comma with substring(1), giving "a,b,c" in
		// newest-first order, which readHistory() splits back on commas. An empty list is saved as
		// an empty string, because substring(1) needs at least one character.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < histList.size(); i++) {
			sb.append("," + histList.get(i));
		}
		if (histList.size() > 0) {
			ConfigUtil.set(Const.KEY_HISTORY_INFO, sb.toString().substring(1));
		} else {
			ConfigUtil.set(Const.KEY_HISTORY_INFO, "");
		}
	}
}
