/*
 * Lets the user crop an avatar image. onCreate decodes the file named by the "path" extra into a
 * ClipImageView, downsampled to fit the screen. The 确定 button clips the image on a worker thread.
 * The JPEG bytes go back to the caller under the "data" extra with RESULT_OK once the handler
 * receives message 0 on the activity's thread.
 */
package com.fenvoto.niurentang.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.widget.ClipImageView;
import com.my.androidutils.CommonUtils;
import com.my.androidutils.DialogUtil;
import com.my.androidutils.ImageUtil;

public class ClipActivity extends BaseActivity {
	private ClipImageView ivPic;
	private Dialog loading;
	private Intent data;
	/**
	 * Created with the activity, so the worker's message arrives back on that thread, where
	 * setResult, dismissing the dialog and finish can run.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				setResult(RESULT_OK, data);
				loading.dismiss();
				finish();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_clip);
		int maxWidth = CommonUtils.getScreenWidth(this);
		int maxHeight = CommonUtils.getScreenHeight(this);
		setBarTitle("头像");
		setRightText("确定");
		String path = getIntent().getStringExtra("path");
		ivPic = (ClipImageView) findViewById(R.id.ivPic);
		BitmapFactory.Options options = new BitmapFactory.Options();  
		options.inJustDecodeBounds = true;  
		BitmapFactory.decodeFile(path, options);  
		// The ratio on the larger side, rounded up, picks the sample size: a 3000x2000 file on a
		// 1080x1920 screen gives ratios of 2.78 and 1.04, so inSampleSize becomes 3, while an
		// image that fits the screen keeps 1.
		float widthf = (float)options.outWidth/maxWidth;
		float heightf = (float)options.outHeight/maxHeight;
		float temp = 1;
		if (widthf >= heightf && widthf > 1)
			temp = widthf;
		if (heightf > widthf && heightf > 1)
			temp = heightf;
		options.inSampleSize = (int) Math.ceil(temp);
		options.inJustDecodeBounds = false;  
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		ivPic.setImageBitmap(bm);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvRight:
			loading = DialogUtil.showLoadingDialog(this, "正在裁剪图片...");
			// Held in a field so the worker thread can fill it and the handler can return it.
			data = new Intent();
			new Thread() {
				public void run() {
					Bitmap bitmap = ivPic.clip();
					byte[] result = ImageUtil.bitmap2BytesJPG(bitmap);
					data.putExtra("data", result);
					handler.sendEmptyMessage(0);
				}
			}.start();
			break;
		}
		super.onClick(v);
	}

}
