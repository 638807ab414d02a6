package bml.android.ustc.bbs.ui;

import android.support.v4.app.Fragment;

/**
 * The fragments of the app.
 */
public class BaseFragment extends Fragment {
}
