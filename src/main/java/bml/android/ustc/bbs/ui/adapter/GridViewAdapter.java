/*
 * Fills grid cells with an icon and a title for each App entry. The two views are held in a tag on
 * the cell, so recycled cells skip the lookups. An entry whose icon id is 0 has no drawable, so
 * its icon text is drawn centred inside a stroked circle on a fresh 128 by 128 bitmap. Other
 * entries show their drawable resource.
 */
package bml.android.ustc.bbs.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.data.App;

import java.util.List;

public class GridViewAdapter extends ViewHoldingListAdapter<App> {
    public GridViewAdapter(Context c, List<App> list) {
        super(c, list);
    }

    private class ViewHolder {
        ImageView iv;
        TextView tv;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup v) {
        ViewHolder holder;

        if(contentView == null) {
            holder = new ViewHolder();
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // Inflated with no parent view; the grid attaches the returned view itself.
            contentView = layoutInflater.inflate(R.layout.gridview_item, null);
            holder.iv = (ImageView) contentView.findViewById(R.id.ItemImage);
            holder.tv = (TextView) contentView.findViewById(R.id.ItemText);
            contentView.setTag(holder);
        }
        else {
            holder = (ViewHolder) contentView.getTag();
        }

        App i = itemList.get(position);
        if(i.getIcon() == 0) {
            // no icon resource: draw the icon text inside a circle
            Bitmap newb = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(newb);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setFakeBoldText(true);
            p.setTextSize(68);
            p.setColor(Color.parseColor("#333333"));
            // For a 128 by 128 bitmap the clip bounds are the whole bitmap, so the centre is (64,
            // 64).
            float baseX = cv.getClipBounds().centerX();
            float baseY = cv.getClipBounds().centerY();

            Paint.FontMetrics fontMetrics = p.getFontMetrics();
            // Moves the baseline so the middle of the text's top-to-bottom box lands on the
            // centre: with top -60 and bottom 15, offY is 37.5 - 15 = 22.5, which puts the
            // baseline at 86.5.
            float offY = (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;

            float newY = baseY + offY;

            p.setTextAlign(Paint.Align.CENTER);
            cv.drawText(i.getIconString(), baseX, newY, p);

            Paint baseLinePaint = new Paint();
            baseLinePaint.setColor(Color.parseColor("#333333"));
            baseLinePaint.setStrokeWidth(8);
            baseLinePaint.setStyle(Paint.Style.STROKE);
            // A radius of 60 plus half of the 8-pixel stroke reaches 64, so the ring just fits
            // inside the bitmap edge.
            cv.drawCircle(baseX, baseY, 60, baseLinePaint);
            cv.save(Canvas.ALL_SAVE_FLAG);
            cv.restore();
            holder.iv.setImageBitmap(newb);

        }
        else  {
            holder.iv.setImageResource(i.getIcon());
        }


        holder.tv.setText(i.getTitle());
        return contentView;
    }
}
