/*
 * Shows a title row whose label takes its text from the map's L value, on a background in the
 * app's default icon tint.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;

public class VPUpdatesTitleTableViewCell extends VPTableViewCell {
    private static final String _TAG = VPUpdatesTitleTableViewCell.class.getName();

    private int tintColor;

    public VPUpdatesTitleTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_updates_title_table_view_cell, parent, false);

        // The tint is parsed once when the cell is built, so a later change to DEFAULT_ICON_TINT
        // does not reach an existing cell.
        tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
    }

    public void configureCellForValues(Context ctx, final HashMap<String, Object> map) {
        super.configureCellForValues(ctx, map);

        // Title text
        String l = HashMapHelper.getString(map, "L");

        TextView lbl = (TextView) mView.findViewById(R.id.label);
        // Colors the label's own background, on top of any BG color the base class gave the whole
        // cell.
        lbl.setBackgroundColor(tintColor);
        lbl.setText(l);
    }
}
