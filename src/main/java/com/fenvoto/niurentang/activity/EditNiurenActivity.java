/*
 * Lets the user fill in and send an application made of a profession, an introduction, a set of
 * toggled category tags and a row of pictures, and lets them replace their round head image. The
 * "status" extra decides whether the form stays editable or is shown read-only under a cover,
 * prefilled from Config.userInfo. Pictures come back from the camera, the gallery or ClipActivity
 * through onActivityResult. Head images are uploaded at once, while other pictures wait in
 * picPathList until submit. Submit checks the fields, then runs uploadImage, updateInfo and
 * applyNiuren, each started from the previous success, with one loading dialog that every end or
 * failure dismisses.
 */
package com.fenvoto.niurentang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.common.CircleHeadListener;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.my.androidutils.CommonUtils;
import com.my.androidutils.DialogUtil;
import com.my.androidutils.DialogUtil.OnConfirmListener;
import com.my.androidutils.ImageUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 牛人申请
 */
public class EditNiurenActivity extends BaseActivity {
	/**
	 * Request codes given to startActivityForResult and matched again in onActivityResult; they
	 * must stay distinct so each result reaches exactly one case.
	 */
	private final int REQ_PAIZHAO = 1;
	private final int REQ_OPEN_ALBUM = 2;
	private final int REQ_CUT_PHOTO = 3;
	/**
	 * Stored in mType so the result handler knows whether the returning picture is for the head or
	 * for the picture row.
	 */
	private final int TYPE_HEAD = 1;
	private final int TYPE_PIC = 2;
	/**
	 * Both dialogs are built the first time they are needed and reused afterwards.
	 */
	private Dialog dlgGetPic, dlgDemo;
	/**
	 * Loading dialog shared by the head upload chain and the submit chain; each success end and
	 * each failure callback dismisses it.
	 */
	private Dialog uploading;
	private RelativeLayout rlRoot;
	private ImageView ivHead, ivDemo, ivStatus;
	private LinearLayout llPic;
	private EditText etProfression, etIntro;
	/**
	 * Each tag view carries a Boolean view tag holding its selected state; initView sets it to
	 * false, and onClick and initData flip it.
	 */
	private TextView tvMeishi, tvLama, tvYundong, tvFashion, tvShougong,
			tvLvyou, tvYoumo, tvQipa;

	private ImageView ivAdd;
	private TextView tvSubmit;

	/**
	 * Set by showGetPicDialog before the camera or gallery is launched and read again when the
	 * result comes back, so the last dialog opened decides where the picture goes.
	 */
	private int mType;
	/**
	 * Set only after a crop returns, so uploadHead does nothing before the first crop.
	 */
	private String headImgPath;
	/**
	 * Cropped head bitmap, kept so setHead can show it once the server has accepted the new URL.
	 */
	private Bitmap bitmap;

	/**
	 * Local paths of pictures added in this session and not yet uploaded, in the order they were
	 * added; its size also numbers the next camera output file.
	 */
	private List<String> picPathList = new ArrayList<String>();
	/**
	 * Selected tag labels, joined with commas when they are sent to the server and stored in
	 * Config.userInfo.
	 */
	private List<String> tagList = new ArrayList<String>();
	/**
	 * initData compares saved tags with these labels using equals, so a saved tag highlights a
	 * view only if it matches one of them exactly.
	 */
	private String Meishi = "美食控";
	private String Lama = "辣妈帮";
	private String Yundong = "运动派";
	private String Fashion = "时尚控";
	private String Shougong = "手工迷";
	private String Lvyou = "旅行家";
	private String Youmo = "幽默家";
	private String Qipa = "奇葩";

	/** 牛人状态 */
	private int status;
	/**
	 * Made visible by showCover for statuses 1 to 3 and hidden for status 0.
	 */
	private View vCover;
	/**
	 * Computed once from dp so that pictures loaded by initData and pictures added by addImageView
	 * get the same size and spacing.
	 */
	private int picHeight, picWidth, picMargin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_edit_niuren);
		setBarTitle("成为牛人");
		picWidth = CommonUtils.dp2px(this, 80.0F);
		picHeight = CommonUtils.dp2px(this, 80.0F);
		picMargin = CommonUtils.dp2px(this, 10.0F);
		initView();
		listenSoftInput();
		// A missing extra gives 0, which leaves the form editable; a value outside 0 to 3 matches
		// no case, so the views stay as the layout declares them.
		status = getIntent().getIntExtra("status", 0);
		switch (this.status) {
		case 0:
			ivStatus.setVisibility(View.GONE);
			vCover.setVisibility(View.GONE);
			break;
		case 1:
			// All three read-only cases share showCover and differ only in the status image they
			// show.
			showCover();
			ivStatus.setVisibility(View.VISIBLE);
			ivStatus.setImageResource(R.drawable.niuren_success);
			break;
		case 2:
			showCover();
			ivStatus.setVisibility(View.VISIBLE);
			ivStatus.setImageResource(R.drawable.niuren_fail);
			break;
		case 3:
			showCover();
			ivStatus.setVisibility(View.VISIBLE);
			ivStatus.setImageResource(R.drawable.niuren_waiting);
			break;
		}
	}

	/** 显示覆盖层 */
	private void showCover() {
		// Fills the fields from the saved profile before they are locked.
		initData();
		vCover.setVisibility(View.VISIBLE);
		etProfression.setCursorVisible(false);
		tvSubmit.setVisibility(View.GONE);
		// INVISIBLE rather than GONE, so the add button still takes up its place in the layout.
		ivAdd.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** 初始化已经提交的数据 */
	private void initData() {
		etProfression.setText(Config.userInfo.profession);
		// Moves the cursor to the end of the restored text.
		etProfression.setSelection(etProfression.length());
		etIntro.setText(Config.userInfo.aboutMe);

		// Java's split drops trailing empty pieces, and the isEmpty check skips the other empty
		// ones. For example, "美食控,,奇葩" gives two tags: both are added to tagList and both views
		// are highlighted. A label that matches no view is still added to tagList.
		String[] tags = Config.userInfo.tags.split(",");
		for (int i = 0; i < tags.length; i++) {
			if (!TextUtils.isEmpty(tags[i])) {
				tagList.add(tags[i]);
				if (Meishi.equals(tags[i])) {
					tvMeishi.setTag(true);
					tvMeishi.setBackgroundColor(0xffeeeeee);
				} else if (Lama.equals(tags[i])) {
					tvLama.setTag(true);
					tvLama.setBackgroundColor(0xffeeeeee);
				} else if (Yundong.equals(tags[i])) {
					tvYundong.setTag(true);
					tvYundong.setBackgroundColor(0xffeeeeee);
				} else if (Fashion.equals(tags[i])) {
					tvFashion.setTag(true);
					tvFashion.setBackgroundColor(0xffeeeeee);
				} else if (Shougong.equals(tags[i])) {
					tvShougong.setTag(true);
					tvShougong.setBackgroundColor(0xffeeeeee);
				} else if (Lvyou.equals(tags[i])) {
					tvLvyou.setTag(true);
					tvLvyou.setBackgroundColor(0xffeeeeee);
				} else if (Youmo.equals(tags[i])) {
					tvYoumo.setTag(true);
					tvYoumo.setBackgroundColor(0xffeeeeee);
				} else if (Qipa.equals(tags[i])) {
					tvQipa.setTag(true);
					tvQipa.setBackgroundColor(0xffeeeeee);
				}
			}
		}

		// Saved picture URLs are only displayed here; they never enter picPathList, so submit does
		// not upload them again.
		String[] imgUrls = Config.userInfo.urlList.split(",");
		for (int i = 0; i < imgUrls.length; i++) {
			if (!TextUtils.isEmpty(imgUrls[i])) {
				ImageView iv = new ImageView(this);
				iv.setScaleType(ScaleType.CENTER_CROP);
				LayoutParams lp = new LayoutParams(picWidth, picHeight);
				lp.rightMargin = picMargin;
				iv.setLayoutParams(lp);
				ImageLoader.getInstance().displayImage(imgUrls[i], iv);
				// Inserting at childCount - 1 keeps the row's existing last child at the end,
				// after every added picture.
				llPic.addView(iv, llPic.getChildCount() - 1);
			}
		}
	}

	private void initView() {
		vCover = findViewById(R.id.vCover);
		vCover.setOnClickListener(this);
		rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
		ivHead = (ImageView) findViewById(R.id.ivHead);
		ivStatus = (ImageView) findViewById(R.id.ivStatus);
		ivDemo = (ImageView) findViewById(R.id.ivDemo);
		llPic = (LinearLayout) findViewById(R.id.llPic);
		etProfression = (EditText) findViewById(R.id.etProfression);
		tvMeishi = (TextView) findViewById(R.id.tvMeishi);
		tvLama = (TextView) findViewById(R.id.tvLama);
		tvYundong = (TextView) findViewById(R.id.tvYundong);
		tvFashion = (TextView) findViewById(R.id.tvFashion);
		tvShougong = (TextView) findViewById(R.id.tvShougong);
		tvLvyou = (TextView) findViewById(R.id.tvLvyou);
		tvYoumo = (TextView) findViewById(R.id.tvYoumo);
		tvQipa = (TextView) findViewById(R.id.tvQipa);
		etIntro = (EditText) findViewById(R.id.etIntro);
		ivAdd = (ImageView) findViewById(R.id.ivAdd);
		tvSubmit = (TextView) findViewById(R.id.tvSubmit);

		// CircleHeadListener is handed to the loader when the current head thumbnail is shown in
		// the round head view.
		ImageLoader.getInstance().displayImage(Config.userInfo.thumbnailUrl,
				ivHead, new CircleHeadListener());

		ivHead.setOnClickListener(this);
		ivAdd.setOnClickListener(this);
		tvSubmit.setOnClickListener(this);
		tvMeishi.setOnClickListener(this);
		tvLama.setOnClickListener(this);
		tvYundong.setOnClickListener(this);
		tvFashion.setOnClickListener(this);
		tvShougong.setOnClickListener(this);
		tvLvyou.setOnClickListener(this);
		tvYoumo.setOnClickListener(this);
		tvQipa.setOnClickListener(this);
		ivDemo.setOnClickListener(this);

		// Every tag view starts with a Boolean tag, so the (Boolean) casts in onClick always have
		// a value to read.
		tvMeishi.setTag(false);
		tvLama.setTag(false);
		tvYundong.setTag(false);
		tvFashion.setTag(false);
		tvShougong.setTag(false);
		tvLvyou.setTag(false);
		tvYoumo.setTag(false);
		tvQipa.setTag(false);
	}

	/**
	 * 监听软键盘的收起或弹出
	 */
	private void listenSoftInput() {
		// Runs on every layout pass of the root, which is how the keyboard opening and closing is
		// noticed.
		rlRoot.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Any height the root view has beyond rlRoot is taken as the keyboard.
						// With SCREEN_HEIGHT 1920 the threshold is 640: a difference of 800 hides
						// submit, and a difference of 100 shows it again, but only when status is
						// 0, so read-only screens never get the button back.
						int heightDiff = rlRoot.getRootView().getHeight()
								- rlRoot.getHeight();
						if (heightDiff > Config.SCREEN_HEIGHT / 3) {
							tvSubmit.setVisibility(View.GONE);
						} else {
							if (status == 0) {
								tvSubmit.setVisibility(View.VISIBLE);
							}
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivHead:// 上传头像
			showGetPicDialog(TYPE_HEAD);
			break;
		case R.id.tvMeishi:
			// Every tag case follows the same pattern: read the Boolean tag, flip it, swap the
			// background, and add the label to tagList or remove its first equal entry.
			if ((Boolean) tvMeishi.getTag()) {
				tvMeishi.setTag(false);
				tvMeishi.setBackgroundColor(0xffffffff);
				tagList.remove(Meishi);
			} else {
				tvMeishi.setTag(true);
				tvMeishi.setBackgroundColor(0xffeeeeee);
				tagList.add(Meishi);
			}
			break;
		case R.id.tvLama:
			if ((Boolean) tvLama.getTag()) {
				tagList.remove(Lama);
				tvLama.setTag(false);
				tvLama.setBackgroundColor(0xffffffff);
			} else {
				tagList.add(Lama);
				tvLama.setTag(true);
				tvLama.setBackgroundColor(0xffeeeeee);
			}
			break;
		case R.id.tvYundong:
			if ((Boolean) tvYundong.getTag()) {
				tagList.remove(Yundong);
				tvYundong.setTag(false);
				tvYundong.setBackgroundColor(0xffffffff);
			} else {
				tagList.add(Yundong);
				tvYundong.setTag(true);
				tvYundong.setBackgroundColor(0xffeeeeee);
			}
			break;
		case R.id.tvFashion:
			if ((Boolean) tvFashion.getTag()) {
				tagList.remove(Fashion);
				tvFashion.setTag(false);
				tvFashion.setBackgroundColor(0xffffffff);
			} else {
				tagList.add(Fashion);
				tvFashion.setTag(true);
				tvFashion.setBackgroundColor(0xffeeeeee);
			}
			break;
		case R.id.tvShougong:
			if ((Boolean) tvShougong.getTag()) {
				tagList.remove(Shougong);
				tvShougong.setTag(false);
				tvShougong.setBackgroundColor(0xffffffff);
			} else {
				tagList.add(Shougong);
				tvShougong.setTag(true);
				tvShougong.setBackgroundColor(0xffeeeeee);
			}
			break;
		case R.id.tvLvyou:
			if ((Boolean) tvLvyou.getTag()) {
				tagList.remove(Lvyou);
				tvLvyou.setTag(false);
				tvLvyou.setBackgroundColor(0xffffffff);
			} else {
				tagList.add(Lvyou);
				tvLvyou.setTag(true);
				tvLvyou.setBackgroundColor(0xffeeeeee);
			}
			break;
		case R.id.tvYoumo:
			if ((Boolean) tvYoumo.getTag()) {
				tagList.remove(Youmo);
				tvYoumo.setTag(false);
				tvYoumo.setBackgroundColor(0xffffffff);
			} else {
				tagList.add(Youmo);
				tvYoumo.setTag(true);
				tvYoumo.setBackgroundColor(0xffeeeeee);
			}
			break;
		case R.id.tvQipa:
			if ((Boolean) tvQipa.getTag()) {
				tagList.remove(Qipa);
				tvQipa.setTag(false);
				tvQipa.setBackgroundColor(0xffffffff);
			} else {
				tagList.add(Qipa);
				tvQipa.setTag(true);
				tvQipa.setBackgroundColor(0xffeeeeee);
			}
			break;
		case R.id.ivDemo:
			showDemo();
			break;
		case R.id.ivAdd:
			showGetPicDialog(TYPE_PIC);
			break;
		// Checks run in order, and the first one that fails shows a toast and returns, which also
		// skips the super.onClick call at the end.
		case R.id.tvSubmit:
			String pro = etProfression.getText().toString().trim();
			if (pro.isEmpty()) {
				DialogUtil.toast(this, "请输入职业");
				return;
			}
			String intro = etIntro.getText().toString().trim();
			if (intro.isEmpty()) {
				DialogUtil.toast(this, "请输入个人资料");
				return;
			}
			if (tagList.size() == 0) {
				DialogUtil.toast(this, "请选择擅长类别");
				return;
			}
			// The dialog opened here is the one the upload chain dismisses on failure or after
			// applyNiuren answers.
			uploading = DialogUtil.showLoadingDialog(this, "提交申请中...");
			uploadImage();
			break;
		}
		// Every click, whether or not a case above handled it, is also passed to BaseActivity,
		// except a submit that failed its checks.
		super.onClick(v);
	}

	/**
	 * 显示例子
	 */
	private void showDemo() {
		// Built on first use; the close button only dismisses it, so the same dialog is shown
		// again next time.
		if (dlgDemo == null) {
			View root = View.inflate(this, R.layout.dialog_demo, null);
			ImageView ivClose = (ImageView) root.findViewById(R.id.ivClose);
			ivClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dlgDemo.dismiss();
				}
			});
			dlgDemo = DialogUtil.getDialog(this, root);
		}
		dlgDemo.show();
	}

	/**
	 * 显示获取图片的dialog
	 * 
	 * @param type
	 *            图片用途：头像或展示图片
	 */
	private void showGetPicDialog(int type) {
		// Set before the reuse check, so a reused dialog also launches with the new type.
		mType = type;
		if (dlgGetPic != null) {
			dlgGetPic.show();
		} else {
			dlgGetPic = new Dialog(this, R.style.dialog_noframe);
			dlgGetPic.setContentView(R.layout.dlg_get_pic);
			WindowManager.LayoutParams params = dlgGetPic.getWindow()
					.getAttributes();
			// Gives a full-width sheet pinned to the bottom of the screen with a bottom-up
			// animation.
			params.width = getResources().getDisplayMetrics().widthPixels;
			params.height = LayoutParams.WRAP_CONTENT;
			params.gravity = Gravity.BOTTOM;
			dlgGetPic.getWindow().setAttributes(params);
			dlgGetPic.getWindow().setWindowAnimations(R.style.anim_bottom_up);
			TextView tvCancel = (TextView) dlgGetPic.findViewById(R.id.tvCancel);
			tvCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dlgGetPic.dismiss();
				}
			});
			TextView tvPaizhao = (TextView) dlgGetPic.findViewById(R.id.tvPaizhao);
			tvPaizhao.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent takeIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes into a fixed temp file, "head" or "pic" plus the current
					// count; with two pictures queued that is "pic2". onActivityResult rebuilds
					// the same name, so picPathList must not change while the camera is open.
					if (mType == TYPE_HEAD) {
						takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
								.fromFile(new File(Config.getTempDir(), "head")));
					} else if (mType == TYPE_PIC) {
						takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
								.fromFile(new File(Config.getTempDir(), "pic"
										+ picPathList.size())));
					}
					startActivityForResult(takeIntent, REQ_PAIZHAO);
					dlgGetPic.dismiss();
				}
			});
			TextView tvAlbum = (TextView) dlgGetPic.findViewById(R.id.tvAlbum);
			tvAlbum.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Only the picked item's URI comes back; onActivityResult turns it into a file
					// path.
					Intent intent = new Intent(Intent.ACTION_PICK);
					// 如果限制上传到服务器的图片类型时可以直接写如：image/jpeg 、 image/png等的类型
					intent.setType("image/*");
					startActivityForResult(intent, REQ_OPEN_ALBUM);
					dlgGetPic.dismiss();
				}
			});
			dlgGetPic.show();
		}
	}

	/** 上传头像 */
	private void uploadHead() {
		// Starts the two-step head change: upload the file, then save its URL into the profile
		// with setHead.
		if (headImgPath != null) {
			uploading = DialogUtil.showLoadingDialog(this, "正在上传头像...");
			HttpUtil.uploadHead(headImgPath, new DefaultCallback() {
				@Override
				public void onSuccess(String str) {
					// Strips quotes and backslashes from the response to leave a bare URL; for
					// example "\"a\\/b.jpg\"" becomes a/b.jpg.
					String url = str.replace("\"", "").replace("\\", "");
					// The loading dialog stays open here; setHead dismisses it.
					setHead(url);
				}

				@Override
				public void onFailed(String code, String msg) {
					uploading.dismiss();
					DialogUtil.toast(EditNiurenActivity.this, msg);
				}

				@Override
				public void onException(String code, String msg) {
					uploading.dismiss();
					DialogUtil.toast(EditNiurenActivity.this, msg);
				}
			});
		}
	}

	/**
	 * 把上传好的图片地址加入用户资料
	 */
	private void setHead(final String url) {
		// Only after the server accepts the URL are the round bitmap shown and Config.userInfo
		// updated, so a failure leaves the old head in both.
		Map<String, String> params = new HashMap<String, String>();
		params.put("user:objectType", "KalturaUser");
		params.put("user:thumbnailUrl", url);
		HttpUtil.postForm("service=user&action=update", params,
				new DefaultCallback() {
					@Override
					public void onSuccess(String str) {
						uploading.dismiss();
						ivHead.setImageBitmap(ImageUtil.createCircleImage(bitmap));
						Config.userInfo.thumbnailUrl = url;
					}

					@Override
					public void onFailed(String code, String msg) {
						uploading.dismiss();
						DialogUtil.toast(EditNiurenActivity.this, msg);
					}

					@Override
					public void onException(String code, String msg) {
						uploading.dismiss();
						DialogUtil.toast(EditNiurenActivity.this, msg);
					}
				});
	}

	/** 逐个上传图片 */
	private void uploadImage() {
		// With no pictures waiting, the profile update runs directly.
		if (picPathList.isEmpty()) {
			updateInfo();
		} else {
			// The path is taken off the front of the list only once its upload succeeds, so a
			// failed picture is sent again on the next submit. Uploads run one at a time, each
			// started from the previous success, so picUrlList keeps the order the pictures were
			// added.
			HttpUtil.uploadImage(picPathList.get(0), new DefaultCallback() {
				@Override
				public void onSuccess(String str) {
					String url = str.replace("\"", "").replace("\\", "");
					picUrlList.add(url);
					picPathList.remove(0);
					if (picPathList.size() == 0) {
						updateInfo();
					} else {
						uploadImage();
					}
				}

				@Override
				public void onFailed(String code, String msg) {
					uploading.dismiss();
					DialogUtil.toast(EditNiurenActivity.this, msg);
				}

				@Override
				public void onException(String code, String msg) {
					uploading.dismiss();
					DialogUtil.toast(EditNiurenActivity.this, msg);
				}
			});
		}
	}

	/**
	 * Server URLs gathered by uploadImage in upload order, then read by updateInfo and
	 * applyNiuren.
	 */
	private List<String> picUrlList = new ArrayList<String>();

	/** 将牛人信息更新到服务器 */
	private void updateInfo() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user:objectType", "KalturaUser");

		// Each tag is added with a trailing comma and the last comma is cut off, so [A, B] becomes
		// "A,B,", then "A,B". The field is left out when no tag is selected.
		StringBuilder tags = new StringBuilder();
		for (int i = 0; i < tagList.size(); i++) {
			tags.append(tagList.get(i) + ",");
		}
		if (tagList.size() > 0) {
			params.put("user:tags",
					tags.toString().substring(0, tags.length() - 1));
		}
		// Each URL is added with a leading comma, and substring(1) drops the first one.
		StringBuilder urls = new StringBuilder();
		for (int i = 0; i < picUrlList.size(); i++) {
			urls.append("," + picUrlList.get(i));
		}
		if (picUrlList.size() > 0) {
			params.put("user:image_urls", urls.toString().substring(1));
		}
		params.put("user:description", etIntro.getText().toString().trim());
		params.put("user:profession", etProfression.getText().toString().trim());// 职业

		// On success the chain goes on to applyNiuren with the loading dialog still open.
		HttpUtil.postForm("service=user&action=update", params,
				new DefaultCallback() {

					@Override
					public void onSuccess(String str) {
						applyNiuren();
					}

					@Override
					public void onFailed(String code, String msg) {
						uploading.dismiss();
						DialogUtil.toast(EditNiurenActivity.this, msg);
					}

					@Override
					public void onException(String code, String msg) {
						uploading.dismiss();
						DialogUtil.toast(EditNiurenActivity.this, msg);
					}
				});
	}

	/** 提交牛人申请，成功后更新本地用户资料 */
	private void applyNiuren() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("step", "2");
		HttpUtil.postForm("service=user&action=apply", map,
				new DefaultCallback() {

					@Override
					public void onSuccess(String str) {
						// The local profile is changed only after the server accepts the
						// application. It is rebuilt with the same joins that updateInfo sent, and
						// an empty list leaves the old saved value in place.
						uploading.dismiss();
						StringBuilder tags = new StringBuilder();
						for (int i = 0; i < tagList.size(); i++) {
							tags.append(tagList.get(i) + ",");
						}
						if (tagList.size() > 0) {
							Config.userInfo.tags = tags.toString().substring(0,
									tags.length() - 1);
						}
						StringBuilder urls = new StringBuilder();
						for (int i = 0; i < picUrlList.size(); i++) {
							urls.append("," + picUrlList.get(i));
						}
						if (picUrlList.size() > 0) {
							Config.userInfo.urlList = urls.toString().substring(
									1);
						}
						Config.userInfo.aboutMe = etIntro.getText().toString()
								.trim();
						Config.userInfo.profession = etProfression.getText()
								.toString().trim();
						DialogUtil.showTipDialog(EditNiurenActivity.this,
								"牛人申请已提交", new OnConfirmListener() {
									@Override
									public void onConfirm(View v) {
										// The caller gets RESULT_OK only after the user confirms
										// the tip dialog.
										setResult(RESULT_OK);
										finish();
									}
								});
					}

					@Override
					public void onFailed(String code, String msg) {
						uploading.dismiss();
						DialogUtil.toast(EditNiurenActivity.this, msg);
					}

					@Override
					public void onException(String code, String msg) {
						uploading.dismiss();
						DialogUtil.toast(EditNiurenActivity.this, msg);
					}
				});
	}

	/**
	 * 对照片进行裁剪
	 */
	private void cutPhoto(String path) {
		// ClipActivity gets the image path; its result comes back under REQ_CUT_PHOTO with the
		// cropped bytes in the "data" extra.
		Intent intent = new Intent(EditNiurenActivity.this, ClipActivity.class);
		intent.putExtra("path", path);
		startActivityForResult(intent, REQ_CUT_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that are cancelled or not OK are ignored, so nothing is added or uploaded.
		if (resultCode == Activity.RESULT_OK) {
			String path;
			switch (requestCode) {
			case REQ_PAIZHAO:// 拍照
				if (mType == TYPE_HEAD) {
					path = Config.getTempDir().getAbsolutePath() + "/head";
					// The path returned by saveImgMatchScreen is the one used from here on.
					path = ImageUtil.saveImgMatchScreen(this, path);
					cutPhoto(path);
				} else if (mType == TYPE_PIC) {
					// Same name the camera was told to write to, rebuilt from the unchanged
					// picPathList size.
					path = Config.getTempDir().getAbsolutePath() + "/pic"
							+ picPathList.size();
					path = ImageUtil.saveImgMatchScreen(EditNiurenActivity.this,
							path);
					picPathList.add(path);
					addImageView(path);
				}
				break;
			case REQ_OPEN_ALBUM:// 相册
				if (data != null) {
					try {
						String[] proj = { MediaStore.Images.Media.DATA };
						// The picked URI is resolved to a file path through the MediaStore DATA
						// column. A null cursor, no row or no such column ends in the catch below,
						// which says so, and nothing is added.
						Cursor cursor = managedQuery(data.getData(), proj,
								null, null, null);
						// getColumnIndexOrThrow turns a missing DATA column into an exception,
						// which the catch below reports.
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						path = cursor.getString(column_index);
						if (mType == TYPE_HEAD) {
							cutPhoto(path);
						} else if (mType == TYPE_PIC) {
							path = ImageUtil
									.saveImgMatchScreen(this, path);
							picPathList.add(path);
							addImageView(path);
						}
					} catch (RuntimeException e) {
						e.printStackTrace();
						DialogUtil.toast(this, "图片读取失败");
					}
				}
				break;
			case REQ_CUT_PHOTO:// 裁剪
				// Decodes the cropped bytes, saves them to head_cliped.jpg in the temp directory,
				// and uploads that file.
				byte[] bytes = data.getByteArrayExtra("data");
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				headImgPath = Config.getTempDir().getAbsolutePath()
						+ "/head_cliped.jpg";
				ImageUtil.saveBitmap(headImgPath, bitmap, 80);

				uploadHead();
				break;
			}
		}
	}

	/**
	 * 为添加的图片生成ImageView
	 */
	private void addImageView(final String path) {
		// Each added picture gets a thumbnail the same size as the ones initData loads.
		final ImageView iv = new ImageView(this);
		iv.setScaleType(ScaleType.CENTER_CROP);
		LayoutParams lp = new LayoutParams(picWidth, picHeight);
		lp.rightMargin = picMargin;
		iv.setLayoutParams(lp);
		ImageLoader.getInstance().displayImage("file://" + path, iv);

		iv.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				DialogUtil.showTipDialogWithCancel(EditNiurenActivity.this,
						"删除该图片？", new OnConfirmListener() {
							@Override
							public void onConfirm(View v) {
								// Removes the first equal path and this exact view, so the picture
								// is neither shown nor uploaded.
								picPathList.remove(path);
								llPic.removeView(iv);
							}
						});
				// Returns false, so the long press is not reported as consumed.
				return false;
			}
		});

		// Inserted before the row's last child, like the saved pictures in initData.
		llPic.addView(iv, llPic.getChildCount() - 1);
	}
}
