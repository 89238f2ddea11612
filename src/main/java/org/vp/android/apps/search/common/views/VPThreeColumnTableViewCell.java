/*
 * Shows a table row as three text columns from the row map's V1 to V3 values, with an optional
 * gravity for each column in A1 to A3. The listener is cleared first, and then the base class
 * applies the background and the VA or A action. After that an A key installs the click listener
 * used here, and the labels are filled.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.listingsearch.helpers.MushParser;

public class VPThreeColumnTableViewCell extends VPTableViewCell {
    private static final String _TAG = VPThreeColumnTableViewCell.class.getName();

    public VPThreeColumnTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_three_column_table_view_cell, parent, false);
    }

    public void configureCellForValues(Context ctx, final HashMap<String, Object> map) {
        // A row without an action must not keep the listener of the row shown before it.
        mView.setOnClickListener(null);
        super.configureCellForValues(ctx, map);

        String v1 = HashMapHelper.getString(map, "V1");
        String v2 = HashMapHelper.getString(map, "V2");
        String v3 = HashMapHelper.getString(map, "V3");

        int a1 = HashMapHelper.getInt(map, "A1");
        int a2 = HashMapHelper.getInt(map, "A2");
        int a3 = HashMapHelper.getInt(map, "A3");

        final String action = HashMapHelper.getString(map, "A");
        // A present A replaces any listener the base class set, so A decides the tap even when VA
        // is also given. An empty A value still sets a listener, one that does nothing.
        if (map.containsKey("A")) {
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    performActionIfAvailable(action, map);
                }
            });
        }

        // Views
        TextView v1Label = (TextView)mView.findViewById(R.id.v1);
        TextView v2Label = (TextView)mView.findViewById(R.id.v2);
        TextView v3Label = (TextView)mView.findViewById(R.id.v3);

        // Assign labels
        v1Label.setText(MushParser.attributedStringFromMush(v1));
        // Gravity changes only when A1 exists; 5 (Gravity.RIGHT) right-aligns the column.
        // Otherwise the label keeps its current gravity.
        if (map.containsKey("A1")) {
            v1Label.setGravity(a1);
        }

        v2Label.setText(MushParser.attributedStringFromMush(v2));
        if (map.containsKey("A2")) {
            v2Label.setGravity(a2);
        }

        v3Label.setText(MushParser.attributedStringFromMush(v3));
        if (map.containsKey("A3")) {
            v3Label.setGravity(a3);
        }

    }
}
