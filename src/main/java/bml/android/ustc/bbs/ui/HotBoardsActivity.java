/*
 * Shows a HotBoardsFragment inside a single-fragment activity and titles the screen with the hot
 * boards label.
 */
package bml.android.ustc.bbs.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class HotBoardsActivity extends SingleFragmentActivity {

	@Override
	Fragment createFragment() {
		return new HotBoardsFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("热门板块");
	}
}
