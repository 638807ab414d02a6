/*
 * Supplies the three pages of the main pager in order: the board list, the BBS navigation page and
 * the user centre. The state-saving pager base class calls getItem to build a fresh fragment
 * whenever a page is needed. It also keeps the saved state of pages it removes.
 */
package bml.android.ustc.bbs.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import bml.android.ustc.bbs.ui.BBSNavFragment;
import bml.android.ustc.bbs.ui.BaseFragment;
import bml.android.ustc.bbs.ui.BoardListFragment;
import bml.android.ustc.bbs.ui.UserCenterFragment;

public final class MainViewPagerAdapter extends FragmentStatePagerAdapter {

    public MainViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        BaseFragment fragment;

        // getCount limits positions to 0 through 2, which the modulo leaves unchanged.
        switch (position % 3) {
            case 0:
                fragment = new BoardListFragment();
                break;
            case 1:
                fragment = new BBSNavFragment();
                break;
            case 2:
                fragment = new UserCenterFragment();
                break;
            default:
                fragment = null;
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

}
