/*
 * Drives both video players against the test server and Robolectric's shadow media player. A
 * @Before hook captures each created MediaPlayer into player and applies videoSize and
 * reportWrongState to it. A test therefore changes those fields before opening a screen to shape
 * the player that screen will create. open registers the entry's video with a 10-second duration
 * and starts PlayActivity2 with the entry as the lists pass it; head returns that screen's header
 * row, where most controls live. rows and comments read back server tables and list sizes for the
 * assertions.
 */
package com.fenvoto.niurentang.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.activity.LoginDialog;
import com.fenvoto.niurentang.activity.PlayActivity;
import com.fenvoto.niurentang.activity.PlayActivity2;
import com.fenvoto.niurentang.activity.ShareDialog;
import com.fenvoto.niurentang.model.ShowList;
import com.fenvoto.niurentang.model.UserInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7 to 10 (PlayActivity2) and 12 (PlayActivity). */
public class PlayTest extends AppTestCase {
	/**
	 * Holds the most recently created player; each new screen replaces it, so checks refer to the
	 * player of the last screen opened.
	 */
	private MediaPlayer player;
	/** Width and height the device reports for the next video; 0 for one it cannot decode. */
	private int videoSize = 480;
	/** Whether a call in a wrong state is reported through onError, as a device does, instead of ignored. */
	private boolean reportWrongState;

	@Before
	public void device() {
		// The listener runs for each MediaPlayer created during the test and reads the fields at
		// that moment, not when the test began.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> {
			player = created;
			// The shadow's size fields are set by reflection; with 0 the player reports no size,
			// which the app treats as a playback error.
			ReflectionHelpers.setField(shadow, "videoWidth", videoSize);
			ReflectionHelpers.setField(shadow, "videoHeight", videoSize);
			if (reportWrongState) {
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			}
		});
	}

	/** Job 7: details, play, pause, seek; the play count is sent once. */
	@Test
	public void playPauseSeekCountsOnce() {
		reportWrongState = true;
		PlayActivity2 play = open("0_c18e0001");
		View head = head(play);
		assertEquals("详情", text(play.findViewById(R.id.tvBarTitle)));
		assertEquals("三分钟学会红烧肉 #牛人堂", text(head.findViewById(R.id.tvTitle)));
		assertEquals("厨神小李", text(head.findViewById(R.id.tvName)));
		// Compared with whatever the server stores, so the check holds even if the seed value
		// changes.
		assertEquals(server.entry("0_c18e0001").get("votes").getAsString(), text(head.findViewById(R.id.tvLikeNum)));
		// The comment count arrives with a later request, hence waiting rather than asserting at
		// once.
		waitFor(() -> "4".equals(text(head.findViewById(R.id.tvCommentNum))));
		head.findViewById(R.id.ivPlay).performClick();
		waitFor(() -> player.isPlaying());
		// "00:10" follows from the 10000 ms duration that open registers.
		assertEquals("00:10", text(head.findViewById(R.id.tvTotalTime)));
		// Starting playback sends the play count; the server's new value, 5321, is both shown and
		// stored.
		waitFor(() -> "5321".equals(text(head.findViewById(R.id.tvPlayNum))));
		assertEquals(5321, server.entry("0_c18e0001").get("plays").getAsInt());

		// A tap on the video area pauses playback and brings the play button back.
		head.findViewById(R.id.rlVideo).performClick();
		assertFalse(player.isPlaying());
		assertEquals(View.VISIBLE, head.findViewById(R.id.ivPlay).getVisibility());
		SeekBar bar = head.findViewById(R.id.seekBar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// Progress set between the start and stop of tracking acts as a drag. A position of 9000
		// ms out of 10000 matches the released value of 90, so the bar works in percent.
		drag.onStartTrackingTouch(bar);
		bar.setProgress(20);
		bar.setProgress(90);
		drag.onStopTrackingTouch(bar);
		waitFor(() -> player.getCurrentPosition() == 9000);
		// Resumed at 9000 ms, the last second plays out, so the player stops and the play button
		// returns on its own.
		head.findViewById(R.id.ivPlay).performClick();
		waitFor(() -> !player.isPlaying() && head.findViewById(R.id.ivPlay).getVisibility() == View.VISIBLE);
		// The count is still 5321 after pause, seek and resume, so it is sent once per open.
		assertEquals(5321, server.entry("0_c18e0001").get("plays").getAsInt());

		// Mistake: a video the device cannot decode reports no size.
		videoSize = 0;
		View other = head(open("0_c18e0002"));
		other.findViewById(R.id.ivPlay).performClick();
		waitForToast("播放出错");
		assertEquals(View.VISIBLE, other.findViewById(R.id.ivPlay).getVisibility());

		// Mistake: a video the device cannot open keeps its play button.
		ShadowToast.reset();
		// The exception registered for this source makes the shadow player fail with an
		// IOException when it opens it.
		ShadowMediaPlayer.addException(DataSource.toDataSource(server.entry("0_c18e0003").get("dataUrl").getAsString()),
				new IOException("unreachable"));
		View gone = head(open("0_c18e0003"));
		gone.findViewById(R.id.ivPlay).performClick();
		waitForToast("播放出错");
		assertEquals(View.VISIBLE, gone.findViewById(R.id.ivPlay).getVisibility());
	}

	/** Job 7 on Wi-Fi with auto-play off: the loaded video waits for the tap through a phone login and a share; a share after the end leaves it ended. */
	@Test
	public void loadedOnWifiWaitsForTheTap() {
		// With Wi-Fi on and auto-play off, the video loads (the total time appears) but must not
		// start on its own.
		wifi();
		Config.autoPlayInWifi = false;
		reportWrongState = true;
		View head = head(open("0_c18e0001"));
		waitFor(() -> "00:10".equals(text(head.findViewById(R.id.tvTotalTime))));
		// Logged out, share opens a prompt whose phone-login row is chosen; loginAs then signs the
		// user in.
		head.findViewById(R.id.llShare).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tvPhoneLogin).performClick();
		loginAs("13900000001");
		head.findViewById(R.id.llShare).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick();
		head.findViewById(R.id.ivPlay).performClick();
		waitFor(() -> player.isPlaying());
		// After its 10 seconds the video ends and shows the play button again.
		waitFor(() -> head.findViewById(R.id.ivPlay).getVisibility() == View.VISIBLE);
		head.findViewById(R.id.llShare).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick();
		// Running all pending main-looper work shows that no queued start survives the share
		// dialog closing.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(player.isPlaying());
	}

	/** Job 8: like; a logged-out user signs in first (a prompt closed before runs nothing); a second like is refused. */
	@Test
	public void likeAfterLogin() {
		// Binding this QQ id to the user lets the dialog's QQ login sign in as that user.
		JsonObject bind = new JsonObject();
		bind.addProperty("id", "13900000001");
		bind.addProperty("qq", "qq_openid_1");
		server.put("users", bind);
		int votes = server.entry("0_c24e0002").get("votes").getAsInt();
		View head = head(open("0_c24e0002"));
		// This prompt is closed without acting; the check after the like's login below shows it
		// never runs its share.
		head.findViewById(R.id.llShare).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ivClose).performClick();
		// Logged out, the like opens a LoginDialog; after the QQ login the like is sent and the
		// count rises by one.
		head.findViewById(R.id.llZan).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login instanceof LoginDialog && login.isShowing());
		login.findViewById(R.id.llQQLogin).performClick();
		waitFor(() -> String.valueOf(votes + 1).equals(text(head.findViewById(R.id.tvLikeNum))));
		assertFalse(ShadowDialog.getLatestDialog() instanceof ShareDialog);
		assertEquals(votes + 1, server.entry("0_c24e0002").get("votes").getAsInt());
		assertEquals(1, rows("likes", "13900000001", "0_c24e0002"));
		head.findViewById(R.id.llZan).performClick();
		// A second like is refused with a toast, and the server count stays at votes + 1.
		assertEquals("已赞", ShadowToast.getTextOfLatestToast());
		assertEquals(votes + 1, server.entry("0_c24e0002").get("votes").getAsInt());
	}

	/** Job 9: comments: first page, the next page up to the total, posting; an empty one is refused. */
	@Test
	public void commentsPageAndPost() {
		// The 20 added comments join the entry's existing ones; the count of 22 below shows that
		// two were already there.
		for (int i = 0; i < 20; i++) {
			JsonObject c = new JsonObject();
			c.addProperty("entryId", "0_c24e0002");
			c.addProperty("userId", "13900000003");
			c.addProperty("comment", "第" + i + "条");
			server.put("comments", c);
		}
		loginAs("13900000001");
		PlayActivity2 play = open("0_c24e0002");
		View head = head(play);
		ListView list = play.findViewById(R.id.lvList);
		waitFor(() -> "22".equals(text(head.findViewById(R.id.tvCommentNum))));
		assertEquals(20, comments(list));
		// Calls made from here on are recorded, so list requests can be counted.
		List<String> calls = recordCalls();
		// Scrolling to row 20 loads the next page, bringing the total to 22. Scrolling to the top
		// and bottom again fetches nothing more once all 22 are loaded, so one list request is
		// made in all.
		list.setSelection(20);
		waitFor(() -> comments(list) == 22);
		list.setSelection(0);
		waitFor(() -> list.getFirstVisiblePosition() == 0);
		list.setSelection(22);
		waitFor(() -> list.getLastVisiblePosition() >= 22);
		assertEquals(1, calls.stream().filter(u -> u.contains("service=comment&action=list")).count());

		EditText input = play.findViewById(R.id.etComment);
		// A comment of only a space counts as empty and is refused with a toast.
		input.setText(" ");
		play.findViewById(R.id.tvSend).performClick();
		assertEquals("请输入", ShadowToast.getTextOfLatestToast());
		input.setText("好看");
		play.findViewById(R.id.tvSend).performClick();
		waitFor(() -> "23".equals(text(head.findViewById(R.id.tvCommentNum))));
		// Position 0 of the header-wrapped adapter is the header, so position 1 is the first
		// comment: the new one is listed first, under the user's name.
		View mine = list.getAdapter().getView(1, null, list);
		assertEquals("好看", text(mine.findViewById(R.id.tvComment)));
		assertEquals("小明", text(mine.findViewById(R.id.tvName)));
		// The avatar opens a screen whose UserInfo extra names the commenter.
		mine.findViewById(R.id.ivHead).performClick();
		assertEquals("13900000001", ((UserInfo) waitForStarted(play).getSerializableExtra("info")).id);
		// After posting, the input is cleared and exactly one matching row is stored.
		assertEquals("", text(input));
		assertEquals(1, server.table("comments").stream().filter(c -> c.get("entryId").getAsString().equals("0_c24e0002")
				&& c.get("userId").getAsString().equals("13900000001") && c.get("comment").getAsString().equals("好看")).count());
	}

	/** Job 10: share through the Umeng stand-in; the server records it; cancel shares nothing. */
	@Test
	public void shareIsRecorded() {
		loginAs("13900000001");
		View head = head(open("0_c18e0004"));
		head.findViewById(R.id.llShare).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share instanceof ShareDialog && share.isShowing());
		// Cancel closes the dialog; the next share click shows the same dialog instance, which is
		// then used for WeChat.
		share.findViewById(R.id.tvCancel).performClick();
		assertFalse(share.isShowing());
		head.findViewById(R.id.llShare).performClick();
		share.findViewById(R.id.llWeixin).performClick();
		waitForToast("分享成功.");
		// The share is confirmed by a toast, then by exactly one share row, and the dialog closes.
		waitFor(() -> rows("shares", "13900000001", "0_c18e0004") == 1);
		assertFalse(share.isShowing());
	}

	/** Job 12: the full-screen player, started through its manifest entry: like, unlike, favorite, unfavorite. */
	@Test
	public void fullScreenLikeAndFavorite() {
		// The entry is turned into the ShowInfo the player expects in its "info" extra.
		ShowList.ShowInfo info = new Gson().fromJson(server.entry("0_c18e0001"), ShowList.ShowInfo.class);
		// Naming the class by string checks that the manifest entry resolves to PlayActivity.
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
				"com.fenvoto.niurentang.activity.PlayActivity").putExtra("info", info);
		assertEquals(PlayActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0).activityInfo.name);
		// A call in a wrong state is reported, as on a device.
		reportWrongState = true;
		// Mistake: logged out, favoriting asks for a login and stores nothing; closed, the
		// prompt runs only the share that opens it next.
		PlayActivity guest = start(PlayActivity.class, intent);
		// Logged out, favoriting asks for a login; the user already has one favorite row for this
		// entry, and it stays at one.
		guest.findViewById(R.id.llStore).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
		assertEquals(1, rows("favorites", "13900000001", "0_c18e0001"));
		ShadowDialog.getLatestDialog().findViewById(R.id.ivClose).performClick();
		JsonObject bind = new JsonObject();
		bind.addProperty("id", "13900000001");
		bind.addProperty("qq", "qq_openid_1");
		server.put("users", bind);
		// After that prompt was closed, share opens a new login; the QQ login leads to the share
		// dialog, and the earlier favorite is still not stored.
		guest.findViewById(R.id.llShare).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.llQQLogin).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog);
		assertEquals(1, rows("favorites", "13900000001", "0_c18e0001"));

		loginAs("13900000001");
		// Logged in, the screen loads the user's state: the like button reads as cancel and the
		// entry is shown as favorited.
		PlayActivity play = start(PlayActivity.class, intent);
		TextView like = play.findViewById(R.id.tvLike), store = play.findViewById(R.id.tvStore);
		waitFor(() -> "取消".equals(text(like)) && "已收藏".equals(text(store)));
		int votes = server.entry("0_c18e0001").get("votes").getAsInt();
		// Unliking removes the like row and lowers the shown count by one; liking again restores
		// the row.
		play.findViewById(R.id.llZan).performClick();
		waitFor(() -> "赞".equals(text(like)));
		assertEquals(0, rows("likes", "13900000001", "0_c18e0001"));
		assertEquals(String.valueOf(votes - 1), text(play.findViewById(R.id.tvLikeNum)));
		play.findViewById(R.id.llZan).performClick();
		waitFor(() -> "取消".equals(text(like)));
		assertEquals(1, rows("likes", "13900000001", "0_c18e0001"));
		// Unfavoriting removes the row and shows the server's favorite count; favoriting again
		// restores it.
		play.findViewById(R.id.llStore).performClick();
		waitFor(() -> "收藏".equals(text(store)));
		assertEquals(0, rows("favorites", "13900000001", "0_c18e0001"));
		assertEquals(server.entry("0_c18e0001").get("favorite_cnt").getAsString(), text(play.findViewById(R.id.tvStoreNum)));
		play.findViewById(R.id.llStore).performClick();
		waitFor(() -> "已收藏".equals(text(store)));
		assertEquals(1, rows("favorites", "13900000001", "0_c18e0001"));
	}

	/** Job 12's player: a tap plays from the start; ended, it stays ended on return; on Wi-Fi a video the device cannot open keeps its play button. */
	@Test
	public void fullScreenPlay() {
		reportWrongState = true;
		ShowList.ShowInfo info = new Gson().fromJson(server.entry("0_c18e0001"), ShowList.ShowInfo.class);
		// Same duration and zero preparation delay as in open.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(info.dataUrl), new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Built through ActivityController so the test can pause and resume the very same screen.
		ActivityController<PlayActivity> screen = Robolectric.buildActivity(PlayActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class).putExtra("info", info)).setup();
		screen.get().findViewById(R.id.ivPlay).performClick();
		waitFor(() -> player.isPlaying());
		// Plays to its end, and the play button is shown again.
		waitFor(() -> screen.get().findViewById(R.id.ivPlay).getVisibility() == View.VISIBLE);
		// Pausing and resuming must not restart a video that has ended.
		screen.pause().resume();
		assertFalse(player.isPlaying());

		// Mistake: on Wi-Fi a video the device cannot open loads nothing, and a tap shows the error.
		wifi();
		info = new Gson().fromJson(server.entry("0_c18e0002"), ShowList.ShowInfo.class);
		// The registered IOException makes opening this source fail.
		ShadowMediaPlayer.addException(DataSource.toDataSource(info.dataUrl), new IOException("unreachable"));
		PlayActivity gone = start(PlayActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class).putExtra("info", info));
		gone.findViewById(R.id.ivPlay).performClick();
		waitForToast("播放出错");
		assertEquals(View.VISIBLE, gone.findViewById(R.id.ivPlay).getVisibility());
	}

	/** Puts the device on Wi-Fi. */
	private void wifi() {
		// Sets a connected, available Wi-Fi network with subtype 0 as the active network.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Rows of a likes/favorites/shares table that link the user to the entry. */
	private long rows(String table, String userId, String entryId) {
		// Counts rows whose userId and entryId both match; these tests expect 0 or 1.
		return server.table(table).stream().filter(r -> r.get("userId").getAsString().equals(userId)
				&& r.get("entryId").getAsString().equals(entryId)).count();
	}

	private int comments(ListView list) {
		// The wrapped adapter counts only comments, leaving out the header row.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Opens the player on an entry as the lists hand it over, its video known to the device. */
	private PlayActivity2 open(String id) {
		ShowList.ShowInfo info = new Gson().fromJson(server.entry(id), ShowList.ShowInfo.class);
		// Registering media info gives the shadow player this source with a 10000 ms duration and
		// no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(info.dataUrl), new ShadowMediaPlayer.MediaInfo(10000, 0));
		return start(PlayActivity2.class,
				new Intent(RuntimeEnvironment.getApplication(), PlayActivity2.class).putExtra("info", info));
	}

	private View head(PlayActivity2 play) {
		// HeaderViewListAdapter hands back the header view itself for position 0, so clicks and
		// reads act on the live header.
		ListView list = play.findViewById(R.id.lvList);
		return list.getAdapter().getView(0, null, list);
	}

	private String text(View view) {
		// The cast fails for views that are not TextViews; an EditText passes.
		return ((TextView) view).getText().toString();
	}
}
