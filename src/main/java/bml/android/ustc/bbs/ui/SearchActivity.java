package bml.android.ustc.bbs.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.Ustcbbs;

import com.umeng.analytics.MobclickAgent;

/**
 * Handles search intents by opening a board, either the one picked from a suggestion or the one
 * named by the typed query.
 */
public class SearchActivity extends ActionBarActivity {

	private ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		mListView = (ListView) findViewById(R.id.list);

		// Get the intent, verify the action and open the board

		handleIntent(getIntent());
	}

	/**
	 * If the activity is already on top, a new search is delivered here instead of through
	 * onCreate, so it gets the same handling.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			// Handle a suggestions click (because the suggestions all use
			// ACTION_VIEW)
			Intent i = new Intent(SearchActivity.this, BoardActivity.class);
			Uri data = intent.getData();
			// A suggestion's data URI is queried for its row; the first row's
			// SUGGEST_COLUMN_TEXT_1 value is taken as the board name.
			Cursor cursor = managedQuery(data, null, null, null, null);
			cursor.moveToFirst();

			// get the data from our cursor to start building our answer
			int wIndex = cursor
					.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
			MobclickAgent.onEvent(this, getClass().getSimpleName(), "auto");
			Ustcbbs.viewBoard(this, cursor.getString(wIndex));
			finish();
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			/*
			 * force search for those queryies never seen...
			 */
			String query = intent
					.getStringExtra(SearchManager.QUERY);
			MobclickAgent.onEvent(this, getClass().getSimpleName(), "force");
			Ustcbbs.viewBoard(this, query);
			finish();
		}
	}

	/**
	 * Lists matching boards from BoardProvider. It is not called from handleIntent, which always
	 * finishes the activity instead.
	 */
	private void showResults(String query) {

		Cursor cursor = managedQuery(BoardProvider.CONTENT_URI, null, null,
				new String[] { query }, null);

		if (cursor == null) {
			// There are no results
		} else {
			// Display the number of results
			int count = cursor.getCount();
			String countString = getResources().getQuantityString(
					R.plurals.search_results, count, new Object[] { count,
							query });

			// Specify the columns we want to display in the result
			String[] from = new String[] { SearchManager.SUGGEST_COLUMN_TEXT_1,
					SearchManager.SUGGEST_COLUMN_TEXT_2 };

			// Specify the corresponding layout elements where we want the
			// columns to go
			int[] to = new int[] { R.id.word, R.id.definition };

			// Create a simple cursor adapter for the definitions and apply them
			// to the ListView
			SimpleCursorAdapter words = new SimpleCursorAdapter(this,
					R.layout.result, cursor, from, to);
			mListView.setAdapter(words);

			// Define the on-click listener for the list items
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Look up the clicked row and open its board
					Uri data = Uri.withAppendedPath(
							BoardProvider.CONTENT_URI, String.valueOf(id));
					Cursor cursor = managedQuery(data, null, null, null, null);
					cursor.moveToFirst();
					int wIndex = cursor
							.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
					Ustcbbs.viewBoard(SearchActivity.this,
							cursor.getString(wIndex));
				}
			});
		}
	}
}
