/*
 * Shows a user's videos, or the videos they shared, in a two-column grid that loads pages from the
 * server as the user scrolls. newInstance stores the list type in the arguments. onStart reads it,
 * builds the shared request form from the host activity's user and calls query for page one.
 * Scrolling near the end calls loadMore for the next page. Both requests fill the same list that
 * the adapter draws, and each finishes through updateView. Each row shows a thumbnail only for
 * playable items and a black placeholder with a status label otherwise.
 */
package com.fenvoto.niurentang.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.activity.PlayActivity2;
import com.fenvoto.niurentang.activity.UserHomeActivity;
import com.fenvoto.niurentang.model.ShowList;
import com.fenvoto.niurentang.model.ShowList.ShowInfo;
import com.fenvoto.niurentang.model.UserInfo;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.my.androidutils.CommonUtils;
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

public class UserVideoListFragment extends Fragment{
	/**
	 * Selects the list endpoint in onStart and the row layout in getView; any other value sets no
	 * endpoint.
	 */
	public static final int TYPE_MY_VIDEO = 0;
	public static final int TYPE_SHARE = 1;
	private static final String TYPE = "TYPE";

	private GridView gv;
	private int dp10;
	private MyAdapter adapter;
	/**
	 * Sent as pager:pageSize with every request.
	 */
	private final int PAGE_SIZE = 20;
	/**
	 * Page numbers start at 1; query resets to 1 and loadMore advances by one.
	 */
	private int pageIndex = 1;
	private String url;
	/**
	 * Form fields shared by query and loadMore; only pager:pageIndex changes between requests.
	 */
	private Map<String, String> map;
	private int type;
	/**
	 * Holds the rows the adapter draws; query replaces it and loadMore appends to it.
	 */
	private List<ShowInfo> list = new ArrayList<ShowInfo>();
	/**
	 * The server's totalCount from the last successful response; hasMoreData compares the list
	 * size against it.
	 */
	private int totalNum;
	/**
	 * Crops each loaded creator avatar to a circle; if no bitmap arrives, the view keeps what it
	 * had.
	 */
	private ImageLoadingListener headListener = new SimpleImageLoadingListener() {

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				((ImageView) view).setImageBitmap(ImageUtil
						.createCircleImage(loadedImage));
			}
		}
	};
	private UserInfo userInfo;
	private int accountType;
	private ImageLoadingListener picListener = new SimpleImageLoadingListener() {

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if(!isAdded()){
				return;
			}
			if (loadedImage != null) {
				((ImageView) view).setImageBitmap(ImageUtil
						.createTopRoundRect(getActivity(), loadedImage,
								imgWidth, 6));
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			if(!isAdded()){
				return;
			}
			Bitmap loadedImage = BitmapFactory.decodeResource(
					getResources(), R.drawable.default_pic);
			((ImageView) view)
			.setImageBitmap(ImageUtil.createTopRoundRect(
					getActivity(), loadedImage, imgWidth, 6));
		}

	};
	private int imgWidth;
	/**
	 * Set while a loadMore request is in flight so repeated scroll callbacks don't request the
	 * same page twice.
	 */
	private boolean isLoadingMore;
	private TextView tvEmpty;
	private DisplayImageOptions options;

	/**
	 * The type is kept in the arguments so onStart can read it back whenever the fragment starts.
	 */
	public static UserVideoListFragment newInstance(int type) {
		UserVideoListFragment f = new UserVideoListFragment();
		Bundle b = new Bundle();
		b.putInt(TYPE, type);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used in getView as the top padding of the counts row when the name row is hidden.
		dp10 = CommonUtils.dp2px(getActivity(), 10);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Thumbnail display options: the head drawable stands in while loading, on failure and for
		// an empty URL, and results are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading()
		.showImageForEmptyUri(R.drawable.head)
		.showImageOnFail(R.drawable.head)
		.showImageOnLoading(R.drawable.head)
		.cacheOnDisk(true).
		cacheInMemory(true).
		build();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Assumes the host is UserHomeActivity, and its userInfo must be set before this runs
		// because its id goes into the filter.
		accountType = ((UserHomeActivity) getActivity()).getType();
		userInfo = ((UserHomeActivity) getActivity()).userInfo;
		// Half the screen width after 12dp of gaps; getView sets each thumbnail to this height,
		// and placeholders use it as both sides. For example, a 1080px screen at 3x density gives
		// (1080 - 36) / 2 = 522.
		imgWidth = (Config.SCREEN_WIDTH - CommonUtils.dp2px(getActivity(),
				12)) / 2;

		type = getArguments().getInt(TYPE);
		map = new HashMap<String, String>();
		map.put("filter:objectType", "KalturaMediaEntryFilter");
		map.put("filter:creatorIdEqual", userInfo.id);
		map.put("pager:objectType", "KalturaFilterPager");
		map.put("pager:pageSize", PAGE_SIZE + "");
		if (type == TYPE_MY_VIDEO) {
			url = "service=media&action=list";
		} else if (type == TYPE_SHARE) {
			url = "service=favorite_favorite&action=listshare";
		}
		// Runs on every onStart, so coming back to the fragment reloads from page one.
		query(url);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the fragment container does not apply the root's layout
		// params.
		View root = inflater.inflate(R.layout.act_my_store, null);
		gv = (GridView) root.findViewById(R.id.gv);
		tvEmpty = (TextView) root.findViewById(R.id.tvEmpty);
		tvEmpty.setText("暂无数据");
		adapter = new MyAdapter();
		gv.setAdapter(adapter);

		// PauseOnScrollListener pauses image loading during scroll and fling, and it passes each
		// scroll event on to the inner listener.
		gv.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true, new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {

					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// Loads the next page once the last visible position comes within six
						// items of the end. With 20 loaded and 10 visible from position 5, 5 + 10
						// = 15 > 14, so it fires.
						if (firstVisibleItem + visibleItemCount > totalItemCount - 6
								&& hasMoreData() && !isLoadingMore) {
							loadMore(url);
						}
					}
				}));
		return root;
	}

	private boolean hasMoreData() {
		// More pages remain while fewer items than the server's total are loaded.
		return list.size() < totalNum;
	}

	private void updateView() {
		// The empty label shows whenever the list is empty, including after a failed or empty
		// first load.
		if(list.size()==0){
			tvEmpty.setVisibility(View.VISIBLE);
		}else{
			tvEmpty.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Advances the page before sending; both failure paths step it back so the same page is asked
	 * for again on the next scroll.
	 */
	private void loadMore(String url) {
		pageIndex++;
		map.put("pager:pageIndex", pageIndex + "");
		isLoadingMore = true;
		HttpUtil.postForm(url, map, new DefaultCallback() {

			@Override
			public void onSuccess(String json) {
				isLoadingMore = false;
				ShowList showlist = new Gson().fromJson(json, ShowList.class);
				// A null parse result leaves the list unchanged and only refreshes the view.
				if (showlist == null) {
					updateView();
				} else {
					list.addAll(showlist.objects);
					// Refreshing the total keeps hasMoreData in step with the server as pages
					// arrive.
					totalNum = showlist.totalCount;
					updateView();
				}
			}

			@Override
			public void onFailed(String code, String msg) {
				isLoadingMore = false;
				pageIndex--;
				DialogUtil.toast(getActivity(), msg);

			}

			@Override
			public void onException(String code, String msg) {
				isLoadingMore = false;
				pageIndex--;
				DialogUtil.toast(getActivity(), msg);

			}
		});
	}

	/**
	 * Resets to page one and, on success, replaces the whole list. It does not touch
	 * isLoadingMore.
	 */
	private void query(String url) {
		pageIndex = 1;
		map.put("pager:pageIndex", pageIndex + "");
		HttpUtil.postForm(url, map, new DefaultCallback() {

			@Override
			public void onSuccess(String json) {
				ShowList showlist = new Gson().fromJson(json, ShowList.class);
				if (showlist == null) {
					updateView();
				} else {
					list.clear();
					list.addAll(showlist.objects);
					totalNum = showlist.totalCount;
					updateView();
				}
			}

			@Override
			public void onFailed(String code, String msg) {
				// The server reports USER_NO_SHARE when there are no shares, so that code gets no
				// toast and the empty label is left to speak.
				if(!"USER_NO_SHARE".equals(code)){
					DialogUtil.toast(getActivity(), msg);
				}
				
			}

			@Override
			public void onException(String code, String msg) {
				DialogUtil.toast(getActivity(), msg);
			}
		});
	}

	private class MyAdapter extends BaseAdapter {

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
			MyViewHolder holder;
			// A recycled row gets its holder back from the tag that the MyViewHolder constructor
			// set.
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						R.layout.item_user_video, null);
				holder = new MyViewHolder(convertView);
			} else {
				holder = (MyViewHolder) convertView.getTag();
			}

			final ShowInfo info = list.get(position);

			holder.ivPic.getLayoutParams().height = imgWidth;
			// Setting the params again makes the view lay itself out with the new height.
			holder.ivPic.setLayoutParams(holder.ivPic.getLayoutParams());
			// Own videos hide the creator row and pad the counts 10dp from the top; other lists
			// show the creator's name, avatar and badge and drop that padding.
			if (type == TYPE_MY_VIDEO) {
				holder.llName.setVisibility(View.GONE);
				holder.llNum.setPadding(holder.llNum.getPaddingLeft(), dp10,
						holder.llNum.getPaddingRight(),
						holder.llNum.getPaddingBottom());
			} else {
				holder.llName.setVisibility(View.VISIBLE);
				holder.tvName.setText(info.creator);
				holder.llNum.setPadding(holder.llNum.getPaddingLeft(), 0,
						holder.llNum.getPaddingRight(),
						holder.llNum.getPaddingBottom());
				ImageLoader.getInstance().displayImage(info.creator_picture,
						holder.ivHead, headListener);
				// The official account's badge takes priority over the role badge; everyone else
				// gets no badge.
				if (Const.OFFICAL.equals(info.creator)) {
					holder.ivGuan.setVisibility(View.VISIBLE);
					holder.ivGuan.setImageResource(R.drawable.ic_guan);
				} else if (Const.NIU_REN_TAG.equals(info.creater_role)) {
					holder.ivGuan.setVisibility(View.VISIBLE);
					holder.ivGuan.setImageResource(R.drawable.head_niu);
				} else {
					holder.ivGuan.setVisibility(View.GONE);
				}
			}

			holder.tvTitle.setText(info.name);
			holder.tvLikeNum.setText(info.votes + "");
			holder.tvPlayNum.setText(info.plays + "");

			// status 2 with moderationStatus other than 3 is the only state that loads a
			// thumbnail. The click handler uses the same test to allow playback. A load still
			// pending for the row's previous item is cancelled, so it cannot cover the placeholder.
			ImageLoader.getInstance().cancelDisplayTask(holder.ivPic);
			// Both role branches treat playable items the same. For any other status, rows from
			// the NIU_REN_TAG role are always labelled 待上架, while the rest use 审核中 for statuses 0,
			// 1, 4 and 5 and 已下架 otherwise.
			if (Const.NIU_REN_TAG.equals(info.creater_role)) {
				if (info.status == 2) {
					if (info.moderationStatus == 3) {
						holder.llDealing.setVisibility(View.VISIBLE);
						// A black square the size of the thumbnail stands in for the image so the
						// row keeps its height.
						ColorDrawable drawable = new ColorDrawable(Color.BLACK);
						drawable.setBounds(0, 0, imgWidth, imgWidth);
						holder.ivPic.setImageDrawable(drawable);
						holder.tvTip.setText("已下架");
					} else {
						holder.llDealing.setVisibility(View.GONE);
						// A fixed /width/480 path suffix is appended to the thumbnail URL for the
						// request.
						ImageLoader.getInstance().displayImage(
								info.thumbnailUrl + "/width/480", holder.ivPic,
								options);
					}
				} else {
					holder.llDealing.setVisibility(View.VISIBLE);
					ColorDrawable drawable = new ColorDrawable(Color.BLACK);
					drawable.setBounds(0, 0, imgWidth, imgWidth);
					holder.ivPic.setImageDrawable(drawable);
					holder.tvTip.setText("待上架");
				}
			} else {
				if (info.status == 2) {
					if (info.moderationStatus == 3) {
						holder.llDealing.setVisibility(View.VISIBLE);
						ColorDrawable drawable = new ColorDrawable(Color.BLACK);
						drawable.setBounds(0, 0, imgWidth, imgWidth);
						holder.ivPic.setImageDrawable(drawable);
						holder.tvTip.setText("已下架");
					} else {
						holder.llDealing.setVisibility(View.GONE);
						ImageLoader.getInstance().displayImage(
								info.thumbnailUrl + "/width/480", holder.ivPic,
								options);
					}
				} else {
					holder.llDealing.setVisibility(View.VISIBLE);
					ColorDrawable drawable = new ColorDrawable(Color.BLACK);
					drawable.setBounds(0, 0, imgWidth, imgWidth);
					holder.ivPic.setImageDrawable(drawable);
					if (info.status == 0 || info.status == 1
							|| info.status == 4 || info.status == 5) {
						holder.tvTip.setText("审核中");
					} else {
						holder.tvTip.setText("已下架");
					}
				}
			}
			holder.ivPic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (info.status == 2&&info.moderationStatus!=3) {
						// The item itself goes to the player as an intent extra, so ShowInfo must
						// be Serializable or Parcelable.
						startActivity(new Intent(getActivity(),
								PlayActivity2.class).putExtra("info", info));
					}
				}
			});
			return convertView;
		}

	}


	/**
	 * Used only to hold each row's looked-up views for the BaseAdapter above.
	 */
	class MyViewHolder extends RecyclerView.ViewHolder {

		public ImageView ivPic;
		public ImageView ivGuan;
		public ImageView ivHead;
		public TextView tvName;
		public TextView tvTitle;
		public TextView tvLikeNum;
		public TextView tvPlayNum;
		private TextView tvTip;
		private LinearLayout llDealing;
		private LinearLayout llName;
		private LinearLayout llNum;

		public MyViewHolder(View convertView) {
			super(convertView);
			ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
			ivGuan = (ImageView) convertView.findViewById(R.id.ivGuan);
			ivHead = (ImageView) convertView.findViewById(R.id.ivHead);
			tvName = (TextView) convertView.findViewById(R.id.tvName);
			tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			tvLikeNum = (TextView) convertView.findViewById(R.id.tvLikeNum);
			tvPlayNum = (TextView) convertView.findViewById(R.id.tvPlayNum);
			tvTip = (TextView) convertView.findViewById(R.id.tvTip);
			llDealing = (LinearLayout) convertView.findViewById(R.id.llDealing);
			llName = (LinearLayout) convertView.findViewById(R.id.llName);
			llNum = (LinearLayout) convertView.findViewById(R.id.llNum);

			// Storing the holder on the row view lets getView reuse it without looking up the
			// views again.
			convertView.setTag(this);

		}

	}
}
