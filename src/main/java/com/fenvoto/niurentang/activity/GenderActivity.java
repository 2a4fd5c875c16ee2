/*
 * Lets the user pick a gender, stored as 1 or 2, with a check mark showing the current choice.
 * initGender reads the cached Config.userInfo value into both gender and oldGender, and it is run
 * again after a failed update to undo the optimistic check mark. Each row click calls
 * updateGender. If the value is unchanged the screen closes with RESULT_OK and no request;
 * otherwise the change is sent to the server first.
 */
package com.fenvoto.niurentang.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.my.androidutils.DialogUtil;

import java.util.HashMap;
import java.util.Map;

public class GenderActivity extends BaseActivity implements View.OnClickListener {

	private TextView tvMall, tvFemale, tvGender;
	private LinearLayout male_ll, feMale_ll;
	private ImageView ivMale, ivFeMale;
	/**
	 * gender is the current selection; oldGender is the cached value it is compared against to
	 * skip needless requests.
	 */
	private int gender, oldGender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gender);
		setBarTitle("性别");
		initGender();

		male_ll.setOnClickListener(this);
		feMale_ll.setOnClickListener(this);

	}

	// 获取相应资源控件
	private void initGender() {
		tvMall = (TextView) findViewById(R.id.tvMall);
		tvFemale = (TextView) findViewById(R.id.tvFemale);
		male_ll = (LinearLayout) findViewById(R.id.male_ll);
		ivMale = (ImageView) findViewById(R.id.ivMale);
		feMale_ll = (LinearLayout) findViewById(R.id.feMall_ll);
		ivFeMale = (ImageView) findViewById(R.id.ivFemale);
		tvGender = (TextView) findViewById(R.id.tvGender);
		gender = Config.userInfo.gender;
		oldGender = gender;
		// Only the values 1 and 2 set the marks; any other cached value leaves both image views as
		// the layout defines them.
		if (oldGender == 1) {
			ivMale.setVisibility(View.VISIBLE);
			ivFeMale.setVisibility(View.INVISIBLE);
		} else if (oldGender == 2) {
			ivFeMale.setVisibility(View.VISIBLE);
			ivMale.setVisibility(View.INVISIBLE);

		}

	}

	// 设置监听器和对应事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.male_ll:

			// The mark moves at once, before the server answers; initGender puts it back if the
			// request fails.
			ivMale.setVisibility(View.VISIBLE);
			ivFeMale.setVisibility(View.INVISIBLE);
			gender = 1;
			updateGender();
			break;
		case R.id.feMall_ll:
			ivFeMale.setVisibility(View.VISIBLE);
			ivMale.setVisibility(View.INVISIBLE);
			gender = 2;
			updateGender();
			break;
		}
		super.onClick(v);
	}

	private void updateGender() {
		// Picking the gender already stored closes with RESULT_OK, so the caller gets the same
		// result as after a real update.
		if (oldGender == gender) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		Map<String, String> params = new HashMap<>();
		params.put("user:objectType", "KalturaUser");
		// The server receives the gender as its number, "1" or "2".
		params.put("user:gender", String.valueOf(gender));
		HttpUtil.postForm("service=user&action=update", params, new DefaultCallback() {

			@Override
			public void onSuccess(String str) {

				// The cached user info changes only after the server accepts the update. On
				// failure the screen stays open, says why and shows the cached value's check mark.
				Config.userInfo.gender = gender;
				setResult(RESULT_OK);
				finish();

			}

			@Override
			public void onFailed(String code, String msg) {
				DialogUtil.toast(GenderActivity.this, msg);
				initGender();
			}

			@Override
			public void onException(String code, String msg) {
				DialogUtil.toast(GenderActivity.this, msg);
				initGender();
			}
		});

	}

}
