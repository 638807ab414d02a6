/*
 * Shows one mail, passed in the launching intent under "mail", in a single MailFragment and uses
 * its author as the screen title.
 */
package bml.android.ustc.bbs.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import bml.android.ustc.bbs.data.Mail;

public class MailActivity extends SingleFragmentActivity {
	private Mail mail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so mail is already set if the parent builds the fragment
		// through createFragment during that call.
		mail = getIntent().getParcelableExtra("mail");
		super.onCreate(savedInstanceState);
		setTitle(mail.getAuthor());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelable("mail", mail);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	Fragment createFragment() {
		return new MailFragment(mail);
	}
}
