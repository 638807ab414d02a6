/*
 * Shows each PostContent of a thread as a row. The body is rendered from HTML with images and
 * tappable links, the author name is coloured by sex and bolded, and the date is rewritten into a
 * numeric form. Rows hold their text views in a tag holder made on first inflation. The row
 * matching the list's single checked position gets the selected background, and all others are
 * white.
 */
package bml.android.ustc.bbs.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.data.PostContent;
import bml.android.ustc.bbs.ui.AsyncImageLoader;
import bml.android.ustc.bbs.ui.util.HtmlTagHandle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class PostAdapter extends ViewHoldingListAdapter<PostContent> {
    public PostAdapter(Context c, List<PostContent> list) {
        super(c, list);
    }

    class ViewHolder {
        TextView tvPostTitle;
        TextView tvPostLeft;
        TextView tvPostMiddle;
        TextView tvPostRight;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder holder;
        if (convertView != null)
            rowView = convertView;
        else {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.postcontent_listitem, parent, false);
            // configure viewHolder
            holder = new ViewHolder();
            // Only three of the holder's fields are set for this layout; tvPostMiddle stays unset.
            holder.tvPostTitle = (TextView) rowView.findViewById(R.id.PostContent);
            holder.tvPostLeft = (TextView) rowView.findViewById(R.id.PostContentAuthor);
            holder.tvPostRight = (TextView) rowView.findViewById(R.id.PostContentDate);
            rowView.setTag(holder);
        }

        // fill data
        holder = (ViewHolder) rowView.getTag();
        // A new loader is made on every bind and is given this row's body view; it serves as the
        // image getter for img tags in the HTML.
        AsyncImageLoader imageGetter = new AsyncImageLoader(context, holder.tvPostTitle);
        PostContent item = itemList.get(position);

        // The tag handler receives tags that Html.fromHtml does not handle itself, and the link
        // movement method makes links in the body respond to taps.
        Html.TagHandler tagHandler = new HtmlTagHandle(context);
        holder.tvPostTitle.setMovementMethod(LinkMovementMethod.getInstance());
        holder.tvPostTitle.setText(Html.fromHtml(item.getContent(), imageGetter, tagHandler));
        holder.tvPostLeft.setText(item.getAuthor());

        // "_female" also contains "_male", so female authors are tested for first.
        if(item.getAuthorSex().contains("_female")) {
            holder.tvPostLeft.setTextColor(context.getResources().getColor(R.color.sex_female));
        }
        else if(item.getAuthorSex().contains("_male")) {
            holder.tvPostLeft.setTextColor(context.getResources().getColor(R.color.sex_male));
        }
        else
            holder.tvPostLeft.setTextColor(context.getResources().getColor(R.color.sex_unknown));

          holder.tvPostLeft.getPaint().setFakeBoldText(true);

        // The source date follows the Chinese pattern ending in a weekday name, so Locale.CHINA is
        // needed for E to parse. The date is rewritten as yyyy-MM-dd HH:mm:ss, and on a parse
        // failure the raw string is shown unchanged.
        SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss E", Locale.CHINA);
        String date;

        try {
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date =  sf.format(df.parse(item.getDate()));
        }
        catch (ParseException e) {
            date = item.getDate();
            e.printStackTrace();
        }
        holder.tvPostRight.setText(date);


        // 判读是否被选中
        ListView lv = (ListView) parent;
        // The checked position counts header views, so they are subtracted; with nothing checked
        // the value is -1, and -1 minus the header count never equals a row position.
        if(position == lv.getCheckedItemPosition() - lv.getHeaderViewsCount())
            rowView.setBackgroundColor(context.getResources().getColor(
                    R.color.item_selected));
        else
            rowView.setBackgroundColor(Color.WHITE);

        return rowView;
    }

    private void setTextColor(ViewHolder holder, int c) {
        if(c == Color.BLACK) {
            holder.tvPostTitle.getPaint().setFakeBoldText(false);
            holder.tvPostLeft.getPaint().setFakeBoldText(false);
            holder.tvPostMiddle.getPaint().setFakeBoldText(false);
            holder.tvPostRight.getPaint().setFakeBoldText(false);
        }
        holder.tvPostTitle.setTextColor(c);
        holder.tvPostLeft.setTextColor(c);
        holder.tvPostMiddle.setTextColor(c);
        holder.tvPostRight.setTextColor(c);
    }
}
