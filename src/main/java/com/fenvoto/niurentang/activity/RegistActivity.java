/*
 * Trims and checks the typed phone and password, then passes both as extras to
 * FinishPersonalInfoActivity and waits for its result. checkInput is static and package-visible,
 * so VerifyPhoneActivity reuses the same checks and messages.
 */
package com.fenvoto.niurentang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.utils.RegexUtils;
import com.my.androidutils.DialogUtil;

/**
 * Registration, first step: phone and password. FinishPersonalInfoActivity creates the user and
 * saves the login; its OK result is handed back so that LoginActivity logs in.
 */
public class RegistActivity extends BaseActivity {
	private EditText etPhone, etPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_regist);
		setBarTitle("注册");
		etPhone = (EditText) findViewById(R.id.etPhone);
		etPwd = (EditText) findViewById(R.id.etPwd);
		findViewById(R.id.tvNext).setOnClickListener(this);
	}

	/**
	 * The checks LoginActivity makes, with its messages.
	 */
	static boolean checkInput(Context context, String phone, String pwd) {
		// The checks stop at the first failure, so only one toast is shown. For example, an empty
		// phone is reported and the password is never looked at.
		if (TextUtils.isEmpty(phone)) {
			DialogUtil.toast(context, "手机号不能为空");
		} else if (!RegexUtils.isMobileNO(phone)) {
			DialogUtil.toast(context, "请输入正确的手机号");
		} else if (TextUtils.isEmpty(pwd)) {
			DialogUtil.toast(context, "密码不能为空");
		} else if (pwd.length() < 6 || pwd.length() > 12) {
			DialogUtil.toast(context, "密码长度至少6位");
		} else {
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tvNext) {
			// Both inputs are trimmed first, so surrounding spaces never count toward the password
			// length.
			String phone = etPhone.getText().toString().trim();
			String pwd = etPwd.getText().toString().trim();
			if (checkInput(this, phone, pwd)) {
				// Request code 1 ties this launch to the check in onActivityResult.
				startActivityForResult(new Intent(this, FinishPersonalInfoActivity.class)
						.putExtra("phone", phone).putExtra("pwd", pwd), 1);
			}
		}
		// super.onClick runs for every view, tvNext included.
		super.onClick(v);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from request 1 is passed on. A cancelled FinishPersonalInfoActivity
		// leaves this screen open with the inputs as typed.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
