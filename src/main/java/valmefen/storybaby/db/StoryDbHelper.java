/*
 * Defines the BabyStory.db schema at version 13, a PlayList table plus its PlayListDetail rows,
 * and seeds one empty playlist for each title in a string-array resource. Any version change makes
 * onUpgrade drop both tables and rebuild them, so every saved playlist is lost. Subclasses reach
 * the open database through getDatabase().
 */
package valmefen.storybaby.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.util.Logger;

public class StoryDbHelper extends SQLiteOpenHelper {
	private String[] defaultPlayLists = null;

	public StoryDbHelper(Context context) {
		super(context, "BabyStory.db", null, 13);

		// This is loaded in the constructor because onCreate runs later, on the first database
		// request made while the file does not yet exist.
		defaultPlayLists = context.getResources()
				.getStringArray(R.array.DefaultPlayLists);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE PlayList ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "title NVARCHAR(128), " + "total INTEGER)");
		db.execSQL("CREATE TABLE PlayListDetail ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "mediaid NVARCHAR(32), " + "playlist_id INTEGER, "
				+ "categoryid INTEGER, " + "title NVARCHAR(256), "
				+ "tag NVARCHAR(128), " + "author NVARCHAR(128), "
				+ "album NVARCHAR(256), " + "format NVARCHAR(32), "
				+ "size INTEGER, " + "duration INTEGER, " + "regdate INTEGER, "
				+ "hits INTEGER, " + "errors INTEGER, "
				+ "hassubtitle NVARCHAR(32), " + "subtitle NVARCHAR(32), "
				+ "ispay NVARCHAR(512), " + "growcount INTEGER, "
				+ "playcount INTEGER, " + "goodcount INTEGER, "
				+ "discount INTEGER, " + "info NVARCHAR(512), "
				+ "url NVARCHAR(512), " + "downcount INTEGER, "
				+ "favoritecount INTEGER, " + "local NVARCHAR(512), "
				+ "bigpicurl NVARCHAR(512), " + "middlepicurl NVARCHAR(512), "
				+ "smallpicurl NVARCHAR(512), " + "mirrora NVARCHAR(256))");
		// Playlists are seeded in array order with total 0; PlayListDao recounts total after it
		// changes rows.
		if (defaultPlayLists != null) {
			db.beginTransaction();
			for (String title : defaultPlayLists) {
				db.execSQL("insert into PlayList(title, total) values(?,0)",
						new String[] { title });
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}

		Logger.debug("QN", "onDBCreate ver:" + db.getVersion());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS PlayList");
		db.execSQL("DROP TABLE IF EXISTS PlayListDetail");
		onCreate(db);
	}

	public SQLiteDatabase getDatabase() {
		// getReadableDatabase normally returns a writable handle, and the DAO's inserts and
		// deletes rely on that.
		return this.getReadableDatabase();
	}

	@Override
	public void close() {
		super.close();
	}
}
