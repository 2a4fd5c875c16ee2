/*
 * Shows the user's profile page and sends its entries on to other screens. Each onResume redraws
 * the name, avatar, counters and badges from the shared Config.userInfo and Config.isLogin. The
 * same redraw runs when a login finishes, whether through the dialog callback, an activity result
 * or the third-party lookup in loginThird. While logged out, every entry except niuwan first asks
 * for login. A broadcast receiver, registered in onCreate and removed in onDestroy, keeps the
 * draft badge current, and the niuren entry asks the server for the application state and opens
 * the matching apply or edit screen.
 */
package com.fenvoto.niurentang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.common.DraftDao;
import com.fenvoto.niurentang.model.ErrorInfo;
import com.fenvoto.niurentang.model.UserInfo;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.my.androidutils.DialogUtil;
import com.my.androidutils.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.okhttp.FormEncodingBuilder;
import com.umeng.socialize.UMShareAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MeActivity extends Activity implements View.OnClickListener {
	private LinearLayout llRoot;
	private ImageView ivHead;
	private ImageView ivTag;
	private TextView tvName;
	private ImageView ivGender;
	private TextView tvSign;
	private TextView tvUnreadMsg;
	private TextView tvUnreadDraft;
	private TextView tvNiuwanNum;
	private TextView tvVideoNum;
	/**
	 * Created on the first tap made while logged out, then reused; refreshInfo dismisses it once
	 * login is detected.
	 */
	private LoginDialog dlgLogin;
	/**
	 * Shown before the niuren status request and dismissed in every callback of that request.
	 */
	private Dialog loadingDialog;
	private Dialog dialog;
	private MyReceiver receiver;// 监听编辑情况
	/**
	 * Avatar options: the default head drawable stands in while loading, for an empty URL and on
	 * failure, and loaded images are cached in memory and on disk.
	 */
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		// The receiver stays registered until onDestroy, so draft changes update the badge even
		// while this page is not in front.
		registReceiver();
		loadingDialog = DialogUtil.getLoadingDialog(this, "");
		// ImageLoader 参数
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading()
				.showImageForEmptyUri(R.drawable.head).showImageOnFail(R.drawable.head)
				.showImageOnLoading(R.drawable.head).cacheOnDisk(true).cacheInMemory(true).build();
	}

	private void initView() {
		setContentView(R.layout.act_me);

		llRoot = (LinearLayout) findViewById(R.id.llRoot);

		RelativeLayout rlHead = (RelativeLayout) findViewById(R.id.rlHead);
		TextView tvBarTitle = (TextView) findViewById(R.id.tvBarTitle);
		TextView tvRight = (TextView) findViewById(R.id.tvRight);
		ivHead = (ImageView) findViewById(R.id.ivHead);
		ivTag = (ImageView) findViewById(R.id.ivTag);
		tvName = (TextView) findViewById(R.id.tvName);
		ivGender = (ImageView) findViewById(R.id.ivGender);
		tvSign = (TextView) findViewById(R.id.tvSign);
		tvVideoNum = (TextView) findViewById(R.id.tvVideoNum);
		TextView tvVideo = (TextView) findViewById(R.id.tvVideo);
		tvNiuwanNum = (TextView) findViewById(R.id.tvNiuwanNum);
		TextView tvNiuwan = (TextView) findViewById(R.id.tvNiuwan);
		LinearLayout llVideo = (LinearLayout) findViewById(R.id.llVideo);
		LinearLayout llNiuwan = (LinearLayout) findViewById(R.id.llNiuwan);

		LinearLayout llInvide = (LinearLayout) findViewById(R.id.llInvide);
		LinearLayout llMsg = (LinearLayout) findViewById(R.id.llMsg);
		tvUnreadMsg = (TextView) findViewById(R.id.tvUnreadMsg);
		LinearLayout llStore = (LinearLayout) findViewById(R.id.llStore);
		LinearLayout llDraft = (LinearLayout) findViewById(R.id.llDraft);
		tvUnreadDraft = (TextView) findViewById(R.id.tvUnreadDraft);
		LinearLayout llNiuren = (LinearLayout) findViewById(R.id.llNiuren);

		rlHead.setOnClickListener(this);
		llInvide.setOnClickListener(this);
		llMsg.setOnClickListener(this);
		llStore.setOnClickListener(this);
		llDraft.setOnClickListener(this);
		llNiuren.setOnClickListener(this);
		llVideo.setOnClickListener(this);
		llNiuwan.setOnClickListener(this);
		tvRight.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this page, so changes to Config.userInfo made while another
		// screen was in front are shown.
		refreshInfo();
	}

	/**
	 * 登录后刷新用户信息
	 */
	@SuppressWarnings("deprecation")
	private void refreshInfo() {
		// Both counters are filled from Config.userInfo whether or not the user is logged in.
		tvVideoNum.setText(Config.userInfo.entries);
		tvNiuwanNum.setText(Config.userInfo.balance + "");
		if (Config.isLogin) {
			if (dlgLogin != null)
				dlgLogin.dismiss();

			tvName.setText(Config.userInfo.screenName);
			if (!TextUtils.isEmpty(Config.userInfo.signature))
				tvSign.setText(Config.userInfo.signature);
			ivGender.setVisibility(View.VISIBLE);
			tvSign.setVisibility(View.VISIBLE);
			tvUnreadDraft.setVisibility(View.VISIBLE);
			tvUnreadMsg.setVisibility(View.VISIBLE);

			String unreadstr = Config.userInfo.unread;
			// The unread badge is hidden when the value is null or exactly the text "0"; any other
			// text, such as "3", is shown as it is.
			if (unreadstr == null || "0".equals(unreadstr))
				tvUnreadMsg.setVisibility(View.GONE);
			else {
				tvUnreadMsg.setVisibility(View.VISIBLE);
				tvUnreadMsg.setText(unreadstr);
			}
			// The draft count comes from the local database, not from userInfo.
			readDraftNum();

			// 是否有性别标识
			if (Config.userInfo.gender == 1) {// 男
				ivGender.setImageResource(R.drawable.boy_icon);
			} else if (Config.userInfo.gender == 2) {// 女
				ivGender.setImageResource(R.drawable.girl_icon);
			} else {
				// Any gender value other than 1 or 2 hides the icon.
				ivGender.setVisibility(View.GONE);
			}
			// 是否有头像
			if (!TextUtils.isEmpty(Config.userInfo.thumbnailUrl)) {
				// headListener crops a loaded image to a circle; with no URL, the default head is
				// cropped to a circle directly.
				ImageLoader.getInstance().displayImage(Config.userInfo.thumbnailUrl, ivHead, options, headListener);
			} else
				ivHead.setImageBitmap(ImageUtil.createCircleImage(BitmapFactory.decodeResource(
						getResources(), R.drawable.head)));

			// 是否是牛人标识
			if (Const.NIU_REN_TAG.equals(Config.userInfo.roleNames)) {
				// testNiuren sets roleNames to this tag when the server reports that the user
				// already holds the role.
				ivTag.setVisibility(View.VISIBLE);
				ivTag.setImageResource(R.drawable.head_niu);
			} else {
				ivTag.setVisibility(View.GONE);
			}
		} else {
			// Logged out: badges and extras are hidden and the default avatar is shown, while the
			// two counters keep whatever userInfo holds.
			tvName.setText("未登录");
			ivGender.setVisibility(View.GONE);
			tvSign.setVisibility(View.GONE);
			tvUnreadDraft.setVisibility(View.GONE);
			tvUnreadMsg.setVisibility(View.GONE);
			ivTag.setVisibility(View.GONE);
			ivHead.setImageBitmap(ImageUtil.createCircleImage(BitmapFactory.decodeResource(getResources(), R.drawable.head)));
		}
	}

	/**
	 * 加载头像
	 */
	private ImageLoadingListener headListener = new SimpleImageLoadingListener() {
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap leaves the placeholder from options in place.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				loadedImage = ImageUtil.createCircleImage(loadedImage);
				imageView.setImageBitmap(loadedImage);
			}
		}
	};

	/**
	 * 注册广播，监听草稿箱修改事件
	 */
	private void registReceiver() {
		IntentFilter filter = new IntentFilter(Const.ACTION_DRAFT_UPDATE);
		receiver = new MyReceiver();
		registerReceiver(receiver, filter);
	}

	/**
	 * 刷新草稿箱数量
	 */
	private void readDraftNum() {
		DraftDao dao = new DraftDao(this);
		int totalNum = dao.getTotalNum();
		// A count of zero hides the badge; any other count, such as 4, is shown as "4".
		if (totalNum == 0)
			tvUnreadDraft.setVisibility(View.GONE);
		else {
			tvUnreadDraft.setVisibility(View.VISIBLE);
			tvUnreadDraft.setText(totalNum + "");
		}
	}

	/**
	 * 所有点击事件，只有点击赚牛丸不用登录
	 */
	@Override
	public void onClick(View v) {
		// While logged out, only the niuwan entry gets through. Any other tap opens the login
		// dialog, and its success callback only redraws the page, so the tapped action does not
		// run until tapped again.
		if (!Config.isLogin && v.getId() != R.id.llNiuwan) {
			if (dlgLogin == null) {
				dlgLogin = new LoginDialog(this, new LoginDialog.LoginCallback() {

					@Override
					public void onSuccess() {
						refreshInfo();
					}
				});
			}
			dlgLogin.show();
		} else {
			switch (v.getId()) {
			case R.id.tvRight:
				startActivity(new Intent(this, SettingActivity.class));
				break;
			case R.id.rlHead:
				startActivity(new Intent(this, PersonalInfoActivity.class));
				break;
			case R.id.llVideo:
				startActivity(new Intent(this, UserHomeActivity.class));
				break;
			case R.id.llNiuwan:
				startActivity(new Intent(this, WalletActivity.class));
				break;
			case R.id.llInvide:
				startActivity(new Intent(this, InviteActivity.class));
				break;
			case R.id.llMsg:
				startActivity(new Intent(this, SysMsgActivity.class));
				break;
			case R.id.llStore:
				startActivity(new Intent(this, MyStoreActivity.class));
				break;
			case R.id.llDraft:
				startActivity(new Intent(this, DraftActivity.class));
				break;
			case R.id.llNiuren:
				// testNiuren's callbacks dismiss the loading dialog.
				loadingDialog.show();
				testNiuren();
				break;
			default:
				break;
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Code 100 is a finished account login; code 101 is a third-party login whose account
			// must still be looked up in loginThird.
			case 100:// 登录
				dlgLogin.dismiss();
				refreshInfo();
				break;
			case 101:// 第三方登录成功，需要再次判断账号是否存在
				dlgLogin.dismiss();
				loginThird();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 第三方登录,要1次网络请求： 1.判断第三方账号是否存在， 如果存在，再获取用户信息
	 */
	private void loginThird() {
		String suffix = "";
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
		}
		// 参数
		FormEncodingBuilder form = new FormEncodingBuilder();
		// Fields prefixed 1: and 2: make up two requests sent in one multirequest call; the second
		// fetches the user and passes the text {1:result} as its ks, naming the first request's
		// result.
		form.add("1:service", "user");
		form.add("1:action", "getByLoginId");
		form.add("1:loginId", Config.openId + suffix);

		form.add("2:service", "user");
		form.add("2:action", "get");
		form.add("2:ks", "{1:result}");

		HttpUtil.postForm("service=multirequest&action=null", form, new DefaultCallback() {
			@Override
			public void onSuccess(String result) {
				try {
					// A response that is not a JSON array is ignored, with no message shown.
					if (result.startsWith("[")) {
						JSONArray resultArray = new JSONArray(result);
						// 1.看是否有错误对象ErrorInfo
						ErrorInfo error = new Gson().fromJson(resultArray.getString(1),
								ErrorInfo.class);
						// Parsing index 1 as ErrorInfo works as a test: a null code means it holds
						// a user, not an error, and an error's message is shown.
						if (error.code == null) {
							try {
								resultArray = new JSONArray(result);
								// Element 0 becomes the session ks and element 1 the user info.
								Config.ks = resultArray.getString(0);
								Config.userInfo = new Gson().fromJson(resultArray.getString(1),
										UserInfo.class);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// 登录成功，刷新用户信息
							Config.isLogin = true;
							refreshInfo();
						} else {
							DialogUtil.toast(MeActivity.this, error.message);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(String code, String msg) {
				DialogUtil.toast(MeActivity.this, msg);
			}

			@Override
			public void onException(String code, String msg) {
				DialogUtil.toast(MeActivity.this, msg);
			}
		});
	}

	/**
	 * 判断是否是牛人，如果是的话就直接显示编辑的页面，看审核状态 进入表单或编辑页面
	 */
	private void testNiuren() {
		Map<String, String> map = new HashMap<String, String>();
		// Step 1 asks for the current application state, which comes back as a success with no
		// body or as a failure code.
		map.put("step", "1");
		HttpUtil.postForm("service=user&action=apply", map, new DefaultCallback() {
			@Override
			public void onSuccess(String result) {
				loadingDialog.dismiss();
				// An empty or "null" body opens the editor with status 0; any other body only
				// closes the loading dialog.
				if (TextUtils.isEmpty(result) || "null".equals(result)) {// 申请表通过后直接成为牛人
					startActivity(new Intent(MeActivity.this, EditNiurenActivity.class).putExtra("status", 0));
					
				}
			}

			@Override
			public void onFailed(String code, String msg) {
				loadingDialog.dismiss();
				// Each known code opens a screen with its own status: the apply form with 0, and
				// the editor with 3 while waiting, 2 when rejected and 1 when already approved;
				// any other code shows the server's message.
				if ("SHOW_APPLY_FORM".equals(code)) {
					// 进入申请表
					startActivity(new Intent(MeActivity.this, ApplyNiurenActivity.class).putExtra("status",0));
				} else if ("WAITING_FOR_BIGSHOT".equals(code)) {
					// 等待审核
					startActivity(new Intent(MeActivity.this, EditNiurenActivity.class).putExtra("status", 3));
				} else if ("BIGSHOT_REJECTED".equals(code)) {
					// 被拒绝
					startActivity(new Intent(MeActivity.this, EditNiurenActivity.class).putExtra("status", 2));
				} else if ("ALREADY_BIGSHOT".equals(code)) {
					// 已经是牛人
					Config.userInfo.roleNames = Const.NIU_REN_TAG;// 刷新tag

					// Redrawn at once so the niuren badge appears without waiting for the next
					// onResume.
					refreshInfo();
					startActivity(new Intent(MeActivity.this, EditNiurenActivity.class).putExtra("status", 1));
				} else {
					DialogUtil.toast(MeActivity.this, msg);
				}
			}

			@Override
			public void onException(String code, String msg) {
				loadingDialog.dismiss();
				DialogUtil.toast(MeActivity.this, msg);
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registReceiver in onCreate, so the registration does not outlive the
		// activity.
		unregisterReceiver(receiver);
	}

	/**
	 * 监听草稿箱
	 */
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the draft update action is handled, and it recounts the drafts from the
			// database.
			if (Const.ACTION_DRAFT_UPDATE.equals(action)) {
				readDraftNum();
			}

		}
	}
}
