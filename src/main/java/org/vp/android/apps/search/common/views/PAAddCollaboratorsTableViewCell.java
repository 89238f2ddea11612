/*
 * Renders one tappable text row that asks the base cell to run the addCollaboratorsToCollection
 * action with the row's values map. The constructor inflates the layout once, and
 * configureCellForValues tints the text and wires the click each time the cell is bound.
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

public class PAAddCollaboratorsTableViewCell extends VPTableViewCell {

    //--------------------
    //region Constants
    //--------------------
    private static final String _TAG = PAAddCollaboratorsTableViewCell.class.getName();

    //endregion
    //--------------------
    // Constructor
    //--------------------
    //region Constructor

    public PAAddCollaboratorsTableViewCell(Object object, ViewGroup parent) {
        // Java requires super to run first, so ctx is read only after the base constructor
        // returns.
        super(object, parent);

        // Passing false for attachToRoot gives the view the parent's layout params without adding
        // it to the parent.
        mView = LayoutInflater.from(ctx).inflate(R.layout.pa_add_collaborators_table_view_cell, parent, false);

    }

    //endregion
    //--------------------
    // Public Methods
    //--------------------
    //region Public Methods

    @Override
    public void configureCellForValues(final Context context, final HashMap<String, Object> values) {

        super.configureCellForValues(context, values);

        TextView addCollaborators = (TextView) mView.findViewById(R.id.addCollaborators);
        int color = ColorHelper.parseColor(
                AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"), Color.WHITE);
        addCollaborators.setTextColor(color);
        // setOnClickListener replaces any earlier listener, so a recycled cell never fires with
        // the values of the row it showed before.
        addCollaborators.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               performActionIfAvailable("addCollaboratorsToCollection", values);
            }
        });
    }

    //endregion
}
