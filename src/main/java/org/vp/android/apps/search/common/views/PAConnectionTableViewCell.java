/*
 * Binds a connection row: MushParser turns the L1 value into styled text, an optional FS value
 * overrides the text size, and the arrow shows only when ACC holds a valid string. Tapping
 * anywhere on the row calls didPressView, which passes the row's VA value to the base cell as the
 * action name.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.listingsearch.helpers.MushParser;

public class PAConnectionTableViewCell extends VPTableViewCell {

    private static final String _TAG = PAConnectionTableViewCell.class.getName();

    public PAConnectionTableViewCell(Object object, ViewGroup parent) {
        super(object, parent);

        mView = LayoutInflater.from(ctx).inflate(R.layout.pa_connection_table_view_cell, parent, false);

    }

    @Override
    public void configureCellForValues(final Context context, final HashMap<String, Object> values) {

        super.configureCellForValues(context, values);

        String imagePath = HashMapHelper.getString(values, "ACC");
        String header1 = HashMapHelper.getString(values, "L1");
        String header2 = HashMapHelper.getString(values, "LA1");
        String header3 = HashMapHelper.getString(values, "VA");

        Spannable labelText = MushParser.attributedStringFromMush(header1);
        float fontSize = HashMapHelper.getFloat(values, "FS");

        TextView connectionType = (TextView) mView.findViewById(R.id.connectionType);
        connectionType.setText(labelText);

        // A size of 0 or less leaves the layout's own text size in place, while a positive size is
        // applied in dip, e.g. FS 18 gives 18dip text.
        if (fontSize > 0) {
            connectionType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        }

        ImageView arrow = (ImageView) mView.findViewById(R.id.arrow);

        // ACC only toggles the arrow's visibility; GONE, unlike INVISIBLE, also frees the arrow's
        // space.
        if(StringHelper.isStringValid(imagePath)){
            arrow.setVisibility(View.VISIBLE);
        }else {
            arrow.setVisibility(View.GONE);
        }

        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                didPressView(values);
            }
        });

    }

    /**
     * Reads VA again at tap time and does nothing when it is not a valid string, so a row without
     * an action ignores taps.
     */
    private void didPressView(HashMap<String, Object> values) {
        String action = HashMapHelper.getString(values, "VA");
        if(StringHelper.isStringValid(action)){
            performActionIfAvailable(action, values);
        }
    }

}
