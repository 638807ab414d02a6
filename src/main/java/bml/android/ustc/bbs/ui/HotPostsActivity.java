/*
 * Hosts a HotPostsFragment as its single fragment and titles the screen with a fixed hot-posts
 * label.
 */
package bml.android.ustc.bbs.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class HotPostsActivity extends SingleFragmentActivity {

	@Override
	Fragment createFragment() {
		return new HotPostsFragment();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("今日十大");
    }
}
