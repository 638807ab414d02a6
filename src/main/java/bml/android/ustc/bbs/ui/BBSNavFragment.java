/*
 * Shows a grid with two fixed screens first, then every board in the local visit history, most
 * recent first. The list is rebuilt from the history database on each onResume. A tap runs the
 * entry's listener. A long press on a board entry removes it from the history and from the grid.
 */
package bml.android.ustc.bbs.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.Ustcbbs;
import bml.android.ustc.bbs.data.App;
import bml.android.ustc.bbs.data.BoardApp;
import bml.android.ustc.bbs.ui.adapter.GridViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation page: hot posts, hot boards and the boards visited before.
 */
public class BBSNavFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private final List<App> apps = new ArrayList<App>();
	private GridViewAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bbs_nav, null, true);
		GridView grid = (GridView) view.findViewById(R.id.grid);
		mAdapter = new GridViewAdapter(getActivity(), apps);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(this);
		grid.setOnItemLongClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadApps();
	}

	private void loadApps() {
		apps.clear();
		apps.add(screen("今日十大", HotPostsActivity.class));
		apps.add(screen("热门板块", HotBoardsActivity.class));
		// The history table is created if needed before the query, so on a first run the grid
		// holds only the two fixed entries.
		SQLiteDatabase db = getActivity().openOrCreateDatabase("history.db",
				Context.MODE_PRIVATE, null);
		db.execSQL(Ustcbbs.CREATE_HISTORY);
		// Rows with the same last_visit are ordered newest row id first.
		Cursor c = db.rawQuery(
				"SELECT name, chinese_name FROM board ORDER BY last_visit DESC, _id DESC",
				null);
		while (c.moveToNext()) {
			apps.add(new BoardApp(c.getString(0), c.getString(1)));
		}
		c.close();
		db.close();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The entry keeps icon 0, so its icon string, the title's first character, is drawn instead.
	 */
	private App screen(String title, final Class<? extends Activity> cls) {
		App app = new App();
		app.setTitle(title);
		app.setIconString(title.substring(0, 1));
		app.setOcl(new App.OnClickListener() {
			@Override
			public void OnClick(Activity activity) {
				activity.startActivity(new Intent(activity, cls));
			}
		});
		return app;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		apps.get(position).getOcl().OnClick(getActivity());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Only history boards can be removed. Returning false leaves a long press on a fixed entry
		// unhandled.
		if (!(apps.get(position) instanceof BoardApp))
			return false;
		Ustcbbs.deleteFromHistory(getActivity(),
				((BoardApp) apps.get(position)).getBn());
		// position indexes apps directly, which matches the grid because the adapter was built
		// over this same list.
		apps.remove(position);
		mAdapter.notifyDataSetChanged();
		return true;
	}
}
