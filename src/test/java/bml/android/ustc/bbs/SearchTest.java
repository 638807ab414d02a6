/*
 * Checks board search. BoardProvider suggestions match English names regardless of case, and
 * Chinese names as well. A picked suggestion or a submitted query makes SearchActivity finish and
 * open BoardActivity. The Ustcbbs lookups resolve names, Chinese names and sections, with
 * fallbacks for unknown input.
 */
package bml.android.ustc.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import bml.android.ustc.bbs.ui.BoardActivity;
import bml.android.ustc.bbs.ui.BoardProvider;
import bml.android.ustc.bbs.ui.SearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SearchTest extends AppTest {

    private static Cursor suggest(String query) {
        // Builds the suggestion URI with the query both in the path and as the selection argument.
        Uri uri = Uri.parse("content://" + BoardProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + query);
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, " ?", new String[] { query }, null);
    }

    private static Intent opened(Intent search) {
        // Only create is run, so the activity must start the board and finish from onCreate.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).create().get();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BoardActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void aSuggestionOrASubmittedNameOpensItsBoard() {
        Cursor c = suggest("LIN");
        assertEquals("Linux", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        String id = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        Cursor chinese = suggest("围棋");
        assertEquals("Go", chinese.getString(chinese.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));

        // The suggestion's data id appended to CONTENT_URI forms the view intent a pick would
        // send.
        Intent pick = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(BoardProvider.CONTENT_URI, id));
        assertEquals("Linux", opened(pick).getStringExtra("bn"));
        Intent submit = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Chess");
        // A submitted name opens that board as typed.
        assertEquals("Chess", opened(submit).getStringExtra("bn"));
    }

    @Test
    public void providerLooksUpNamesSectionsAndRefusesUnknownUris() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // "Physics" holds "cs" too: the exact name must win
        assertEquals("计算机学院", Ustcbbs.getBoardChineseName(context, "CS"));
        assertEquals("Test", Ustcbbs.getBoardName(context, "测试"));
        // An unknown name is returned as given, an unknown section gives an empty list, and a
        // query with no match gives a null cursor.
        assertEquals("nosuch", Ustcbbs.getBoardChineseName(context, "nosuch"));
        assertEquals(java.util.Arrays.asList("站务管理", "新手上路"), Ustcbbs.getBoardsBySection(context, "系统"));
        assertTrue(Ustcbbs.getBoardsBySection(context, "无此分区").isEmpty());
        assertNull(suggest("zzzz"));
        ContentResolver resolver = context.getContentResolver();
        try {
            // A path outside the provider's patterns must throw IllegalArgumentException.
            resolver.query(Uri.withAppendedPath(BoardProvider.CONTENT_URI, "other/x"), null, null, null, null);
            throw new AssertionError("unknown uri accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
