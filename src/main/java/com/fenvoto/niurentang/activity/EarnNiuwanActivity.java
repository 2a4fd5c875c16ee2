/*
 * Shows the ways to earn rewards as pairs of text views, where the plain view is a tappable task
 * and its "2" twin marks it as done, and picks which of each pair is visible from the shared
 * Config.userInfo and stored ConfigUtil flags. onCreate binds the views and sets the sign-in state
 * once. onResume recomputes the profile, account-binding and invite-code states each time the
 * screen comes back to the front, so changes made on the screens it opens show up. Tapping the
 * sign-in task posts to the server, and on success or a duplicate sign-in it updates userInfo and
 * swaps the pair in place.
 */
package com.fenvoto.niurentang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.model.UserInfo;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.my.androidutils.ConfigUtil;
import com.my.androidutils.DialogUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EarnNiuwanActivity extends BaseActivity {
	/**
	 * Each pair holds an actionable view and a done view shown in its place; tvPubVideo2,
	 * tvNiuren2 and tvInvide2 are only looked up and never toggled.
	 */
	private TextView tvPubVideo, tvPubVideo2;
	private TextView tvSign, tvSign2;
	private TextView tvNiuren, tvNiuren2;
	private TextView tvInvide, tvInvide2;
	private TextView tvInvideCode, tvInvideCode2;
	private TextView tvInfo, tvInfo2;
	private TextView tvBindQQ, tvBindQQ2;
	private TextView tvBindWeixin, tvBindWeixin2;
	private TextView tvBindSina, tvBindSina2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_earn_niuwan);
		setBarTitle("赚牛丸");
		setRightText("牛丸帮助");
		initView();
	}

	@Override
	protected void onResume() {
		// Runs on every return to this screen, so a profile finished or an account bound on a
		// screen opened from here flips its pair without recreating the activity.
		super.onResume();
		// 完善个人信息
		if (isFinishInfo()) {
			tvInfo.setVisibility(View.GONE);
			tvInfo2.setVisibility(View.VISIBLE);
		} else {
			tvInfo2.setVisibility(View.GONE);
			tvInfo.setVisibility(View.VISIBLE);
			// The listener is attached only on this branch; initView does not set one for tvInfo
			// or the three binding views.
			tvInfo.setOnClickListener(this);
		}

		// 绑定QQ
		if (TextUtils.isEmpty(Config.userInfo.qq)) {
			tvBindQQ2.setVisibility(View.GONE);
			tvBindQQ.setVisibility(View.VISIBLE);
			tvBindQQ.setOnClickListener(this);
		} else {
			tvBindQQ.setVisibility(View.GONE);
			tvBindQQ2.setVisibility(View.VISIBLE);
		}

		// 绑定微信
		if (TextUtils.isEmpty(Config.userInfo.weixin)) {
			tvBindWeixin2.setVisibility(View.GONE);
			tvBindWeixin.setVisibility(View.VISIBLE);
			tvBindWeixin.setOnClickListener(this);
		} else {
			tvBindWeixin.setVisibility(View.GONE);
			tvBindWeixin2.setVisibility(View.VISIBLE);
		}

		// 绑定微博
		if (TextUtils.isEmpty(Config.userInfo.weibo)) {
			tvBindSina2.setVisibility(View.GONE);
			tvBindSina.setVisibility(View.VISIBLE);
			tvBindSina.setOnClickListener(this);
		} else {
			tvBindSina.setVisibility(View.GONE);
			tvBindSina2.setVisibility(View.VISIBLE);
		}

		// 填写邀请码
		if (ConfigUtil.get(Const.KEY_IS_FIRST_INPUT_INVITECODE, true)) {
			tvInvideCode2.setVisibility(View.GONE);
			tvInvideCode.setVisibility(View.VISIBLE);
			tvInvideCode.setOnClickListener(this);
		} else {
			tvInvideCode.setVisibility(View.GONE);
			tvInvideCode2.setVisibility(View.VISIBLE);
		}
	}

	private void initView() {
		tvPubVideo = (TextView) findViewById(R.id.tvPubVideo);
		tvPubVideo2 = (TextView) findViewById(R.id.tvPubVideo2);
		tvSign = (TextView) findViewById(R.id.tvSign);
		tvSign2 = (TextView) findViewById(R.id.tvSign2);
		tvNiuren = (TextView) findViewById(R.id.tvNiuren);
		tvNiuren2 = (TextView) findViewById(R.id.tvNiuren2);
		tvInvide = (TextView) findViewById(R.id.tvInvide);
		tvInvideCode = (TextView) findViewById(R.id.tvInvideCode);
		tvInfo = (TextView) findViewById(R.id.tvInfo);
		tvBindQQ = (TextView) findViewById(R.id.tvBindQQ);
		tvBindWeixin = (TextView) findViewById(R.id.tvBindWeixin);
		tvBindSina = (TextView) findViewById(R.id.tvBindSina);

		tvInvide2 = (TextView) findViewById(R.id.tvInvide2);
		tvInvideCode2 = (TextView) findViewById(R.id.tvInvideCode2);
		tvInfo2 = (TextView) findViewById(R.id.tvInfo2);
		tvBindQQ2 = (TextView) findViewById(R.id.tvBindQQ2);
		tvBindWeixin2 = (TextView) findViewById(R.id.tvBindWeixin2);
		tvBindSina2 = (TextView) findViewById(R.id.tvBindSina2);

		// tvInvideCode gets a listener here as well as in onResume; the listeners for tvInfo and
		// the three binding views are set only in onResume.
		tvInvideCode.setOnClickListener(this);
		tvInvide.setOnClickListener(this);
		tvNiuren.setOnClickListener(this);
		tvPubVideo.setOnClickListener(this);
		tvSign.setOnClickListener(this);

		// signinedAt is in seconds, so it is scaled to milliseconds for Date, e.g. 86400 becomes
		// 86 400 000; zero means no sign-in was recorded, so the task is offered.
		long lastMS = Config.userInfo.signinedAt * 1000;
		if (lastMS == 0) {
			tvSign.setVisibility(View.VISIBLE);
			tvSign2.setVisibility(View.GONE);
		} else {
			final Date lastDay = new Date(lastMS);
			Date today = new Date();
			// Signed in today means the same calendar year, month and day in the device's default
			// time zone; any other day re-offers the task. This runs only from onCreate, so a day
			// change while the screen stays open is not picked up.
			if (today.getYear() == lastDay.getYear() && today.getMonth() == lastDay.getMonth()
					&& today.getDate() == lastDay.getDate()) {
				tvSign.setVisibility(View.GONE);
				tvSign2.setVisibility(View.VISIBLE);
			} else {
				tvSign.setVisibility(View.VISIBLE);
				tvSign2.setVisibility(View.GONE);
			}
		}
	}

	// 判断个人信息是否填写完整
	private boolean isFinishInfo() {
		// A nonzero profileStatus settles the check at once; otherwise the locally cached flag is
		// tried before the fields are inspected.
		if (Config.userInfo.profileStatus != 0) {
			return true;
		}
		boolean isFinish = ConfigUtil.get(Const.KEY_IS_FINISH_PERSONAL_INFO, false);
		if (isFinish) {
			return true;
		}
		UserInfo userInfo = Config.userInfo;
		// All six fields must be set: non-empty strings, plus a nonzero gender and birth date.
		// Once they are, the flag is saved so later calls return true without rechecking, and
		// nothing here ever clears it.
		if (!TextUtils.isEmpty(userInfo.screenName) && !TextUtils.isEmpty(userInfo.city)
				&& !TextUtils.isEmpty(userInfo.signature) && userInfo.gender != 0 && userInfo.dateOfBirth != 0
				&& !TextUtils.isEmpty(userInfo.thumbnailUrl)) {
			ConfigUtil.set(Const.KEY_IS_FINISH_PERSONAL_INFO, true);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvRight:
			startActivity(new Intent(this, NiuwanHelpActivity.class));
			break;

		case R.id.tvSign:
			toSign();
			break;

		case R.id.tvPubVideo:
			startActivity(new Intent(this, MediaRecorderActivity.class));
			break;

		case R.id.tvNiuren:
			startActivity(new Intent(this, ApplyNiurenActivity.class));
			break;

		case R.id.tvInvide:
			startActivity(new Intent(this, InviteActivity.class));
			break;

		case R.id.tvInvideCode:
			startActivity(new Intent(this, InputInvideCodeActivity.class));
			break;

		case R.id.tvInfo:
			startActivity(new Intent(this, PersonalInfoActivity.class));
			break;

		// All three binding tasks open the same settings screen, and onResume reflects any new
		// binding on return.
		case R.id.tvBindQQ:
			startActivity(new Intent(this, SettingActivity.class));
			break;

		case R.id.tvBindWeixin:
			startActivity(new Intent(this, SettingActivity.class));
			break;

		case R.id.tvBindSina:
			startActivity(new Intent(this, SettingActivity.class));
			break;

		default:
			break;
		}
		// The base handler runs after every click, including those handled above.
		super.onClick(v);
	}

	private void toSign() {
		// The sign-in request sends no form fields.
		Map<String, String> map = new HashMap<>();
		HttpUtil.postForm("service=user&action=signin", map, new DefaultCallback() {
			@Override
			public void onSuccess(String result) {
				// The response body, with its double quotes stripped, replaces the shared
				// Config.ks value.
				Config.ks = result.replace("\"", "");
				ConfigUtil.set(Const.KEY_LAST_SIGN_DATE, new Date().getTime());
				// The time is stored in milliseconds in ConfigUtil but in seconds on userInfo,
				// matching the scaling initView reads back.
				Config.userInfo.signinedAt = new Date().getTime() / 1000;
				tvSign.setVisibility(View.GONE);
				tvSign2.setVisibility(View.VISIBLE);
				Config.userInfo.unread = "1";
			}

			@Override
			public void onFailed(String code, String message) {
				DialogUtil.toast(EarnNiuwanActivity.this, message);
				// A duplicate sign-in is treated as already signed today, so the same local time
				// and view swap as on success are applied, while Config.ks and unread are left
				// unchanged.
				if ("DUPLICATE_SIGN_IN".equals(code)) {
					ConfigUtil.set(Const.KEY_LAST_SIGN_DATE, new Date().getTime());
					Config.userInfo.signinedAt = new Date().getTime() / 1000;
					tvSign.setVisibility(View.GONE);
					tvSign2.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onException(String code, String message) {
				// Only the message is shown, and the sign-in task stays visible so it can be
				// tapped again.
				DialogUtil.toast(EarnNiuwanActivity.this, message);
			}
		});
	}

}
