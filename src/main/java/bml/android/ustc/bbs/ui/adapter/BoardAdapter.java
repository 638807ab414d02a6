/*
 * Binds posts, each held as a map from string keys to values, to rows of the post list layout.
 * getView reuses a recycled row or inflates a new one, looks up its four text views and fills them
 * from the map at that position. It then colours the row: pinned items get a tinted background and
 * a red title, old items get a half-transparent title, and a status byte can replace the title
 * colour last. getCount, getItem and getItemId read the same list by index.
 */
package bml.android.ustc.bbs.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.data.Post;

import java.util.ArrayList;
import java.util.HashMap;

public class BoardAdapter extends BaseAdapter {

    /**
     * The caller's list itself is kept, so later changes to it show once the adapter is told the
     * data changed.
     */
    private ArrayList<HashMap<String, Object>> data;
    private LayoutInflater layoutInflater;
    private Context context;

    public BoardAdapter(Context context, ArrayList<HashMap<String, Object>> posts) {
        this.data = posts;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View layout;

        if (convertView != null) {
            layout = convertView;
        }
        else {
            layout = layoutInflater.inflate(R.layout.posts_listitem, parent, false);
        }

        // No holder is cached on the row, so the four views are looked up again on every bind.
        final TextView tvPostTitle = (TextView) layout.findViewById(R.id.tv_post_title);
        final TextView tvPostAuthor = (TextView) layout.findViewById(R.id.tv_post_left);
        final TextView tvPostBoard = (TextView) layout.findViewById(R.id.tv_post_middle);
        final TextView tvPostPopu = (TextView) layout.findViewById(R.id.tv_post_right);

        HashMap<String, Object> item = data.get(position);

        // Each value is cast to CharSequence, so the map must hold text under these four keys.
        tvPostTitle.setText((CharSequence)item.get("title"));
        tvPostAuthor.setText((CharSequence)item.get("author"));
        tvPostBoard.setText((CharSequence)item.get("board"));
        tvPostPopu.setText((CharSequence) item.get("popularity"));

        if(item.get("type").equals(Post.POST_TYPE_FIXED)) {
            layout.setBackgroundColor(context.getResources().getColor(R.color.item_bg));
            tvPostTitle.setTextColor(Color.RED);
        }
        else {
            // The background and title colour are set on both branches because recycled rows keep
            // the colours of the item they last showed.
            layout.setBackgroundColor(Color.WHITE);
            tvPostTitle.setTextColor(Color.BLACK);
        }

        if(item.get("type").equals(Post.POST_TYPE_OLD)) {
            // Masking keeps only the alpha bits, capped at 0x7f, and clears the colour: black
            // 0xFF000000 becomes 0x7F000000, and red 0xFFFF0000 becomes the same half-transparent
            // black.
            int c = tvPostTitle.getTextColors().getDefaultColor();
            c = 0x7f000000 & c;
            tvPostTitle.setTextColor(c);
        }

        // Runs last, so a status colour replaces both the pinned red and the dimmed colour; the
        // map value must be a Byte, which the switch unboxes.
        switch ((Byte)item.get("status")) {
            case Post.POST_STATUS_B:
                tvPostTitle.setTextColor(context.getResources().getColor(R.color.B));
                break;
            case Post.POST_STATUS_G:
                tvPostTitle.setTextColor(context.getResources().getColor(R.color.G));
                break;
            case Post.POST_STATUS_M:
                tvPostTitle.setTextColor(context.getResources().getColor(R.color.M));
            default:
                break;
        }

        return layout;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
