/*
 * Shows the user's favorites as a two-column grid of thumbnails, loaded page by page from the
 * favorite service. onCreate sizes the cells, attaches the adapter and scroll listener, and calls
 * query. query resets to page 1 and replaces the list. Scrolling near the end calls loadMore,
 * which appends the next page. Both requests share list, totalNum, pageIndex and isLoadingMore.
 * The adapter reads list directly, so each callback changes list before it calls
 * notifyDataSetChanged.
 */
package com.fenvoto.niurentang.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.model.ShowList;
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

public class MyStoreActivity extends BaseActivity{
	
	private GridView gv;
	
	private MyAdapter adapter;
	
	private DisplayImageOptions options;
	
	/**
	 * Set true before a page request and cleared in every loadMore callback. onScroll fires many
	 * times during one scroll, so without this flag it would send the same page again.
	 */
	private boolean isLoadingMore;
	
	private TextView tvEmpty;

	/**
	 * Shown once at creation and dismissed in every callback of both requests.
	 */
	private Dialog loading;
	
	/**
	 * Pixel width of one grid column, set in onCreate. getView also uses it as the thumbnail
	 * height, so thumbnails are square.
	 */
	private int imgWidth;
	
	/**
	 * Rounds the top corners of a loaded bitmap to imgWidth with radius 6. On failure it rounds
	 * default_pic the same way instead.
	 */
	private ImageLoadingListener picListener = new SimpleImageLoadingListener(){
		@Override
		public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				imageView.setImageBitmap(ImageUtil.createTopRoundRect(MyStoreActivity.this, loadedImage, imgWidth, 6));
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			Bitmap loadedImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_pic);
			ImageView imageView = (ImageView) view;
			imageView.setImageBitmap(ImageUtil.createTopRoundRect(MyStoreActivity.this, loadedImage, imgWidth, 6));
		}
	};
	
	/**
	 * Only completion is overridden, so a failed avatar load leaves whatever the loader put in the
	 * view.
	 */
	private ImageLoadingListener headListener = new SimpleImageLoadingListener() {
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				imageView.setImageBitmap(ImageUtil
						.createCircleImage(loadedImage));
			}
		}
	};
	
	/**
	 * Backing data for the grid: query replaces it and loadMore appends to it.
	 */
	private List<ShowList.ShowInfo> list = new ArrayList<ShowList.ShowInfo>();
	
	private final int PAGE_SIZE = 20;
	
	/**
	 * Next page number to request, starting at 1. It advances only after a successful response
	 * that leaves the list non-empty.
	 */
	private int pageIndex = 1;
	
	/**
	 * Total count from the latest response. It stays 0 until the first reply, so canLoadMore is
	 * false before query returns.
	 */
	private int totalNum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_store);
		setBarTitle("收藏");
		// Two columns share the screen width minus 12dp of spacing. If the screen is 1080 px and
		// dp2px returns 36, each cell is (1080 - 36) / 2 = 522 px.
		imgWidth = (Config.SCREEN_WIDTH - CommonUtils.dp2px(this, 12)) / 2;
		gv = (GridView) findViewById(R.id.gv);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		// Created before query so it covers the first fetch.
		loading = DialogUtil.showLoadingDialog(this, "");
		adapter = new MyAdapter();
		gv.setAdapter(adapter);
		gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return false;
			}
		});
		// The two true flags pause image loading during touch scrolls and flings. Scroll events
		// are still passed on to the inner listener.
		gv.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), 
				true, true, new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Fires when the last visible position comes within 6 of the end. For example, 10
				// + 5 > 20 - 6 gives 15 > 14, so a page loads. An empty grid passes this test (0 >
				// -6), but canLoadMore then fails because 0 < 0 is false.
				if (firstVisibleItem + visibleItemCount > totalItemCount - 6) {
					if (canLoadMore()) {
						loadMore();
					}
				}
				
			}
		}));
		// Thumbnail options: the head drawable shows while loading, for an empty URL and on
		// failure. resetViewBeforeLoading clears a recycled cell's old picture first.
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading()
				.showImageForEmptyUri(R.drawable.head).showImageOnFail(R.drawable.head).showImageOnLoading(R.drawable.head)
				.cacheOnDisk(true).cacheInMemory(true).build();
		query();
	}
	
	/**
	 * Paging only runs while fewer items than the server's total are loaded and no page request is
	 * in flight.
	 */
	private boolean canLoadMore() {
		return list.size() < totalNum && !isLoadingMore;
	}
	
	/**
	 * Loads page 1 and replaces the whole list. The form fields match loadMore's, so both read the
	 * same paged result.
	 */
	private void query() {
		pageIndex = 1;
		Map<String, String> map = new HashMap<String, String>();
		map.put("filter:objectType", "KalturaMediaEntryFilter");
		map.put("pager:objectType", "KalturaFilterPager");
		map.put("pager:pageSize", "" + PAGE_SIZE);
		map.put("pager:pageIndex", "" + pageIndex);
		HttpUtil.postForm("service=favorite_favorite&action=myfavorite", map, new DefaultCallback(){
			@Override
			public void onSuccess(String response) {
				loading.dismiss();
				ShowList showlist = new Gson().fromJson(response, ShowList.class);
				// totalNum is refreshed on each success so canLoadMore compares against the
				// server's latest count.
				totalNum = showlist.totalCount;
				list.clear();
				list.addAll(showlist.objects);
				// pageIndex advances only when items arrived, so the first loadMore asks for page
				// 2.
				if (list.size() > 0) {
					pageIndex++;
					tvEmpty.setVisibility(View.GONE);
				}else {
					tvEmpty.setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged();
			}
			@Override
			public void onFailed(String code, String msg) {
				loading.dismiss();
				DialogUtil.toast(MyStoreActivity.this, msg);
			}
			@Override
			public void onException(String code, String msg) {
				loading.dismiss();
				DialogUtil.toast(MyStoreActivity.this, msg);
			}
		});
	}
	
	/**
	 * Requests page pageIndex and appends the result to list.
	 */
	private void loadMore() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("filter:objectType", "KalturaMediaEntryFilter");
		map.put("pager:objectType", "KalturaFilterPager");
		map.put("pager:pageSize", "" + PAGE_SIZE);
		map.put("pager:pageIndex", "" + pageIndex);
		isLoadingMore = true;
		HttpUtil.postForm("service=favorite_favorite&action=myfavorite", map, new DefaultCallback(){
			@Override
			public void onSuccess(String response) {
				loading.dismiss();
				ShowList showlist = new Gson().fromJson(response, ShowList.class);
				totalNum = showlist.totalCount;
				// append the next page to the items already shown
				list.addAll(showlist.objects);
				// Cleared only after appending, so the next canLoadMore check sees the new size.
				isLoadingMore = false;
				// This checks the whole list, not just the page that just arrived.
				if (list.size() > 0) {
					pageIndex++;
					tvEmpty.setVisibility(View.GONE);
				}else {
					tvEmpty.setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged();
			}
			@Override
			public void onFailed(String code, String msg) {
				// pageIndex did not move, so clearing the flag lets the next scroll request the
				// same page again.
				isLoadingMore = false;
				loading.dismiss();
				DialogUtil.toast(MyStoreActivity.this, msg);
			}
			@Override
			public void onException(String code, String msg) {
				isLoadingMore = false;
				loading.dismiss();
				DialogUtil.toast(MyStoreActivity.this, msg);
			}
		});
	}
	
	//=======================================Adapter================================================
	
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// The grid always shows exactly the items in list.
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
		public View getView(int position, View v, ViewGroup p) {
			MyViewHolder holder = null;
			// A new row is inflated only when no recycled view is given. A recycled view carries
			// its MyViewHolder as a tag.
			if (v == null) {
				v = View.inflate(MyStoreActivity.this, R.layout.item_search_result, null);
				holder = new MyViewHolder(v);
			} else {
				holder = (MyViewHolder) v.getTag();
			}
			final ShowList.ShowInfo info = list.get(position);
			// Height is set to the column width so each thumbnail is square.
			holder.ivPic.getLayoutParams().height = imgWidth;
			holder.ivPic.setLayoutParams(holder.ivPic.getLayoutParams());
			// Appends a /width/480 segment to the thumbnail URL and uses the options built in
			// onCreate.
			ImageLoader.getInstance().displayImage(info.thumbnailUrl + "/width/480", holder.ivPic, options);
			// Avatars go through headListener, which crops them into circles.
			ImageLoader.getInstance().displayImage(info.creator_picture, holder.ivHead, headListener);
			holder.tvName.setText(info.creator);
			holder.tvTitle.setText(info.name);
			// Counts are turned into strings because setText with an int would look up a resource
			// id.
			holder.tvLikeNum.setText(info.votes + "");
			holder.tvPlayNum.setText(info.plays + "");
			// The official-account check comes before the role check, and sets its own image, so an
			// official creator never gets the niu badge image, even in a recycled row.
			if (Const.OFFICAL.equals(info.creator)) {//官方账号角标
				holder.ivGuan.setVisibility(View.VISIBLE);
				holder.ivGuan.setImageResource(R.drawable.ic_guan);
			} else if (Const.NIU_REN_TAG.equals(info.creater_role)) {//个人认证角标为“牛”
				holder.ivGuan.setVisibility(View.VISIBLE);
				holder.ivGuan.setImageResource(R.drawable.head_niu);
			} else {
				holder.ivGuan.setVisibility(View.GONE);
			}
			// The listener is replaced on every bind, so a recycled cell opens its current item.
			// info is final so the listener can capture it.
			holder.ivPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(MyStoreActivity.this, PlayActivity2.class).putExtra("info", info));
				}
			});
			return v;
		}
		
	}
	
	/**
	 * Finds each row view once and stores itself as the view's tag for getView to read back.
	 */
	class MyViewHolder extends RecyclerView.ViewHolder {
		
		public ImageView ivPic, ivGuan, ivHead;
		public TextView tvName, tvTitle, tvLikeNum, tvPlayNum;
		
		public MyViewHolder(View v) {
			super(v);
			ivPic = (ImageView) v.findViewById(R.id.ivPic);
			ivGuan = (ImageView) v.findViewById(R.id.ivGuan);
			ivHead = (ImageView) v.findViewById(R.id.ivHead);
			tvName = (TextView) v.findViewById(R.id.tvName);
			tvTitle = (TextView) v.findViewById(R.id.tvTitle);
			tvLikeNum = (TextView) v.findViewById(R.id.tvLikeNum);
			tvPlayNum = (TextView) v.findViewById(R.id.tvPlayNum);
			v.setTag(this);
		}
		
	}
	
	
}
