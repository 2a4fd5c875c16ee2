package com.fenvoto.niurentang.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.fenvoto.niurentang.R;

/**
 * Shows the page at the "url" extra under the "title" extra.
 */
public class WebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_webview);
		setBarTitle(getIntent().getStringExtra("title"));
		((WebView) findViewById(R.id.webView)).loadUrl(getIntent().getStringExtra("url"));
	}
}
