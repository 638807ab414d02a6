/*
 * Keeps the last loaded result. On start it delivers the cached data at once, and it reloads only
 * when nothing is held or the content has changed. Reset drops the data.
 */
package bml.android.ustc.bbs.util.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader that keeps its result until it is reset.
 */
public abstract class AsyncLoader<T> extends AsyncTaskLoader<T> {
	private T data;

	public AsyncLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(T data) {
		// A result that arrives after reset is discarded. While stopped, the result is kept but
		// not delivered.
		if (isReset())
			return;
		this.data = data;
		if (isStarted())
			super.deliverResult(data);
	}

	@Override
	protected void onStartLoading() {
		if (data != null)
			deliverResult(data);
		if (takeContentChanged() || data == null)
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		data = null;
	}
}
