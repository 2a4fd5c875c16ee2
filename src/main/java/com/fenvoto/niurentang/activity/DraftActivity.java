/*
 * Lists saved video drafts read from DraftDao and lets the user reopen, delete or resend them. The
 * list field is the single source the adapter draws from. readDraft refills it from the database
 * on creation, when an ACTION_DRAFT_UPDATE broadcast arrives and when ShareVideoActivity returns
 * RESULT_OK. Deleting a draft, by long press or after a successful resend, removes its list entry,
 * its database row keyed by video path, and its cover image and video files. A resend uploads the
 * draft and switches the tapped button's label between sending and retry.
 */
package com.fenvoto.niurentang.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.common.DraftDao;
import com.fenvoto.niurentang.model.DraftInfo;
import com.fenvoto.niurentang.model.ShowList;
import com.fenvoto.niurentang.model.VideoInfo;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.FileUtil;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.my.androidutils.DialogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class DraftActivity extends BaseActivity{
	private DraftDao dao;
	/**
	 * Shared by the adapter and the click handlers; each change made after setup is followed by
	 * notifyDataSetChanged so the ListView shows it.
	 */
	private List<DraftInfo> list = new ArrayList<DraftInfo>();
	private MyAdapter adapter;
	private MyReceiver receiver;
	/**
	 * The resend label tapped last; the upload callbacks reset its text and make it clickable
	 * again when sending fails.
	 */
	private TextView uploadBnt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_draft);
		setBarTitle("草稿箱");
		ListView lvList = (ListView) findViewById(R.id.lvList);
		dao = new DraftDao(this);
		// Registered here and unregistered in onDestroy, so an ACTION_DRAFT_UPDATE broadcast
		// refreshes the list for as long as the activity exists.
		registReceiver();
		// The list is filled before the adapter is attached, so the first layout already shows the
		// stored drafts.
		readDraft();
		adapter = new MyAdapter();
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DraftInfo info = list.get(position);
				// Request code 1; a RESULT_OK reply reloads the drafts in onActivityResult.
				startActivityForResult(
						new Intent(DraftActivity.this, ShareVideoActivity.class)
						.putExtra("path", info.videoPath).putExtra("title", info.title).putExtra("cid", info.cid), 1);
			}
		});
		lvList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				DialogUtil.showTipDialogWithCancel(DraftActivity.this, "删除该视频？", new DialogUtil.OnConfirmListener() {
					@Override
					public void onConfirm(View v) {
						// The position is captured when the dialog opens, and the entry is taken
						// out by that index on confirm before its row and both of its files are
						// deleted.
						DraftInfo info = list.remove(position);
						dao.deleteDraft(info.videoPath);
						FileUtil.deleteFile(info.picPath);
						FileUtil.deleteFile(info.videoPath);
						adapter.notifyDataSetChanged();
					}
				});
				return true;
			}
		});
	}
	
	private void registReceiver() {
		IntentFilter intentFilter = new IntentFilter(Const.ACTION_DRAFT_UPDATE);
		receiver = new MyReceiver();
		registerReceiver(receiver, intentFilter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	/**
	 * 读取草稿箱中的草稿
	 */
	private void readDraft() {
		list.clear();
		list.addAll(dao.getDraftList());
	}
	
	private void getVideoUploadInfo(final String tokenId, final String videoPath) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("uploadTokenId", tokenId);
		HttpUtil.postForm("service=uploadToken&action=get", map, new DefaultCallback() {
			
			@Override
			public void onSuccess(String str) {
				Gson gson = new Gson();
				VideoInfo info = gson.fromJson(str, VideoInfo.class);
				try {
					continueUpload(tokenId, videoPath, (long) info.uploadedFileSize);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailed(String code, String msg) {
			}
			
			@Override
			public void onException(String code, String msg) {
			}
		});
	}
	
	private void continueUpload(String tokenId, String filePath, long offset) throws Exception {
		HttpUtil.uploadFileByte(tokenId, filePath, offset, new DefaultCallback() {
			
			@Override
			public void onSuccess(String str) {
				
			}
			
			@Override
			public void onFailed(String code, String msg) {
				
			}
			
			@Override
			public void onException(String code, String msg) {
				
			}
		});
	}
	
	/**
	 * 上传草稿视频，成功后从草稿箱移除
	 */
	private void upload(final DraftInfo info) {
		// The cid is turned into a string by appending an empty string. The reply is a JSON array
		// whose element at index 3 holds the created show.
		HttpUtil.uploadVideo(info.cid+"", info.title, info.videoPath, new DefaultCallback() {
			
			@Override
			public void onSuccess(String str) {
				ShowList.ShowInfo showInfo = null;
				// A parse failure leaves showInfo null, which is handled like a missing id: the
				// draft stays and the button offers a retry.
				try {
					JSONArray ja = new JSONArray(str);
					showInfo = new Gson().fromJson(ja.getString(3), ShowList.ShowInfo.class);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (showInfo != null && showInfo.id != null) {
					DialogUtil.toast(DraftActivity.this, "分享成功");
					removeDraft(info);
					adapter.notifyDataSetChanged();
				} else {
					uploadBnt.setText("重新上传");
					uploadBnt.setClickable(true);
					DialogUtil.toast(DraftActivity.this, "分享失败");
				}
			}
			
			@Override
			public void onFailed(String code, String msg) {
				uploadBnt.setText("重新上传");
				uploadBnt.setClickable(true);
				DialogUtil.toast(DraftActivity.this, msg);
			}
			
			@Override
			public void onException(String code, String msg) {
				uploadBnt.setText("重新上传");
				uploadBnt.setClickable(true);
				DialogUtil.toast(DraftActivity.this, msg);
			}
		});
	}
	
	/**
	 * Does the same cleanup as the long-press delete, but finds the entry with List.remove(Object)
	 * because the upload callback holds the DraftInfo rather than its position.
	 */
	private void removeDraft(DraftInfo info) {
		list.remove(info);
		FileUtil.deleteFile(info.picPath);
		FileUtil.deleteFile(info.videoPath);
		dao.deleteDraft(info.videoPath);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
		saveDraft();
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			saveDraft();
			break;
		}
		super.onClick(v);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			readDraft();
			adapter.notifyDataSetChanged();
		}
	}
	
	private void saveDraft() {
		
	}
	
	private class MyReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Checked again even though the filter registers only this action.
			if (Const.ACTION_DRAFT_UPDATE.equals(action)) {
				readDraft();
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private class MyAdapter extends BaseAdapter {
		/**
		 * Formats draft timestamps, which new Date reads as epoch milliseconds, as 年月日 dates.
		 */
		private SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
		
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
			Holder holder;
			// Rows are recycled: a new row is inflated only when none is offered, and the Holder
			// stored in the row's tag saves repeated findViewById calls.
			if (convertView == null) {
				convertView = View.inflate(DraftActivity.this, R.layout.item_draft, null);
				holder = new Holder(convertView);
			} else
				holder = (Holder) convertView.getTag();
			final DraftInfo info = list.get(position);
			holder.tvTitle.setText(info.title);
			holder.tvTime.setText(format.format(new Date(info.time)));
			// Failed drafts show the failure tag and a resend button. The listener is set on every
			// bind because a recycled row may now hold a different draft.
			if (info.isFailed) {
				holder.tvFailed.setVisibility(View.VISIBLE);
				holder.tvResend.setVisibility(View.VISIBLE);
				holder.tvResend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						upload(info);
						uploadBnt = (TextView) v;
						uploadBnt.setText("正在发送");
						uploadBnt.setClickable(false);
					}
				});
			} else {
				holder.tvFailed.setVisibility(View.GONE);
				holder.tvResend.setVisibility(View.GONE);
			}
			ImageLoader.getInstance().displayImage("file://"+info.picPath, holder.ivPic);
			return convertView;
		}
		
		class Holder {
			ImageView ivPic;
			TextView tvTitle;
			TextView tvTime;
			TextView tvFailed;
			TextView tvResend;
			
			public Holder(View v) {
				ivPic = (ImageView) v.findViewById(R.id.ivPic);
				tvTitle = (TextView) v.findViewById(R.id.tvTitle);
				tvTime = (TextView) v.findViewById(R.id.tvTime);
				tvFailed = (TextView) v.findViewById(R.id.tvFailed);
				tvResend = (TextView) v.findViewById(R.id.tvResend);
				v.setTag(this);
			}
		}
	}
}
