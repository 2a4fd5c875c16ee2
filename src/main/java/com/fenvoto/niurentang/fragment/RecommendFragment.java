/*
 * Shows a horizontal strip of recommended show thumbnails fetched from a fixed playlist. The
 * hosting SearchActivity is told to allow its own refresh only while the strip is not scrolling.
 * onResume fetches only while the list is empty, and refresh fetches unconditionally; both go
 * through query. The title is hidden whenever there is nothing to show or the request fails.
 */
package com.fenvoto.niurentang.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.activity.PlayActivity2;
import com.fenvoto.niurentang.activity.SearchActivity;
import com.fenvoto.niurentang.model.ShowList;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.my.androidutils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class RecommendFragment extends Fragment {
	private RecyclerView rvRecommend;
	private MyAdapter adapter;
	private List<ShowList.ShowInfo> list = new ArrayList<ShowList.ShowInfo>();
	private int imgWidth;
	private TextView tvTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.frag_recommend, null);
		rvRecommend = (RecyclerView)root.findViewById(R.id.rvRecommend);
		tvTitle = (TextView)root.findViewById(R.id.tvTitle);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		rvRecommend.setLayoutManager(linearLayoutManager);
		adapter = new MyAdapter();
		rvRecommend.setAdapter(adapter);
		// Sizes tiles so about three and a half fit across. E.g. a 1080 px screen at density 3
		// gives 35dp as 105 px, and (1080 - 105) / 3.5 = 278 px after truncation.
		imgWidth = (int)((Config.SCREEN_WIDTH-CommonUtils.dp2px(getActivity(), 35))/3.5);
		rvRecommend.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				((SearchActivity)getActivity()).setRefreshEnable(newState==RecyclerView.SCROLL_STATE_IDLE);
				super.onScrollStateChanged(recyclerView, newState);
			}
		});
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recommend, parent, false);
			ViewHolder vh = new ViewHolder(v);
			return vh;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			final ShowList.ShowInfo showInfo = list.get(position);
			// Each tile is forced square at imgWidth on every bind, overriding the layout's size.
			holder.ivPic.getLayoutParams().height = imgWidth;
			holder.ivPic.getLayoutParams().width = imgWidth;
			holder.ivPic.setLayoutParams(holder.ivPic.getLayoutParams());
			ImageLoader.getInstance().displayImage(showInfo.thumbnailUrl+"/width/320", holder.ivPic);
			holder.ivPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), PlayActivity2.class)
						.putExtra("info", showInfo));
				}
				
			});
		}

		@Override
		public int getItemCount() {
			return list.size();
		}
		
		/**
		 * Holds only the thumbnail view; it is the only view bound per item.
		 */
		private class ViewHolder extends RecyclerView.ViewHolder {
			private ImageView ivPic;
			public ViewHolder(View root) {
				super(root);
				ivPic = (ImageView)root.findViewById(R.id.ivPic);
			}
			
		}

	}

	private void query() {
		Map<String, String> map = new HashMap<String,String>();
		// Always executes the same fixed playlist id.
		map.put("id", "0_gx42ld4y");
		HttpUtil.postForm("service=playlist&action=execute", map, new DefaultCallback() {
			@Override
			public void onSuccess(String str) {
				// The list is cleared before parsing, so a JSONException partway through keeps
				// only the entries parsed before it, and a non-array response leaves the strip
				// empty.
				list.clear();
				try {
					JSONArray ja = new JSONArray(str);
					for (int i=0;i<ja.length();i++) {
						ShowList.ShowInfo info = new Gson().fromJson(ja.getString(i), ShowList.ShowInfo.class);
						list.add(info);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The title follows the result: hidden when nothing was parsed, shown otherwise.
				if (list.size() == 0) {
					tvTitle.setVisibility(View.GONE);
				} else {
					tvTitle.setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailed(String code, String msg) {
				// On failure the title is hidden but earlier entries stay in the list.
				tvTitle.setVisibility(View.GONE);
			}

			@Override
			public void onException(String code, String msg) {
				tvTitle.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetches only while empty, so returning to the screen after a successful load sends no
		// new request.
		if (list.size() == 0) {
			query();
		}
	}

	/**
	 * Unlike onResume, this always re-queries, replacing the current entries on success.
	 */
	public void refresh() {
		query();
	}
}
