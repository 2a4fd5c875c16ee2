/*
 * Has no layout of its own. onCreate opens a province list dialog, and a pick replaces it with
 * that province's city list. Picking a city sets the result and finishes. Cancelling either dialog
 * finishes the activity with no result set.
 */
package com.fenvoto.niurentang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.fenvoto.niurentang.R;
import com.my.androidutils.DialogUtil;

/**
 * A province, then one of its cities, each from a list dialog; returns "addr" as "province city".
 * Each item of R.array.cities lists one province's cities, comma separated.
 */
public class SelectAddressActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String[] provinces = getResources().getStringArray(R.array.provinces);
		showList("选择省份", provinces, new DialogUtil.OnItemClickListener() {

			@Override
			public void onItemClick(int position) {
				final String province = provinces[position];
				// The province's position selects the matching cities item, so both arrays must
				// share order and length. For example, position 2 splits the third cities string
				// at its commas.
				final String[] cities = getResources().getStringArray(R.array.cities)[position].split(",");
				showList(province, cities, new DialogUtil.OnItemClickListener() {

					@Override
					public void onItemClick(int position) {
						// For example, province A and city B give the extra "A B", with one space
						// between them.
						setResult(RESULT_OK, new Intent().putExtra("addr", province + " " + cities[position]));
						finish();
					}
				});
			}
		});
	}

	/**
	 * The one open list dialog, kept so the next showList can close it.
	 */
	private Dialog dialog;

	private void showList(String title, String[] items, DialogUtil.OnItemClickListener listener) {
		if (dialog != null) {
			// The cancel listener is cleared before dismissal, so only the new dialog's listener
			// can end the activity.
			dialog.setOnCancelListener(null);
			dialog.dismiss();
		}
		dialog = DialogUtil.getListViewDialog(this, title, items, listener);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface d) {
				// No result was set, so the caller receives RESULT_CANCELED.
				finish();
			}
		});
		dialog.show();
	}
}
