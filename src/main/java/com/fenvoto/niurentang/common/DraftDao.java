/*
 * Inserts, lists, counts, updates and deletes video drafts in draft_info, scoping every query to
 * the current Config.userInfo.id, so one device keeps separate drafts for each user. Within a
 * user, update and delete match a row by video_path. The flag is saved as the text "true" or
 * "false", and numbers are parsed back from text when the list is read.
 */
package com.fenvoto.niurentang.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.model.DraftInfo;

import java.util.ArrayList;
import java.util.List;

public class DraftDao {
	private SQLiteDatabase db;
	public DraftDao(Context context){
		// Uses the single shared database from DBHelper; this class never closes it.
		db=DBHelper.getDb(context);
	}
	public boolean insertDraft(DraftInfo draftInfo) {
		ContentValues cv = new ContentValues();
		cv.put("user_id", Config.userInfo.id);
		cv.put("title", draftInfo.title);
		cv.put("video_path", draftInfo.videoPath);
		cv.put("pic_path", draftInfo.picPath);
		cv.put("save_time", draftInfo.time);
		cv.put("cid", draftInfo.cid);
		cv.put("is_failed", draftInfo.isFailed?"true":"false");
		cv.put("token_id", draftInfo.tokenId);
		cv.put("entry_id", draftInfo.entryId);

		// insert returns -1 on failure, which becomes false here.
		return db.insert("draft_info", null, cv)!=-1l;
	}
	public  int getTotalNum() {
		int num=0;
		// count(video_path) skips rows whose video_path is null. DRAFT_INFO finds draft_info
		// because SQLite table names ignore case.
		Cursor cursor = db.rawQuery(
				"select count(video_path) from DRAFT_INFO where user_id=?",
				new String[] { Config.userInfo.id });
		// A count query always returns one row, so num ends as the count, and 0 when the user has
		// no drafts.
		if(cursor.moveToFirst()){
			num=cursor.getInt(0);
		}
		cursor.close();
		return num;
	}
	public void deleteDraft(String videoPath) {
		db.execSQL("delete from DRAFT_INFO where user_id=? and video_path=?",
				new Object[] { Config.userInfo.id, videoPath });
	}

	public void updateDraft(DraftInfo draftInfo) {
		ContentValues cv = new ContentValues();
		cv.put("title", draftInfo.title);
		cv.put("video_path", draftInfo.videoPath);
		cv.put("pic_path", draftInfo.picPath);
		cv.put("save_time", draftInfo.time);
		cv.put("cid", draftInfo.cid);
		cv.put("is_failed", draftInfo.isFailed?"true":"false");
		cv.put("token_id", draftInfo.tokenId);
		cv.put("entry_id", draftInfo.entryId);
		// Matches on the new draftInfo.videoPath, so this call rewrites a draft's other fields but
		// cannot move the draft to a different path.
		db.update("draft_info", cv, "user_id=? and video_path=?", new String[] {
				Config. userInfo.id, draftInfo. videoPath});

	}
	/**
	 * Changes only title and cid and leaves the rest of the row as it is.
	 */
	public void updateDraft(String videoPath,String cid,String title) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("cid", cid);
		db.update("draft_info", cv, "user_id=? and video_path=?", new String[] {
				Config. userInfo.id, videoPath});

	}
	public List<DraftInfo> getDraftList() {
		List<DraftInfo> list = new ArrayList<DraftInfo>();
		Cursor cursor = db
				.rawQuery(
						"select title "
								+ ",video_path "
								+ ",pic_path "
								+ ",save_time "
								+ ",cid "
								+ ",is_failed "
								+ ",token_id "
								+ ",entry_id"
								+ " from draft_info where user_id=? order by save_time desc ",
						new String[] { Config.userInfo.id });
		if (cursor.moveToFirst()) {
				do {
				DraftInfo draftInfo = new DraftInfo();
				draftInfo.title = cursor.getString(0);
				draftInfo.videoPath =cursor.getString(1);
				draftInfo.picPath = cursor.getString(2);
				// save_time and cid must hold numeric text, because Long.valueOf and
				// Integer.valueOf throw NumberFormatException on null or other text.
				draftInfo.time = Long.valueOf(cursor.getString(3));
				draftInfo.cid =Integer.valueOf(cursor.getString(4));
				// Boolean.valueOf yields true only for "true" in any letter case; null or any
				// other value reads as false.
				draftInfo.isFailed = Boolean.valueOf(cursor.getString(5));
				draftInfo.tokenId = cursor.getString(6);
				draftInfo.entryId = cursor.getString(7);
				list.add(draftInfo);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return list;
	}
}
