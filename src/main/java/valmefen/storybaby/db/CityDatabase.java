/*
 * Copies the bundled city database from a raw resource into the app's data directory and opens it
 * with SQLite, holding the handle until close(). The constructor must run before open(), because
 * it sets the shared static dataPath that the file path is built from.
 */
package valmefen.storybaby.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.valmefen.android.storybaby.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CityDatabase {

	private Context context;
	private final int bufferSize = 400000;
	private SQLiteDatabase database;
	public static String dataPath;

	public CityDatabase(Context context) {
		this.context = context;
		dataPath = context.getApplicationInfo().dataDir;
	}

	public void open() {
		database = copyAndOpen(dataPath + "/" + "china_city_name.db");
	}

	// 将raw资源中的城市数据库复制到数据目录后打开
	private SQLiteDatabase copyAndOpen(String dbfile) {
		File file = new File(dbfile);
		// Any existing copy is deleted first, so every open() rewrites the file from the resource.
		if (file.exists())
			file.delete();
		try (InputStream iStream = context.getResources().openRawResource(R.raw.china_city_name);
				FileOutputStream out = new FileOutputStream(dbfile)) {
			byte[] buffer = new byte[bufferSize];
			int count = 0;
			while ((count = iStream.read(buffer)) > 0) {
				out.write(buffer, 0, count);

			}
			out.close();
			iStream.close();
			return SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when copying throws: the exception is printed and the handle held before,
		// or null on first use, is returned.
		return database;
	}

	public void close() {
		if (database != null && database.isOpen()) {
			database.close();
		}
	}
}
