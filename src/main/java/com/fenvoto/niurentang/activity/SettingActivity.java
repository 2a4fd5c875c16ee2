/*
 * Settings screen that shows the app version, the bound or unbound state of QQ, WeChat and Weibo
 * accounts, a Wi-Fi autoplay switch and the image cache size, all read from the shared Config
 * state. Binding runs from a bind tap or an opened switch through doAuth, the Umeng OAuth callback
 * umAuthListener and bind, which posts a user update and then writes the new id into
 * Config.userInfo. Unbinding runs from a closed switch through a confirm dialog, removeAuth,
 * umRemoveListener and unBind, which posts the same update with that field blanked. The Wi-Fi flag
 * changes only in memory until onDestroy saves it, and activity results are passed to Umeng so its
 * callbacks can fire.
 */
package com.fenvoto.niurentang.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvoto.niurentang.App;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.model.UserInfo;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.FileUtil;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.fenvoto.niurentang.widget.SlideSwitch;
import com.my.androidutils.CommonUtils;
import com.my.androidutils.ConfigUtil;
import com.my.androidutils.DialogUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * @Filename SettingActivity.java
 * @TODO 设置
 */
public class SettingActivity extends BaseActivity implements SlideSwitch.SlideListener {
	private TextView tvVersion, tvCache;
	private TextView tvQQ, tvWeixin, tvSina;
	/**
	 * Each platform has a pair of views: the plain one is shown while unbound and is the only one
	 * with a click listener; the "2" one is shown once bound. switchButton keeps exactly one of
	 * each pair visible.
	 */
	private TextView tvBindQQ, tvBindQQ2, tvBindWeixin, tvBindWeixin2, tvBindSina, tvBindSina2;
	private SlideSwitch switchWifi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, because every findViewById there reads from it.
		setContentView(R.layout.act_setting);
		setBarTitle("设置");
		initView();
	}

	private void initView() {
		tvVersion = (TextView) findViewById(R.id.tvVersion);
		tvQQ = (TextView) findViewById(R.id.tvQQ);
		tvWeixin = (TextView) findViewById(R.id.tvWeixin);
		tvSina = (TextView) findViewById(R.id.tvSina);
		tvBindQQ = (TextView) findViewById(R.id.tvBindQQ);
		tvBindQQ2 = (TextView) findViewById(R.id.tvBindQQ2);
		tvBindSina = (TextView) findViewById(R.id.tvBindSina);
		tvBindSina2 = (TextView) findViewById(R.id.tvBindSina2);
		tvBindWeixin = (TextView) findViewById(R.id.tvBindWeixin);
		tvBindWeixin2 = (TextView) findViewById(R.id.tvBindWeixin2);
		switchWifi = (SlideSwitch) findViewById(R.id.switchWifi);
		LinearLayout llClear = (LinearLayout) findViewById(R.id.llClear);
		LinearLayout llFeedback = (LinearLayout) findViewById(R.id.llFeedback);
		LinearLayout llScore = (LinearLayout) findViewById(R.id.llScore);
		LinearLayout llClause = (LinearLayout) findViewById(R.id.llClause);
		TextView tvLogout = (TextView) findViewById(R.id.tvLogout);

		tvCache = (TextView) findViewById(R.id.tvCache);

		// The version name gets a "V" prefix, so "1.2.0" shows as "V1.2.0".
		tvVersion.setText("V" + CommonUtils.getVersionName(this));

		// An empty or null stored id counts as unbound. The three blocks set the status text and
		// the visible half of each view pair in the same way.
		if (TextUtils.isEmpty(Config.userInfo.qq)) {
			tvQQ.setText("未绑定");
			tvBindQQ.setVisibility(View.VISIBLE);
			tvBindQQ2.setVisibility(View.GONE);
		} else {
			tvQQ.setText("已绑定");
			tvBindQQ.setVisibility(View.GONE);
			tvBindQQ2.setVisibility(View.VISIBLE);
		}
		if (TextUtils.isEmpty(Config.userInfo.weibo)) {
			tvSina.setText("未绑定");
			tvBindSina.setVisibility(View.VISIBLE);
			tvBindSina2.setVisibility(View.GONE);
		} else {
			tvSina.setText("已绑定");
			tvBindSina.setVisibility(View.GONE);
			tvBindSina2.setVisibility(View.VISIBLE);
		}
		if (TextUtils.isEmpty(Config.userInfo.weixin)) {
			tvWeixin.setText("未绑定");
			tvBindWeixin.setVisibility(View.VISIBLE);
			tvBindWeixin2.setVisibility(View.GONE);
		} else {
			tvWeixin.setText("已绑定");
			tvBindWeixin.setVisibility(View.GONE);
			tvBindWeixin2.setVisibility(View.VISIBLE);
		}

		switchWifi.setState(Config.autoPlayInWifi);

		// Converts the image directory size from bytes. It is shown in KB below 1 MB and in MB
		// otherwise. For 512000 bytes, 500 KB is about 0.49 MB, so it shows "500.00k". For 3145728
		// bytes it is 3 MB, so it shows "3.00M". For 0 bytes it shows "0M". The "#.00" pattern
		// drops the leading zero, so 512 bytes gives ".50k".
		long size = FileUtil.getDirSize(Config.getImageDir());
		double dSize = size;
		DecimalFormat dFormat = new DecimalFormat("#.00");
		String dSize1 = dFormat.format(dSize / 1024.00 % 1024.00);
		String dSize2 = dFormat.format(dSize / 1024.00 / 1024.00);
		// The KB branch runs only below 1 MB, so the "% 1024" in dSize1 never changes what is
		// shown.
		if (dSize / 1024.00 / 1024.00 == 0.00) {
			tvCache.setText("0M");
		} else if (0.00 < dSize / 1024.00 / 1024.00 && dSize / 1024.00 / 1024.00 < 1.00) {
			tvCache.setText(dSize1 + "k");
		} else {
			tvCache.setText(dSize2 + "M");
		}

		llClear.setOnClickListener(this);
		llFeedback.setOnClickListener(this);
		llScore.setOnClickListener(this);
		llClause.setOnClickListener(this);
		tvLogout.setOnClickListener(this);
		tvBindQQ.setOnClickListener(this);
		tvBindSina.setOnClickListener(this);
		tvBindWeixin.setOnClickListener(this);
		switchWifi.setSlideListener(this);

	}

	private void bind(final SHARE_MEDIA type, final String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user:objectType", "KalturaUser");
		params.put("user:weibo", Config.userInfo.weibo);
		params.put("user:qq", Config.userInfo.qq);
		params.put("user:weixin", Config.userInfo.weixin);
		params.put("user:signature", Config.userInfo.signature);
		switch (type) {
		case SINA:
			params.put("user:weibo", id + "@weibo.com");
			break;
		case QQ:
			params.put("user:qq", id + "@qq.com");
			break;
		case WEIXIN:
			params.put("user:weixin", id + "@wechat.com");
			break;

		default:
			break;
		}
		HttpUtil.postForm("service=user&action=update", params, new DefaultCallback(handler) {

			@Override
			public void onSuccess(String response) {
				// The local copy keeps the value sent to the server, suffix included, so later
				// updates resend it unchanged.
				switch (type) {
				case SINA:
					Config.userInfo.weibo = id + "@weibo.com";
					tvSina.setText("已绑定");
					break;
				case QQ:
					Config.userInfo.qq = id + "@qq.com";
					tvQQ.setText("已绑定");
					break;
				case WEIXIN:
					Config.userInfo.weixin = id + "@wechat.com";
					tvWeixin.setText("已绑定");
					break;
				default:
					break;
				}
			}

			@Override
			public void onFailed(String code, String msg) {
				// Failure and exception only show the server message, and Config.userInfo keeps
				// its old value.
				DialogUtil.toast(SettingActivity.this, msg);
			}

			@Override
			public void onException(String code, String msg) {
				DialogUtil.toast(SettingActivity.this, msg);
			}
		});
	}

	/**
	 * Mirrors bind: all current fields are sent, with the chosen platform's field set to an empty
	 * string.
	 */
	private void unBind(final SHARE_MEDIA type) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user:objectType", "KalturaUser");
		params.put("user:weibo", Config.userInfo.weibo);
		params.put("user:qq", Config.userInfo.qq);
		params.put("user:weixin", Config.userInfo.weixin);
		params.put("user:signature", Config.userInfo.signature);
		switch (type) {
		case SINA:
			params.put("user:weibo", "");
			break;
		case QQ:
			params.put("user:qq", "");
			break;
		case WEIXIN:
			params.put("user:weixin", "");
			break;

		default:
			break;
		}
		HttpUtil.postForm("service=user&action=update", params, new DefaultCallback(handler) {

			@Override
			public void onSuccess(String response) {
				// The status text changes only after the server accepts. Then both the in-memory
				// id and the stored platform id key are cleared, so an unbind also drops the saved
				// login id for that platform.
				switch (type) {
				case SINA:
					tvSina.setText("未绑定");
					break;
				case QQ:
					tvQQ.setText("未绑定");
					break;
				case WEIXIN:
					tvWeixin.setText("未绑定");
					break;
				default:
					break;
				}

				switch (type) {
				case SINA:
					Config.userInfo.weibo = "";
					ConfigUtil.set(Const.KEY_SINA_ID, "");
					break;
				case QQ:
					Config.userInfo.qq = "";
					ConfigUtil.set(Const.KEY_QQ_ID, "");
					break;
				case WEIXIN:
					Config.userInfo.weixin = "";
					ConfigUtil.set(Const.KEY_WEIXIN_ID, "");
					break;
				default:
					break;
				}
			}

			@Override
			public void onFailed(String code, String msg) {
				DialogUtil.toast(SettingActivity.this, msg);
			}

			@Override
			public void onException(String code, String msg) {
				DialogUtil.toast(SettingActivity.this, msg);
			}
		});
	}

	/**
	 * On success the bound view is shown before the network call starts. Weibo's id comes from the
	 * "uid" entry and every other platform's from "openid". If that entry is missing, nothing is
	 * posted. Error and cancel bring back the unbound bind entry.
	 */
	private UMAuthListener umAuthListener = new UMAuthListener() {
		@Override
		public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
			switchButton(platform, false);
			if (platform == SHARE_MEDIA.SINA) {
				if (data != null && data.get("uid") != null) {
					System.out.println(data.toString());
					bind(platform, data.get("uid"));
				}
			} else {
				if (data != null && data.get("openid") != null) {
					System.out.println(data.toString());
					bind(platform, data.get("openid"));
				}
			}

		}

		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			DialogUtil.toast(SettingActivity.this, "授权失败");
			switchButton(platform, true);
		}

		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			switchButton(platform, true);
		}
	};

	/** 获取授权 */
	private void doAuth(final SHARE_MEDIA type) {
		UMShareAPI.get(this).doOauthVerify(this, type, umAuthListener);
	}

	/**
	 * When isOpen is true the unbound entry (tvBindX) is shown and the bound view hidden; when
	 * false it is the reverse. For example, switchButton(QQ, false) shows tvBindQQ2.
	 */
	private void switchButton(SHARE_MEDIA type, boolean isOpen) {
		if (isOpen) {
			switch (type) {
			case SINA:
				tvBindSina.setVisibility(View.VISIBLE);
				tvBindSina2.setVisibility(View.GONE);
				break;
			case QQ:
				tvBindQQ.setVisibility(View.VISIBLE);
				tvBindQQ2.setVisibility(View.GONE);
				break;
			case WEIXIN:
				tvBindWeixin.setVisibility(View.VISIBLE);
				tvBindWeixin2.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		} else {
			switch (type) {
			case SINA:
				tvBindSina.setVisibility(View.GONE);
				tvBindSina2.setVisibility(View.VISIBLE);
				break;
			case QQ:
				tvBindQQ.setVisibility(View.GONE);
				tvBindQQ2.setVisibility(View.VISIBLE);
				break;
			case WEIXIN:
				tvBindWeixin.setVisibility(View.GONE);
				tvBindWeixin2.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Completion calls unBind whatever data the SDK returns. Error or cancel puts back the bound
	 * view, since the account is still linked.
	 */
	private UMAuthListener umRemoveListener = new UMAuthListener() {
		@Override
		public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
			unBind(platform);
		}

		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			DialogUtil.toast(SettingActivity.this, "取消授权失败");
			switchButton(platform, false);
		}

		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			switchButton(platform, false);
		}
	};

	/** 取消获取授权 */
	private void removeAuth(final SHARE_MEDIA type) {
		UMShareAPI.get(this).deleteOauth(this, type, umRemoveListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tvBindQQ:
			doAuth(SHARE_MEDIA.QQ);
			break;

		case R.id.tvBindWeixin:
			doAuth(SHARE_MEDIA.WEIXIN);
			break;

		case R.id.tvBindSina:
			doAuth(SHARE_MEDIA.SINA);
			break;
		case R.id.llClear:
			// The whole image directory is removed and then recreated if absent, so later cache
			// writes still have a folder. mkdir creates only the last path level. The label is set
			// to "0M" directly rather than measured again.
			FileUtil.deleteDir(Config.getImageDir().getAbsolutePath());
			File imgDir = Config.getImageDir();
			if (!imgDir.exists()) {
				imgDir.mkdir();
			}
			tvCache.setText("0M");
			break;
		case R.id.llFeedback:
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case R.id.llScore:
			// Opens the app's own store page through the market scheme, built from the running
			// package name.
			String mAddress = "market://details?id=" + getPackageName();

			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse(mAddress));
			startActivity(marketIntent);
			break;
		case R.id.llClause:
			// The terms page is a bundled asset, passed to WebViewActivity as the "url" extra with
			// a "title" extra.
			startActivity(new Intent(this, WebViewActivity.class).putExtra("title", "服务条款").putExtra("url", "file:///android_asset/clause.htm"));
			break;
		case R.id.tvLogout:
			// After this point Config.userInfo is empty, the stored password is cleared and a saved
			// third-party login is forgotten. The screen closes and the main screen goes to tab 0.
			Config.isLogin = false;
			Config.userInfo = new UserInfo();
			ConfigUtil.set(Const.KEY_PASSWORD, "");
			// A stored login type of 0 is kept; any other value, including a missing one read as
			// -1, is reset to -1.
			if (ConfigUtil.get(Const.KEY_LOGIN_TYPE, -1) != 0)
				ConfigUtil.set(Const.KEY_LOGIN_TYPE, -1);
			finish();
			App.main.switchTab(0);
			break;

		default:
			break;
		}
		// Every click, including logout after finish(), is also passed to BaseActivity's onClick
		// after this screen's own handling.
		super.onClick(v);
	}

	/**
	 * SlideSwitch callback for the on position. The social switches start OAuth, while the Wi-Fi
	 * switch only sets the in-memory flag.
	 */
	@Override
	public void open(View v) {
		switch (v.getId()) {

		case R.id.switchQQ:
			doAuth(SHARE_MEDIA.QQ);
			break;

		case R.id.switchWeixin:
			doAuth(SHARE_MEDIA.WEIXIN);
			break;

		case R.id.switchSina:
			doAuth(SHARE_MEDIA.SINA);
			break;
		case R.id.switchWifi:
			Config.autoPlayInWifi = true;
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The Wi-Fi autoplay choice is saved only here, once per screen, from whatever
		// Config.autoPlayInWifi holds at destroy time.
		ConfigUtil.set(Const.KEY_AUTO_PLAY_WIFI, Config.autoPlayInWifi);
	}

	/**
	 * SlideSwitch callback for the off position. The Wi-Fi switch turns off at once. Any other
	 * switch asks for confirmation first, and "点错了" closes the dialog without calling removeAuth.
	 * The final View is captured so onConfirm can tell which platform to unbind.
	 */
	@Override
	public void close(final View v) {
		if (v.getId() == R.id.switchWifi) {
			Config.autoPlayInWifi = false;
		} else {
			DialogUtil.showTipDialogWithCancel(this, "确定取消绑定？", "确定", "点错了", new DialogUtil.OnConfirmListener() {

				@Override
				public void onConfirm(View view) {
					switch (v.getId()) {

					case R.id.switchQQ:
						removeAuth(SHARE_MEDIA.QQ);
						break;

					case R.id.switchWeixin:
						removeAuth(SHARE_MEDIA.WEIXIN);
						break;

					case R.id.switchSina:
						removeAuth(SHARE_MEDIA.SINA);
						break;
					}

				}

				@Override
				public void onCancel(View view) {
				}
			});
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to UMShareAPI so the doOauthVerify flows started here can report back
		// to umAuthListener.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

}
