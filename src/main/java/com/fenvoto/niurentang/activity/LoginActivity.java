/*
 * Phone-and-password login screen. login validates the fields, then posts one form carrying two
 * chained sub-requests: a login by login id, then a user lookup keyed by the first request's
 * result. On success, element 0 of the response array becomes Config.ks and element 1 is parsed
 * into Config.userInfo. The credentials, login type 0 and social ids are saved through ConfigUtil,
 * and the activity finishes with RESULT_OK. A successful return from registration reads the saved
 * credentials back and logs in at once.
 */
package com.fenvoto.niurentang.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenvoto.niurentang.App;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.model.ErrorInfo;
import com.fenvoto.niurentang.model.UserInfo;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.fenvoto.niurentang.utils.RegexUtils;
import com.my.androidutils.ConfigUtil;
import com.my.androidutils.DialogUtil;
import com.squareup.okhttp.FormEncodingBuilder;

import org.json.JSONArray;
import org.json.JSONException;

/**登录*/
public class LoginActivity extends BaseActivity {

	private EditText etPhone;
	private EditText etPwd;
	private Dialog loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login);
		initView();
	}

	private void initView() {
		setBarTitle("登录");
		TextView tvRegist = (TextView) findViewById(R.id.tvRegist);
		tvRegist.setOnClickListener(this);
		TextView tvForgetPwd = (TextView) findViewById(R.id.tvForgetPwd);
		tvForgetPwd.setOnClickListener(this);
		TextView tvLogin = (TextView) findViewById(R.id.tvLogin);
		tvLogin.setOnClickListener(this);
		
		etPhone = (EditText)findViewById(R.id.etPhone);
		etPwd = (EditText)findViewById(R.id.etPwd);
		
		// Type 0 is what a successful phone login stores, so the last phone number is prefilled
		// and focus moves to the password field.
		if(ConfigUtil.get(Const.KEY_LOGIN_TYPE, -1) == 0){
			etPhone.setText(ConfigUtil.get(Const.KEY_USER_ID, ""));
			etPhone.setSelection(etPhone.length());
			etPwd.requestFocus();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvLogin:
			login();
			break;
		case R.id.tvRegist:
			startActivityForResult(new Intent(this, RegistActivity.class), 1);
			break;
		case R.id.tvForgetPwd:
			startActivity(new Intent(this, ForgetPwdActivity.class));
			break;
		}
		// Runs after the switch, so the base class also handles every click.
		super.onClick(v);
	}
	
	/**
	 * Checks run in order: empty phone, phone format, empty password, then length 6 to 12
	 * inclusive. The first failing check toasts and returns before any request is sent.
	 */
	private void login() {
		final String phone = etPhone.getText().toString().trim();
		if(TextUtils.isEmpty(phone)){
			DialogUtil.toast(this, "手机号不能为空");
			return;
		}
		if(!RegexUtils.isMobileNO(phone)){
			DialogUtil.toast(this, "请输入正确的手机号");
			return;
		}
		final String pwd = etPwd.getText().toString().trim();
		if(TextUtils.isEmpty(pwd)){
			DialogUtil.toast(this, "密码不能为空");
			return;
		}
		if(pwd.length() < 6 || pwd.length() > 12){
			DialogUtil.toast(this, "密码长度至少6位");
			return;
		}
		FormEncodingBuilder form = new FormEncodingBuilder();
		form.add("1:service", "user");
		form.add("1:action", "loginByLoginId");
		// The login id is the phone number with a fixed suffix appended.
		form.add("1:loginId", phone+"@users.example");
		form.add("1:password", pwd);
		form.add("2:service", "user");
		form.add("2:action", "get");
		// Refers to the first sub-request's result, so the user lookup uses the key returned by
		// the login.
		form.add("2:ks", "{1:result}");
		loading = DialogUtil.showLoadingDialog(this, "正在登录...");
		HttpUtil.postFormUrl(Const.HOST+"service=multirequest&action=null", form, new DefaultCallback(handler) {
			
			@Override
			public void onSuccess(String response) {
				// Each callback dismisses the loading dialog first, so it closes on success,
				// failure and exception alike.
				loading.dismiss();
				try {
					// A response that is not a JSON array is ignored; only the dialog is
					// dismissed.
					if(response.startsWith("[")){
						JSONArray jsonArray = new JSONArray(response);
						Gson gson = new Gson();
						// Element 1 holds either an error object or the user. A null code means
						// the login succeeded and element 1 is the user data.
						ErrorInfo errorInfo = gson.fromJson(jsonArray.getString(1), ErrorInfo.class);
						if(errorInfo.code == null){
							try {
								JSONArray array = new JSONArray(response);
								Config.ks = array.getString(0);
								String result = array.getString(1);
								Config.userInfo = gson.fromJson(result, UserInfo.class);
								// These three values are what initView and onActivityResult read
								// back.
								ConfigUtil.set(Const.KEY_USER_ID, phone);
								ConfigUtil.set(Const.KEY_PASSWORD, pwd);
								ConfigUtil.set(Const.KEY_LOGIN_TYPE, 0);
								
								ConfigUtil.set(Const.KEY_SINA_ID, Config.userInfo.weibo);
								ConfigUtil.set(Const.KEY_WEIXIN_ID, Config.userInfo.weixin);
								ConfigUtil.set(Const.KEY_QQ_ID, Config.userInfo.qq);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Config.isLogin = true;
							DialogUtil.toast(LoginActivity.this, "登录成功");
							setResult(RESULT_OK);
							finish();
						}else{
							DialogUtil.toast(LoginActivity.this, errorInfo.message);
						}
					}
				} catch (Exception e) {
					DialogUtil.toast(LoginActivity.this, "解析出错");
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailed(String code, String msg) {
				loading.dismiss();
				DialogUtil.toast(LoginActivity.this, msg);
			}
			
			@Override
			public void onException(String code, String msg) {
				loading.dismiss();
				DialogUtil.toast(LoginActivity.this, msg);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the registration screen started from onClick.
		if(resultCode == RESULT_OK && requestCode == 1){
			if(ConfigUtil.get(Const.KEY_LOGIN_TYPE, -1) == 0){
				final String loginId = ConfigUtil.get(Const.KEY_USER_ID, "");
				// Takes the first 11 characters of the saved id as the phone number to show.
				String phoneNumber = loginId.substring(0, 11);
				etPhone.setText(phoneNumber);
				etPwd.setText(ConfigUtil.get(Const.KEY_PASSWORD, ""));
				// login resubmits with the restored fields, and the tab switch happens right away,
				// before the response arrives.
				login();
				App.main.switchTab(0);
			}
		}
	}
}
