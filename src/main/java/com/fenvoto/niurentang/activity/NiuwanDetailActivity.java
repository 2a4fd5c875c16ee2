/*
 * Shows a title bar whose title opens a picker with three choices: 全部, 收入 and 支出. The first tap on
 * the title builds a full-screen popup, and later taps reuse it. Pressing a row shows that row's
 * check image, sets the bar title to the choice and stores curTypeId. showType applies curTypeId
 * again before each display, so the popup reopens on the last choice.
 */
package com.fenvoto.niurentang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoto.niurentang.R;
import com.my.androidutils.DialogUtil;

public class NiuwanDetailActivity extends Activity implements View.OnClickListener{
	
	private RelativeLayout rlTitleBar;
	private TextView tvBarTitle;
	private ListView lvList;
	private PopupWindow popType;
	private Dialog dlgType;
	/**
	 * View id of the chosen popup row, starting at llAll. switchType matches on it.
	 */
	private int curTypeId = R.id.llAll;
	/**
	 * Assigned only when the popup is first built, so switchType can run only after showType has
	 * created it.
	 */
	private ImageView ivAll, ivIn, ivOut;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_niuwan_detail);
		initView();
	}
	
	private void initView() {
		rlTitleBar = (RelativeLayout) findViewById(R.id.rlTitleBar);
		ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
		LinearLayout llTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvBarTitle = (TextView) findViewById(R.id.tvBarTitle);
		lvList = (ListView) findViewById(R.id.lvList);
		ivBack.setOnClickListener(this);
		llTitle.setOnClickListener(this);
	}
	
	/**
	 * Builds the popup once, then refreshes the marks and shows it on every call.
	 */
	private void showType() {
		if (popType == null) {
			View v = View.inflate(this, R.layout.dialog_niuwan_cate, null);
			LinearLayout llAll = (LinearLayout) v.findViewById(R.id.llAll);
			LinearLayout llIn = (LinearLayout) v.findViewById(R.id.llIn);
			LinearLayout llOut = (LinearLayout) v.findViewById(R.id.llOut);
			ivAll = (ImageView) v.findViewById(R.id.ivAll);
			ivIn = (ImageView) v.findViewById(R.id.ivIn);
			ivOut = (ImageView) v.findViewById(R.id.ivOut);
			// ACTION_DOWN records and applies the touched row's choice; ACTION_UP dismisses the
			// popup.
			View.OnTouchListener l = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						curTypeId = v.getId();
						switchType(v.getId());
						break;
					case MotionEvent.ACTION_UP:
						popType.dismiss();
						break;
					}
					return false;
				}
			};
			// A tap on the popup's background also closes it.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popType.dismiss();
				}
			});
			llAll.setOnTouchListener(l);
			llIn.setOnTouchListener(l);
			llOut.setOnTouchListener(l);
			popType = DialogUtil.getPopupWindow(this, v);
			// Matches the parent in both dimensions, so the popup fills the space below the
			// anchor.
			popType.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			popType.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			popType.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
				}
			});
		}
		// Re-applies the stored choice before each display.
		switchType(curTypeId);
		// Anchored below the title bar, so the bar stays visible above it.
		popType.showAsDropDown(rlTitleBar);
	}
	
	/**
	 * Hides all three marks, then shows one. An id outside the three cases leaves every mark
	 * hidden and the title unchanged.
	 */
	private void switchType(int typeId) {
		ivAll.setVisibility(View.INVISIBLE);
		ivIn.setVisibility(View.INVISIBLE);
		ivOut.setVisibility(View.INVISIBLE);
		switch (typeId) {
		case R.id.llAll:
			ivAll.setVisibility(View.VISIBLE);
			tvBarTitle.setText("全部");
			break;
		case R.id.llIn:
			ivIn.setVisibility(View.VISIBLE);
			tvBarTitle.setText("收入");
			break;
		case R.id.llOut:
			ivOut.setVisibility(View.VISIBLE);
			tvBarTitle.setText("支出");
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// The back arrow closes the screen, and the title area opens the picker.
		switch (v.getId()) {
		case R.id.ivBack:
			finish();
			break;
		case R.id.llTitle:
			showType();
			break;
		}
	}
	
	//======================================Adapter=============================================
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 0;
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
			Holder holder = null;
			if (v == null) {
				v = View.inflate(NiuwanDetailActivity.this, R.layout.item_niuwan_detail,
						null);
				holder = new Holder(v);
			} else {
				holder = (Holder) v.getTag();
			}
			
			return v;
		}
		
		class Holder {
			private TextView tvTitle;
			private TextView tvTime;
			private TextView id;
			private TextView tvAddNum;
			/**
			 * Finds the row's text views once and stores itself as the row's tag.
			 */
			public Holder(View v) {
				tvTitle = (TextView) v.findViewById(R.id.tvTitle);
				tvTime = (TextView) v.findViewById(R.id.tvTime);
				id = (TextView) v.findViewById(R.id.id);
				tvAddNum = (TextView) v.findViewById(R.id.tvAddNum);
				v.setTag(this);
			}
		}
		
	}

}
