/*
 * Lists the current user's system messages from the local SQLite table msg_info, newest first. On
 * create, the whole table for Config.userInfo.id is copied into list for the adapter.
 * Pull-to-refresh fetches unread messages from the server, inserts each as a row and rereads the
 * table if any arrived, so the screen always shows database contents. Config.userInfo must be
 * non-null, because its id and unread fields are used. The unread count is reset to "0" on open
 * and after each successful refresh. Load-more does nothing.
 */
package com.fenvoto.niurentang.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.common.DBHelper;
import com.fenvoto.niurentang.model.MsgList;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.fenvoto.niurentang.widget.XListView;
import com.my.androidutils.DialogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SysMsgActivity extends BaseActivity {
	private List<MsgList.Msg> list = new ArrayList<MsgList.Msg>();
	private MyAdapter adapter;
	private XListView lvList;
	private SQLiteDatabase db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sys_smg);
		// SQLiteOpenHelper usually returns the same writable database here, which is what lets
		// query run inserts on it.
		db = DBHelper.getInstance(this).getReadableDatabase();
		setBarTitle("系统消息");
		lvList = (XListView) findViewById(R.id.lvList);
		adapter = new MyAdapter();
		// The adapter already exists at this point, so the notifyDataSetChanged call inside readDb
		// is safe before setAdapter.
		readDb();
		lvList.setAdapter(adapter);
		lvList.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				query();
			}

			@Override
			public void onLoadMore() {

			}
		});
		Config.userInfo.unread = "0";
	}

	private void readDb() {
		String query = "select * from msg_info where user_id=? order by creat_time desc";
		Cursor c = db.rawQuery(query, new String[] { Config.userInfo.id });
		// The list is cleared and rebuilt from the full query result each time, so rows are never
		// appended twice in memory.
		list.clear();
		if (c.moveToFirst()) {
			do {
				MsgList.Msg msg = new MsgList.Msg();
				msg.id = c.getString(c.getColumnIndex("msg_id"));
				msg.message = c.getString(c.getColumnIndex("content"));
				msg.created_at = c.getString(c.getColumnIndex("creat_time"));
				list.add(msg);
			} while (c.moveToNext());
		}
		c.close();
		adapter.notifyDataSetChanged();
	}

	private void query() {
		// The request sends no form fields.
		HttpUtil.postForm("service=user&action=listunread", (Map) null,
				new DefaultCallback() {

					@Override
					public void onSuccess(String str) {
						// Every outcome calls stopRefresh to end the pull-to-refresh indicator.
						lvList.stopRefresh();
						Config.userInfo.unread = "0";
						Gson gson = new Gson();
						MsgList list = gson.fromJson(str, MsgList.class);
						for (int i = 0; i < list.objects.size(); i++) {
							MsgList.Msg msg = list.objects.get(i);
							// Each server message becomes a new row with an empty title, tagged
							// with the current user's id.
							db.execSQL(
									"insert into msg_info(user_id,msg_id,title,content,creat_time) values(?,?,?,?,?)",
									new Object[] { Config.userInfo.id, msg.id,
											"", msg.message, msg.created_at });
						}
						// The table is reread only if the reply contained messages.
						if (list.objects.size() > 0) {
							readDb();
						}
					}

					@Override
					public void onFailed(String code, String msg) {
						lvList.stopRefresh();
					}

					@Override
					public void onException(String code, String msg) {
						lvList.stopRefresh();
						DialogUtil.toast(SysMsgActivity.this, msg);
					}
				});
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		/**
		 * getItem and getItemId return placeholders, and getView reads list directly by position.
		 */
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
			Holder holder = null;
			// A new row view creates a Holder, which stores itself as the view's tag. A recycled
			// view gets its Holder back from that tag.
			if (convertView == null) {
				convertView = View.inflate(SysMsgActivity.this,
						R.layout.item_sys_msg, null);
				holder = new Holder(convertView);
			} else {
				holder = (Holder) convertView.getTag();
			}
			MsgList.Msg msg = list.get(position);
			holder.tvContent.setText(msg.message);
			holder.tvTime.setText(msg.created_at);
			return convertView;
		}

		class Holder {
			public TextView tvContent;
			public TextView tvTime;

			public Holder(View v) {
				tvContent = (TextView) v.findViewById(R.id.tvContent);
				tvTime = (TextView) v.findViewById(R.id.tvTime);
				v.setTag(this);
			}
		}
	}
}
