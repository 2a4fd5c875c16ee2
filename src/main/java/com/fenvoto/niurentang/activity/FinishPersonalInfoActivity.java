/*
 * Collects a new user's head image, nickname, gender and city, then either registers the account
 * or passes those values to a phone-verification screen, depending on the "type" extra. Tapping
 * next first has the server check the nickname, and a successful check resumes the pending step
 * through the shared goNextStep flag. Head images come from the camera or the album, go through a
 * clipping screen and are saved to a local file, which is uploaded before registration unless the
 * path already starts with "http". A location client supplies one position, which is
 * reverse-geocoded to fill in the province and city.
 */
package com.fenvoto.niurentang.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.common.CircleHeadListener;
import com.fenvoto.niurentang.model.UserInfo;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.fenvoto.niurentang.widget.MyRadioGroup;
import com.my.androidutils.CommonUtils;
import com.my.androidutils.ConfigUtil;
import com.my.androidutils.DialogUtil;
import com.my.androidutils.ImageUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.FormEncodingBuilder;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FinishPersonalInfoActivity extends BaseActivity {

	private ImageView ivHead;
	private EditText etNickname, etYzm;
	private RadioButton rbBoy, rbGirl;
	private TextView tvAddress;

	/**
	 * Request codes that onActivityResult uses to tell the returning screens apart, so each must
	 * be distinct.
	 */
	private final int REQ_ADDRESS = 1, REQ_PAIZHAO = 2, REQ_OPEN_ALBUM = 3,
			REQ_CUT_PHOTO = 4, REQ_VERIFY_PHONE = 5;

	/**
	 * 1 is set for the boy button and 2 for the girl button, so 2 is what gets sent if the user
	 * never touches the group.
	 */
	private int gender = 2;

	/**
	 * Values the caller passes in the "type" extra; a missing extra falls back to TYPE_FINISH.
	 */
	public static final int TYPE_VERIFY_PHONE = 1, TYPE_FINISH = 2;

	private int nextStepType = TYPE_FINISH;

	/**
	 * Holds a URL from the "head" extra, a local clipped-image path, or the server's answer after
	 * upload; nextStep tells these apart by the "http" prefix.
	 */
	private String headImgPath;

	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_finish_personal_info);

		nextStepType = getIntent().getIntExtra("type", TYPE_FINISH);

		initView();

		// Only the verify-phone flow arrives with profile values to prefill.
		if (nextStepType == TYPE_VERIFY_PHONE) {
			String head = getIntent().getStringExtra("head");
			String addr = getIntent().getStringExtra("addr");
			String name = getIntent().getStringExtra("name");
			// This local string shadows the int gender field, which this block does not assign
			// directly.
			String gender = getIntent().getStringExtra("gender");
			if (!TextUtils.isEmpty(head)) {
				headImgPath = head;
				ImageLoader.getInstance().displayImage(head, ivHead,
						new CircleHeadListener());
			}

			if (!TextUtils.isEmpty(addr)) {
				tvAddress.setText(addr);
			}

			if (!TextUtils.isEmpty(name)) {
				etNickname.setText(name);
			}

			if (!TextUtils.isEmpty(gender)) {
				// Only these two exact strings select a button; any other non-empty value leaves
				// the group unchanged.
				if ("女".equals(gender)) {
					rbGirl.setChecked(true);
				} else {
					if ("男".equals(gender)) {
						rbBoy.setChecked(true);
					}
				}
			}
		}
		
		// Started after prefilling, so a successful geocode later overwrites an address that came
		// in through the intent.
		initLocation();
	}

	/**
	 * Becomes true only on a literal "true" reply and false only on SCREEN_NAME_INUSE; other
	 * failures leave it as it was.
	 */
	private boolean isVerifyNickname;

	private void initView() {
		setBarTitle("完善个人资料");

		ivHead = (ImageView) findViewById(R.id.ivHead);
		etNickname = (EditText) findViewById(R.id.etNickname);

		MyRadioGroup rgGender = (MyRadioGroup) findViewById(R.id.rgGender);
		rbBoy = (RadioButton) findViewById(R.id.rbBoy);
		TextView tvBoy = (TextView) findViewById(R.id.tvBoy);
		rbGirl = (RadioButton) findViewById(R.id.rbGirl);
		TextView tvGirl = (TextView) findViewById(R.id.tvGirl);

		LinearLayout llAddress = (LinearLayout) findViewById(R.id.llAddress);
		tvAddress = (TextView) findViewById(R.id.tvAddress);

		etYzm = (EditText) findViewById(R.id.etYzm);

		TextView tvNext = (TextView) findViewById(R.id.tvNext);
		TextView tvSetHead = (TextView) findViewById(R.id.tvSetHead);

		// Checking when the field loses focus lets the next-button path skip a second round trip
		// if the name was already accepted.
		etNickname.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					verifyNickname();
				}
			}
		});

		// Each radio icon is a square 1.4 times the text size, for example 28 px for 20 px text;
		// each button gets its own drawable instance.
		int size = (int) (rbGirl.getTextSize() * 1.4);
		int padding = CommonUtils.dp2px(this, 5);

		Drawable leftG = getResources().getDrawable(R.drawable.check_box_circle);

		leftG.setBounds(0, 0, size, size);
		rbGirl.setCompoundDrawablePadding(padding);
		rbGirl.setCompoundDrawables(leftG, null, null, null);

		Drawable leftb = getResources().getDrawable(R.drawable.check_box_circle);

		leftb.setBounds(0, 0, size, size);
		rbBoy.setCompoundDrawablePadding(padding);
		rbBoy.setCompoundDrawables(leftb, null, null, null);

		rgGender.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(MyRadioGroup group, int checkId) {
				switch (checkId) {
				case R.id.rbBoy:
					gender = 1;
					break;
				case R.id.rbGirl:
					gender = 2;
					break;
				}
			}
		});

		// The text labels beside the radio buttons have no checked state of their own, so onClick
		// checks the matching button for them.
		tvBoy.setOnClickListener(this);
		tvGirl.setOnClickListener(this);
		tvNext.setOnClickListener(this);
		llAddress.setOnClickListener(this);
		tvSetHead.setOnClickListener(this);

	}

	private String ks;
	/**
	 * Starts true, so verifyNickname goes straight to the name check; the login branch runs only
	 * when this is false, and the check itself sends Config.ks rather than the ks field.
	 */
	private boolean isGetKS = true;

	private void verifyNickname() {
		if (!isGetKS) {
			// Log in with the visitor account to obtain a session key, then retry
			FormEncodingBuilder form = new FormEncodingBuilder();
			form.add("loginId", "visitor@app.example");
			form.add("password", "PASSWORD_PLACEHOLDER");
			HttpUtil.postFormUrl(Const.HOST
					+ "service=user&action=loginByLoginId", form,
					new DefaultCallback(new Handler()) {

						@Override
						public void onSuccess(String response) {
							// Set before retrying so the recursive call takes the check branch
							// instead of logging in again.
							isGetKS = true;
							// A JSON string reply arrives quoted, so "\"abc\"" becomes abc.
							ks = response.trim().replace("\"", "");
							verifyNickname();
						}

						@Override
						public void onFailed(String code, String msg) {
						}

						@Override
						public void onException(String code, String msg) {
						}
					});
		} else {
			String nickname = etNickname.getText().toString().trim();
			// An empty name sends nothing; onClick has already rejected that case for the next
			// button.
			if (!TextUtils.isEmpty(nickname)) {
				FormEncodingBuilder form = new FormEncodingBuilder();
				form.add("screenname", nickname);
				HttpUtil.postFormUrl(Const.HOST
						+ "service=user&action=getbyscreenname&ks=" + Config.ks, form,
						new DefaultCallback(handler) {

							@Override
							public void onSuccess(String response) {
								if ("true".equals(response)) {
									isVerifyNickname = true;
									// goNextStep is set only by the next button, so a check
									// triggered by focus loss does not advance the screen; the
									// flag is cleared before advancing so it fires once.
									if (goNextStep) {
										goNextStep = false;
										nextStep();
									}
								}
							}

							@Override
							public void onFailed(String code, String msg) {
								if ("SCREEN_NAME_INUSE".equals(code)) {
									isVerifyNickname = false;
									etNickname.requestFocus();
								}
								DialogUtil.toast(
										FinishPersonalInfoActivity.this, msg);
							}

							@Override
							public void onException(String code, String msg) {
								DialogUtil.toast(
										FinishPersonalInfoActivity.this, msg);
							}
						});
			}
		}
	}

	private void showDialog() {
		// The picker dialog is built on first use and reused afterwards.
		if (dialog != null) {
			dialog.show();
		} else {
			dialog = new Dialog(this, R.style.dialog_noframe);
			dialog.setContentView(R.layout.dlg_get_pic);
			WindowManager.LayoutParams l = dialog.getWindow().getAttributes();
			// Full screen width, anchored to the bottom, sliding up as a bottom sheet.
			l.width = getResources().getDisplayMetrics().widthPixels;
			l.height = WindowManager.LayoutParams.WRAP_CONTENT;
			l.gravity = Gravity.BOTTOM;
			dialog.getWindow().setAttributes(l);
			Window window = dialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			window.setWindowAnimations(R.style.anim_bottom_up);
			
			TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
			tvCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			TextView tvPaizhao = (TextView) dialog.findViewById(R.id.tvPaizhao);
			tvPaizhao.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes to the file "head" in the root dir, the same path that the
					// REQ_PAIZHAO branch reads back.
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(Config.getRootDir(), "head")));
					startActivityForResult(intent, REQ_PAIZHAO);
					dialog.dismiss();
				}
			});
			TextView tvAlbum = (TextView) dialog.findViewById(R.id.tvAlbum);
			tvAlbum.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, REQ_OPEN_ALBUM);
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Registration runs only after the upload succeeds; on failure the user sees a toast and stays
	 * on this screen.
	 */
	private void uploadHeadImg() {
		HttpUtil.uploadImage("service=document&action=upload", headImgPath,
				new DefaultCallback(handler) {

					@Override
					public void onSuccess(String response) {
						// Strips the JSON quotes and escape backslashes, so a reply like
						// "http:\/\/x\/a.jpg" becomes a plain URL.
						headImgPath = response.replace("\"", "")
								.replace("\\", "");
						regist();
					}

					@Override
					public void onFailed(String code, String msg) {
						DialogUtil
								.toast(FinishPersonalInfoActivity.this, msg);
					}

					@Override
					public void onException(String code, String msg) {
						DialogUtil
								.toast(FinishPersonalInfoActivity.this, msg);
					}
				});
	}

	/**
	 * The account id and password come from the "phone" and "pwd" intent extras; a null head path
	 * is sent as an empty string.
	 */
	private void regist() {
		String nickname = etNickname.getText().toString().trim();
		HttpUtil.postFormUrl(
				Const.HOST + "service=user&action=add",
				new FormEncodingBuilder().add("partnerId", "103")
						.add("user:objectType", "KalturaUser")
						.add("user:screenName", nickname)
						.add("user:id",
								getIntent().getStringExtra("phone"))
						.add("user:thumbnailUrl", headImgPath == null ? ""
								: headImgPath)
						.add("user:password",
								getIntent().getStringExtra("pwd"))
						.add("user:roleIds", "27")
						.add("user:city", tvAddress.getText().toString())
						.add("user:tags", "")
						.add("user:gender", gender + ""), new DefaultCallback(
						handler) {

					@Override
					public void onSuccess(String json) {
						UserInfo info = new Gson().fromJson(json,
								UserInfo.class);
						DialogUtil.showTipDialog(
								FinishPersonalInfoActivity.this, "注册成功",
								new DialogUtil.OnConfirmListener() {

									@Override
									public void onConfirm(View v) {
										// Login details are stored only when the user confirms the
										// success dialog, and then RESULT_OK is returned to the
										// caller.
										ConfigUtil
												.set(Const.KEY_LOGIN_TYPE, 0);
										ConfigUtil
												.set(Const.KEY_USER_ID,
														getIntent()
																.getStringExtra(
																		"phone"));
										ConfigUtil
												.set(Const.KEY_PASSWORD,
														getIntent()
																.getStringExtra(
																		"pwd"));
										setResult(RESULT_OK);
										finish();
									}
								});
					}

					@Override
					public void onFailed(String code, String msg) {
						DialogUtil
								.toast(FinishPersonalInfoActivity.this, msg);
					}

					@Override
					public void onException(String code, String msg) {
						DialogUtil
								.toast(FinishPersonalInfoActivity.this, msg);
					}
				});
	}
	
	private LocationClient mLocClient;

	/**
	 * The client scans every 5000 ms in bd09ll coordinates, but the listener stops it on the first
	 * fix, so only one position is used.
	 */
	private void initLocation(){
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				mLocClient.stop();
				double lat = location.getLatitude();
				double lng = location.getLongitude();
				queryCity(lat, lng);
			}
		});
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(5000);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}
	
	/**
	 * Reverse-geocodes the position and drops one trailing 省 or 市 from each part; for example
	 * "广东省" and "广州市" give "广东  广州".
	 */
	private void queryCity(double lat,double lng){
		HttpUtil.get(Const.GEOCODER + "?output=json&location="+lat+","+lng, new DefaultCallback(handler) {
			
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jo = new JSONObject(response).getJSONObject("result").getJSONObject("addressComponent");
					String province = jo.getString("province");
					String city = jo.getString("city");
					// trim removes the joining spaces when one part is empty.
					tvAddress.setText((province.replaceAll("[省市]$", "")+"  "+city.replaceAll("[省市]$", "")).trim());
				} catch (JSONException e) {
					// A reply without these fields is only logged, and the address text keeps its
					// old value.
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailed(String code, String msg) {}
			
			@Override
			public void onException(String code, String msg) {}
		});
	}

	private boolean goNextStep;

	private void nextStep() {
		switch (nextStepType) {
		case TYPE_VERIFY_PHONE:
			Intent intent = new Intent(this, VerifyPhoneActivity.class);
			// The int gender is sent here, while onCreate reads the "gender" extra it receives as
			// a string.
			intent.putExtra("gender", gender);
			intent.putExtra("name", etNickname.getText().toString().trim());
			intent.putExtra("addr", tvAddress.getText().toString());
			intent.putExtra("path", headImgPath == null ? "" : headImgPath);
			startActivityForResult(intent, REQ_VERIFY_PHONE);
			break;

		case TYPE_FINISH:
			// A null path registers without an image, an "http" path is already remote, and
			// anything else is a local file that must be uploaded first.
			if (headImgPath == null) {
				regist();
			} else {
				if (headImgPath.startsWith("http")) {
					regist();
				} else {
					uploadHeadImg();
				}
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvSetHead:
			showDialog();
			break;
		case R.id.tvBoy:
			rbBoy.setChecked(true);
			gender = 1;
			break;
		case R.id.tvGirl:
			rbGirl.setChecked(true);
			gender = 2;
			break;
		case R.id.llAddress:
			startActivityForResult(
					new Intent(this, SelectAddressActivity.class), REQ_ADDRESS);
			break;
		case R.id.tvNext:
			String nickname = etNickname.getText().toString().trim();
			if (TextUtils.isEmpty(nickname)) {
				DialogUtil.toast(this, "昵称不能为空");
				return;
			}
			// Unverified names defer the step, and the check's success callback calls nextStep
			// once the name is accepted.
			if (!isVerifyNickname) {
				goNextStep = true;
				verifyNickname();
				return;
			}
			nextStep();
			break;
		}
		// super.onClick also runs for every id, but not when the next button returns early above.
		super.onClick(v);
	}

	private void cutPhoto(String path) {
		Intent intent = new Intent(this, ClipActivity.class);
		intent.putExtra("path", path);
		startActivityForResult(intent, REQ_CUT_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Cancelled or failed results are ignored entirely, including the call to super.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQ_ADDRESS:
				tvAddress.setText(data.getStringExtra("addr"));
				break;
			case REQ_PAIZHAO:
				String path = Config.getRootDir().getAbsolutePath() + "/head";
				// The camera file is re-saved to fit the screen, and the returned path is what
				// goes to the clipper.
				path = ImageUtil.saveImgMatchScreen(this, path);
				cutPhoto(path);
				break;
			case REQ_OPEN_ALBUM:
				if (data != null) {
					try {
						String path1;
						// Resolves the picked content URI to a file path through the MediaStore
						// DATA column; a null cursor or a missing column throws a
						// RuntimeException, which is reported with a toast.
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = managedQuery(data.getData(), proj, null,
								null, null);
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						path1 = cursor.getString(column_index);
						cutPhoto(path1);
					} catch (RuntimeException e) {
						e.printStackTrace();
						DialogUtil.toast(this, "图片读取失败");
					}
				} else {
					// Returning here skips super.onActivityResult for an empty album result.
					return;
				}
				break;
			case REQ_CUT_PHOTO:
				// The clipper returns encoded image bytes; the circle version is only displayed,
				// while the full bitmap is saved as JPEG at quality 80, replacing any earlier
				// head_cliped.jpg.
				byte[] bytes = data.getByteArrayExtra("data");
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
						bytes.length);
				ivHead.setImageBitmap(ImageUtil.createCircleImage(bitmap));
				headImgPath = Config.getRootDir().getAbsolutePath() + "/head_cliped.jpg";
				ImageUtil.saveBitmap(headImgPath, bitmap, 80);
				break;
			case REQ_VERIFY_PHONE:
				// The verification screen's result and data are passed straight back to this
				// screen's caller, and this screen closes.
				setResult(resultCode, data);
				finish();
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the client in case no fix arrived before the screen closed, since it would
		// otherwise keep scanning.
		mLocClient.stop();
		super.onDestroy();
	}
}
