/*
 * Lists the forum's boards as an expandable list: each group is a fixed label naming its sections
 * in brackets, and its children are the boards of those sections. The adapter fills groupList and
 * itemList once when it is built. Tapping a child resolves its entry to a board name and opens
 * that board, and a long press on a child offers a context item that adds the board to favourites
 * on a separate thread.
 */
package bml.android.ustc.bbs.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import bml.android.ustc.bbs.HtmlUtil;
import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.Ustcbbs;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class BoardListFragment extends BaseFragment {
    private ExpandableListAdapter adapter;

    /**
     * Group labels; the bracketed words in each are the section names whose boards make up that
     * group, and the whole label is also the text shown for the group.
     */
    private String groups[] = { 
            "本站系统 [系统][转信]",
            "部门组织 [部门][团体]",
            "信息论坛 [论坛][信息]",
            "我们的家 [院系]",
            "出国留学 [飞跃]",
            "学术科学 [技术][科学][学术]",
            "文化艺术 [文学][音乐][艺术]",
            "休闲感性 [休闲][感性][闲聊]",
            "体育健身 [体育][运动][棋牌]",
            "瀚海特区 [特别][新板][部落]",
             };
    
    /**
     * Parallel to groups: itemList.get(i) holds the displayed board entries of group i, so
     * positions from the list index both lists directly.
     */
    private List<String> groupList = new ArrayList<String>();
    private List<List<String>> itemList = new ArrayList<List<String>>();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.expandable_listview, null, true);
        final ExpandableListView elv = (ExpandableListView) view.findViewById(R.id.boards_list);
        adapter = new MyExpandableListAdapter();
        elv.setAdapter(adapter);
        // Registered so that a long press on a row raises onCreateContextMenu.
        registerForContextMenu(elv);

        elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                int groupPosition, int childPosition, long id) {
                // The displayed entry is turned back into a board name before the board is opened;
                // returning false leaves the click unconsumed.
                String bn = Ustcbbs.getBoardName(getActivity(), 
                        itemList.get(groupPosition).get(childPosition));
                Ustcbbs.viewBoard(getActivity(), bn);
                return false;
            }
        });
        
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        // Only child rows, which are boards, get menu entries; a long press on a group header adds
        // nothing.
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            menu.setHeaderTitle("菜单");
            // Item id 1 is the add-to-favourites choice matched in onContextItemSelected.
            menu.add(0, 1, 0, "收藏");
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean flag = false;
        // Every fragment gets context item callbacks. The pager shows the menu of the current page
        // only, so this check keeps a hidden fragment from handling a selection that belongs to
        // another one.
        if (isMenuVisible()) {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
            int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            // The packed position is decoded into group and child indexes; the menu has entries
            // only for children, so child is a valid index here.
            int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
            String bn = Ustcbbs.getBoardName(getActivity(), 
                    itemList.get(group).get(child));
            MobclickAgent.onEvent(getActivity(), getClass().getSimpleName(), (String) item.getTitle());
            switch (item.getItemId()) {
            case 1:
                // Runs the add on its own thread rather than the main thread.
                new Ustcbbs.AddFavThread(getActivity(), bn).start();
                break;
            }
            // The selection counts as handled for any item id once this fragment's menu is
            // visible.
            flag = true;
        }
        return flag;
    }
    
    /**
     * Adapter reading the enclosing fragment's lists; group and child ids are their positions.
     */
    public class MyExpandableListAdapter extends BaseExpandableListAdapter {

        public MyExpandableListAdapter() {
            initData();
        }
        
        /**
         * Fills the fragment's lists afresh, so a second adapter in the same fragment instance
         * does not add the groups again.
         */
        private void initData() {
            groupList.clear();
            itemList.clear();
            for (int i = 0; i < groups.length; ++i){
                groupList.add(groups[i]);
            }
            
            for (int i = 0; i < groups.length; ++i) {
                List<String> item = new ArrayList<String>();
                // UNICODE_CHARACTER_CLASS lets \w match Chinese characters, so each bracketed name
                // is captured, and the lazy quantifier stops at the first closing bracket; e.g.
                // "[系统][转信]" gives 系统 and 转信 as two sections.
                Pattern pattern = Pattern.compile("\\[(\\w+?)\\]", Pattern.UNICODE_CHARACTER_CLASS);
                List<String> sections = HtmlUtil.getContent(groups[i], pattern);
                for (String sec: sections) {
                    // Boards of all sections in a group are concatenated in the order the sections
                    // appear in the label.
                    List<String> boards = Ustcbbs.getBoardsBySection(getActivity(), sec);
                    for (String b: boards) {
                        item.add(b);
                    }
                }
                
                itemList.add(item);
            }
        }
        
        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            // Each call inflates a new row and does not reuse convertView.
            TextView text = (TextView) LayoutInflater.from(
                    getActivity()).inflate(
                            R.layout.expandable_listview_sub, null);
            String name = itemList.get(groupPosition).get(childPosition);
            text.setText(name);
            return text;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupList.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            TextView text = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.expandable_listview_main, null);
            String name = groupList.get(groupPosition);
            text.setText(name);
            return text;
        }

        @Override
        public int getGroupCount() {
            return groupList.size();
        }

        @Override
        public boolean hasStableIds() { 
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return itemList.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return itemList.get(groupPosition).size();
        }
        
    }
}
