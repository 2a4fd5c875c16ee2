/*
 * Base for the app's screens: it wraps each screen's layout inside a shared title bar, wires the
 * bar's back arrow to finish the activity and routes the volume keys to the music stream.
 * Subclasses must call setContentView first, because that is where ivBack, tvBarTitle and tvRight
 * are looked up; calling setBarTitle or setRightText before it would hit null fields. Subclass
 * onClick overrides handle their own ids and then call super.onClick so the back arrow keeps
 * working.
 */
package com.fenvoto.niurentang.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.utils.AnimationUtil;

public class BaseActivity extends Activity implements View.OnClickListener{
	protected ImageView ivBack;
	protected TextView tvBarTitle, tvRight;
	protected Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000);
		registerReceiver(mMessageReceiver, filter);
	}
	
	private MessageReceiver mMessageReceiver;
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
		}
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// act_base supplies the title bar, and the screen's own layout is added as the last child
		// of its root.
		ViewGroup wholeView = (ViewGroup) View.inflate(this, R.layout.act_base, null);
		View subView = View.inflate(this, layoutResID, null);
		wholeView.addView(subView);
		super.setContentView(wholeView);
		ivBack = (ImageView) findViewById(R.id.ivBack);
		ivBack.setOnClickListener(this);
		// Dims the arrow to half opacity while it is pressed and while a move stays inside its
		// bounds, and restores it on release or when the finger drags out.
		ivBack.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ivBack.setAlpha(0.5f);
					break;
				case MotionEvent.ACTION_UP:
					ivBack.setAlpha(1f);
					break;
				case MotionEvent.ACTION_MOVE:
					if (event.getX() > 0 && event.getY() > 0 && event.getX() < v.getWidth() && event.getY() < v.getHeight())
						ivBack.setAlpha(0.5f);
					else
						ivBack.setAlpha(1f);
				default:
					break;
				}
				// Returning false leaves the event unconsumed, so the click listener set above
				// still fires and finish runs.
				return false;
			}
		});
		tvBarTitle = (TextView) findViewById(R.id.tvBarTitle);
		tvRight = (TextView) findViewById(R.id.tvRight);
	}
	
	protected void setBarTitle(String barTitle) {
		tvBarTitle.setText(barTitle);
	}
	
	/**
	 * A null or empty text hides the right-hand button; otherwise the button is shown, routed to
	 * this onClick and given a fade on touch.
	 */
	protected void setRightText(String s) {
		if (TextUtils.isEmpty(s))
			tvRight.setVisibility(View.GONE);
		else {
			tvRight.setText(s);
			tvRight.setVisibility(View.VISIBLE);
			tvRight.setOnClickListener(this);
			AnimationUtil.chageAlphaOnTouch(tvRight);
		}
	}
	
	protected void setBarColorGray() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			finish();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume up and down change STREAM_MUSIC with the system volume UI shown and return true
		// so the key is consumed; every other key goes to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE); // 音频管理器
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			AudioManager am1 = (AudioManager) getSystemService(AUDIO_SERVICE); // 音频管理器
			am1.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
