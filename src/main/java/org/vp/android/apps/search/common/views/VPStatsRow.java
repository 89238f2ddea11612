/*
 * Inflates a standalone stats row view, not a table cell. On tablets it forces the six label and
 * value columns to one fixed width so that they line up.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.VPUtil;

public class VPStatsRow {
    private static final String _TAG = VPStatsRow.class.getName();
    private View mView;

    public VPStatsRow(Context ctx) {
        // Inflated with no parent, so layout_ attributes on the XML root are ignored.
        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_stats_row, null);

        if (ctx.getResources().getBoolean(R.bool.is_tablet)) {
            // Fudge the column widths so that they are all the same
            ArrayList<View> views = new ArrayList<>();

            views.add(mView.findViewById(R.id.labelRow));
            views.add(mView.findViewById(R.id.firstRow));
            views.add(mView.findViewById(R.id.secondRowLabel));
            views.add(mView.findViewById(R.id.secondRow));
            views.add(mView.findViewById(R.id.thirdRowLabel));
            views.add(mView.findViewById(R.id.thirdRow));

            // The same pixel width goes to all six views. This relies on the children already
            // having layout params from their inflated parent.
            int widthInPx = VPUtil.dpToPx(160, ctx.getResources());

            for (View view : views) {
                view.getLayoutParams().width = widthInPx;
            }

        }
    }

    public View getView() {
        return mView;
    }
}
