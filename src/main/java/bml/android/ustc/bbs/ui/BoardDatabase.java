/*
 * Keeps a local SQLite table of the site's boards, filled from a bundled comma-separated resource
 * when the database is first created. It answers three queries: a substring search, a section
 * listing and a lookup by row id. All three go through query, which maps the requested
 * search-suggestion column names onto table columns and returns null for an empty result.
 */
package bml.android.ustc.bbs.ui;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import bml.android.ustc.bbs.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * The boards of the site (name, Chinese name, section), loaded from res/raw/boards.txt.
 */
public class BoardDatabase {
	private static final String TABLE = "boards";
	/**
	 * Callers ask for SearchManager column names, and the builder rewrites them; for example,
	 * SUGGEST_COLUMN_TEXT_1 becomes "name AS" that column. The rowid serves as _id, the intent
	 * data id and the shortcut id.
	 */
	private static final HashMap<String, String> columnMap = new HashMap<String, String>();
	static {
		columnMap.put(BaseColumns._ID, "rowid AS " + BaseColumns._ID);
		columnMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1, "name AS "
				+ SearchManager.SUGGEST_COLUMN_TEXT_1);
		columnMap.put(SearchManager.SUGGEST_COLUMN_TEXT_2, "chinese_name AS "
				+ SearchManager.SUGGEST_COLUMN_TEXT_2);
		columnMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS "
				+ SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		columnMap.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "rowid AS "
				+ SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
	}

	private final OpenHelper helper;

	public BoardDatabase(Context context) {
		helper = new OpenHelper(context);
	}

	/** Boards whose name or Chinese name holds the query, exact matches first. */
	public Cursor getWordMatches(String query, String[] columns) {
		// For example, query "lin" matches Linux by name. An exact match on the name (ignoring
		// case) or on the Chinese name sorts first; the other matches keep table order.
		String like = "%" + query + "%";
		return query("(name LIKE ? OR chinese_name LIKE ?)",
				"CASE WHEN name = ? COLLATE NOCASE OR chinese_name = ? THEN 0 ELSE 1 END, rowid",
				columns, like, like, query, query);
	}

	public Cursor getSection(String sec, String[] columns) {
		return query("section = ?", "rowid", columns, sec);
	}

	public Cursor getWord(String rowId, String[] columns) {
		return query("rowid = ?", null, columns, rowId);
	}

	private Cursor query(String selection, String order, String[] columns, String... args) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(TABLE);
		builder.setProjectionMap(columnMap);
		String sql = builder.buildQuery(columns, selection, null, null, order, null);
		Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args);
		// An empty result closes the cursor and returns null, so callers must check for null. A
		// returned cursor is already on its first row.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		return cursor;
	}

	private static class OpenHelper extends SQLiteOpenHelper {
		private final Context context;

		OpenHelper(Context context) {
			super(context, "boards.db", null, 1);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE
					+ " (name TEXT, chinese_name TEXT, section TEXT)");
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						context.getResources().openRawResource(R.raw.boards), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines with fewer than three comma-separated fields are skipped, and fields
					// after the third are ignored.
					String[] f = line.split(",");
					if (f.length < 3)
						continue;
					ContentValues cv = new ContentValues();
					cv.put("name", f[0]);
					cv.put("chinese_name", f[1]);
					cv.put("section", f[2]);
					db.insert(TABLE, null, cv);
				}
				reader.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops the table and refills it from the resource.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
