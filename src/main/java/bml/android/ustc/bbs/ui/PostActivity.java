/*
 * Hosts a single post screen whose fragment is built from the Post passed in the launching intent.
 */
package bml.android.ustc.bbs.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import bml.android.ustc.bbs.data.Post;

public class PostActivity extends SingleFragmentActivity {
	private Post post;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so the post is already set when the base class may call
		// createFragment.
		post=getIntent().getParcelableExtra("post");
		super.onCreate(savedInstanceState);

	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	    // Saved under the same "post" key that onCreate reads from the intent.
	    savedInstanceState.putParcelable("post", post);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	Fragment createFragment() {
		return new PostFragment(post);
	}
}
