/*
 * Shows the signed-in user's profile (avatar, screen name, gender, birthday, city, signature) from
 * Config.userInfo and lets each row be edited. Row clicks open another activity for a result, the
 * photo-source sheet or a date dialog, and onActivityResult routes each returned result by request
 * code. Birthday, city and avatar changes, and gender when chosen in the in-page dialog, are
 * posted to the same user-update form call. The views and Config.userInfo change only in that
 * call's success callback, while name and signature results are written straight back. The avatar
 * flow is camera or gallery, then ClipActivity cropping, then file upload, then a thumbnailUrl
 * update, with one loading dialog spanning the last two steps.
 */
package com.fenvoto.niurentang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.common.CircleHeadListener;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.my.androidutils.DialogUtil;
import com.my.androidutils.ImageUtil;
import com.my.widget.pickerview.TimeDialog;
import com.my.widget.pickerview.TimePopupWindow;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PersonalInfoActivity extends BaseActivity {
	private int gender;// 0 未设置, 1 男 ,2 女
	private boolean isTimePickerShow;

	private LinearLayout llRoot;
	private ImageView ivHead;
	private TextView tvName;
	private TextView tvGender;
	private TextView tvBirthday;
	private TextView tvAddress;
	private TextView tvSign;
	
	/**
	 * Snapshot of Config.userInfo.gender taken in initView; the gender dialog's dismiss listener
	 * compares the new choice against it to decide whether to post an update.
	 */
	private int oldGender;
	private Dialog dlgGender;
	private ImageView ivMale;
	private ImageView ivFemale;

	private Dialog dlgGetPic;
	private Dialog uploading;
	private Bitmap bitmap;
	private String headImgPath;
	private TimeDialog timePicker;
	
	/**
	 * Each flow has a distinct code so onActivityResult can tell which screen or picker returned.
	 */
	private final int REQ_ADDRESS = 1;
	private final int REQ_PAIZHAO = 2;
	private final int REQ_OPEN_ALBUM = 3;
	private final int REQ_CUT_PHOTO = 4;
	private final int REQ_NAME = 5;
	private final int REQ_SIGN = 6;
	private final int REQ_GENDER = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_personal_info);
		setBarTitle("编辑资料");
		initView();
		// Must follow initView, because initGenderDlg reads oldGender, which initView sets.
		initGenderDlg();
	}
	
	private void initView(){
		llRoot = (LinearLayout) findViewById(R.id.llRoot);
		ivHead = (ImageView) findViewById(R.id.ivHead);
		LinearLayout llName = (LinearLayout) findViewById(R.id.llName);
		tvName = (TextView) findViewById(R.id.tvName);
		LinearLayout llGender = (LinearLayout) findViewById(R.id.llGender);
		tvGender = (TextView) findViewById(R.id.tvGender);
		LinearLayout llBirthday = (LinearLayout) findViewById(R.id.llBirthday);
		tvBirthday = (TextView) findViewById(R.id.tvBirthday);
		LinearLayout llAddress = (LinearLayout) findViewById(R.id.llAddress);
		tvAddress = (TextView) findViewById(R.id.tvAddress);
		LinearLayout llSign = (LinearLayout) findViewById(R.id.llSign);
		tvSign = (TextView) findViewById(R.id.tvSign);
		tvName.setText(Config.userInfo.screenName);
		oldGender = Config.userInfo.gender;
		// 1 shows 男 and 2 shows 女; 0 or any other value shows the 设置 prompt instead.
		if(oldGender==1){
			tvGender.setText("男");
		}else if(oldGender==2){
			tvGender.setText("女");
		}else{
			tvGender.setText("设置");
		}
		if(!TextUtils.isEmpty(Config.userInfo.thumbnailUrl))
			ImageLoader.getInstance().displayImage(Config.userInfo.thumbnailUrl, ivHead,new CircleHeadListener());

		if (!TextUtils.isEmpty(Config.userInfo.signature)) {
			tvSign.setText(Config.userInfo.signature);
		}
		tvAddress.setText(Config.userInfo.city);
		// dateOfBirth is kept in seconds, with 0 meaning unset, so it is multiplied by 1000 for
		// Date; e.g. 946684800 becomes 946684800000 ms, formatted in the device time zone.
		if (Config.userInfo.dateOfBirth != 0) {
			tvBirthday.setText(new SimpleDateFormat("yyyy年MM月dd日").format(new Date(Config.userInfo.dateOfBirth * 1000)));
		}
		ivHead.setOnClickListener(this);
		llName.setOnClickListener(this);
		llSign.setOnClickListener(this);
		llAddress.setOnClickListener(this);
		llGender.setOnClickListener(this);
		llBirthday.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivHead:
			showGetPicDialog();
			break;
		case R.id.llAddress:
			startActivityForResult(new Intent(PersonalInfoActivity.this, SelectAddressActivity.class), REQ_ADDRESS);
			break;
		case R.id.llName:
			startActivityForResult(new Intent(PersonalInfoActivity.this, UserNameActivity.class)
					.putExtra("name", tvName.getText().toString()), REQ_NAME);
			break;
		case R.id.llGender:
			startActivityForResult(new Intent(PersonalInfoActivity.this, GenderActivity.class), REQ_GENDER);
			break;
		case R.id.llBirthday:
			// The picker is built once and reused; the year range (1950 to the current year) is
			// set before construction so the new dialog picks it up.
			if (timePicker == null) {
				TimeDialog.setRange(1950, Calendar.getInstance().get(Calendar.YEAR));
				timePicker = new TimeDialog(PersonalInfoActivity.this, TimePopupWindow.Type.YEAR_MONTH_DAY);
				timePicker.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
					@Override
					public void onTimeSelect(Date date) {
						setBirthday(date);
					}
				});
			}
			timePicker.show();
			break;
		case R.id.llSign:
			String sign = tvSign.getText().toString();
			// 未填写 is the empty-signature label, so it is cleared rather than passed to the editor
			// as real text.
			if("未填写".equals(sign)){
				sign = "";
			}
			startActivityForResult(new Intent(PersonalInfoActivity.this, UserSignActivity.class)
					.putExtra("sign", sign),REQ_SIGN);
			break;
		}

		// Runs for every click, including ids this switch does not handle, so BaseActivity also
		// sees them.
		super.onClick(v);
	}

	private void setBirthday(final Date date) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user:objectType", "KalturaUser");
		// Milliseconds are divided down to seconds to match dateOfBirth; e.g. 946684800000 becomes
		// the string 946684800.
		params.put("user:dateOfBirth", date.getTime() / 1000 + "");
		// The label and Config.userInfo change only on success, so a failed post leaves the
		// previous birthday shown and a toast with the server message.
		HttpUtil.postForm("service=user&action=update", params, new DefaultCallback() {
			@Override
			public void onSuccess(String response) {
				String dateStr = new SimpleDateFormat("yyyy年MM月dd日").format(date);
				tvBirthday.setText(dateStr);
				Config.userInfo.dateOfBirth = date.getTime() / 1000;
			}

			@Override
			public void onFailed(String code, String msg) {
				DialogUtil.toast(PersonalInfoActivity.this, msg);
			}

			@Override
			public void onException(String code, String msg) {
				DialogUtil.toast(PersonalInfoActivity.this, msg);
			}
		});
	}

	private void setAddress(final String addr) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user:objectType", "KalturaUser");
		params.put("user:city", addr);
		// As with birthday, the city is shown and stored only after the server accepts it.
		HttpUtil.postForm("service=user&action=update", params, new DefaultCallback() {
			@Override
			public void onSuccess(String response) {
				tvAddress.setText(addr);
				Config.userInfo.city = addr;
			}

			@Override
			public void onFailed(String code, String msg) {
				DialogUtil.toast(PersonalInfoActivity.this, msg);
			}

			@Override
			public void onException(String code, String msg) {
				DialogUtil.toast(PersonalInfoActivity.this, msg);
			}
		});
	}

	private void initGenderDlg(){
		View root = View.inflate(this, R.layout.dialog_gender, null);
		LinearLayout llMale = (LinearLayout) root.findViewById(R.id.llMale);
		ivMale = (ImageView) root.findViewById(R.id.ivMale);
		LinearLayout llFemale = (LinearLayout) root.findViewById(R.id.llFemale);
		ivFemale = (ImageView) root.findViewById(R.id.ivFemale);
		// For 0 neither branch runs, so both check marks keep their layout visibility.
		if(oldGender==1){// 男
			ivMale.setVisibility(View.VISIBLE);
			ivFemale.setVisibility(View.INVISIBLE);
		}else if(oldGender==2){//女
			ivFemale.setVisibility(View.VISIBLE);
			ivMale.setVisibility(View.INVISIBLE);
		}
		llMale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ivMale.setVisibility(View.VISIBLE);
				ivFemale.setVisibility(View.INVISIBLE);
				gender = 1;
				// Dismissing fires the OnDismissListener below, which is where the choice is sent
				// to the server.
				dlgGender.dismiss();
			}
		});
		llFemale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ivFemale.setVisibility(View.VISIBLE);
				ivMale.setVisibility(View.INVISIBLE);
				gender = 2;
				dlgGender.dismiss();
			}
		});
		dlgGender = new Dialog(this);
		dlgGender.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlgGender.setContentView(root);
		dlgGender.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// A post is sent only when the current gender differs from the snapshot taken at
				// start.
				if(oldGender != gender){
					Map<String, String> params = new HashMap<String, String>();
					params.put("user:objectType", "KalturaUser");
					params.put("user:gender", gender + "");
					HttpUtil.postForm("service=user&action=update", params, new DefaultCallback() {
						@Override
						public void onSuccess(String response) {
							// Sets the check marks again and the row label only after the server
							// confirms.
							if(gender==1){// 男
								ivMale.setVisibility(View.VISIBLE);
								ivFemale.setVisibility(View.INVISIBLE);
								tvGender.setText("男");
							}else if(gender==2){//女
								ivFemale.setVisibility(View.VISIBLE);
								ivMale.setVisibility(View.INVISIBLE);
								tvGender.setText("女");
							}
							Config.userInfo.gender = gender;
						}
						@Override
						public void onFailed(String code, String msg) {
							DialogUtil.toast(PersonalInfoActivity.this, msg);
						}

						@Override
						public void onException(String code, String msg) {
							DialogUtil.toast(PersonalInfoActivity.this, msg);
						}
					});
				}
			}
		});
	}
	
	/**
	 * 显示获取照片方式
	 */
	private void showGetPicDialog() {
		// The sheet is built on first use and kept, so later taps just show it again.
		if (dlgGetPic != null) {
			dlgGetPic.show();
		} else {
			dlgGetPic = new Dialog(PersonalInfoActivity.this, R.style.dialog_noframe);
			dlgGetPic.setContentView(R.layout.dlg_get_pic);
			WindowManager.LayoutParams params = dlgGetPic.getWindow().getAttributes();
			// Full screen width, wrapped height and bottom gravity make it slide up as a bottom
			// sheet.
			params.width = getResources().getDisplayMetrics().widthPixels;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.gravity = Gravity.BOTTOM;
			dlgGetPic.getWindow().setAttributes(params);
			dlgGetPic.getWindow().setWindowAnimations(R.style.anim_bottom_up);
			TextView tvCancel = (TextView) dlgGetPic.findViewById(R.id.tvCancel);
			tvCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dlgGetPic.dismiss();
				}
			});
			TextView tvPaizhao = (TextView) dlgGetPic.findViewById(R.id.tvPaizhao);
			tvPaizhao.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the full image to the file head in the root dir; the
					// REQ_PAIZHAO branch reads that same path, since the result Intent carries no
					// image.
					takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Config.getRootDir(), "head")));
					startActivityForResult(takeIntent, REQ_PAIZHAO);
					dlgGetPic.dismiss();
				}
			});
			TextView tvAlbum = (TextView) dlgGetPic.findViewById(R.id.tvAlbum);
			tvAlbum.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");// 调用Android的图库
					startActivityForResult(intent, REQ_OPEN_ALBUM);
					dlgGetPic.dismiss();
				}
			});
			dlgGetPic.show();
		}
	}

	/**
	 * ClipActivity gets the source path and returns the cropped image as bytes under
	 * REQ_CUT_PHOTO.
	 */
	private void cutPhoto(String path) {
		Intent intent = new Intent(PersonalInfoActivity.this, ClipActivity.class);
		intent.putExtra("path", path);
		startActivityForResult(intent, REQ_CUT_PHOTO);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void uploadHead() {
		if (headImgPath != null) {
			// The loading dialog stays up through the upload and the following setHead call; each
			// failure path and setHead's callbacks dismiss it.
			uploading = DialogUtil.showLoadingDialog(this, "正在上传头像...");
			HttpUtil.uploadHead(headImgPath, new DefaultCallback() {
				@Override
				public void onSuccess(String response) {
					// Quotes and backslashes are stripped from the JSON string reply; e.g.
					// "a\/b.jpg" with quotes becomes a/b.jpg.
					String url = response.replace("\"","").replace("\\", "");
					// The uploaded file's URL is then saved as the user's thumbnailUrl in a second
					// update request.
					setHead(url);
				}

				@Override
				public void onFailed(String code, String msg) {
					uploading.dismiss();
					DialogUtil.toast(PersonalInfoActivity.this, msg);
				}

				@Override
				public void onException(String code, String msg) {
					uploading.dismiss();
					DialogUtil.toast(PersonalInfoActivity.this, msg);
				}
			});
		}
	}

	private void setHead(final String url) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user:objectType", "KalturaUser");
		params.put("user:thumbnailUrl", url);
		HttpUtil.postForm("service=user&action=update", params, new DefaultCallback() {
			@Override
			public void onSuccess(String response) {
				uploading.dismiss();
				// Shows the locally cropped bitmap as a circle instead of reloading it from the
				// new URL.
				ivHead.setImageBitmap(ImageUtil.createCircleImage(bitmap));
				Config.userInfo.thumbnailUrl = url;
			}

			@Override
			public void onFailed(String code, String msg) {
				uploading.dismiss();
				DialogUtil.toast(PersonalInfoActivity.this, msg);
			}

			@Override
			public void onException(String code, String msg) {
				uploading.dismiss();
				DialogUtil.toast(PersonalInfoActivity.this, msg);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled or failed results are ignored entirely, and super is not called for them.
		if (resultCode == Activity.RESULT_OK) {
			String path;
			switch (requestCode) {
			case REQ_CUT_PHOTO:
				// The crop comes back as bytes; it is decoded, saved as JPEG at quality 80 to
				// head_cliped.jpg and uploaded from that file, while bitmap is kept for display
				// after the upload.
				byte[] imgBytes = data.getByteArrayExtra("data");
				bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
				headImgPath = Config.getRootDir().getAbsolutePath() + "/head_cliped.jpg";
				ImageUtil.saveBitmap(headImgPath, bitmap, 80);
				uploadHead();
				break;
			case REQ_PAIZHAO: // 拍照获取图片
				path = Config.getRootDir().getAbsolutePath() + "/head";
				// The saved path returned by saveImgMatchScreen, not the raw camera file, is what
				// gets cropped.
				path = ImageUtil.saveImgMatchScreen(PersonalInfoActivity.this, path);
				cutPhoto(path);
				break;
			case REQ_OPEN_ALBUM: // 从图库里获取照片
				// The picked image's content Uri is resolved to a file path through the media DATA
				// column before cropping.
				if (data != null) {
					try {
						String[] proj = { MediaStore.Images.Media.DATA };
						// A null cursor, no row or no such column throws, which is caught and said,
						// so no crop starts.
						Cursor cursor = managedQuery(data.getData(), proj, null, null, null);
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						path = cursor.getString(column_index);
						cutPhoto(path);
					} catch (RuntimeException e) {
						e.printStackTrace();
						DialogUtil.toast(this, "图片读取失败");
					}
				} else {
					// Returning here skips the super call at the end of the method.
					return;
				}
				break;
			case REQ_ADDRESS:
				// The city is passed on to setAddress, which posts it; the row changes only on
				// success.
				String addr = data.getStringExtra("addr");
				setAddress(addr);
				break;
			case REQ_NAME:
				// Name and signature are applied locally from the returned extras with no request
				// here.
				String name = data.getStringExtra("name");
				tvName.setText(name);
				Config.userInfo.screenName = name;
				break;
			case REQ_SIGN:
				String sign = data.getStringExtra("sign");
				tvSign.setText(sign);
				Config.userInfo.signature = sign;
				break;
			case REQ_GENDER:
				// The label is rebuilt from Config.userInfo.gender, not from the result Intent, so
				// it reflects whatever value that field holds after GenderActivity returns.
				if(Config.userInfo.gender==1){
					tvGender.setText("男");
				}else if(Config.userInfo.gender==2){
					tvGender.setText("女");
				}else{
					tvGender.setText("设置");
				}
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
