package bml.android.ustc.bbs.ui;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content provider backing board search and search suggestions. It is read-only: insert, delete
 * and update always throw UnsupportedOperationException.
 */
public class BoardProvider extends ContentProvider {
	String TAG = "BoardProvider";

	// The Uri that this ContentProvider will make available to the
	// system. Contact by the search dialog will happen here.
	public static String AUTHORITY = "bml.android.ustc.bbs.ui.BoardProvider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/boards");

	// MIME types used for searching words or looking up a single definition
	public static final String WORDS_MIME_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.android.ustc.bbs";
	/**
	 * BN_MIME_TYPE and DEFINITION_MIME_TYPE build the same string, so getType cannot tell their
	 * Uris apart by type.
	 */
	public static final String BN_MIME_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.android.ustc.bbs";
	public static final String DEFINITION_MIME_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.android.ustc.bbs";

	private BoardDatabase mBoard;

	// UriMatcher stuff
	private static final int SEARCH_WORDS = 0;
	private static final int GET_WORD = 1;
	private static final int SEARCH_SUGGEST = 2;
	private static final int REFRESH_SHORTCUT = 3;
	private static final int GET_BN = 4;
	private static final int GET_CHINESE_NAME = 5;
	private static final int GET_SECTION = 6;
	/**
	 * The matcher is built once at class load; it reads AUTHORITY, which is not final, so a later
	 * change to AUTHORITY does not reach the matcher.
	 */
	private static final UriMatcher sURIMatcher = buildUriMatcher();

	/**
	 * Builds up a UriMatcher for board lookups, search suggestion and
	 * shortcut refresh queries.
	 */
	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		// to get suggestions...
		matcher.addURI(AUTHORITY, "boards", SEARCH_WORDS);
		// "#" matches only a numeric segment, so boards/123 goes to GET_WORD while
		// boards/board/<name> needs its own three-segment pattern.
		matcher.addURI(AUTHORITY, "boards/#", GET_WORD);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY,
				SEARCH_SUGGEST);
		// Suggestions are routed the same with or without a trailing query segment; the query text
		// itself is taken from selectionArgs, not from the path.
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
				SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, "boards/board/*", GET_BN);
		matcher.addURI(AUTHORITY, "boards/chinese_name/*", GET_CHINESE_NAME);
		matcher.addURI(AUTHORITY, "boards/section/*", GET_SECTION);

		// shortcut refresh queries from Quick Search Box
		matcher.addURI(AUTHORITY,
				"search_suggest_shortcut", REFRESH_SHORTCUT);
		// Both the bare path and the path with a shortcut id map to REFRESH_SHORTCUT; without an
		// id the last path segment is the literal "search_suggest_shortcut".
		matcher.addURI(AUTHORITY,
				"search_suggest_shortcut/*", REFRESH_SHORTCUT);
		return matcher;
	}

	@Override
	public boolean onCreate() {
		// initialize the board database
		mBoard = new BoardDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c;

		// Any Uri not registered in buildUriMatcher reaches the default branch and throws.
		switch (sURIMatcher.match(uri)) {
		case SEARCH_WORDS:
			// Only selectionArgs[0] is used as the search term; a null array is rejected here, but
			// an empty array would throw ArrayIndexOutOfBoundsException below.
			if (selectionArgs == null) {
				throw new IllegalArgumentException(
						"selectionArgs must be provided for the Uri: " + uri);
			}
			c = search(selectionArgs[0]);
			break;
		case GET_WORD:
			c = getWord(uri);
			break;
		case SEARCH_SUGGEST:

			if (selectionArgs == null) {
				throw new IllegalArgumentException(
						"selectionArgs must be provided for the Uri: " + uri);
			}
			c = getSuggestions(selectionArgs[0]);
			break;
		case REFRESH_SHORTCUT:
			c = refreshShortcut(uri);
			break;
		case GET_BN:
			c = getBn(uri);
			break;
		// Chinese-name lookups share getBn, so they run the same word match over the last path
		// segment.
		case GET_CHINESE_NAME:
			c = getBn(uri);
			break;
		case GET_SECTION:
			c = getSection(uri);
			break;
		default:
			throw new IllegalArgumentException("Unknown Uri: " + uri);
		}

		return c;
	}

	/**
	 * Looks up boards matching the last path segment of the Uri.
	 * 
	 * @param uri
	 *            containing the board name as the last path element.
	 * @return a Cursor that will return results.
	 */
	private Cursor getBn(Uri uri) {
		String bn = uri.getLastPathSegment();
		String[] columns = { SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2 };
		// Returns only the two display text columns, with no _ID.
		return mBoard.getWordMatches(bn, columns);
	}

	private Cursor getSection(Uri uri) {
		String sec = uri.getLastPathSegment();
		String[] columns = { SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2 };
		return mBoard.getSection(sec, columns);
	}

	private Cursor getSuggestions(String query) {
		// Filter out any uppercase characters
		query = query.toLowerCase();

		// _ID and the intent data id are included because the search dialog needs them to build
		// and launch each suggestion.
		String[] columns = { BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, };

		return mBoard.getWordMatches(query, columns);
	}

	/**
	 * Do the search in the board list
	 * 
	 * @param query
	 *            the search term.
	 * @return a Cursor that will return results.
	 */
	private Cursor search(String query) {
		// Filter out any uppercase characters
		query = query.toLowerCase();

		String[] columns = { BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2, };

		return mBoard.getWordMatches(query, columns);
	}

	private Cursor getWord(Uri uri) {
		String rowId = uri.getLastPathSegment();
		String[] columns = { SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2 };
		return mBoard.getWord(rowId, columns);
	}

	/**
	 * This method is called in order to query for any active shortcuts.
	 * 
	 * @param uri
	 *            containing the shortcut id as the last path element that we're
	 *            looking to refresh
	 * @return the cursor with the results.
	 */
	private Cursor refreshShortcut(Uri uri) {
		String rowId = uri.getLastPathSegment();
		String[] columns = { BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2,
				SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, };

		// Shares the single-row lookup with getWord but requests the shortcut id as well, so the
		// shortcut can be refreshed.
		return mBoard.getWord(rowId, columns);
	}

	/**
	 * Returns the MIME type for the supported Uris.
	 */
	@Override
	public String getType(Uri uri) {
		switch (sURIMatcher.match(uri)) {
		case SEARCH_WORDS:
			return WORDS_MIME_TYPE;
		case GET_WORD:
			return BN_MIME_TYPE;
		case SEARCH_SUGGEST:
			return SearchManager.SUGGEST_MIME_TYPE;
		case REFRESH_SHORTCUT:
			return SearchManager.SHORTCUT_MIME_TYPE;
		// GET_CHINESE_NAME and GET_SECTION have no case here, so getType throws for Uris that
		// query accepts.
		case GET_BN:
			return BN_MIME_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

}
