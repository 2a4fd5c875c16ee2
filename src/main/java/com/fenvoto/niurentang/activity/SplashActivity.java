/*
 * Keeps the splash screen up until three independent things finish: a one-second timer, a login
 * and a category fetch. Each of these sets its own flag and calls start. Login is skipped when
 * Config.isLogin is already true. Otherwise the saved login type and user id choose phone login,
 * third-party login or anonymous login, and failed phone or third-party logins fall back to
 * anonymous. A failed anonymous login offers only a dialog that closes the activity. Login results
 * go into the static Config fields ks, userInfo, isLogin, ACCOUNT_TYPE and openId, which other
 * screens read.
 */
package com.fenvoto.niurentang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.google.gson.Gson;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.model.CategoryList;
import com.fenvoto.niurentang.model.ErrorInfo;
import com.fenvoto.niurentang.model.UserInfo;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.my.androidutils.ConfigUtil;
import com.my.androidutils.DialogUtil;
import com.squareup.okhttp.FormEncodingBuilder;

import org.json.JSONArray;
import org.json.JSONException;

public class SplashActivity extends Activity {
	/**
	 * This is set only in onDestroy. It is package-private, unlike the other flags.
	 */
	boolean isFinish;
	private Handler handler = new Handler();
	private boolean isTimeUp;
	private boolean isLoginComplete;
	private boolean isGetCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_splash);
		if (!Config.isLogin) {
			autoLogin();
		} else {
			// Pre-setting the flag means only the timer and the category fetch still gate start.
			isLoginComplete = true;
		}
		getCategery();
		// This enforces a minimum splash time of 1000 ms even if both requests return sooner.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				isTimeUp = true;
				start();
			}
		}, 1000);
	}

	/**
	 * Each of the three completions sets its flag and then calls this. Only the last one to arrive
	 * starts MainActivity, and none does once the splash is destroyed (left with back).
	 */
	private void start() {
		if (isTimeUp && isLoginComplete && isGetCategory && !isFinish) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Requests only top-level categories (depthEqual 0). All three outcomes set isGetCategory, so
	 * a failed fetch never blocks start, and a failure stores only the two fixed tabs.
	 */
	private void getCategery() {
		FormEncodingBuilder form = new FormEncodingBuilder();
		form.add("filter:objectType", "KalturaCategoryFilter");
		form.add("filter:depthEqual", "0");
		HttpUtil.postFormUrl(Const.HOST + "service=category&action=list", form,
				new DefaultCallback() {

					@Override
					public void onSuccess(String str) {
						isGetCategory = true;
						Gson gson = new Gson();
						CategoryList list = gson.fromJson(str,
								CategoryList.class);
						// Two fixed leading tabs with id 0 come before the server categories. For
						// example, categories A (id 5) and B (id 7) store names
						// "<fixed>,<fixed>,A,B" and ids "0,0,5,7", which keeps both lists aligned
						// by position.
						StringBuilder sbName = new StringBuilder("最热,最新");
						StringBuilder sbId = new StringBuilder("0,0");
						for (CategoryList.CategoryInfo info : list.objects) {
							sbName.append("," + info.name);
							sbId.append("," + info.id);
						}
						ConfigUtil.set(Const.KEY_TAB_NAME, sbName.toString());
						ConfigUtil.set(Const.KEY_TAB_ID, sbId.toString());
						start();
					}

					@Override
					public void onFailed(String code, String msg) {
						isGetCategory = true;
						ConfigUtil.set(Const.KEY_TAB_NAME, "最热,最新");
						ConfigUtil.set(Const.KEY_TAB_ID, "0,0");
						start();
					}

					@Override
					public void onException(String code, String msg) {
						isGetCategory = true;
						ConfigUtil.set(Const.KEY_TAB_NAME, "最热,最新");
						ConfigUtil.set(Const.KEY_TAB_ID, "0,0");
						start();
					}
				});
	}

	private void autoLogin() {
		// The default -1 means no login type was saved. Type 0 means phone login, and any other
		// value is a third-party type.
		int type = ConfigUtil.get(Const.KEY_LOGIN_TYPE, -1);
		if (type == -1) {
			anonymousLogin();
			return;
		}
		String userid = ConfigUtil.get(Const.KEY_USER_ID, "");
		if (userid.isEmpty()) {
			anonymousLogin();
			return;
		}
		String pwd = ConfigUtil.get(Const.KEY_PASSWORD, "");
		if (type == 0) {
			Config.ACCOUNT_TYPE = 0;
			// The stored user id gets a fixed domain suffix to form the login id, and it is sent
			// with the saved password.
			loginPhone(userid + "@users.example", pwd);
		} else {
			Config.ACCOUNT_TYPE = type;
			loginThird(userid);
		}
	}

	private void loginThird(String openId) {
		String suffix = "";
		// Types 1, 2 and 3 each pick a fixed domain suffix. Any other type leaves the suffix
		// empty, so the open id is sent bare.
		switch (Config.ACCOUNT_TYPE) {
		case 1:
			suffix = "@qq.com";
			break;
		case 2:
			suffix = "@weibo.com";
			break;
		case 3:
			suffix = "@wechat.com";
			break;
		default:
			break;
		}
		// The open id is stored in Config before the request, so it is kept even if this login
		// falls back to anonymous.
		Config.openId = openId;

		FormEncodingBuilder form = new FormEncodingBuilder();
		form.add("1:service", "user");
		form.add("1:action", "getByLoginId");
		form.add("1:loginId", openId + suffix);

		// the second request reuses the result of the first as its ks
		form.add("2:service", "user");
		form.add("2:action", "get");
		form.add("2:ks", "{1:result}");

		HttpUtil.postForm("service=multirequest&action=null", form,
				new DefaultCallback(handler) {

					@Override
					public void onSuccess(String str) {
						// A multirequest reply is a JSON array. Index 0 is the ks from the first
						// call; index 1 is the user, or an error object with a code. Any non-array,
						// short or malformed reply falls back to anonymous login.
						if (str.startsWith("[")) {
							try {
								JSONArray ja2 = new JSONArray(str);
								Gson gson = new Gson();
								ErrorInfo info = gson.fromJson(
										ja2.getString(1), ErrorInfo.class);
								// A null code means index 1 is a user rather than an error. If the
								// inner parse then fails, login is still marked complete, and ks
								// or userInfo may not be set.
								if (info.code == null) {
									try {
										JSONArray ja = new JSONArray(str);
										Config.ks = ja.getString(0);
										Config.userInfo = gson.fromJson(
												ja.getString(1), UserInfo.class);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									isLoginComplete = true;
									Config.isLogin = true;
									start();
								} else {
									anonymousLogin();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								anonymousLogin();
							}
						} else {
							anonymousLogin();
						}
					}

					@Override
					public void onFailed(String code, String msg) {
						anonymousLogin();
						// Anonymous login is already requested before the toast shows the failure
						// message.
						DialogUtil.toast(SplashActivity.this, msg);
					}

					@Override
					public void onException(String code, String msg) {
						anonymousLogin();
						DialogUtil.toast(SplashActivity.this, msg);
					}
				});
	}

	/**
	 * Sends the login id and password together with a user fetch in one multirequest. The reply is
	 * handled as in loginThird, except that any exception while parsing also shows a toast.
	 */
	private void loginPhone(String userid, String pwd) {
		FormEncodingBuilder form = new FormEncodingBuilder();
		form.add("1:service", "user");
		form.add("1:action", "loginByLoginId");
		form.add("1:loginId", userid);
		form.add("1:password", pwd);

		// the second request reuses the result of the first as its ks
		form.add("2:service", "user");
		form.add("2:action", "get");
		form.add("2:ks", "{1:result}");

		HttpUtil.postFormUrl(Const.HOST + "service=multirequest&action=null",
				form, new DefaultCallback(handler) {

					@Override
					public void onSuccess(String str) {
						if (str.startsWith("[")) {
							try {
								JSONArray ja2 = new JSONArray(str);
								Gson gson = new Gson();
								ErrorInfo info = gson.fromJson(
										ja2.getString(1), ErrorInfo.class);
								if (info.code == null) {
									try {
										JSONArray ja = new JSONArray(str);
										Config.ks = ja.getString(0);
										Config.userInfo = gson.fromJson(
												ja.getString(1), UserInfo.class);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									Config.isLogin = true;
									isLoginComplete = true;
									start();
								} else {
									anonymousLogin();
								}
							} catch (Exception e) {
								DialogUtil.toast(SplashActivity.this, "解析出错");
								e.printStackTrace();
								anonymousLogin();
							}
						} else {
							anonymousLogin();
						}
					}

					@Override
					public void onFailed(String code, String msg) {
						anonymousLogin();
						DialogUtil.toast(SplashActivity.this, msg);
					}

					@Override
					public void onException(String code, String msg) {
						anonymousLogin();
						DialogUtil.toast(SplashActivity.this, msg);
					}
				});
	}

	/**
	 * Logs in with fixed credentials. On success, only ks is set and Config.isLogin is left
	 * untouched.
	 */
	private void anonymousLogin() {
		FormEncodingBuilder form = new FormEncodingBuilder();
		form.add("loginId", "10000000000@app.example");
		form.add("password", "ANONYMOUS_PASSWORD");
		HttpUtil.postFormUrl(Const.HOST + "service=user&action=loginByLoginId",
				form, new DefaultCallback(new Handler()) {

					@Override
					public void onSuccess(String str) {
						isLoginComplete = true;
						// The reply is the ks as a JSON string, so its quotes are stripped, e.g.
						// "\"abc\"" becomes abc.
						Config.ks = str.replace("\"", "");
						start();
					}

					@Override
					public void onFailed(String code, String msg) {
						// There is no further fallback here. isLoginComplete is never set, so
						// start cannot proceed, and confirming the dialog finishes the activity.
						// The isFinish check keeps the dialog off a destroyed activity.
						if (!isFinish) {
							DialogUtil.showTipDialog(SplashActivity.this, msg
									+ ",应用将退出",
									new DialogUtil.OnConfirmListener() {

										@Override
										public void onConfirm(View v) {
											finish();
										}
									});
						}
					}

					@Override
					public void onException(String code, String msg) {
						if (!isFinish) {
							DialogUtil.showTipDialog(SplashActivity.this, msg
									+ ",应用将退出",
									new DialogUtil.OnConfirmListener() {

										@Override
										public void onConfirm(View v) {
											finish();
										}
									});
						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Late callbacks read this flag to avoid showing the exit dialog or opening MainActivity.
		isFinish = true;
	}
}
