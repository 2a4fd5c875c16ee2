/*
 * Swaps the DAO's database for a second handle on the same file, whose cursor factory records each
 * cursor. It then inserts, deletes and updates drafts as two users in turn, checks that each user
 * sees only their own rows, and checks that every recorded cursor was closed.
 */
package com.fenvoto.niurentang.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.model.DraftInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** DraftDao keeps each user's drafts apart, newest first. */
public class DraftDaoTest extends AppTestCase {

	@Test
	public void eachUserSeesAndChangesOnlyTheirOwnDrafts() {
		DraftDao dao = new DraftDao(RuntimeEnvironment.getApplication());
		// Each cursor the drafts are read through is closed again.
		List<Cursor> cursors = new ArrayList<>();
		// Reads the private db field; the new handle opens the same file, so rows land where the
		// DAO's own handle would put them.
		SQLiteDatabase db = ReflectionHelpers.getField(dao, "db");
		ReflectionHelpers.setField(dao, "db", SQLiteDatabase.openDatabase(db.getPath(), (d, driver, table, query) -> {
			// Each query's cursor is kept so that the last assertion can check it was closed.
			cursors.add(new SQLiteCursor(driver, table, query));
			return cursors.get(cursors.size() - 1);
		}, SQLiteDatabase.OPEN_READWRITE));
		loginAs("13900000001");
		dao.insertDraft(draft("/d/1.mp4", 1700000000000L, "旧的", false));
		dao.insertDraft(draft("/d/2.mp4", 1700000009000L, "新的", true));
		loginAs("13900000002");
		// Same video path as the first user's older draft, so drafts have to be told apart by
		// owner and not by path alone.
		dao.insertDraft(draft("/d/1.mp4", 1700000005000L, "她的", false));
		// Only the first user has this path, so deleting it as the second user removes nothing.
		dao.deleteDraft("/d/2.mp4");
		// Changes cid and title on this user's draft only; the first user's draft with the same
		// path keeps cid 23 and its title.
		dao.updateDraft("/d/1.mp4", "24", "改过");
		// The second user has one draft, the updated one.
		assertEquals(1, dao.getTotalNum());
		loginAs("13900000001");
		List<DraftInfo> mine = dao.getDraftList();
		assertEquals(2, dao.getTotalNum());
		// Newest first: time 1700000009000 sorts ahead of 1700000000000.
		assertEquals("新的", mine.get(0).title);
		assertTrue(mine.get(0).isFailed);
		assertEquals("tok", mine.get(0).tokenId);
		assertEquals("旧的", mine.get(1).title);
		assertEquals(23, mine.get(1).cid);
		assertFalse(mine.get(1).isFailed);
		// Deleting as the owner removes the row, so the count goes from 2 to 1.
		dao.deleteDraft("/d/2.mp4");
		assertEquals(1, dao.getTotalNum());
		loginAs("13900000002");
		assertEquals("改过", dao.getDraftList().get(0).title);
		assertEquals(24, dao.getDraftList().get(0).cid);
		// Every cursor opened by getDraftList and getTotalNum has to be closed.
		assertTrue(cursors.stream().allMatch(Cursor::isClosed));
	}

	/**
	 * Fixed cid 23 and token; the picture path comes from the video path, so /d/1.mp4 gives
	 * /d/1.jpg.
	 */
	private static DraftInfo draft(String path, long time, String title, boolean failed) {
		DraftInfo d = new DraftInfo();
		d.videoPath = path;
		d.picPath = path.replace(".mp4", ".jpg");
		d.time = time;
		d.title = title;
		d.cid = 23;
		d.isFailed = failed;
		d.tokenId = "tok";
		return d;
	}
}
