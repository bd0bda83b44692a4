/*
 * Reads and writes the stories of playlists in the PlayListDetail table, using the database that
 * StoryDbHelper opens. Each method gets the database through getDatabase(), does its work and
 * closes the helper before it returns, so no cursor or statement outlives a call. Inserting and
 * deleting by id keep PlayList.total in step by recounting that playlist's rows inside the same
 * transaction.
 */
package valmefen.storybaby.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.util.AppHelper;

public class PlayListDao extends StoryDbHelper {
	public PlayListDao(Context context) {
		super(context);
	}

	// 查询播放列表中的所有故事
	public List listMedia(int pid) {
		// Columns are read by position, so each index below must match the order of the select
		// list. mediaid is declared NVARCHAR and sorts as text, so "10" comes before "9".
		List mediaList = new ArrayList();
		Cursor c = this.getDatabase()
				.rawQuery(
						"select mediaid,categoryId,title,tag,author,album,format,"
								+ "size,duration,regdate,hits,errors,hassubtitle,subtitle,"
								+ "ispay,growcount,playcount,goodcount,discount,info,"
								+ "downCount,favoritecount,url,bigpicurl,middlepicurl,smallpicurl"
								+ " from PlayListDetail where playlist_id=? "
								+ "order by mediaid asc",
						new String[] { String.valueOf(pid) });
		while (c != null && c.moveToNext()) {
			MediaEntity item = new MediaEntity();
			item.mediaId = c.getString(0);
			item.categoryId = c.getInt(1);
			item.title = c.getString(2);
			item.tag = c.getString(3);
			item.author = c.getString(4);
			item.album = c.getString(5);
			item.format = c.getString(6);
			item.size = c.getInt(7);
			item.duration = c.getInt(8);
			item.regDate = c.getInt(9);
			item.hits = c.getInt(10);
			item.errors = c.getInt(11);
			item.hasSubTitle = c.getString(12);
			item.subTitle = c.getString(13);
			item.isPay = c.getString(14);
			item.growCount = c.getInt(15);
			item.playCount = c.getInt(16);
			item.goodCount = c.getInt(17);
			item.disCount = c.getInt(18);
			item.info = c.getString(19);
			item.downCount = c.getInt(20);
			item.favoriteCount = c.getInt(21);
			item.url = c.getString(22);
			item.bigPic = c.getString(23);
			item.middlePic = c.getString(24);
			item.smallPic = c.getString(25);
			mediaList.add(item);
		}
		// The cursor and then the helper are closed, so the caller gets a detached list; a
		// playlist with no rows yields an empty list.
		c.close();
		this.close();
		return mediaList;
	}

	// 批量插入故事，replace为true时先清除该播放列表中的故事
	public void insertMedia(int pid, List content, boolean replace) {
		SQLiteDatabase db = getDatabase();
		// The playlist id is spliced into the SQL text, and the 26 placeholders take the entity
		// fields in order. The statement is compiled once and rebound for each item.
		SQLiteStatement stat = db
				.compileStatement("insert into PlayListDetail(playlist_id,mediaid,categoryId,title,tag,author,album,"
						+ "format,size,duration,regdate,hits,errors,"
						+ "hassubtitle,subtitle,ispay,growcount,playcount,goodcount,discount,info,"
						+ "downCount,favoritecount,url,bigpicurl,middlepicurl,smallpicurl) values("
						+ pid + ",?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		db.beginTransaction();
		try {
			// The delete runs in the same transaction as the inserts, so a failure rolls back both
			// and the old contents stay.
			if (replace)
				db.execSQL("delete from PlayListDetail where playlist_id=?",
						new String[] { String.valueOf(pid) });
			// Every element must be a MediaEntity; any other type throws ClassCastException, which
			// neither catch clause handles, though finally still ends the transaction.
			for (Object obj : content) {
				MediaEntity item = (MediaEntity) obj;
				stat.bindString(1, item.mediaId);
				stat.bindLong(2, item.categoryId);
				stat.bindString(3, item.title);
				stat.bindString(4, item.tag);
				stat.bindString(5, item.author);
				stat.bindString(6, item.album);
				stat.bindString(7, item.format);
				stat.bindLong(8, item.size);
				stat.bindLong(9, item.duration);
				stat.bindLong(10, item.regDate);
				stat.bindLong(11, item.hits);
				stat.bindLong(12, item.errors);
				stat.bindString(13, item.hasSubTitle);
				stat.bindString(14, item.subTitle);
				stat.bindString(15, item.isPay);
				stat.bindDouble(16, item.growCount);
				stat.bindLong(17, item.playCount);
				stat.bindLong(18, item.goodCount);
				stat.bindLong(19, item.disCount);
				stat.bindString(20, item.info);
				stat.bindLong(21, item.downCount);
				stat.bindLong(22, item.favoriteCount);
				stat.bindString(23, item.url);
				stat.bindString(24, item.bigPic);
				stat.bindString(25, item.middlePic);
				stat.bindString(26, item.smallPic);
				stat.executeInsert();
			}
			// The recount happens after inserting, so total matches the rows actually stored,
			// including rows left by earlier appends.
			db.execSQL(
					"update PlayList set total=(select count(*) from PlayListDetail where playlist_id=?) where _id=?",
					new String[] { String.valueOf(pid), String.valueOf(pid) });
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			AppHelper.logException(e);
		} catch (SQLException e) {
			AppHelper.logException(e);
		} finally {
			stat.close();
			db.endTransaction();
			close();
		}
	}

	/**
	 * Adds items to the end of a playlist without clearing it, with the same transaction and
	 * recount as insertMedia.
	 */
	public void appendMedia(int pid, List content) {
		insertMedia(pid, content, false);
	}

	/** 删除前count条故事 */
	public void deleteFirstMedia(int count) {
		SQLiteDatabase db = this.getDatabase();
		db.beginTransaction();
		// The subquery has no playlist filter and no order, so it removes the first count rows
		// SQLite returns from the whole table, across all playlists. No total is recounted here.
		db.execSQL("delete from PlayListDetail where _id in(select _id from PlayListDetail limit 0,"
				+ count + ")");
		AppHelper
				.logDebug("delete from PlayListDetail where _id in(select _id from PlayListDetail limit 0,"
						+ count + " )");
		db.setTransactionSuccessful();
		db.endTransaction();
		close();
	}

	/** 查询播放列表中最早加入的count条故事 */
	public String[] listFirstMediaIds(int pid, int count) {
		// _id is AUTOINCREMENT and grows with each insert, so ordering by it returns the earliest
		// added stories. A negative count makes SQLite apply no limit.
		Cursor c = this.getDatabase().rawQuery(
				"select mediaid from PlayListDetail where playlist_id=? order by _id limit ?",
				new String[] { String.valueOf(pid), String.valueOf(count) });
		// The array is sized from the cursor's row count, so the loop fills every slot exactly.
		String[] ids = new String[c.getCount()];
		for (int i = 0; c.moveToNext(); i++)
			ids[i] = c.getString(0);
		c.close();
		this.close();
		return ids;
	}

	/** 删除播放列表 */
	public boolean deletePlayList(int pid) {
		boolean result = false;
		SQLiteDatabase db = this.getDatabase();
		db.beginTransaction();
		try {
			// Detail rows and the playlist row are deleted in one transaction, so both go or
			// neither does; result becomes true only after both statements succeed.
			db.execSQL("delete from PlayListDetail where playlist_id=" + pid
					+ "");
			db.execSQL("delete from PlayList where _id=" + pid + "");
			db.setTransactionSuccessful();
			result = true;
		} catch (SQLiteException e) {
			AppHelper.logException(e);
		} catch (SQLException e) {
			AppHelper.logException(e);
		} finally {
			db.endTransaction();
			close();
		}
		return result;
	}

	/** 删除故事 */
	public boolean deleteMediaByIds(int pid, String[] mediaIds) {
		boolean result = false;
		SQLiteDatabase db = this.getDatabase();
		SQLiteStatement stat = db
				.compileStatement("delete from PlayListDetail where playlist_id = "
						+ pid + " and mediaid=?");
		db.beginTransaction();
		try {
			// Each id is bound to the one compiled statement. Ids not in the playlist delete
			// nothing and raise no error, and an empty array still triggers the recount.
			for (String id : mediaIds) {
				stat.bindString(1, id);
				stat.execute();
			}
			db.execSQL(
					"update PlayList set total=(select count(*) from PlayListDetail where playlist_id=?) where _id=?",
					new String[] { String.valueOf(pid), String.valueOf(pid) });
			db.setTransactionSuccessful();
			result = true;
		} catch (SQLiteException e) {
			AppHelper.logException(e);
		} catch (SQLException e) {
			AppHelper.logException(e);
		} finally {
			stat.close();
			db.endTransaction();
			close();
		}
		return result;
	}

}
