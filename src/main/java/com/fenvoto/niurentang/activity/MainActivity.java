/*
 * Hosts the bottom navigation: a TabHost with three embedded pages (NiuRenTang, Search, Me) plus
 * two buttons, earn and shoot, that start separate activities instead of switching pages. Every
 * one of the five buttons gets both a touch listener, which shows the selected look while pressed,
 * and the click handler, which either calls switchTab or starts an activity. preIndex ties them
 * together by recording which hosted page is showing, so the touch listener knows which button
 * must keep its selected look. The back key is intercepted so that leaving takes two presses
 * within two seconds.
 */
package com.fenvoto.niurentang.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.niurentang.App;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.R;
import com.my.androidutils.CommonUtils;
import com.my.androidutils.DialogUtil;
import com.umeng.socialize.UMShareAPI;
import com.umeng.update.UmengUpdateAgent;

public class MainActivity extends TabActivity implements View.OnClickListener {
	/**
	 * Each name is also the TabHost tag, so switchTab finds a page by indexing this array with the
	 * button's index; names 2 and 3 are never registered as pages.
	 */
	private String[] tabName = { "牛人堂", "发现", "赚牛丸", "拍摄", "我" };
	/**
	 * Normal icons, indexed by the same 0 to 4 tag as the buttons; tabResidSel holds the selected
	 * icons in the same order.
	 */
	private int[] tabResid = { R.drawable.ic_home, R.drawable.ic_search, R.drawable.niu9_icon, R.drawable.niu2_icon,
			R.drawable.ic_my };
	private int[] tabResidSel = { R.drawable.ic_home_selected, R.drawable.ic_search_selected,
			R.drawable.niu9_on_icon, R.drawable.niu2_on_icon, R.drawable.ic_my_selected };
	private TabHost tabHost;
	private LinearLayout llTab;
	private ImageView ivHome;
	private TextView tvHome;
	private ImageView ivSearch;
	private TextView tvSearch;
	private ImageView ivEarn;
	private TextView tvEarn;
	private ImageView ivMy;
	private TextView tvMy;
	private ImageView ivPaishe;
	private TextView tvPaishe;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; it starts at 0, so
	 * the first press always warns.
	 */
	long startTime;
	private LoginDialog dialog;
	private int curIndex;
	/**
	 * Index of the page currently shown; starts at 0, matching the home styling applied at the end
	 * of initView.
	 */
	private int preIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);

		if (Config.isOS64)
			UmengUpdateAgent.setDeltaUpdate(false);
		UmengUpdateAgent.update(this);

		// Set before initView so other code can reach this activity through App.main; onDestroy
		// clears it.
		App.main = this;
		initView();
	}

	@TargetApi(19)
	protected void setImmerseLayout(View view) {
		if (Build.VERSION.SDK_INT >= 19) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			int statusBarHeight = CommonUtils.getStatusBarHeight(this);
			view.setPadding(0, statusBarHeight, 0, 0);
		}
	}

	private void initView() {
		tabHost = getTabHost();
		Intent intent = null;
		TabHost.TabSpec spec = null;

		intent = new Intent().setClass(this, NiuRenTangActivity.class);
		spec = tabHost.newTabSpec(tabName[0]).setIndicator(tabName[0]).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, SearchActivity.class);
		spec = tabHost.newTabSpec(tabName[1]).setIndicator(tabName[1]).setContent(intent);
		tabHost.addTab(spec);

		// The Me page is tagged with tabName[4] to match the llMy button's tag, so tags 2 and 3
		// have no page.
		intent = new Intent().setClass(this, MeActivity.class);
		spec = tabHost.newTabSpec(tabName[4]).setIndicator(tabName[4]).setContent(intent);
		tabHost.addTab(spec);

		llTab = (LinearLayout) findViewById(R.id.llTab);

		LinearLayout llHome = (LinearLayout) findViewById(R.id.llHome);
		ivHome = (ImageView) findViewById(R.id.ivHome);
		tvHome = (TextView) findViewById(R.id.tvHome);
		LinearLayout llSearch = (LinearLayout) findViewById(R.id.llSearch);
		ivSearch = (ImageView) findViewById(R.id.ivSearch);
		tvSearch = (TextView) findViewById(R.id.tvSearch);
		LinearLayout llPaishe = (LinearLayout) findViewById(R.id.llPaishe);
		ivPaishe = (ImageView) findViewById(R.id.ivPaishe);
		tvPaishe = (TextView) findViewById(R.id.tvPaishe);
		LinearLayout llEarn = (LinearLayout) findViewById(R.id.llEarn);
		ivEarn = (ImageView) findViewById(R.id.ivEarn);
		tvEarn = (TextView) findViewById(R.id.tvEarn);
		LinearLayout llMy = (LinearLayout) findViewById(R.id.llMy);
		ivMy = (ImageView) findViewById(R.id.ivMy);
		tvMy = (TextView) findViewById(R.id.tvMy);

		llHome.setOnClickListener(this);
		llSearch.setOnClickListener(this);
		llPaishe.setOnClickListener(this);
		llEarn.setOnClickListener(this);
		llMy.setOnClickListener(this);

		// The touch listener returns false, so these buttons still receive the click that onClick
		// handles.
		llHome.setOnTouchListener(tabTouchListener);
		llSearch.setOnTouchListener(tabTouchListener);
		llPaishe.setOnTouchListener(tabTouchListener);
		llMy.setOnTouchListener(tabTouchListener);
		llEarn.setOnTouchListener(tabTouchListener);

		// Tags index tabName, tabResid and tabResidSel, and switchTab finds buttons by child
		// position in llTab, so both orders must agree.
		llHome.setTag(0);
		llSearch.setTag(1);
		llEarn.setTag(2);
		llPaishe.setTag(3);
		llMy.setTag(4);

		ivHome.setImageResource(R.drawable.ic_home_selected);
		tvHome.setTextColor(getResources().getColor(R.color.red));
	}

	// 底部tab点击事件
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.llHome:
			curIndex = 0;
			switchTab(curIndex);
			break;
		case R.id.llSearch:
			curIndex = 1;
			switchTab(curIndex);
			break;
		case R.id.llEarn:
			// The touch listener showed the selected icon on press; this button opens an activity
			// rather than a page, so its normal look is restored here.
			LinearLayout ll = (LinearLayout) v;
			ImageView iv = (ImageView) ll.getChildAt(0);
			TextView tv = (TextView) ll.getChildAt(1);
			iv.setImageResource(tabResid[2]);
			tv.setTextColor(0xff666666);
			startActivity(new Intent(this, WalletActivity.class).putExtra("changeBackIcon", true));
			break;
		case R.id.llPaishe:
			LinearLayout ll1 = (LinearLayout) v;
			ImageView iv1 = (ImageView) ll1.getChildAt(0);
			TextView tv1 = (TextView) ll1.getChildAt(1);
			iv1.setImageResource(tabResid[3]);
			tv1.setTextColor(0xff666666);
			// 判断是否支持64位系统
			if (Config.isOS64) {
				DialogUtil.toast(this, "暂不支持64位系统");
				return;
			}
			//判断是否登录，没有登录的话弹出登录框
			if (!Config.isLogin) {
				// The dialog is built once, and its success callback opens the recorder after
				// login.
				if (dialog == null) {
					dialog = new LoginDialog(this, new LoginDialog.LoginCallback() {

						@Override
						public void onSuccess() {
							startActivity(new Intent(MainActivity.this, MediaRecorderActivity.class));
						}
					});
				}
				dialog.show();

				return;
			}
			if (dialog != null) {
				dialog.dismiss();
			}
			
			startActivity(new Intent(this, MediaRecorderActivity.class));
			break;
		case R.id.llMy:
			curIndex = 4;
			switchTab(curIndex);
			break;
		}
	}

	/**
	 * 通知牛人堂tab游标切换
	 * 
	 * @param index
	 */
	@SuppressWarnings({ "deprecation" })
	public void switchNrtTab(int index) {
		// getCurrentActivity returns the activity of the visible page, so the call is forwarded
		// only while the NiuRenTang page is showing and is dropped otherwise.
		Activity currentActivity = getCurrentActivity();
		if (currentActivity instanceof NiuRenTangActivity) {
			NiuRenTangActivity nrt = (NiuRenTangActivity) currentActivity;
			nrt.switchTab(index);
		}
	}

	/**
	 * 底部tab切换
	 * 
	 * @param index
	 */
	public void switchTab(int index) {
		// Selecting the page already shown does nothing. Example: from home (preIndex 0), tapping
		// My (4) gives child 0 ic_home in grey, gives child 4 ic_my_selected in red, shows the
		// page tagged 我 and sets preIndex to 4.
		if (preIndex != index) {
			// 切换前一个tab为未点击样式
			LinearLayout prell = (LinearLayout) llTab.getChildAt(preIndex);
			ImageView preiv = (ImageView) prell.getChildAt(0);

			preiv.setImageResource(tabResid[preIndex]);
			TextView pretv = (TextView) prell.getChildAt(1);
			pretv.setTextColor(0xff666666);

			// 切换当前点击的tab为选中样式
			LinearLayout ll = (LinearLayout) llTab.getChildAt(index);
			ImageView iv = (ImageView) ll.getChildAt(0);
			iv.setImageResource(tabResidSel[index]);
			TextView tv = (TextView) ll.getChildAt(1);
			tv.setTextColor(getResources().getColor(R.color.red));

			// 切换当前页
			tabHost.setCurrentTabByTag(tabName[index]);
			// 上一个tab游标赋值
			preIndex = index;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the Umeng share SDK before the login case is handled.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Request code 100 marks a finished login: the dialog is closed and the recorder
			// opened, the same as in the dialog callback.
			case 100:
				// 登录窗口

				dialog.dismiss();
				startActivity(new Intent(this, MediaRecorderActivity.class));
				break;

			default:
				break;
			}
		}

	}

	private void exit() {
		long curTime = System.currentTimeMillis();
		// Example: a press at 10000 ms finds a gap of more than 2000, so it toasts and sets
		// startTime; a press at 11500 ms gives 1500, which is within the window, so the activity
		// finishes.
		if (curTime - startTime <= 2000) {
			finish();
		} else {
			Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
			startTime = curTime;
		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every back key event is consumed, including ACTION_UP and repeats, so the system never
		// handles back; only the first ACTION_DOWN of a press counts toward exit. Other keys get
		// the default dispatch.
		boolean consume = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				exit();
			}
		} else {
			consume = super.dispatchKeyEvent(event);
		}

		return consume;
	}

	/**
	 * 点击tab触发的动作
	 */
	private View.OnTouchListener tabTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			LinearLayout ll = (LinearLayout) v;
			ImageView iv = (ImageView) ll.getChildAt(0);
			TextView tv = (TextView) ll.getChildAt(1);

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				iv.setImageResource(tabResidSel[(int) v.getTag()]);
				tv.setTextColor(getResources().getColor(R.color.red));
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Coordinates are relative to the button. While the finger stays strictly inside,
				// the button keeps its selected look; once the finger leaves, the look reverts
				// unless this button's page is the one showing.
				if (event.getX() > 0 && event.getY() > 0 && event.getX() < v.getWidth() && event.getY() < v.getHeight()) {
					iv.setImageResource(tabResidSel[(int) v.getTag()]);
					tv.setTextColor(getResources().getColor(R.color.red));
				} else {
					if ((int) v.getTag() != preIndex) {
						iv.setImageResource(tabResid[(int) v.getTag()]);
						tv.setTextColor(0xff666666);
					}
				}
				break;
			// Other actions, such as cancel, restore the unselected look unless it is the current tab.
			default:
				if ((int) v.getTag() != preIndex) {
					iv.setImageResource(tabResid[(int) v.getTag()]);
					tv.setTextColor(0xff666666);
				}
				break;
			}
			return false;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static reference keeps App.main from pointing at a destroyed activity.
		App.main = null;
	}
}
