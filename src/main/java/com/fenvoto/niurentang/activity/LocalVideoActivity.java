/*
 * Lists the device's videos from the MediaStore in a grid, newest-modified first. Picking one
 * returns its file path to the caller as the "path" extra with RESULT_OK, unless the file is over
 * 30 MB. Each cell asks ImageLoader to show the video file itself as an image. When that load
 * fails, the listener either reuses a thumbnail path already recorded in the shared map or starts
 * MyAsyncTask, which writes a JPEG thumbnail to the image directory, records it and shows it. The
 * ImageView tag set in getView lets these late results be dropped once a cell has been recycled
 * for another video.
 */
package com.fenvoto.niurentang.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Media;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.utils.Utils;
import com.my.androidutils.DialogUtil;
import com.my.androidutils.ImageUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalVideoActivity extends BaseActivity {

	private GridView gv;
	private List<Video> videoList;
	/**
	 * Limit in bytes, compared with the MediaStore SIZE column: 30 * 1024 * 1024 = 31,457,280.
	 */
	private long MAX_SIZE = 30 * 1024 * 1024;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_local_video);
		setBarTitle("视频");
		// Loaded once; the adapter and the click listener both index this list by grid position,
		// so its order must stay fixed after this point.
		videoList = getVideoList();// 所有视频数据
		gv = (GridView) findViewById(R.id.gv);
		gv.setAdapter(new MyAdapter());
		gv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Video video = videoList.get(position);
				// Strictly greater, so a file of exactly 31,457,280 bytes is still accepted.
				if (video.size > MAX_SIZE) {
					DialogUtil.toast(LocalVideoActivity.this, "导入视频文件不能超过30M");
				} else {
					setResult(RESULT_OK, new Intent().putExtra("path",
							videoList.get(position).path));
					finish();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back press reports cancellation with no data Intent.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * 视频信息
	 * */
	public List<Video> getVideoList() {
		List<Video> list = new ArrayList<Video>();
		ContentResolver contentResolver = getContentResolver();
		// A null projection returns every column. A null cursor skips the loop and yields an empty
		// list, which leaves an empty grid.
		Cursor c = contentResolver.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null,
				null);
		if (c != null) { // 转化成可用list
			while (c.moveToNext()) {
				int id = c.getInt(c.getColumnIndexOrThrow(Media._ID));// id
				String title = c.getString(c.getColumnIndexOrThrow(Media.TITLE));// 视频标题
				String displayName = c.getString(c
						.getColumnIndexOrThrow(Media.DISPLAY_NAME));// 文件名
				long date = c.getLong(c.getColumnIndexOrThrow(Media.DATE_MODIFIED));// 更新日期
				String data = c.getString(c.getColumnIndexOrThrow(Media.DATA));// 视频绝对地址
				// Read with getInt and widened to long.
				long duration = c.getInt(c.getColumnIndexOrThrow(Media.DURATION));// 视频时长
				long size = c.getLong(c.getColumnIndexOrThrow(Media.SIZE));// 视频大小

				Video video = new Video(id, title, displayName, data, size,
						duration, date);
				list.add(video);
			}
			c.close();
		}
		// Sorts by modified date, descending: dates 200 and 100 order as 200, 100. Equal dates
		// return 0, and Collections.sort is stable, so those keep their query order.
		Collections.sort(list, new Comparator<Video>() {

			@Override
			public int compare(Video lhs, Video rhs) {
				return (lhs.date > rhs.date) ? -1 : (lhs.date == rhs.date) ? 0
						: 1;
			}
		});
		return list;
	}

	class Video {
		public int id;
		public String title;
		public String displayName;
		public long size;
		public long duration;
		public long date;// dateMODIFIED
		public String path;

		public Video(int id, String title, String displayName, String data,
				long size, long duration, long date) {
			super();
			this.id = id;
			this.title = title;
			this.displayName = displayName;
			this.path = data;
			this.size = size;
			this.duration = duration;
			this.date = date;
		}
	}

	private Map<String, String> map = Collections.synchronizedMap(new HashMap<String, String>());
	private ImageLoadingListener listener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			// Any recorded entry, including the empty one for a failed thumbnail, is passed
			// straight to displayImage, so no second task starts for that URI.
			if (map.get(imageUri) != null) {
				ImageLoader.getInstance().displayImage(map.get(imageUri),
						(ImageView) view);
			} else
				new MyAsyncTask().execute(imageUri, view);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};

	private class MyAsyncTask extends AsyncTask<Object, Integer, String> {

		@Override
		protected String doInBackground(Object... params) {
			final String originalUri = (String) params[0];
			final View view = (View) params[1];
			// 去掉 "file://" 前缀
			String str = originalUri.substring(7);
			// Flattens the path into one file name, e.g. /sdcard/a.mp4 becomes <image
			// dir>/_sdcard_a.mp4.jpg.
			final String imgPath = Config.getImageDir() + "/"
					+ str.replace("/", "_") + ".jpg";
			File file = new File(imgPath);
			// A thumbnail left by an earlier run is reused without decoding the video again.
			if (file.exists()) {
				map.put(originalUri, "file://" + imgPath);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Grid cells are recycled; if this view now carries another video's URI as
						// its tag, the result is not shown.
						if (originalUri.equals(view.getTag())) {
							ImageLoader.getInstance().displayImage(
									"file://" + imgPath, (ImageView) view);
						}
					}
				});
				return null;
			}
			Bitmap bitmap = ImageUtil.getVideoThumbnail(str);
			if (bitmap == null) {
				map.put(originalUri, "");
				return null;
			}
			// Saved at quality 80 before the map entry is added, so a recorded path points to a
			// written file.
			ImageUtil.saveBitmap(imgPath, bitmap, 80);
			map.put(originalUri, "file://" + imgPath);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (originalUri.equals(view.getTag())) {
						ImageLoader.getInstance().displayImage(
								"file://" + imgPath, (ImageView) view);
					}
				}
			});
			return null;
		}

	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return videoList.size();
		}

		@Override
		public Object getItem(int position) {
			// The click listener reads videoList by position directly, so getItem and getItemId
			// are not used here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(LocalVideoActivity.this,
						R.layout.item_local_video, null);
				holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
				holder.tvVideoTitle = (TextView) convertView
						.findViewById(R.id.tvVideoTitle);
				holder.tvVideoTime = (TextView) convertView
						.findViewById(R.id.tvVideoTime);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			Video video = videoList.get(position);
			// Set before displayImage so the listener and MyAsyncTask can match results to this
			// cell.
			holder.ivPic.setTag("file://" + video.path);
			ImageLoader.getInstance().displayImage("file://" + video.path, holder.ivPic,
					listener);
			holder.tvVideoTitle.setText(video.title);
			holder.tvVideoTime.setText(Utils.formatTime(video.duration));
			return convertView;
		}

	}

	/**
	 * Caches the child views of one inflated cell; it is stored as the cell's tag and reused on
	 * recycle.
	 */
	static class Holder {
		ImageView ivPic;
		TextView tvVideoTitle;
		TextView tvVideoTime;
	}
}
