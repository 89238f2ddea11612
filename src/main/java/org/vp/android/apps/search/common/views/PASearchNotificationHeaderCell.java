/*
 * Shows a section header whose text is the L value and whose background is the app's
 * DEFAULT_ICON_TINT colour, both reapplied on each bind.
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

public class PASearchNotificationHeaderCell extends VPTableViewCell {

    //--------------------
    //region Constants
    //--------------------
    private static final String _TAG = PASearchNotificationHeaderCell.class.getName();

    //endregion
    //--------------------
    // Constructor
    //--------------------
    //region Constructor

    public PASearchNotificationHeaderCell(Object object, ViewGroup parent) {
        super(object, parent);

        // attachToRoot false gives the header the parent's layout params without adding it to the
        // parent.
        mView = LayoutInflater.from(ctx).inflate(R.layout.pa_search_notification_header_cell, parent, false);

    }

    //endregion
    //--------------------
    // Public Methods
    //--------------------
    //region Public Methods

    @Override
    public void configureCellForValues(final Context context, final HashMap<String, Object> values) {

        super.configureCellForValues(context, values);

        String text = HashMapHelper.getString(values, "L");

        // mView is cast directly, so the inflated layout's root must itself be a TextView; any
        // other root would throw ClassCastException here.
        TextView layout = (TextView) mView;
        layout.setText(text);

        // Unlike the other cells, parseColor is called here with only the tint string and no
        // Color.WHITE argument.
        int color =
                ColorHelper.parseColor(
                        AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
        layout.setBackgroundColor(color);

    }

    //endregion
}
