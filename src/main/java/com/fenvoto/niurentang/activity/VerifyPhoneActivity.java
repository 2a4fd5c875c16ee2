/*
 * Checks the phone and password with RegistActivity.checkInput, then creates the user through
 * service=user&action=add. The avatar extra picks the route: an empty path or a web address goes
 * straight to regist. Any other path is uploaded first, and the returned address is registered.
 * Success returns RESULT_OK and closes. Every failure only toasts.
 */
package com.fenvoto.niurentang.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.my.androidutils.DialogUtil;
import com.squareup.okhttp.FormEncodingBuilder;

/**
 * Third-party sign-up, last step: a phone and password for the new account, which is bound to
 * Config.openId. Extras gender, name, addr and path (the avatar, local or a URL) come from
 * FinishPersonalInfoActivity; a local avatar is uploaded first.
 */
public class VerifyPhoneActivity extends BaseActivity {
	private EditText etPhone, etPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_regist);
		setBarTitle("绑定手机");
		etPhone = (EditText) findViewById(R.id.etPhone);
		etPwd = (EditText) findViewById(R.id.etPwd);
		findViewById(R.id.tvNext).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tvNext
				&& RegistActivity.checkInput(this, etPhone.getText().toString().trim(), etPwd.getText().toString().trim())) {
			String path = getIntent().getStringExtra("path");
			// Any path starting with "http" counts as already hosted, https included. A null or
			// empty path means no avatar.
			if (TextUtils.isEmpty(path) || path.startsWith("http")) {
				regist(path);
			} else {
				HttpUtil.uploadImage("service=document&action=upload", path, new DefaultCallback(handler) {

					@Override
					public void onSuccess(String response) {
						// Every double quote and backslash is stripped from the response. For
						// example, a body of "a\/b.jpg" in quotes becomes a/b.jpg.
						regist(response.replace("\"", "").replace("\\", ""));
					}

					@Override
					public void onFailed(String code, String msg) {
						DialogUtil.toast(VerifyPhoneActivity.this, msg);
					}

					@Override
					public void onException(String code, String msg) {
						DialogUtil.toast(VerifyPhoneActivity.this, msg);
					}
				});
			}
		}
		super.onClick(v);
	}

	private void regist(String headUrl) {
		// fields and suffixes are indexed together by Config.ACCOUNT_TYPE. A value outside 0 to 3
		// throws ArrayIndexOutOfBoundsException when the form is built.
		String[] fields = { "", "user:qq", "user:weibo", "user:weixin" };
		String[] suffixes = { "", "@qq.com", "@weibo.com", "@wechat.com" };
		// A null headUrl, from a missing avatar, is sent as an empty string. A missing gender
		// extra is sent as "0".
		FormEncodingBuilder form = new FormEncodingBuilder().add("partnerId", "103")
				.add("user:objectType", "KalturaUser")
				.add("user:screenName", getIntent().getStringExtra("name"))
				.add("user:id", etPhone.getText().toString().trim())
				.add("user:password", etPwd.getText().toString().trim())
				.add("user:thumbnailUrl", headUrl == null ? "" : headUrl)
				.add("user:roleIds", "27")
				.add("user:city", getIntent().getStringExtra("addr"))
				.add("user:tags", "")
				.add("user:gender", getIntent().getIntExtra("gender", 0) + "")
				.add(fields[Config.ACCOUNT_TYPE], Config.openId + suffixes[Config.ACCOUNT_TYPE]);
		HttpUtil.postFormUrl(Const.HOST + "service=user&action=add", form, new DefaultCallback(handler) {

			@Override
			public void onSuccess(String json) {
				DialogUtil.toast(VerifyPhoneActivity.this, "注册成功");
				// Only the result code is set. This screen saves no login or session itself.
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFailed(String code, String msg) {
				DialogUtil.toast(VerifyPhoneActivity.this, msg);
			}

			@Override
			public void onException(String code, String msg) {
				DialogUtil.toast(VerifyPhoneActivity.this, msg);
			}
		});
	}
}
