/*
 * Checks a new password typed twice. If it passes, the password and the hash key from the
 * launching intent are posted to the setinitialpassword action. On success the screen returns
 * RESULT_OK and closes. Otherwise the callback's message is toasted and the screen stays open.
 */
package com.fenvoto.niurentang.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.my.androidutils.DialogUtil;
import com.squareup.okhttp.FormEncodingBuilder;

/**
 * The new password, entered twice, set with the verified key that ForgetPwdActivity hands in as
 * "key".
 */
public class ResetPwdActivity extends BaseActivity {
	private EditText etPwd, etPwd2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_reset_pwd);
		setBarTitle("重置密码");
		etPwd = (EditText) findViewById(R.id.etPwd);
		etPwd2 = (EditText) findViewById(R.id.etPwd2);
		findViewById(R.id.tvNext).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tvNext) {
			String pwd = etPwd.getText().toString().trim();
			// Length is checked before the match, so a short password is reported even when both
			// fields agree. Lengths of 6 to 12 characters pass.
			if (pwd.length() < 6 || pwd.length() > 12) {
				DialogUtil.toast(this, "密码长度至少6位");
			} else if (!pwd.equals(etPwd2.getText().toString().trim())) {
				DialogUtil.toast(this, "两次输入的密码不一致");
			} else {
				FormEncodingBuilder form = new FormEncodingBuilder();
				form.add("hashKey", getIntent().getStringExtra("key"));
				form.add("newPassword", pwd);
				// Nothing is sent until both local checks pass.
				HttpUtil.postFormUrl(Const.HOST + "service=user&action=setinitialpassword", form, new DefaultCallback(handler) {

					@Override
					public void onSuccess(String response) {
						DialogUtil.toast(ResetPwdActivity.this, "密码已重置");
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void onFailed(String code, String msg) {
						// Both failure paths only toast msg and leave the fields filled, so the
						// user can retry at once.
						DialogUtil.toast(ResetPwdActivity.this, msg);
					}

					@Override
					public void onException(String code, String msg) {
						DialogUtil.toast(ResetPwdActivity.this, msg);
					}
				});
			}
		}
		super.onClick(v);
	}
}
