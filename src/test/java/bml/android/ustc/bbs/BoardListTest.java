/*
 * Checks the main screen's board list against the server after login. It expects ten sections of
 * at least two boards each. Tapping a board opens BoardActivity with the board name in bn, and the
 * context item with id 1 adds a board to the user's favourites.
 */
package bml.android.ustc.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import bml.android.ustc.bbs.ui.BoardActivity;
import bml.android.ustc.bbs.ui.BoardListFragment;
import bml.android.ustc.bbs.ui.MainView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class BoardListTest extends AppTest {

    /**
     * Finds the shown fragment of the requested type among those the activity's fragment manager
     * holds, and fails if there is none.
     */
    static <T extends Fragment> T page(MainView main, Class<T> cls) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f))
                return cls.cast(f);
        throw new AssertionError(cls + " not shown");
    }

    @Test
    public void everySectionListsItsBoardsAndOpensOrStarsOne() throws Exception {
        login("alice", "alice123");
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        main.findViewById(R.id.text3).performClick();
        // With an always-true condition, waitFor just runs the main looper until idle, letting
        // each tap take effect.
        waitFor(() -> true);
        main.findViewById(R.id.text1).performClick();
        waitFor(() -> true);
        BoardListFragment fragment = page(main, BoardListFragment.class);
        ExpandableListView list = (ExpandableListView) fragment.getView().findViewById(R.id.boards_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(10, adapter.getGroupCount());
        for (int g = 0; g < adapter.getGroupCount(); g++)
            assertTrue(adapter.getGroup(g).toString(), adapter.getChildrenCount(g) >= 2);
        assertEquals("站务管理", adapter.getChild(0, 0));
        assertEquals("转信站务", adapter.getChild(0, 2));

        list.expandGroup(0);
        // With group 0 expanded, flat position 0 is the group row, so position 1 is its first
        // child, the board named sysop.
        list.performItemClick(null, 1, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(BoardActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("sysop", opened.getStringExtra("bn"));

        // Builds the menu info that a long press on child 0 of group 5 would give. The test
        // expects that board to be Linux.
        final ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(null,
                ExpandableListView.getPackedPositionForChild(5, 0), 0);
        fragment.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        waitFor(() -> "添加收藏成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.favourites.get("alice").contains("Linux"));
    }
}
