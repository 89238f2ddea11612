/*
 * Shows one tinted text row whose tap requests the addPropertiesToCollection action through the
 * base cell, passing along the map the cell was bound with. The layout is inflated once in the
 * constructor, and the tint and click listener are reapplied on every configureCellForValues call.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;

public class PAAddPropertiesTableViewCell extends VPTableViewCell {

    //--------------------
    //region Constants
    //--------------------
    private static final String _TAG = PAAddPropertiesTableViewCell.class.getName();

    //endregion
    //--------------------
    // Constructor
    //--------------------
    //region Constructor

    public PAAddPropertiesTableViewCell(Object object, ViewGroup parent) {
        super(object, parent);

        mView = LayoutInflater.from(ctx).inflate(R.layout.pa_add_properties_table_view_cell, parent, false);

    }

    //endregion
    //--------------------
    // Public Methods
    //--------------------
    //region Public Methods

    @Override
    public void configureCellForValues(final Context context, final HashMap<String, Object> values) {

        super.configureCellForValues(context, values);

        TextView addProperties = (TextView) mView.findViewById(R.id.addProperties);
        // The text colour comes from the app-wide DEFAULT_ICON_TINT value, parsed by ColorHelper
        // with Color.WHITE as the second argument, and it is reread on every bind.
        int color = ColorHelper.parseColor(
                AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"), Color.WHITE);
        addProperties.setTextColor(color);

        addProperties.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // values is final so the anonymous listener can capture it, and the tap sends
               // exactly the map from the latest bind.
               performActionIfAvailable("addPropertiesToCollection", values);
            }
        });
    }

    //endregion
}
