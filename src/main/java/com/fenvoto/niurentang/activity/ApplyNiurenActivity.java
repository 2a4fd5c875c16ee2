/*
 * Shows the screen for applying to become a 牛人. A tap on the apply button posts step 1 of the user
 * apply action to the server. The reply decides what follows: each known failure code opens
 * EditNiurenActivity with its own status extra, while an unknown code or an exception only shows
 * the server message as a toast. A loading dialog is built once in onCreate, shown before the
 * request and dismissed first in every callback.
 */
package com.fenvoto.niurentang.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.my.androidutils.DialogUtil;

import java.util.HashMap;
import java.util.Map;

public class ApplyNiurenActivity extends BaseActivity{
	private Dialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_apply_niuren);
		setBarTitle("成为牛人");
		TextView tvApply = (TextView) findViewById(R.id.tvApply);
		tvApply.setOnClickListener(this);
		// Built once here so applyNiuren can show it and each callback can dismiss the same
		// dialog.
		loadingDialog = DialogUtil.getLoadingDialog(this, "");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvApply:
			applyNiuren();
			break;
		}
		// Passing the click on lets BaseActivity handle the back arrow.
		super.onClick(v);
	}

	private void applyNiuren() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("step", "1");
		loadingDialog.show();
		HttpUtil.postForm("service=user&action=apply", map, new DefaultCallback() {
			
			@Override
			public void onSuccess(String str) {
				loadingDialog.dismiss();
				if (TextUtils.isEmpty(null) || "null".equals(str)) {
					startActivity(new Intent(ApplyNiurenActivity.this, EditNiurenActivity.class).putExtra("status", 0));
				}
			}
			@Override
			public void onFailed(String code, String msg) {
				loadingDialog.dismiss();
				// The server reports the applicant's state as a failure code, and the status extra
				// tells the editor which state to show: none for 未认证, 3 while under review, 2 when
				// rejected and 1 when already approved.
				if ("SHOW_APPLY_FORM".equals(code)) {	//未认证
					startActivity(new Intent(ApplyNiurenActivity.this, EditNiurenActivity.class));
				} else if ("WAITING_FOR_BIGSHOT".equals(code)) { //审核中
					startActivity(new Intent(ApplyNiurenActivity.this, EditNiurenActivity.class).putExtra("status", 3));
				} else if ("BIGSHOT_REJECTED".equals(code)) { //审核被拒绝
					startActivity(new Intent(ApplyNiurenActivity.this, EditNiurenActivity.class).putExtra("status", 2));
				} else if ("ALREADY_BIGSHOT".equals(code)) {	//已认证
					// Updates the shared Config.userInfo role to match what the server reports
					// before the editor opens.
					Config.userInfo.roleNames = Const.NIU_REN_TAG;
					startActivity(new Intent(ApplyNiurenActivity.this, EditNiurenActivity.class).putExtra("status", 1));
				} else
					DialogUtil.toast(ApplyNiurenActivity.this, msg);
			}
			
			@Override
			public void onException(String code, String msg) {
				loadingDialog.dismiss();
				DialogUtil.toast(ApplyNiurenActivity.this, msg);
			}
		});
		
	}
}
