/*
 * Lets the user send feedback text with an optional contact. Tapping tvRight validates the input,
 * posts it to the feedback service behind a loading dialog, and closes the screen once the server
 * accepts it.
 */
package com.fenvoto.niurentang.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.my.androidutils.DialogUtil;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends BaseActivity {
	private EditText etContact, etContent;
	/**
	 * Built once in onCreate and reused for every send; each callback branch dismisses it.
	 */
	private Dialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_feedback);
		setBarTitle("意见反馈");
		setRightText("发送");
		
		etContact = (EditText) findViewById(R.id.etContact);
		etContent = (EditText) findViewById(R.id.etContent);
		
		loadingDialog = DialogUtil.getLoadingDialog(this, "正在发送...");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvRight: //提交
			String contact = etContact.getText().toString().trim();
			String content = etContent.getText().toString().trim();
			// The content is trimmed first, so whitespace-only text is rejected too; returning
			// here also skips the base onClick.
			if(content.isEmpty()) {
				DialogUtil.toast(this, "意见反馈不能为空");
				return;
			}
			Map<String, String> map = new HashMap<>();
			map.put("msg", content);
			// An empty contact is left out of the form instead of being sent as an empty value.
			if (!contact.isEmpty()) {
				map.put("contact", contact);
			}
			loadingDialog.show();
			HttpUtil.postForm("service=user&action=feedback", map, new DefaultCallback() {
				@Override
				public void onSuccess(String result) {
					loadingDialog.dismiss();
					DialogUtil.toast(FeedbackActivity.this, "反馈已提交");
					// The activity closes only on success; on failure or exception the entered
					// text stays for another try.
					finish();
				}
				@Override
				public void onFailed(String code, String message) {
					loadingDialog.dismiss();
					DialogUtil.toast(FeedbackActivity.this, message);
				}
				
				@Override
				public void onException(String code, String message) {
					loadingDialog.dismiss();
					DialogUtil.toast(FeedbackActivity.this, message);
				}
			});
			// falls through to the base handler

		default:
			// Reached for other ids and, through the fall-through, right after a request is sent
			// without waiting for its result.
			super.onClick(v);
			break;
		}
	}

}
