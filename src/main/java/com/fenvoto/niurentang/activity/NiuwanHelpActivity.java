/*
 * Displays the static help layout under a title bar reading 牛丸帮助; it has no other behavior.
 */
package com.fenvoto.niurentang.activity;

import android.os.Bundle;

import com.fenvoto.niurentang.R;

public class NiuwanHelpActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_niuren_help);
		setBarTitle("牛丸帮助");
		
	}
	
	
}
