/*
 * A launcher entry that opens a board. Its click listener captures the board name and hands it,
 * with the calling activity, to Ustcbbs.viewBoard.
 */
package bml.android.ustc.bbs.data;

import android.app.Activity;

import bml.android.ustc.bbs.Ustcbbs;

public class BoardApp extends App {
	public BoardApp(final String bn) {
		setOcl(new OnClickListener() {
			@Override
			public void OnClick(Activity activity) {
				Ustcbbs.viewBoard(activity, bn);
			}
		});
		title = bn;
		this.bn = bn;
		icon = 0;
	}

	public BoardApp(final String bn, String title) {
		setOcl(new OnClickListener() {
			@Override
			public void OnClick(Activity activity) {
				Ustcbbs.viewBoard(activity, bn);
			}
		});
		this.title = title;
		icon = 0;
		this.bn = bn;
		// Sets the icon text to the first character of the title, so an empty title throws here.
		setIconString(title.substring(0, 1));
	}

	public String getBn() {
		return bn;
	}

	public void setBn(String bn) {
		this.bn = bn;
	}

	private String bn;
}
