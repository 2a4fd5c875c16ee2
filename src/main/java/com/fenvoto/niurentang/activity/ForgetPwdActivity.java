/*
 * Runs the forgot-password flow in two steps: first check that the phone number has an account and
 * have a code sent, then verify that code and open the reset screen. Both steps validate the phone
 * field the same way. The account lookup leads to getYzm, which sends the code, and the countdown
 * timer hides the resend button while it runs. checkYzm sends a Base64 key built from the phone
 * and the code. On success it passes the same key to ResetPwdActivity with request code 1, and
 * onActivityResult closes this screen when that step returns RESULT_OK.
 */
package com.fenvoto.niurentang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.fenvoto.niurentang.utils.RegexUtils;
import com.my.androidutils.DialogUtil;
import com.squareup.okhttp.FormEncodingBuilder;

public class ForgetPwdActivity extends BaseActivity {

	/**
	 * Shared by the send flow, getYzm's failure handlers and onDestroy, so each of them can stop
	 * or reset the same countdown.
	 */
	private CountDownTimer timer;
	private EditText etPhone, etYzm;
	private TextView tvGetYmz,tvTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_forget_pwd);
		initView();

	}

	private void initView() {
		setBarTitle("找回密码");
		tvGetYmz = (TextView) findViewById(R.id.tvGetYmz);
		tvGetYmz.setOnClickListener(this);
		TextView tvNext = (TextView) findViewById(R.id.tvNext);
		tvTime=(TextView) findViewById(R.id.tvTime);
		tvNext.setOnClickListener(this);
		etPhone = (EditText) findViewById(R.id.etPhone);
		etYzm = (EditText) findViewById(R.id.etYzm);
		// A 60 000 ms countdown ticking every 1 000 ms. Integer division turns a tick at 59 500 ms
		// into "59S".
		timer = new CountDownTimer(60 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				tvTime.setText(millisUntilFinished / 1000 + "S");
			}

			@Override
			public void onFinish() {
				tvTime.setVisibility(View.GONE);
				tvGetYmz.setVisibility(View.VISIBLE);
				// Restores the label so the next start begins from a full "60S". getYzm calls this
				// by hand after cancel, because cancel alone would leave the countdown view
				// showing.
				tvTime.setText("60S");
			}
		};

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.tvNext:
			String phone = etPhone.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				DialogUtil.toast(this, "手机号不能为空");
				// A validation failure returns before super.onClick at the end, so the base class
				// only sees clicks that pass every check.
				return;
			}

			if (!RegexUtils.isMobileNO(phone)) {
				DialogUtil.toast(this, "请输入正确的手机号");
				return;
			}
			String yzm = etYzm.getText().toString().trim();
			if (TextUtils.isEmpty(yzm)) {
				DialogUtil.toast(this, "验证码不能为空");
				return;
			}
			checkYzm();
			break;
		case R.id.tvGetYmz:
			phone = etPhone.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				DialogUtil.toast(this, "手机号不能为空");
				return;
			}

			if (!RegexUtils.isMobileNO(phone)) {
				DialogUtil.toast(this, "请输入正确的手机号");
				return;
			}
			FormEncodingBuilder form1 = new FormEncodingBuilder();
			// The account is looked up by the phone number with a fixed suffix added. getYzm and
			// checkYzm add the same suffix, so all three requests name the same login.
			form1.add("loginId", phone+"@users.example");
			HttpUtil.postFormUrl(Const.HOST+ "service=user&action=getByLoginId", form1, new DefaultCallback(handler) {
				@Override
				public void onSuccess(String json) {
				}

				@Override
				public void onFailed(String code, String msg) {
					// Only a failure carrying the USER_EXIST code moves on to sending the code;
					// any other code shows the server message. A successful lookup does nothing
					// here.
					if(Const.USER_EXIST.equals(code)){
						getYzm();
						// The countdown starts at once, before getYzm's request answers; its
						// failure handlers undo this.
						timer.start();
						tvTime.setVisibility(View.VISIBLE);
						tvGetYmz.setVisibility(View.GONE);
					}else{
						DialogUtil.toast(ForgetPwdActivity.this, msg);
					}
				}

				@Override
				public void onException(String code, String msg) {
					DialogUtil.toast(ForgetPwdActivity.this, msg);
				}
			});
			break;
		}
		super.onClick(v);

	}

	public void getYzm() {
		FormEncodingBuilder form = new FormEncodingBuilder();
		form.add("email", etPhone.getText().toString().trim()+"@users.example");
		HttpUtil.postFormUrl(Const.HOST + "service=user&action=resetpassword", form, new DefaultCallback(handler) {

			@Override
			public void onSuccess(String str) {

			}

			// A failed request says so and ends the countdown, giving the button back at once.
			@Override
			public void onFailed(String code, String msg) {
				DialogUtil.toast(ForgetPwdActivity.this, msg);
				timer.cancel();
				timer.onFinish();
			}

			@Override
			public void onException(String code, String msg) {
				DialogUtil.toast(ForgetPwdActivity.this, msg);
				timer.cancel();
				timer.onFinish();
			}
		});
	}

	public void checkYzm() {
		final String yzm = etYzm.getText().toString().trim();
		String phone = etPhone.getText().toString().trim();
		// For a code of 1234 the key reads "<phone>@users.example|1234|1234", with the code
		// repeated, and is then Base64-encoded.
		String hashKey = phone + "@users.example" + "|" + yzm + "|" + yzm;
		FormEncodingBuilder form = new FormEncodingBuilder();
		// Base64.DEFAULT wraps lines and ends the output with a newline. The same string goes both
		// to the server and into the "key" extra.
		final String base = Base64.encodeToString(hashKey.getBytes(), Base64.DEFAULT);
		form.add("hashkey", base);
		HttpUtil.postFormUrl(Const.HOST + "service=user&action=verifycheck", form, new DefaultCallback(handler) {

			@Override
			public void onSuccess(String str) {
				// Request code 1 is what onActivityResult checks before closing this screen.
				startActivityForResult(new Intent(ForgetPwdActivity.this, ResetPwdActivity.class).putExtra("key",base), 1);

			}

			@Override
			public void onFailed(String code, String msg) {
				DialogUtil.toast(ForgetPwdActivity.this, msg);
			}

			@Override
			public void onException(String code, String msg) {
				DialogUtil.toast(ForgetPwdActivity.this, msg);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				finish();
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so no tick touches the views after the activity is gone.
		timer.cancel();
		super.onDestroy();
	}

}
