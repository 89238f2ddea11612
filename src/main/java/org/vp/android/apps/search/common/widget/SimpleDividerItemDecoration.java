package org.vp.android.apps.search.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.vp.android.apps.search.common.helpers.VPUtil;

/**
 * A thin light-grey line under each row, inset 15dp on both sides. It adds no item offsets, so
 * adding it more than once does not widen the rows.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int inset;

    public SimpleDividerItemDecoration(Context ctx) {
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(1);
        inset = VPUtil.dpToPx(15, ctx.getResources());
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + inset;
        int right = parent.getWidth() - parent.getPaddingRight() - inset;
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            float y = child.getBottom() + child.getTranslationY();
            c.drawLine(left, y, right, y, paint);
        }
    }
}
