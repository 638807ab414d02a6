/*
 * Shows Mail items in the post list row layout, with the author on the left, the date on the right
 * and the title on top. A newly inflated row gets a holder of its four text views, stored as its
 * tag, and every bind reads the holder back from that tag. The row background follows the list's
 * multiple-choice checked state. The title is made bold or plain from the mail's status.
 */
package bml.android.ustc.bbs.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.data.Mail;

import java.util.List;

public class MailListAdapter extends ViewHoldingListAdapter<Mail> {

    public MailListAdapter(Context c, List<Mail> list) {
        super(c, list);
    }

    class ViewHolder {
        TextView tvMailTitle;
        TextView tvMailLeft;
        TextView tvMailMiddle;
        TextView tvMailRight;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder holder;
        if (convertView != null)
            rowView = convertView;
        else {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.posts_listitem, parent, false);
            // configure viewHolder
            holder = new ViewHolder();
            holder.tvMailTitle = (TextView) rowView.findViewById(R.id.tv_post_title);
            holder.tvMailLeft = (TextView) rowView.findViewById(R.id.tv_post_left);
            holder.tvMailMiddle = (TextView) rowView.findViewById(R.id.tv_post_middle);
            holder.tvMailRight = (TextView) rowView.findViewById(R.id.tv_post_right);
            rowView.setTag(holder);
        }

        // fill data
        holder = (ViewHolder) rowView.getTag();
        Mail item = itemList.get(position);

        String title = item.getTitle();

        holder.tvMailTitle.setText(title);

        holder.tvMailLeft.setText(item.getAuthor());
        holder.tvMailRight.setText(item.getDate());


        // 判读是否被选中
        ListView lv = (ListView) parent;
        // Checked positions count header views, so the header count is added to the adapter
        // position; a position never checked reads as false.
        boolean flag = lv.getCheckedItemPositions().get(position + lv.getHeaderViewsCount());
        if (flag)
            rowView.setBackgroundColor(context.getResources().getColor(
                    R.color.item_selected));
        else
            rowView.setBackgroundColor(Color.WHITE);

        String status = item.getStatus();
        // Both branches set the bold state because a recycled row keeps the paint of the mail it
        // showed before; only status "N" gets a bold title.
        if(status.equals("N"))
            holder.tvMailTitle.getPaint().setFakeBoldText(true);
        else
            holder.tvMailTitle.getPaint().setFakeBoldText(false);

        return rowView;
    }

    /**
     * Sets all four text views to one colour; black also clears fake bold on each, while other
     * colours leave the bold state as it was.
     */
    private void setTextColor(ViewHolder holder, int c) {
        if(c == Color.BLACK) {
            holder.tvMailTitle.getPaint().setFakeBoldText(false);
            holder.tvMailLeft.getPaint().setFakeBoldText(false);
            holder.tvMailMiddle.getPaint().setFakeBoldText(false);
            holder.tvMailRight.getPaint().setFakeBoldText(false);
        }
        holder.tvMailTitle.setTextColor(c);
        holder.tvMailLeft.setTextColor(c);
        holder.tvMailMiddle.setTextColor(c);
        holder.tvMailRight.setTextColor(c);
    }
}
