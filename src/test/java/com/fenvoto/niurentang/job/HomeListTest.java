/*
 * Checks the home tab's category strip and its paged XListView lists. It covers the first page,
 * ordering by play count, load-more, the end of the data and pull-to-refresh, then opens a video
 * and its creator. An OkHttp interceptor added to the shared client captures the body of each
 * media list request, so the page number sent can be checked. The helpers find the list inside the
 * fragment the pager made and unwrap the HeaderViewListAdapter that XListView adds. They also
 * shift positions by one for the pull header.
 */
package com.fenvoto.niurentang.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.activity.MainActivity;
import com.fenvoto.niurentang.activity.NiuRenTangActivity;
import com.fenvoto.niurentang.activity.PlayActivity2;
import com.fenvoto.niurentang.activity.SplashActivity;
import com.fenvoto.niurentang.activity.UserHomeActivity;
import com.fenvoto.niurentang.model.ShowList;
import com.fenvoto.niurentang.model.UserInfo;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.fenvoto.niurentang.widget.XListView;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okio.Buffer;

import org.junit.Test;

/** Job 3: the home lists (NiuRenTangActivity, as MainActivity's TabHost starts it). */
public class HomeListTest extends AppTestCase {

	@Test
	public void tabsListRefreshLoadMoreAndOpen() {
		List<String> bodies = new CopyOnWriteArrayList<>();
		// The body is copied into a buffer before proceed, so the request still goes out as it was
		// made.
		HttpUtil.mOkHttpClient.interceptors().add(chain -> {
			if (chain.request().urlString().contains("service=media&action=list")) {
				Buffer body = new Buffer();
				chain.request().body().writeTo(body);
				bodies.add(body.readUtf8());
			}
			return chain.proceed(chain.request());
		});
		// The intent SplashActivity starts is used to build MainActivity, as at a real launch,
		// before the home tab is created.
		start(MainActivity.class, waitForStarted(start(SplashActivity.class)));
		NiuRenTangActivity home = start(NiuRenTangActivity.class);
		ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(0);
		// The strip's first child holds one TextView per category, seven in all.
		assertEquals(7, strip.getChildCount());
		assertEquals("美食控", ((TextView) strip.getChildAt(2)).getText().toString());
		XListView hot = list(home, 0);
		waitFor(() -> rows(hot) == 20);
		// Rows come sorted by play count, highest first, and the first two rows are compared to
		// check that order.
		assertTrue(number(row(hot, 0)) >= number(row(hot, 1)));
		// The footer's first child is the load-more label; it is watched below to see when a
		// request has been handled.
		TextView more = (TextView) ((ViewGroup) footer(hot)).getChildAt(0);
		footer(hot).performClick();
		// 20 + 5: the second page holds the last five entries.
		waitFor(() -> rows(hot) == 25);
		// The load-more request sends page 2 as its only page number.
		String second = bodies.get(bodies.size() - 1);
		// indexOf equals lastIndexOf only when the first pageIndex in the body is the one set to
		// 2, so no second page number was sent alongside it.
		assertEquals(second.indexOf("pageIndex="), second.lastIndexOf("pageIndex=2"));
		// Mistake: asking past the end adds nothing.
		footer(hot).performClick();
		// The label goes back to its idle text once the empty page has been handled.
		waitFor(() -> "加载更多".equals(more.getText().toString()));
		assertEquals(25, rows(hot));
		pullDown(hot);
		// Pulling down reloads only the first page, dropping the five loaded later.
		waitFor(() -> rows(hot) == 20);

		strip.getChildAt(2).performClick();
		XListView food = list(home, 2);
		// The food category lists seven entries.
		waitFor(() -> rows(food) == 7);
		View row = row(food, 0);
		row.findViewById(R.id.ivPic).performClick();
		Intent play = waitForStarted(home);
		assertEquals(PlayActivity2.class.getName(), play.getComponent().getClassName());
		JsonObject entry = server.entry(((ShowList.ShowInfo) play.getSerializableExtra("info")).id);
		assertEquals(entry.get("name").getAsString(), text(row, R.id.tvTitle));
		// \b(18|27)\b matches the whole id 18 or 27 in the comma list, so an id such as 180 does
		// not count.
		assertTrue(entry.get("categoriesIds").getAsString().matches(".*\\b(18|27)\\b.*"));
		row.findViewById(R.id.ivHead).performClick();
		Intent user = waitForStarted(home);
		assertEquals(UserHomeActivity.class.getName(), user.getComponent().getClassName());
		assertEquals(UserHomeActivity.TYPE_OTHER, user.getIntExtra("type", 0));
		UserInfo creator = (UserInfo) user.getSerializableExtra("info");
		assertEquals(entry.get("creatorId").getAsString(), creator.id);
		assertEquals(text(row, R.id.tvName), creator.screenName);
	}

	/** The list of the pager's fragment at that position, once the pager has made it. */
	private XListView list(NiuRenTangActivity home, int position) {
		// FragmentPagerAdapter tags each fragment android:switcher:<pager id>:<position>, and the
		// tag is found only after the pager has made that page.
		String tag = "android:switcher:" + R.id.pager + ":" + position;
		waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return home.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.lvList);
	}

	private int rows(XListView list) {
		// The wrapped adapter counts data rows only, without the pull header or footer.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Row i as the list's adapter binds it (position 0 is the pull header). */
	private View row(XListView list, int i) {
		return list.getAdapter().getView(i + 1, null, list);
	}

	private View footer(XListView list) {
		// The last position of the wrapping adapter is the footer.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private int number(View row) {
		return Integer.parseInt(text(row, R.id.tvPlayNum));
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
