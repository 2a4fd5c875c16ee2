/*
 * Exercises the profile screen under Robolectric, starting from a video's play screen built from a
 * server entry. Tapping a head image in the comment list launches UserHomeActivity, and the test
 * builds it from the intent the play screen started. It then checks the nickname, tag, signature,
 * the video grid and the share grid, first for the creator and then for a commenter. It also
 * checks which commenter videos open when tapped. A second test pages a video grid up to its
 * total, and a third opens the official account's profile. The grid helper finds each pager page's
 * fragment by tag and waits for it, because page fragments appear only after the pager creates
 * them.
 */
package com.fenvoto.niurentang.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.activity.PlayActivity2;
import com.fenvoto.niurentang.activity.UserHomeActivity;
import com.fenvoto.niurentang.model.ShowList;
import com.fenvoto.niurentang.model.UserInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 11: creator and commenter profiles (UserHomeActivity). */
public class ProfileTest extends AppTestCase {

	@Test
	public void creatorAndCommenterProfiles() {
		// The entry is taken from the test server and parsed into the same model that the play
		// screen reads from its "info" extra.
		ShowList.ShowInfo info = new Gson().fromJson(server.entry("0_c18e0001"), ShowList.ShowInfo.class);
		PlayActivity2 play = start(PlayActivity2.class,
				new Intent(RuntimeEnvironment.getApplication(), PlayActivity2.class).putExtra("info", info));
		ListView comments = play.findViewById(R.id.lvList);
		// Passing a null convertView makes the adapter build a fresh first row, whose head image
		// is tapped to ask for a profile.
		comments.getAdapter().getView(0, null, comments).findViewById(R.id.ivHead).performClick();
		// waitForStarted hands back the intent that the play screen launched, so the profile built
		// here is the one the tap asked for.
		UserHomeActivity creator = start(UserHomeActivity.class, waitForStarted(play));
		assertEquals("厨神小李", text(creator.findViewById(R.id.tvNickname)));
		assertEquals(View.VISIBLE, creator.findViewById(R.id.ivTag).getVisibility());
		// The signature arrives after the screen is built, so the check polls until the text
		// matches the server's user record.
		waitFor(() -> server.user("13800000001").get("signature").getAsString().equals(text(creator.findViewById(R.id.tvSign))));
		GridView videos = grid(creator, 0);
		waitFor(() -> videos.getAdapter().getCount() == 7);
		// Tapping the share tab moves the pager to page 1, and grid(creator, 1) waits until that
		// page's fragment exists.
		creator.findViewById(R.id.llShare).performClick();
		GridView shares = grid(creator, 1);
		waitFor(() -> shares.getAdapter().getCount() == 1);
		assertEquals("红烧肉的秘密配方", text(shares.getAdapter().getView(0, null, shares).findViewById(R.id.tvTitle)));

		// The comment list fills asynchronously. The test needs all five rows, because the last
		// one (index 4) is the comment whose author is opened next.
		waitFor(() -> comments.getAdapter().getCount() == 5);
		View row = comments.getAdapter().getView(4, null, comments);
		assertEquals("看饿了！", text(row.findViewById(R.id.tvComment)));
		row.findViewById(R.id.ivHead).performClick();
		UserHomeActivity commenter = start(UserHomeActivity.class, waitForStarted(play));
		assertEquals("小明", text(commenter.findViewById(R.id.tvNickname)));
		GridView his = grid(commenter, 0);
		// The commenter's grid must hold six videos, and the first two carry the pending and
		// removed tips that are checked below.
		waitFor(() -> his.getAdapter().getCount() == 6);
		View pending = his.getAdapter().getView(0, null, his);
		assertEquals("审核中", text(pending.findViewById(R.id.tvTip)));
		assertEquals("已下架", text(his.getAdapter().getView(1, null, his).findViewById(R.id.tvTip)));
		// Mistake: a video not yet public does not open.
		pending.findViewById(R.id.ivPic).performClick();
		// Nothing is started for the pending tile, so the shadow's queue of started activities is
		// empty.
		assertNull(shadowOf(commenter).getNextStartedActivity());
		View shown = his.getAdapter().getView(2, null, his);
		shown.findViewById(R.id.ivPic).performClick();
		// The tapped tile launches an intent that carries the video as a Serializable "info"
		// extra. Its name must match the tile's title, and its creator id must be the commenter's.
		ShowList.ShowInfo video = (ShowList.ShowInfo) waitForStarted(commenter).getSerializableExtra("info");
		assertEquals(text(shown.findViewById(R.id.tvTitle)), video.name);
		assertEquals("13900000001", video.creatorId);
		commenter.findViewById(R.id.llShare).performClick();
		GridView hisShares = grid(commenter, 1);
		waitFor(() -> hisShares.getAdapter().getCount() == 2);
	}

	/** A profile's video grid pages up to the total and asks for no page after it. */
	@Test
	public void videoGridStopsAtTheTotal() {
		// Seventeen entries are added under one creator id in category 25. The test expects a
		// first page of 20 tiles, and a second page that brings the count to 21 once the last tile
		// is shown.
		for (int i = 0; i < 17; i++) {
			JsonObject entry = new JsonObject();
			entry.addProperty("id", "0_more" + i);
			entry.addProperty("name", "练习" + i);
			entry.addProperty("categoriesIds", "25");
			entry.addProperty("creatorId", "13900000003");
			server.put("entries", entry);
		}
		UserInfo user = new UserInfo();
		user.id = "13900000003";
		user.screenName = "阿强";
		List<String> calls = recordCalls();
		UserHomeActivity home = start(UserHomeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				UserHomeActivity.class).putExtra("type", UserHomeActivity.TYPE_OTHER).putExtra("info", user));
		GridView videos = grid(home, 0);
		waitFor(() -> videos.getAdapter().getCount() == 20);
		// Selecting the last tile, index 19, is what makes the grid ask for its next page.
		videos.setSelection(19);
		waitFor(() -> videos.getAdapter().getCount() == 21);
		// The grid is scrolled back to the top and then to its final tile, index 20. Because the
		// count already equals the total, this second pass must not request a third page.
		videos.setSelection(0);
		waitFor(() -> videos.getFirstVisiblePosition() == 0);
		videos.setSelection(20);
		waitFor(() -> videos.getLastVisiblePosition() == 20);
		// Exactly two media list requests are recorded, one for each page loaded.
		assertEquals(2, calls.stream().filter(c -> c.contains("service=media&action=list")).count());
	}

	/** The official account's profile, opened with the official type, shows it and its videos. */
	@Test
	public void officialProfile() {
		// The official account's record is parsed into UserInfo and passed with TYPE_OFFICIAL,
		// which is the path this test covers.
		UserInfo official = new Gson().fromJson(server.user("13800000000"), UserInfo.class);
		UserHomeActivity home = start(UserHomeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				UserHomeActivity.class).putExtra("type", UserHomeActivity.TYPE_OFFICIAL).putExtra("info", official));
		assertEquals("牛人堂官方", text(home.findViewById(R.id.tvNickname)));
		assertEquals(View.VISIBLE, home.findViewById(R.id.ivTag).getVisibility());
		GridView videos = grid(home, 0);
		waitFor(() -> videos.getAdapter().getCount() == 5);
	}

	private GridView grid(UserHomeActivity home, int page) {
		// FragmentPagerAdapter tags its fragments "android:switcher:" followed by the container's
		// view id, a colon and the item position. Page 0 holds the videos and page 1 the shares.
		String tag = "android:switcher:" + R.id.viewPager + ":" + page;
		waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null);
		// The fragment's root view holds the grid with id gv.
		return home.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.gv);
	}

	private String text(View view) {
		// The view passed in must be a TextView, or the cast throws ClassCastException.
		return ((TextView) view).getText().toString();
	}
}
