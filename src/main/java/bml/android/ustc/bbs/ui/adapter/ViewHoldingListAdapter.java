package bml.android.ustc.bbs.ui.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over a list the caller keeps; subclasses make the row views.
 */
public abstract class ViewHoldingListAdapter<T> extends BaseAdapter {
	protected Context context;
	protected List<T> itemList;

	public ViewHoldingListAdapter(Context c, List<T> list) {
		context = c;
		itemList = list;
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public T getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
