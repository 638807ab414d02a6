package bml.android.ustc.bbs.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import bml.android.ustc.bbs.Ustcbbs;

/**
 * The screen of one board, named by the "bn" extra.
 */
public class BoardActivity extends SingleFragmentActivity {
	private String bn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		bn = getIntent().getStringExtra("bn");
		super.onCreate(savedInstanceState);
		setTitle(Ustcbbs.getBoardChineseName(this, bn));
	}

	@Override
	Fragment createFragment() {
		return new BoardFragment(bn);
	}
}
