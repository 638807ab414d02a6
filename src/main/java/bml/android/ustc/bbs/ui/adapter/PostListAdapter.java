/*
 * Binds Post items to list rows of title, author, date and a count column, holding the four text
 * views in a tag holder on each row. The title gains an attachment icon for posts marked '@'. The
 * count column shows replies and views, or a fallback count, and high view counts are highlighted.
 * The background marks the checked row or a pinned post. Text colour is chosen last, first by
 * status and then dimmed for old posts; each bind sets every colour, so recycled rows carry none
 * over.
 */
package bml.android.ustc.bbs.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.data.Post;

import java.util.List;

public class PostListAdapter extends ViewHoldingListAdapter<Post> {
    public PostListAdapter(Context context, List<Post> items) {
        super(context, items);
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
            rowView = inflater.inflate(R.layout.posts_listitem, parent, false);
            // configure viewHolder
            holder = new ViewHolder();
            holder.tvPostTitle = (TextView) rowView.findViewById(R.id.tv_post_title);
            holder.tvPostLeft = (TextView) rowView.findViewById(R.id.tv_post_left);
            holder.tvPostMiddle = (TextView) rowView.findViewById(R.id.tv_post_middle);
            holder.tvPostRight = (TextView) rowView.findViewById(R.id.tv_post_right);
            rowView.setTag(holder);
        }

        // fill data
        holder = (ViewHolder) rowView.getTag();
        Post item = itemList.get(position);

        // 将图片和文字混合排版
        String title = item.getTitle();
        // A trailing "@" is added as a placeholder, and an image span draws the attachment icon
        // over it: for the title "Hi" the text becomes "Hi @", and the span covers index 3 to 4.
        if (item.getAttr() == '@') {
            title = title + " ";
            SpannableString ss = new SpannableString(title + "@");
            Drawable d = context.getResources().getDrawable(R.drawable.attach);
            // Bounds must be set because the image span sizes and draws the drawable by its
            // bounds.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            ss.setSpan(span, title.length(), title.length() + "@".length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            holder.tvPostTitle.setText(ss);
        } else
            holder.tvPostTitle.setText(title);

        holder.tvPostLeft.setText(item.getAuthor());
        holder.tvPostMiddle.setText(item.getDate());

        SpannableString right;
        if (item.getReplyCnt() >= 0) {    // 回复数/点击数，点击数不少于一百则加粗变色
            // For 5 replies and 120 views the text is "5/120"; the spans start after '/', at index
            // 2, so only "120" is coloured and bolded.
            right = new SpannableString(String.valueOf(item.getReplyCnt()) + '/'
                    + String.valueOf(item.getViewCnt()) );

            if(item.getViewCnt() >= 100) {
                right.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.B)),
                        right.toString().indexOf('/') + 1, right.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                right.setSpan(new StyleSpan(Typeface.BOLD), right.toString().indexOf('/') + 1,
                        right.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } else {      // 无回复数时显示点击数或热度，点击数不少于一百则加粗变色
            // Falls back from views to popularity and then to 0. The highlight still tests the
            // view count, so a count taken from popularity is never highlighted.
            int cnt = item.getViewCnt();
            if (cnt < 0)
                cnt = item.getPopularity();
            if (cnt < 0)
                cnt = 0;
            right = new SpannableString(String.valueOf(cnt));
            if (item.getViewCnt() >= 100) {
                right.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.B)), 0,
                        right.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                right.setSpan(new StyleSpan(Typeface.BOLD), 0,
                        right.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }

        holder.tvPostRight.setText(right);

        // 判读是否被选中
        ListView lv = (ListView) parent;
        // Selection takes priority over the pinned-row background colour.
        if (position == lv.getCheckedItemPosition() - lv.getHeaderViewsCount())
            rowView.setBackgroundColor(context.getResources().getColor(
                    R.color.item_selected));
        else if (item.getType() == Post.POST_TYPE_FIXED)
            rowView.setBackgroundColor(context.getResources().getColor(
                    R.color.item_bg));
        else
            rowView.setBackgroundColor(Color.WHITE);

        // Status colours all four text views, not just the title; statuses other than M, G and B
        // fall back to black.
        switch (item.getStatus()) {
            case Post.POST_STATUS_M:
                setTextColor(holder, context.getResources().getColor(R.color.M));
                break;
            case Post.POST_STATUS_G:
                setTextColor(holder, context.getResources().getColor(R.color.G));
                break;
            case Post.POST_STATUS_B:
                setTextColor(holder, context.getResources().getColor(R.color.B));
                break;
            default:
                setTextColor(holder, Color.BLACK);
                break;
        }

        // Runs after the status colour, so an old post gets that colour dimmed to half alpha,
        // with its RGB cleared.
        if (item.getType() == Post.POST_TYPE_OLD) {
            int c = holder.tvPostTitle.getTextColors().getDefaultColor();
            // Keeps only the alpha bits, capped at 0x7f: black 0xFF000000 becomes 0x7F000000, as
            // does any fully opaque status colour.
            c = 0x7f000000 & c;
            setTextColor(holder, c);
        }

        return rowView;
    }

    /**
     * Black also clears fake bold on all four views; other colours keep whatever bold state the
     * paint already had.
     */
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
