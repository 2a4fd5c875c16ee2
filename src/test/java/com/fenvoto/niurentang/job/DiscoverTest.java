/*
 * Exercises the discover tab against the test server: banners, hot keys, search results with
 * paging and history, and the recommended strip. Most checks poll views with waitFor until
 * asynchronous loads arrive. Server tables are changed with server.put before an activity starts,
 * so its first load already sees the change. The search history test runs an ActivityController
 * through pause, stop and destroy before reading the saved key, then builds a new activity to read
 * the history back.
 */
package com.fenvoto.niurentang.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.activity.PlayActivity2;
import com.fenvoto.niurentang.activity.SearchActivity;
import com.fenvoto.niurentang.activity.WebViewActivity;
import com.fenvoto.niurentang.model.ShowList;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.my.androidutils.ConfigUtil;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 6: the discover tab (SearchActivity, as MainActivity's TabHost starts it). */
public class DiscoverTest extends AppTestCase {

	/** Job 4: banners. */
	@Test
	public void bannersAdvanceAndOpenTheirUrl() {
		SearchActivity discover = start(SearchActivity.class);
		TextView title = discover.findViewById(R.id.tvBannerTitle);
		// The title follows the current slide, so the first slide's title appears once the sliders
		// have loaded.
		waitFor(() -> "本周最热：三分钟学会红烧肉".equals(title.getText().toString()));
		// One dot is added for each slide, and two sliders are enabled in the seed data.
		assertEquals(2, ((ViewGroup) discover.findViewById(R.id.llDots)).getChildCount());
		banner(discover, 0).performClick();
		// waitForStarted returns the intent the banner click fired, and start builds the web page
		// from that same intent.
		Intent web = waitForStarted(discover);
		WebViewActivity page = start(WebViewActivity.class, web);
		assertEquals("本周最热：三分钟学会红烧肉", web.getStringExtra("title"));
		assertEquals(server.baseUrl() + "/s/0_c18e0001",
				shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		// The second slide's title appears without any swipe, showing that the pager advances on
		// its own.
		waitFor(() -> "牛人招募中".equals(title.getText().toString()));
		// Mistake: a banner without a url opens nothing.
		banner(discover, 1).performClick();
		assertNull(shadowOf(discover).getNextStartedActivity());
	}

	/** Job 5: search, paging that stops at the total, history. */
	@Test
	public void searchPagesAndKeepsHistory() {
		// The controller is kept so this activity can later be paused, stopped and destroyed, and
		// the history it saved can be read.
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
		SearchActivity discover = controller.get();
		TextView hot1 = discover.findViewById(R.id.hotSearch1);
		waitFor(() -> "红烧肉".equals(hot1.getText().toString()));
		assertEquals("牛人堂", ((TextView) discover.findViewById(R.id.hotSearch6)).getText().toString());
		hot1.performClick();
		GridView grid = discover.findViewById(R.id.gv);
		// The first hot key, 红烧肉, matches two entries.
		waitFor(() -> grid.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, discover.findViewById(R.id.rlContainerResult).getVisibility());

		EditText key = discover.findViewById(R.id.etSearch);
		// A key of a single space is refused like an empty one.
		key.setText(" ");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		key.setText("牛人堂");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// 牛人堂 matches 21 entries; the first page holds 20 of them.
		waitFor(() -> grid.getAdapter().getCount() == 20);
		// Only requests made from here on are recorded, so the count below covers paging alone.
		List<String> calls = recordCalls();
		// Selecting the last of the 20 rows reaches the end of the grid and asks for the next
		// page, which brings the single remaining entry.
		grid.setSelection(19);
		waitFor(() -> grid.getAdapter().getCount() == 21);
		assertEquals("背包穷游攻略 #牛人堂", text(grid.getAdapter().getView(20, null, grid), R.id.tvTitle));
		// All 21 are here: scrolling again asks for no further page.
		grid.setSelection(0);
		idle();
		grid.setSelection(20);
		idle();
		// The one recorded call is that load-more; reaching the end again with all 21 shown sent
		// nothing.
		assertEquals(1, calls.size());

		discover.findViewById(R.id.tvCancel).performClick();
		assertEquals(View.VISIBLE, discover.findViewById(R.id.srlRefresh).getVisibility());
		assertEquals(View.GONE, discover.findViewById(R.id.rlContainerResult).getVisibility());
		controller.pause().stop().destroy();
		// History is saved newest first and joined with commas.
		assertEquals("牛人堂,红烧肉", ConfigUtil.get(Const.KEY_HISTORY_INFO, ""));

		controller = Robolectric.buildActivity(SearchActivity.class).setup();
		discover = controller.get();
		discover.findViewById(R.id.etSearch).performClick();
		ListView history = discover.findViewById(R.id.lvHistKey);
		// Row 1 is the older key, 红烧肉; row 0 is 牛人堂.
		View old = history.getAdapter().getView(1, null, history);
		assertEquals("红烧肉", ((TextView) old).getText().toString());
		history.performItemClick(old, 1, 0);
		GridView again = discover.findViewById(R.id.gv);
		waitFor(() -> again.getAdapter().getCount() == 2);
		discover.findViewById(R.id.etSearch).performClick();
		// Searching 红烧肉 again moved it to the front without a duplicate, so there are two keys
		// plus the clear row.
		assertEquals(3, history.getAdapter().getCount());
		// Keys select keys only, not the clear row: the last key is searched.
		waitFor(() -> history.getChildCount() == 3);
		history.requestFocus();
		// Three downs starting from the first row would reach the clear row if it took focus. The
		// selection stays on 牛人堂, the last key, and ENTER searches it, giving 20 results.
		for (int code : new int[] { KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
				KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER }) {
			discover.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			discover.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		waitFor(() -> again.getAdapter().getCount() == 20);
		discover.findViewById(R.id.etSearch).performClick();
		// Row 2 is the clear row: afterwards one row is left, and the saved history becomes an
		// empty string.
		history.getAdapter().getView(2, null, history).performClick();
		assertEquals(1, history.getAdapter().getCount());
		controller.pause().stop().destroy();
		assertEquals("", ConfigUtil.get(Const.KEY_HISTORY_INFO, "x"));
	}

	/** Jobs 4 and 5 with five hot keys and no slide: the sixth key and the auto-advance do nothing. */
	@Test
	public void hotKeysAndBannersOfOtherCounts() {
		// The sixth hot word and both sliders are disabled before the activity starts, leaving
		// five keys and no slides.
		JsonObject sixth = server.table("hotwords").get(5);
		sixth.addProperty("enabled", "0");
		server.put("hotwords", sixth);
		for (String id : new String[] { "1", "2" }) {
			JsonObject slider = new JsonObject();
			slider.addProperty("id", id);
			slider.addProperty("enabled", "0");
			server.put("sliders", slider);
		}
		SearchActivity discover = start(SearchActivity.class);
		TextView hot5 = discover.findViewById(R.id.hotSearch5);
		waitFor(() -> "萌宠".equals(hot5.getText().toString()));
		// Tapping the empty sixth key starts no search, so the result view's cancel button never
		// appears.
		discover.findViewById(R.id.hotSearch6).performClick();
		assertEquals(View.GONE, discover.findViewById(R.id.tvCancel).getVisibility());
		ViewPager pager = discover.findViewById(R.id.vp_searchBanner);
		waitFor(() -> pager.getAdapter() != null);
		// The auto-advance comes with no slide to move to.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(0, ((ViewGroup) discover.findViewById(R.id.llDots)).getChildCount());
	}

	/** Job 6: the recommended strip; an empty playlist hides its title. */
	@Test
	public void recommendedStripOpensVideo() {
		SearchActivity discover = start(SearchActivity.class);
		RecyclerView strip = discover.findViewById(R.id.rvRecommend);
		// The recommended playlist holds six entries.
		waitFor(() -> strip.getAdapter().getItemCount() == 6);
		// Extra idle rounds let the RecyclerView lay out, so that the view holder at position 1
		// exists.
		idle();
		strip.findViewHolderForAdapterPosition(1).itemView.performClick();
		Intent play = waitForStarted(discover);
		assertEquals(PlayActivity2.class.getName(), play.getComponent().getClassName());
		// The second item of the strip is entry 0_c24e0002, passed to the player as a serializable
		// ShowInfo.
		assertEquals("0_c24e0002", ((ShowList.ShowInfo) play.getSerializableExtra("info")).id);

		// An empty entry list put under this playlist id empties the strip of the next activity
		// started.
		JsonObject playlist = new JsonObject();
		playlist.addProperty("id", "0_gx42ld4y");
		playlist.add("entryIds", new JsonArray());
		server.put("playlists", playlist);
		SearchActivity other = start(SearchActivity.class);
		View title = other.findViewById(R.id.tvTitle);
		waitFor(() -> title.getVisibility() == View.GONE);
		assertEquals(0, ((RecyclerView) other.findViewById(R.id.rvRecommend)).getAdapter().getItemCount());
	}

	/**
	 * Each waitFor call gives pending main-thread work a chance to run; ten rounds let work that
	 * posts further work finish as well.
	 */
	private void idle() {
		for (int i = 0; i < 10; i++) {
			waitFor(() -> true);
		}
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * The banner is found by its Integer tag rather than by child index, because a ViewPager's
	 * child order need not follow slide order.
	 */
	private View banner(SearchActivity discover, int index) {
		ViewPager pager = discover.findViewById(R.id.vp_searchBanner);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (Integer.valueOf(index).equals(pager.getChildAt(i).getTag())) {
				return pager.getChildAt(i);
			}
		}
		// The error is thrown when no child carries the tag, for example before the pager has made
		// that page.
		throw new AssertionError("no banner " + index);
	}
}
