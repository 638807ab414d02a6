package bml.android.ustc.bbs.ui;

import android.support.v7.app.ActionBarActivity;

/**
 * The action bar screens of the app.
 */
public class BaseActivity extends ActionBarActivity {
}
