/*
 * Serves images to Html.fromHtml. getDrawable returns an empty placeholder at once and fetches the
 * bitmap in the background through Ustcbbs.im. When the bitmap arrives, the placeholder takes its
 * size and content, and the text view is refreshed so layout picks up the new size.
 */
package bml.android.ustc.bbs.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import bml.android.ustc.bbs.Ustcbbs;

/**
 * Gives Html an empty drawable at once and fills it when the image has been fetched.
 */
public class AsyncImageLoader implements Html.ImageGetter {
	private final Context context;
	private final TextView textView;

	public AsyncImageLoader(Context context, TextView textView) {
		this.context = context;
		this.textView = textView;
	}

	@Override
	public Drawable getDrawable(String source) {
		final UrlDrawable drawable = new UrlDrawable();
		final String url = source.startsWith("http") ? source : Ustcbbs.baseUrl + source;
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					return Ustcbbs.im.getBitmap(url);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// If the fetch fails, the placeholder stays empty with zero bounds.
				if (bitmap == null)
					return;
				drawable.image = new BitmapDrawable(context.getResources(), bitmap);
				drawable.image.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
				drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
				// Setting the same text again makes the TextView lay out and redraw with the
				// placeholder's new bounds.
				textView.setText(textView.getText());
			}
		}.execute();
		return drawable;
	}

	static class UrlDrawable extends BitmapDrawable {
		Drawable image;

		@Override
		public void draw(Canvas canvas) {
			if (image != null)
				image.draw(canvas);
		}
	}
}
