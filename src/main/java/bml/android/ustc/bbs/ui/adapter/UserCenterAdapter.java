/*
 * Lists user centre entries, each showing an icon from its App resource id and a title. The two
 * views are held in a tag on the row, so recycled rows skip the lookups.
 */
package bml.android.ustc.bbs.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.data.App;

import java.util.List;

public class UserCenterAdapter extends ViewHoldingListAdapter<App> {
    public UserCenterAdapter(Context c, List<App> list) {
        super(c, list);
    }

    private class ViewHolder {
        ImageView iv;
        TextView tv;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null) {
            holder = new ViewHolder();
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // Inflated without a parent view; the list attaches the returned view itself.
            convertView = layoutInflater.inflate(R.layout.user_center_list_item, null);
            holder.iv = (ImageView) convertView.findViewById(R.id.uc_icon);
            holder.tv = (TextView) convertView.findViewById(R.id.uc_text);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        App i = itemList.get(position);
        // The icon id is used as given, so an id of 0 gets no drawn text icon here.
        holder.iv.setImageResource(i.getIcon());
        holder.tv.setText(i.getTitle());
        return convertView;
    }
}
