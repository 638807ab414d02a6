/*
 * Serves as the tag handler for Html so that images in rendered post HTML become tappable. A tap
 * opens UrlImageViewer with that image's source URL.
 */
package bml.android.ustc.bbs.ui.util;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import bml.android.ustc.bbs.util.UrlImageViewer;

import org.xml.sax.XMLReader;

/**
 * Makes each image of a post open in UrlImageViewer when tapped.
 */
public class HtmlTagHandle implements Html.TagHandler {
	private final Context context;

	public HtmlTagHandle(Context context) {
		this.context = context;
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output,
			XMLReader xmlReader) {
		// Acts only on the closing call for img, and only when the output is non-empty.
		if (opening || !tag.equalsIgnoreCase("img") || output.length() == 0)
			return;
		int end = output.length();
		// Looks for an ImageSpan on the last character. If none is found, nothing is made
		// clickable.
		ImageSpan[] spans = output.getSpans(end - 1, end, ImageSpan.class);
		if (spans.length == 0)
			return;
		final String src = spans[spans.length - 1].getSource();
		output.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(context, UrlImageViewer.class);
				intent.putExtra("url", src);
				context.startActivity(intent);
			}
		}, end - 1, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
