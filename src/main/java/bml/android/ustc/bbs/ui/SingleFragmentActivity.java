package bml.android.ustc.bbs.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import bml.android.ustc.bbs.R;

/**
 * A screen that shows one fragment; a recreated screen keeps the fragment it had.
 */
public abstract class SingleFragmentActivity extends BaseActivity {

	abstract Fragment createFragment();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sigle_fragment);
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(R.id.fragment) == null) {
			fm.beginTransaction().add(R.id.fragment, createFragment()).commit();
		}
	}
}
