/*
 * Shows a fixed confirmation layout under the 提现 title once a withdraw request succeeds; it has no
 * logic of its own.
 */
package com.fenvoto.niurentang.activity;

import android.os.Bundle;

import com.fenvoto.niurentang.R;

public class DrawMoneyResultActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_draw_money_result);
		setBarTitle("提现");
	}
}
