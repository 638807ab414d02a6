/*
 * Shows a mail screen whose action bar holds a dropdown of the mail boxes from the mailboxes array
 * resource, with the logged-in user as its title. Each selection logs an analytics event and
 * replaces the single fragment container with a MailBoxFragment for the box at that position.
 */
package bml.android.ustc.bbs.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.widget.ArrayAdapter;

import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.Ustcbbs;
import bml.android.ustc.bbs.data.MailBox;

import com.umeng.analytics.MobclickAgent;

@SuppressLint("ShowToast")
public class InfoCenterActivity extends BaseActivity implements
		ActionBar.OnNavigationListener {
	private MailBox mbox = null;
	private String[] mLocations;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sigle_fragment);

		mLocations = getResources().getStringArray(R.array.mailboxes);
		// Set up the dropdown list navigation in the action bar.
		ArrayAdapter<CharSequence> mSpinnerAdapter = ArrayAdapter
				.createFromResource(
						getSupportActionBar().getThemedContext(),
						R.array.mailboxes,
						R.layout.support_simple_spinner_dropdown_item);

		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(mSpinnerAdapter, this);
		setTitle(Ustcbbs.loginUser);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Create new fragment from our own Fragment class
		String[] box = { "inbox", "sentbox", "junkbox" };
		MobclickAgent.onEvent(this, this.getClass().getSimpleName(),
				box[itemPosition]);
		MailBoxFragment bf = new MailBoxFragment(box[itemPosition]);
		// Replace the current fragment with the selected mail box.
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.fragment, bf);
		ft.commit();
		return true;
	}
}
