/*
 * One page of a tabbed list of media entries. onCreate builds a request form whose sort order or
 * category filter depends on the page position. onCreateView wires a pull-to-refresh list: refresh
 * asks for page 1 and replaces the shared list, and load-more asks for the next page and appends
 * to it. Both paths finish in updateView, which toggles the empty-list tip and redraws through
 * MyAdapter. MyAdapter binds each entry to a row whose picture opens playback and whose avatar
 * opens the creator's home screen.
 */
package com.fenvoto.niurentang.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.activity.NiuRenTangActivity;
import com.fenvoto.niurentang.activity.PlayActivity2;
import com.fenvoto.niurentang.activity.UserHomeActivity;
import com.fenvoto.niurentang.model.ShowList;
import com.fenvoto.niurentang.model.UserInfo;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.fenvoto.niurentang.widget.XListView;
import com.my.androidutils.DialogUtil;
import com.my.androidutils.ImageUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 牛人堂每页的fragment
 */
public class NiurentangFragment extends Fragment {
	/**
	 * Bundle key under which newInstance stores the page position for onCreate to read back.
	 */
	private static final String ARG_POSITION = "position";
	private int position;
	/**
	 * Caches a row's child views in its tag, so recycled rows skip repeated findViewById lookups.
	 */
	private static class Holder {
		ImageView ivPic;
		ImageView ivGuan;
		TextView tvTitle;
		ImageView ivHead;
		TextView tvName;
		TextView tvLikeNum;
		TextView tvPlayNum;
	}
	/**
	 * The position must travel through the arguments bundle: onCreate reads getArguments()
	 * unguarded, so an instance made with the plain constructor would fail there.
	 */
	public static NiurentangFragment newInstance(int position) {
		NiurentangFragment f = new NiurentangFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		position = getArguments().getInt(ARG_POSITION);
		form = new LinkedHashMap<String, String>();
		form.put("filter:objectType", "KalturaMediaEntryFilter");
		form.put("pager:objectType", "KalturaFilterPager");
		form.put("pager:pageSize", PAGE_SIZE + "");
		// Positions 0 and 1 only change the sort order; any other position filters by category
		// instead, e.g. position 3 sends categeryIds[3] from the hosting activity, which must be a
		// NiuRenTangActivity for the cast to succeed.
		switch (position) {
		case 0://按播放量排序
			form.put("filter:orderBy", "-plays");
			break;
		case 1://按最新排序
			form.put("filter:orderBy", "-recent");
			break;
		default:
			form.put("filter:categoryAncestorIdIn", 
					((NiuRenTangActivity)getActivity()).categeryIds[position]+"");
			break;
		}
	}
	private XListView lvList;
	private Map<String, String> form;
	private MyAdapter adapter;
	private TextView tvTip;
	/**
	 * Shared by the adapter and both network callbacks; refresh replaces its contents and
	 * load-more appends to it.
	 */
	private List<ShowList.ShowInfo> list = new ArrayList<ShowList.ShowInfo>();//数据列表
	/**
	 * 每页大小
	 */
	private final int PAGE_SIZE = 20;
	/**
	 * Last totalCount reported by the server; it decides whether load-more stays enabled.
	 */
	private int totalNum;
	/**
	 * Cleared on the first onCreateView, so only the first view creation passes true to
	 * setRefreshing.
	 */
	private boolean isFirst = true;//第一次加载

	/**
	 * Called after every successful response, so the tip appears whenever the list ends up empty.
	 */
	private void updateView() {
		if (list.size() == 0) {
			tvTip.setVisibility(View.VISIBLE);
		} else {
			tvTip.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Once an avatar finishes loading, it is replaced with a circular crop; a null bitmap leaves
	 * the view as the loader left it.
	 */
	private ImageLoadingListener headListener = new SimpleImageLoadingListener() {
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if(loadedImage!=null){
				((ImageView)view).setImageBitmap(ImageUtil.createCircleImage(loadedImage));
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.frag_niurentang, null);
		lvList = (XListView)root.findViewById(R.id.lvList);
		tvTip = (TextView)root.findViewById(R.id.tvTip);
		if (isFirst) {
			lvList.setRefreshing(true);
			isFirst = false;
		} else {
			lvList.setRefreshing(false);
		}
		lvList.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Refresh always restarts paging at page 1, discarding any load-more progress.
				pageIndex = 1;
				form.put("pager:pageIndex", pageIndex+"");
				HttpUtil.postForm("service=media&action=list", form, new DefaultCallback() {
					@Override
					public void onSuccess(String str) {
						lvList.stopRefresh();
						Gson gson = new Gson();
						ShowList showlist = gson.fromJson(str, ShowList.class);
						// If parsing yields null, the old entries stay and only the view is
						// refreshed.
						if (showlist == null) {//转换失败
							updateView();
						} else {//转换成功
							list.clear();
							list.addAll(showlist.objects);
							totalNum = showlist.totalCount;
							// The test uses the total count, not the entries still remaining. E.g.
							// totalCount 35 enables load-more, while 12 hides the footer and
							// disables it.
							if (totalNum >= PAGE_SIZE) {
								lvList.hideFooterView(false);
								lvList.setPullLoadEnable(true);
							} else {
								lvList.hideFooterView(true);
								lvList.setPullLoadEnable(false);
							}
							updateView();
						}
					}
					@Override
					public void onFailed(String code, String msg) {
						lvList.stopRefresh();
						DialogUtil.toast(getActivity(), msg);
					}
					@Override
					public void onException(String code, String msg) {
						lvList.stopRefresh();
						DialogUtil.toast(getActivity(), msg);
					}
				});
			}
			
			@Override
			public void onLoadMore() {
				// The index is advanced before the request. Every empty or failed result steps it
				// back, so the next attempt asks for the same page again: from page 2, a load-more
				// asks for page 3 and falls back to 2 if that fails.
				pageIndex++;
				form.put("pager:pageIndex", pageIndex+"");
				HttpUtil.postForm("service=media&action=list", form, new DefaultCallback() {
					@Override
					public void onSuccess(String str) {
						lvList.stopLoadMore();
						Gson gson = new Gson();
						ShowList showlist = gson.fromJson(str, ShowList.class);
						// A page with no objects is treated the same as a parse failure, meaning
						// there is nothing more to load.
						if (showlist != null && showlist.objects.size() != 0) {//转换成功
							list.addAll(showlist.objects);
							totalNum = showlist.totalCount;
							if (totalNum >= PAGE_SIZE) {
								lvList.hideFooterView(false);
								lvList.setPullLoadEnable(true);
							} else {
								lvList.hideFooterView(true);
								lvList.setPullLoadEnable(false);
							}
							updateView();
						} else {//没有更多了
							pageIndex--;
							updateView();
						}
					}
					@Override
					public void onFailed(String code, String msg) {
						pageIndex--;
						lvList.stopLoadMore();
						DialogUtil.toast(getActivity(), msg);
					}
					@Override
					public void onException(String code, String msg) {
						pageIndex--;
						lvList.stopLoadMore();
						DialogUtil.toast(getActivity(), msg);
					}
				});
			}
		});
		adapter = new MyAdapter();
		lvList.setAdapter(adapter);
		return root;
	}

	/**
	 * One-based page counter shared by the refresh and load-more callbacks.
	 */
	private int pageIndex = 1;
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
			// Row ids are just positions; getItem is not used to look up entries.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// A new row is inflated only when no recycled view is supplied; otherwise its Holder
			// comes back from the tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(getActivity(), R.layout.item_niurentang, null);
				holder.ivPic = (ImageView)convertView.findViewById(R.id.ivPic);
				holder.ivGuan = (ImageView)convertView.findViewById(R.id.ivGuan);
				holder.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
				holder.ivHead = (ImageView)convertView.findViewById(R.id.ivHead);
				holder.tvName = (TextView)convertView.findViewById(R.id.tvName);
				holder.tvLikeNum = (TextView)convertView.findViewById(R.id.tvLikeNum);
				holder.tvPlayNum = (TextView)convertView.findViewById(R.id.tvPlayNum);
				convertView.setTag(holder);
			} else {
				holder = (Holder)convertView.getTag();
			}
			final ShowList.ShowInfo info = list.get(position);
			// Appends a width segment to the thumbnail URL to request a 480-wide rendition.
			ImageLoader.getInstance().displayImage(info.thumbnailUrl+"/width/480", holder.ivPic);
			ImageLoader.getInstance().displayImage(info.creator_picture, holder.ivHead, headListener);
			holder.tvTitle.setText(info.name);
			holder.tvName.setText(info.creator);
			holder.tvLikeNum.setText(info.votes+"");
			holder.tvPlayNum.setText(info.plays+"");
			// An official creator gets the guan badge, otherwise the niu role gets the niu badge,
			// otherwise no badge. The else branch must hide the badge explicitly, because a
			// recycled row keeps its previous visibility.
			if (Const.OFFICAL.equals(info.creator)) {//官方
				holder.ivGuan.setVisibility(View.VISIBLE);
				holder.ivGuan.setImageResource(R.drawable.ic_guan);
			} else if (Const.NIU_REN_TAG.equals(info.creater_role)) {//牛人
				holder.ivGuan.setVisibility(View.VISIBLE);
				holder.ivGuan.setImageResource(R.drawable.head_niu);
			} else {
				holder.ivGuan.setVisibility(View.GONE);
			}
			// Click listeners are replaced on every bind so they capture this row's entry rather
			// than the one the recycled view showed before.
			holder.ivPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), PlayActivity2.class)
						.putExtra("info", info));
				}
			});
			holder.ivHead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Builds a minimal UserInfo from the entry's creator fields for the other-user
					// home screen.
					UserInfo userinfo = new UserInfo();
					userinfo.screenName = info.creator;
					userinfo.id = info.creatorId;
					userinfo.thumbnailUrl = info.creator_picture;
					startActivity(new Intent(getActivity(), UserHomeActivity.class)
						.putExtra("type", UserHomeActivity.TYPE_OTHER)
						.putExtra("info", userinfo));
				}
			});
			return convertView;
		}
	}

	/**
	 * Fades an image in only the first time a given URI completes, tracking URIs already shown in
	 * a synchronized list.
	 */
	private SimpleImageLoadingListener picListener = new SimpleImageLoadingListener() {
		public final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
			if (bitmap != null) {
				ImageView imageView = (ImageView)view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 1000);
					displayedImages.add(imageUri);
				}
			}
		}
	};
}
