/*
 * Shows a login dialog offering QQ, WeChat, Weibo or phone login. A social button asks the Umeng
 * share API for the platform's user info, and falls back to an OAuth verify when no account id
 * comes back. The id then goes to loginOther, which posts a two-step multirequest that looks the
 * user up and fetches the profile. On success the session key and user info go into static Config
 * fields and ConfigUtil, the callback fires and the dialog closes. An unbound account instead goes
 * to toBind, which reads the platform profile again and opens the profile-completion screen.
 */
package com.fenvoto.niurentang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.model.ErrorInfo;
import com.fenvoto.niurentang.model.UserInfo;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.my.androidutils.ConfigUtil;
import com.my.androidutils.DialogUtil;
import com.squareup.okhttp.FormEncodingBuilder;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class LoginDialog extends Dialog implements View.OnClickListener {
	
	/**
	 * Obtained once in init from the hosting activity; both listeners and toBind go through this
	 * instance.
	 */
	public UMShareAPI mShareAPI;
	private Activity context;
	/**
	 * Assigned by each social-login click and dismissed by the listener and HTTP outcomes; it
	 * stays null until a social button is tapped.
	 */
	private Dialog loading;
	/**
	 * Created in init on the constructing thread and handed to each DefaultCallback built in
	 * loginOther.
	 */
	private Handler handler;
	
	private LoginCallback callback;
	/**
	 * Fired after a social login succeeds, just before the dialog dismisses itself.
	 */
	public static interface LoginCallback{
		void onSuccess();
	}
	
	public LoginDialog(Activity context, LoginCallback callback) {
		super(context);
		this.context = context;
		this.callback = callback;
		init();
	}
	
	/**
	 * Replaces the callback given to the constructor; null is allowed because onSuccess checks for
	 * it.
	 */
	public void setLoginCallback(LoginCallback callback){
		this.callback = callback;
	}

	private void init() {
		mShareAPI = UMShareAPI.get(context);
		handler = new Handler();
		View view = View.inflate(context, R.layout.dialog_login, null);
		ImageView ivClose = (ImageView) view.findViewById(R.id.ivClose);
		LinearLayout llQQLogin = (LinearLayout) view.findViewById(R.id.llQQLogin);
		LinearLayout llWeixinLogin = (LinearLayout) view.findViewById(R.id.llWeixinLogin);
		LinearLayout llSinaLogin = (LinearLayout) view.findViewById(R.id.llSinaLogin);
		TextView tvPhoneLogin = (TextView) view.findViewById(R.id.tvPhoneLogin);
		ivClose.setOnClickListener(this);
		llQQLogin.setOnClickListener(this);
		llWeixinLogin.setOnClickListener(this);
		llSinaLogin.setOnClickListener(this);
		tvPhoneLogin.setOnClickListener(this);
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(view);
		this.setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// The width is 90% of the screen, so a 1080 px wide display gives a 972 px dialog.
		attrs.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9);
		getWindow().setAttributes(attrs);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivClose:
			this.dismiss();
			break;
		case R.id.tvPhoneLogin:
			// Phone login goes to LoginActivity with request code 100, and the dialog stays open
			// while it runs.
			context.startActivityForResult(new Intent(context, LoginActivity.class), 100);
			break;
		case R.id.llQQLogin:
			// ACCOUNT_TYPE codes are 1 for QQ, 2 for Weibo and 3 for WeChat, the same values
			// loginOther assigns.
			mShareAPI.getPlatformInfo(context, SHARE_MEDIA.QQ, umInfoListener);
			loading = DialogUtil.showLoadingDialog(context, "正在登录...");
			Config.ACCOUNT_TYPE = 1;
			break;
		case R.id.llWeixinLogin:
			mShareAPI.getPlatformInfo(context, SHARE_MEDIA.WEIXIN, umInfoListener);
			loading = DialogUtil.showLoadingDialog(context, "正在登录...");
			Config.ACCOUNT_TYPE = 3;
			break;
		case R.id.llSinaLogin:
			mShareAPI.getPlatformInfo(context, SHARE_MEDIA.SINA, umInfoListener);
			loading = DialogUtil.showLoadingDialog(context, "正在登录...");
			Config.ACCOUNT_TYPE = 2;
			break;
		}
	}
	
	private UMAuthListener umInfoListener = new UMAuthListener() {
		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			loading.dismiss();
		}
		
		@Override
		public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
			loading.dismiss();
			// Weibo identifies users by uid and the others by openid; a missing id starts an OAuth
			// verify, and its listener then calls loginOther.
			if(platform == SHARE_MEDIA.SINA){
				if(data == null || data.get("uid") == null){
					mShareAPI.doOauthVerify(context, platform, umAuthListener);
					return;
				}
				loginOther(data.get("uid"), platform);
			}else{
				if(data == null || data.get("openid") == null){
					mShareAPI.doOauthVerify(context, platform, umAuthListener);
					return;
				}
				loginOther(data.get("openid"), platform);
			}
		}
		
		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			// An info error also falls back to OAuth verify instead of giving up.
			mShareAPI.doOauthVerify(context, platform, umAuthListener);
			loading.dismiss();
		}
	};
	private UMAuthListener umAuthListener = new UMAuthListener() {
		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			loading.dismiss();
		}
		
		@Override
		public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
			loading.dismiss();
			// Reads the same key that umInfoListener checks: uid for Weibo, openid otherwise.
			loginOther(data.get(platform == SHARE_MEDIA.SINA ? "uid" : "openid"), platform);
		}
		
		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			loading.dismiss();
		}
	};
	
	private void loginOther(String accountId, SHARE_MEDIA type){
		String email = "";
		switch (type) {
		case SINA:
			Config.ACCOUNT_TYPE = 2;
			email = "@weibo.com";
			break;
		case QQ:
			Config.ACCOUNT_TYPE = 1;
			email = "@qq.com";
			break;
		case WEIXIN:
			Config.ACCOUNT_TYPE = 3;
			email = "@wechat.com";
			break;
		}
		Config.openId = accountId;
		String userId = accountId + email;
		FormEncodingBuilder form = new FormEncodingBuilder();
		// Request 1 looks the user up by login id, and request 2 reads the user with ks taken from
		// request 1 through the {1:result} reference. The response array therefore holds the ks at
		// index 0 and the user at index 1.
		form.add("1:service", "user");
		form.add("1:action", "getByLoginId");
		form.add("1:loginId", userId);
		form.add("2:service", "user");
		form.add("2:action", "get");
		form.add("2:ks", "{1:result}");
		HttpUtil.postFormUrl(Const.HOST + "service=multirequest&action=null", form, new DefaultCallback(handler){
			@Override
			public void onSuccess(String response) {
				loading.dismiss();
				// Only an array response is handled; any other body leaves the dialog open with no
				// message.
				if(response.startsWith("[")){
					try {
						JSONArray ja = new JSONArray(response);
						// Element 1 is parsed as ErrorInfo first, and a null code is taken to mean
						// it holds a user record.
						ErrorInfo error = new Gson().fromJson(ja.getString(1), ErrorInfo.class);
						if(error.code == null){
							try {
								ja = new JSONArray(response);
								Config.ks = ja.getString(0);
								Config.userInfo = new Gson().fromJson(ja.getString(1), UserInfo.class);
								Config.openId = accountId;
								// Persists the platform id as the user id with an empty password,
								// along with the login type and the three linked platform ids from
								// the profile.
								ConfigUtil.set(Const.KEY_USER_ID, accountId);
								ConfigUtil.set(Const.KEY_PASSWORD, "");
								ConfigUtil.set(Const.KEY_LOGIN_TYPE, Config.ACCOUNT_TYPE);
								ConfigUtil.set(Const.KEY_SINA_ID, Config.userInfo.weibo);
								ConfigUtil.set(Const.KEY_WEIXIN_ID, Config.userInfo.weixin);
								ConfigUtil.set(Const.KEY_QQ_ID, Config.userInfo.qq);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							// Runs after the inner try whether or not its parse succeeded.
							Config.isLogin = true;
							DialogUtil.toast(context, "登录成功");
							if(callback != null){
								callback.onSuccess();
							}
							LoginDialog.this.dismiss();
						}else if(Const.ACCOUNT_NOT_BOUND.equals(error.code)){
							toBind(type);
						}else if("INVALID_USER_ID".equals(error.code)){
							toBind(type);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
			
			@Override
			public void onFailed(String code, String msg) {
				loading.dismiss();
				// Only the unbound code is acted on; other failures just close the loading dialog.
				if(Const.ACCOUNT_NOT_BOUND.equals(code)){
					toBind(type);
				}
			}
			
			@Override
			public void onException(String code, String msg) {
				loading.dismiss();
				DialogUtil.toast(context, msg);
			}
		});
	}
	
	/**
	 * Fetches the platform profile again to prefill the completion screen, which opens with
	 * request code 101 and TYPE_VERIFY_PHONE. An error or a cancel does nothing.
	 */
	private void toBind(SHARE_MEDIA type){
		mShareAPI.getPlatformInfo(context, type, new UMAuthListener() {
			@Override
			public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			}
			
			@Override
			public void onComplete(SHARE_MEDIA type, int action, final Map<String, String> data) {
				String name = "";
				String headUrl = "";
				String gender = "";
				String addr = "";
				switch (type) {
				case SINA:
					name = data.get("screen_name");
					headUrl = data.get("profile_image_url");
					// Weibo and WeChat report gender as "1" for male and everything else is mapped
					// to female; QQ's value is passed through as given.
					if("1".equals(data.get("gender"))){
						gender = "男";
					}else{
						gender = "女";
					}
					addr = data.get("location");
					break;
				case QQ:
					name = data.get("screen_name");
					headUrl = data.get("profile_image_url");
					gender = data.get("gender");
					// Joins province and city with a space; Java string concatenation writes a
					// missing part as "null".
					addr = data.get("province") + " " + data.get("city");
					break;
				case WEIXIN:
					name = data.get("nickname");
					headUrl = data.get("headimgurl");
					if("1".equals(data.get("sex"))){
						gender = "男";
					}else{
						gender = "女";
					}
					addr = data.get("province") + " " + data.get("city");
					break;
				}
				
				context.startActivityForResult(new Intent(context, FinishPersonalInfoActivity.class)
				.putExtra("type", FinishPersonalInfoActivity.TYPE_VERIFY_PHONE)
				.putExtra("name", name)
				.putExtra("head", headUrl)
				.putExtra("gender", gender)
				.putExtra("addr", addr), 101);
			}
			
			@Override
			public void onCancel(SHARE_MEDIA platform, int action) {
			}
		});
	}
	
}
