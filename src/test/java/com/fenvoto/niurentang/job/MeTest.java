/*
 * Covers the me tab and the screens its rows open: profile editing, settings, invitations,
 * messages, favorites, drafts and the niuren application. Most tests log a seeded user in with
 * loginAs, start MeActivity, and move between screens with open, which taps a row and builds the
 * activity the tap asked for. Results are checked in the views, in the global Config and
 * ConfigUtil values, and in the test server's records read through server.user and server.table.
 * Drafts are written straight through DraftDao and into the draft folder, so the draft screens
 * have something to show.
 */
package com.fenvoto.niurentang.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.activity.ApplyNiurenActivity;
import com.fenvoto.niurentang.activity.DraftActivity;
import com.fenvoto.niurentang.activity.EditNiurenActivity;
import com.fenvoto.niurentang.activity.FeedbackActivity;
import com.fenvoto.niurentang.activity.GenderActivity;
import com.fenvoto.niurentang.activity.InputInvideCodeActivity;
import com.fenvoto.niurentang.activity.InviteActivity;
import com.fenvoto.niurentang.activity.LoginDialog;
import com.fenvoto.niurentang.activity.MainActivity;
import com.fenvoto.niurentang.activity.MeActivity;
import com.fenvoto.niurentang.activity.MyStoreActivity;
import com.fenvoto.niurentang.activity.PersonalInfoActivity;
import com.fenvoto.niurentang.activity.PlayActivity2;
import com.fenvoto.niurentang.activity.SelectAddressActivity;
import com.fenvoto.niurentang.activity.SettingActivity;
import com.fenvoto.niurentang.activity.ShareVideoActivity;
import com.fenvoto.niurentang.activity.SysMsgActivity;
import com.fenvoto.niurentang.activity.UserHomeActivity;
import com.fenvoto.niurentang.activity.UserNameActivity;
import com.fenvoto.niurentang.activity.UserSignActivity;
import com.fenvoto.niurentang.activity.WalletActivity;
import com.fenvoto.niurentang.activity.WebViewActivity;
import com.fenvoto.niurentang.common.DBHelper;
import com.fenvoto.niurentang.common.DraftDao;
import com.fenvoto.niurentang.model.DraftInfo;
import com.google.gson.JsonObject;
import com.my.androidutils.ConfigUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 18-25: the me tab and the screens its rows open. */
public class MeTest extends AppTestCase {

	/** The me tab of a signed-in user, started as MainActivity's TabHost would. */
	private MeActivity me(String userId) {
		// Logging in before start lets the tab read the signed-in user while it is created.
		loginAs(userId);
		return start(MeActivity.class);
	}

	/** Taps the row and builds the screen it opens. */
	private <T extends Activity> T open(Activity from, int row, Class<T> cls) {
		click(from, row);
		// startNext builds the activity from the intent the tap started on from.
		return startNext(from, cls);
	}

	/** Taps a row of the latest list dialog. */
	private void pick(int row) {
		((ListView) view(null, R.id.lvList)).performItemClick(null, row, 0);
	}

	private int count(ListView list) {
		// Header and footer rows are left out, so a list with only its pull header counts as 0.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Job 18: summary, badges, each row's screen; logged out, a row asks for login first. */
	@Test
	public void mePageShowsSummaryAndOpensEachRow() throws IOException {
		MeActivity me = start(MeActivity.class);
		assertEquals("未登录", text(me, R.id.tvName));
		click(me, R.id.llMsg);
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
		// The message row only asks for login and starts nothing.
		assertNull(shadowOf(me).getNextStartedActivity());

		loginAs("13900000001");
		// A draft with time 1 gets the files 1.mp4 and 1.jpg in the draft folder.
		addDraft("草稿", 18, false, 1);
		me = start(MeActivity.class);
		assertEquals("小明", text(me, R.id.tvName));
		assertEquals("3", text(me, R.id.tvUnreadMsg));
		assertEquals("1", text(me, R.id.tvUnreadDraft));
		assertEquals("6", text(me, R.id.tvVideoNum));
		assertEquals("1500", text(me, R.id.tvNiuwanNum));
		assertEquals(View.VISIBLE, me.findViewById(R.id.ivGender).getVisibility());
		assertEquals(View.GONE, me.findViewById(R.id.ivTag).getVisibility());
		// The rows and screens arrays are paired by index, so both must keep the same length and
		// order.
		int[] rows = { R.id.tvRight, R.id.rlHead, R.id.llVideo, R.id.llNiuwan, R.id.llInvide, R.id.llMsg,
				R.id.llStore, R.id.llDraft };
		@SuppressWarnings("unchecked")
		Class<? extends Activity>[] screens = new Class[] { SettingActivity.class, PersonalInfoActivity.class,
				UserHomeActivity.class, WalletActivity.class, InviteActivity.class, SysMsgActivity.class,
				MyStoreActivity.class, DraftActivity.class };
		for (int i = 0; i < rows.length; i++) {
			open(me, rows[i], screens[i]);
		}
		// A user who has not applied gets ApplyNiurenActivity from this row; after applying, the
		// same row opens EditNiurenActivity, as the last test shows.
		open(me, R.id.llNiuren, ApplyNiurenActivity.class);
	}

	/** Job 18: the avatar's corner mask, drawn again at a smaller size, masks only that size's corners. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void avatarMaskDrawsItsOwnCorners() {
		// Child 1 of the head layout is the corner mask drawn over the avatar.
		View mask = ((ViewGroup) start(MeActivity.class).findViewById(R.id.rlHead)).getChildAt(1);
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// The bitmap is erased before each size is drawn, so only the 100-pixel drawing is left.
		// (99, 0), its top-right corner, is painted white by the mask, while (199, 0), the corner
		// at the earlier 200 size, stays transparent.
		for (int size : new int[] { 200, 100 }) {
			bitmap.eraseColor(Color.TRANSPARENT);
			// EXACTLY specs force the mask to the given size on both axes.
			int spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
			mask.measure(spec, spec);
			mask.layout(0, 0, size, size);
			mask.draw(new Canvas(bitmap));
		}
		assertEquals(Color.WHITE, bitmap.getPixel(99, 0));
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(199, 0));
	}

	/** Job 19: avatar, nickname (an empty one refused), gender, birthday, address, signature. */
	@Test
	public void editProfileSavesEachField() {
		// The old url is kept so the test can tell when the new avatar's upload has replaced it.
		String oldHead = server.user("13900000001").get("thumbnailUrl").getAsString();
		PersonalInfoActivity info = open(me("13900000001"), R.id.rlHead, PersonalInfoActivity.class);
		avatarFromCamera(info, R.id.ivHead);
		// The avatar upload is asynchronous and updates Config.userInfo when it is done.
		waitFor(() -> !oldHead.equals(Config.userInfo.thumbnailUrl));

		UserNameActivity name = open(info, R.id.llName, UserNameActivity.class);
		// An empty name is refused locally, so the toast is read at once.
		type(name, R.id.etName, "");
		click(name, R.id.tvRight);
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		type(name, R.id.etName, "小明明");
		click(name, R.id.tvRight);
		waitForToast("昵称修改成功");
		handBack(name, info);

		GenderActivity gender = open(info, R.id.llGender, GenderActivity.class);
		click(gender, R.id.feMall_ll);
		// Picking a gender finishes the gender screen on its own.
		waitFor(gender::isFinishing);
		handBack(gender, info);

		click(info, R.id.llBirthday);
		// The picker dialog's content holds a row of three NumberPickers (year, month, day),
		// followed by its confirm button.
		ViewGroup picker = (ViewGroup) view(null, android.R.id.content);
		ViewGroup row = (ViewGroup) ((ViewGroup) picker.getChildAt(0)).getChildAt(0);
		((NumberPicker) row.getChildAt(0)).setValue(1990);
		((NumberPicker) row.getChildAt(1)).setValue(5);
		((NumberPicker) row.getChildAt(2)).setValue(20);
		((ViewGroup) picker.getChildAt(0)).getChildAt(1).performClick();
		// The month and day are shown with two digits, so 5 appears as 05.
		waitFor(() -> "1990年05月20日".equals(text(info, R.id.tvBirthday)));

		SelectAddressActivity address = open(info, R.id.llAddress, SelectAddressActivity.class);
		// Province row 1, then its city row 0, gives 上海 上海.
		pick(1);
		pick(0);
		handBack(address, info);
		waitFor(() -> "上海 上海".equals(text(info, R.id.tvAddress)));

		UserSignActivity sign = open(info, R.id.llSign, UserSignActivity.class);
		type(sign, R.id.etSign, "爱做菜");
		click(sign, R.id.tvRight);
		waitForToast("签名修改成功");
		handBack(sign, info);

		assertEquals("小明明", text(info, R.id.tvName));
		assertEquals("女", text(info, R.id.tvGender));
		assertEquals("爱做菜", text(info, R.id.tvSign));
		JsonObject user = server.user("13900000001");
		assertEquals(Config.userInfo.thumbnailUrl, user.get("thumbnailUrl").getAsString());
		assertEquals("小明明", user.get("screenName").getAsString());
		assertEquals(2, user.get("gender").getAsInt());
		// Calendar months start at 0, so 4 is May; clear() zeroes the time fields, and the server
		// keeps seconds, hence the division by 1000.
		Calendar birthday = Calendar.getInstance();
		birthday.clear();
		birthday.set(1990, 4, 20);
		assertEquals(birthday.getTimeInMillis() / 1000, user.get("dateOfBirth").getAsLong());
		assertEquals("上海 上海", user.get("city").getAsString());
		assertEquals("爱做菜", user.get("signature").getAsString());
	}

	/** Job 20: version, bindings, Wi-Fi auto-play, cache, feedback (empty refused), rate, terms, logout. */
	@Test
	public void settingsEachRow() throws IOException {
		// A saved password is seeded so the test can check that logout clears it.
		ConfigUtil.set(Const.KEY_PASSWORD, "123456");
		// Writes 2,048 bytes into the image folder for the cache size and clear rows to report.
		new FileOutputStream(new File(Config.getImageDir(), "cached")).write(new byte[2048]);
		MeActivity me = me("13900000003");
		click(me, R.id.tvRight);
		// A controller is kept so the settings screen can be destroyed after logout.
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class,
				waitForStarted(me)).setup();
		SettingActivity settings = controller.get();
		assertEquals("V1.0", text(settings, R.id.tvVersion));
		// 2,048 bytes show as 2.00k: 2048 / 1024 with two decimals.
		assertEquals("2.00k", text(settings, R.id.tvCache));
		click(settings, R.id.tvBindQQ);
		waitFor(() -> "已绑定".equals(text(settings, R.id.tvQQ)));
		click(settings, R.id.tvBindWeixin);
		waitFor(() -> "已绑定".equals(text(settings, R.id.tvWeixin)));
		assertEquals("qq_openid_1", server.user("13900000003").get("qq").getAsString());
		assertEquals("weixin_openid_1", server.user("13900000003").get("weixin").getAsString());
		assertEquals("qq_openid_1@qq.com", Config.userInfo.qq); // as sent, so later updates resend it
		// The tap turns Wi-Fi auto-play off, and the setting is still false after logout.
		click(settings, R.id.switchWifi);
		click(settings, R.id.llClear);
		// Clearing empties the image folder and the size shows 0M.
		assertEquals("0M", text(settings, R.id.tvCache));
		assertEquals(0, Config.getImageDir().list().length);

		FeedbackActivity feedback = open(settings, R.id.llFeedback, FeedbackActivity.class);
		click(feedback, R.id.tvRight);
		assertEquals("意见反馈不能为空", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.etContent, "希望多些美食", R.id.etContact, "qq 12345");
		click(feedback, R.id.tvRight);
		waitForToast("反馈已提交");
		// The newest feedback row is the last one in the table.
		JsonObject row = server.table("feedback").get(server.table("feedback").size() - 1);
		assertEquals("希望多些美食", row.get("msg").getAsString());
		assertEquals("qq 12345", row.get("contact").getAsString());
		assertEquals("13900000003", row.get("userId").getAsString());

		click(settings, R.id.llScore);
		// The rating row opens the store page for the app's package through a market: uri.
		assertEquals("market://details?id=com.fenvoto.niurentang", waitForStarted(settings).getDataString());
		WebViewActivity terms = open(settings, R.id.llClause, WebViewActivity.class);
		assertEquals("服务条款", text(terms, R.id.tvBarTitle));
		assertEquals("file:///android_asset/clause.htm",
				shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());

		start(MainActivity.class);
		click(settings, R.id.tvLogout);
		// Destroying the settings screen lets the logout's effects be read without it still
		// running.
		controller.destroy();
		assertFalse(Config.isLogin);
		// Logout empties the saved password but keeps the auto-play setting.
		assertEquals("", ConfigUtil.get(Const.KEY_PASSWORD, "x"));
		assertFalse(ConfigUtil.get(Const.KEY_AUTO_PLAY_WIFI, true));
	}

	/** Job 21: the invite code shared, then another's code entered (empty and own code refused). */
	@Test
	public void inviteFriendsAndEnterACode() {
		MeActivity me = me("13900000001");
		InviteActivity invite = open(me, R.id.llInvide, InviteActivity.class);
		assertEquals("我的邀请码： NRT101", text(invite, R.id.tvInviteCode));
		click(invite, R.id.tvShare);
		click(null, R.id.llWeixin);
		// This toast ends with a period, unlike the draft resend toast below.
		waitForToast("分享成功.");

		WalletActivity wallet = open(me, R.id.llNiuwan, WalletActivity.class);
		InputInvideCodeActivity input = open(wallet, R.id.tvInvideCode, InputInvideCodeActivity.class);
		click(input, R.id.commit_invideCode);
		// An empty code is refused locally, while the user's own code is refused only after the
		// server answers, hence waitForToast.
		assertEquals("请输入邀请码", ShadowToast.getTextOfLatestToast());
		type(input, R.id.inputInvideCode_et, "NRT101");
		click(input, R.id.commit_invideCode);
		waitForToast("自己不能邀请自己");
		type(input, R.id.inputInvideCode_et, "NRT002");
		click(input, R.id.commit_invideCode);
		// An accepted code reveals the second commit button.
		waitFor(() -> input.findViewById(R.id.commit_invideCode2).getVisibility() == View.VISIBLE);
		assertEquals("13800000001", server.user("13900000001").get("invitedBy").getAsString());
		// The reward raises the balance from 1500, shown on the me tab, to 1510.
		assertEquals(1510, server.user("13900000001").get("balance").getAsInt());
		assertFalse(ConfigUtil.get(Const.KEY_IS_FIRST_INPUT_INVITECODE, true));
	}

	/**
	 * Job 22: a pull stores the unread messages locally and marks them read; the next brings only new
	 * ones; each user sees their own.
	 */
	@Test
	public void pullStoresNewMessagesOnce() {
		SysMsgActivity msg = open(me("13900000001"), R.id.llMsg, SysMsgActivity.class);
		ListView list = (ListView) msg.findViewById(R.id.lvList);
		// Nothing is stored locally before the first pull.
		assertEquals(0, count(list));
		pullDown(list);
		waitFor(() -> count(list) == 3);
		// The pull marks the pulled messages read on the server.
		assertEquals(0, server.user("13900000001").get("unread").getAsInt());
		// A rejected review adds one new message for this user.
		server.review("13900000001", false);
		pullDown(list);
		// Only the new message is added, taking the total from 3 to 4.
		waitFor(() -> count(list) == 4);
		// The newest message is the first data row, just after the header.
		View newest = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("很遗憾，你的牛人申请未通过", ((TextView) newest.findViewById(R.id.tvContent)).getText());
		// Messages are stored in the local database under the user's id.
		assertEquals(4, DBHelper.getDb(msg).rawQuery("select * from msg_info where user_id=?",
				new String[] { "13900000001" }).getCount());
		assertEquals("0", Config.userInfo.unread);
		SysMsgActivity hers = open(me("13900000002"), R.id.llMsg, SysMsgActivity.class);
		// The second user's list starts empty, without the first user's stored messages.
		assertEquals(0, count((ListView) hers.findViewById(R.id.lvList)));
	}

	/** Job 23: favorites listed and opened, each with its creator's badge; none shows the empty view. */
	@Test
	public void favoritesListedAndOpened() {
		MyStoreActivity store = open(me("13900000003"), R.id.llStore, MyStoreActivity.class);
		// User 13900000003 has no favorites, so the empty view shows.
		waitFor(() -> store.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
		MyStoreActivity mine = open(me("13900000001"), R.id.llStore, MyStoreActivity.class);
		GridView grid = (GridView) mine.findViewById(R.id.gv);
		waitFor(() -> grid.getCount() == 2);
		View first = grid.getAdapter().getView(0, null, grid);
		first.findViewById(R.id.ivPic).performClick();
		Intent play = waitForStarted(mine);
		assertEquals(PlayActivity2.class.getName(), play.getComponent().getClassName());
		// The niuren's row, reused for the official account's, shows the official badge.
		ImageView badge = (ImageView) grid.getAdapter().getView(1, first, grid).findViewById(R.id.ivGuan);
		// The niuren's row is passed as convertView, so the badge must be set again for the
		// official account rather than left from the earlier row.
		assertEquals(R.drawable.ic_guan, shadowOf(badge.getDrawable()).getCreatedFromResId());
	}

	/** A draft as ShareVideoActivity saves one: a copy of the clip in the draft folder, and its row. */
	private DraftInfo addDraft(String title, int cid, boolean failed, long time) throws IOException {
		DraftInfo info = new DraftInfo();
		info.title = title;
		info.cid = cid;
		info.isFailed = failed;
		info.time = time;
		// The clip and cover are named after the draft time, for example 1000.mp4 and 1000.jpg.
		info.videoPath = Config.getDraftDir() + "/" + time + ".mp4";
		info.picPath = Config.getDraftDir() + "/" + time + ".jpg";
		writeMp4(new File(info.videoPath), title);
		new DraftDao(RuntimeEnvironment.getApplication()).insertDraft(info);
		return info;
	}

	/** Job 24: drafts listed newest first, opened, deleted (a cancelled delete keeps it), resent. */
	@Test
	public void draftsListOpenDeleteResend() throws IOException {
		loginAs("13900000001");
		DraftInfo kept = addDraft("草稿一", 18, false, 1000);
		addDraft("草稿二", 23, true, 2000);
		DraftActivity drafts = open(start(MeActivity.class), R.id.llDraft, DraftActivity.class);
		ListView list = (ListView) drafts.findViewById(R.id.lvList);
		// Newest first: row 0 is the failed draft with time 2000, and row 1 is the one with time
		// 1000.
		View failedRow = list.getAdapter().getView(0, null, list);
		View keptRow = list.getAdapter().getView(1, null, list);
		assertEquals("草稿一", ((TextView) keptRow.findViewById(R.id.tvTitle)).getText());
		assertEquals(View.VISIBLE, failedRow.findViewById(R.id.tvResend).getVisibility());

		list.performItemClick(keptRow, 1, 0);
		Intent edit = waitForStarted(drafts);
		assertEquals(ShareVideoActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(kept.videoPath, edit.getStringExtra("path"));
		assertEquals(18, edit.getIntExtra("cid", 0));

		// The long-click listener is called directly, which opens the confirm dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, keptRow, 1, 0);
		click(null, R.id.btnCancel);
		// Cancelling keeps both drafts.
		assertEquals(2, list.getCount());
		list.getOnItemLongClickListener().onItemLongClick(list, keptRow, 1, 0);
		click(null, R.id.btnConfirm);
		assertEquals(1, list.getCount());
		// Confirming also deletes the draft's clip from the draft folder.
		assertFalse(new File(kept.videoPath).exists());

		failedRow.findViewById(R.id.tvResend).performClick();
		waitForToast("分享成功");
		// A successful resend removes the draft from the database.
		assertEquals(0, new DraftDao(drafts).getTotalNum());
		assertTrue(server.table("entries").stream().anyMatch(e -> "草稿二".equals(e.get("name").getAsString())
				&& "23".equals(e.get("categoriesIds").getAsString())));
	}

	/**
	 * Job 25: status, a picture, tags, submit (checked in order; a tag tapped twice is dropped; a picture
	 * whose upload failed goes with the next submit), then the waiting, rejected and approved states.
	 */
	@Test
	public void becomeNiurenSubmitsApplication() throws IOException {
		mediaStore();
		MeActivity me = me("13900000001");
		ApplyNiurenActivity apply = open(me, R.id.llNiuren, ApplyNiurenActivity.class);
		EditNiurenActivity edit = open(apply, R.id.tvApply, EditNiurenActivity.class);
		click(edit, R.id.tvSubmit);
		assertEquals("请输入职业", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.etProfression, "厨师");
		click(edit, R.id.tvSubmit);
		assertEquals("请输入个人资料", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.etIntro, "川菜二十年");
		// Tapping the tag twice unselects it, so submit still finds no category.
		click(edit, R.id.tvQipa);
		click(edit, R.id.tvQipa);
		click(edit, R.id.tvSubmit);
		assertEquals("请选择擅长类别", ShadowToast.getTextOfLatestToast());
		click(edit, R.id.tvMeishi);
		click(edit, R.id.tvLvyou);
		click(edit, R.id.ivAdd);
		click(null, R.id.tvPaizhao);
		takePhoto(edit);
		// Offline, the photo's upload fails and the submit shows a network error.
		goOffline();
		click(edit, R.id.tvSubmit);
		waitForToast("网络异常");
		// Pointing Const.HOST back at the server goes online again, and the photo whose upload
		// failed goes with this submit.
		Const.HOST = server.apiHost();
		click(edit, R.id.tvSubmit);
		waitFor(() -> "牛人申请已提交".equals(text(null, R.id.tvTip)));
		click(null, R.id.btnConfirm);
		JsonObject user = server.user("13900000001");
		assertEquals("waiting", user.get("applyState").getAsString());
		// Tags are joined with commas in the order they were tapped.
		assertEquals("美食控,旅行家", user.get("tags").getAsString());
		assertEquals("厨师", user.get("profession").getAsString());
		assertEquals("川菜二十年", user.get("aboutMe").getAsString());
		// Exactly one http url with no comma: the photo was stored once despite the failed first
		// submit.
		assertTrue(user.get("urlList").getAsString().matches("http://[^,]+"));

		EditNiurenActivity status = open(me, R.id.llNiuren, EditNiurenActivity.class);
		// Status 3 means waiting; the cover view hides the form, which still shows the submitted
		// fields.
		assertEquals(3, status.getIntent().getIntExtra("status", 0));
		assertEquals(View.VISIBLE, status.findViewById(R.id.vCover).getVisibility());
		assertEquals("厨师", text(status, R.id.etProfression));
		server.review("13900000001", false);
		// After review, the status reads 2 when rejected and 1 when approved.
		assertEquals(2, open(me, R.id.llNiuren, EditNiurenActivity.class).getIntent().getIntExtra("status", 0));
		server.review("13900000001", true);
		assertEquals(1, open(me, R.id.llNiuren, EditNiurenActivity.class).getIntent().getIntExtra("status", 0));
		assertEquals(View.VISIBLE, me.findViewById(R.id.ivTag).getVisibility()); // the tag shows at once
	}
}
