/*
 * Shows a labelled on/off switch for a row map and reports user changes back through that map.
 * configureCellForValues sets the switch from V and the label from L or the mush text L_MT. It
 * also applies the optional disabled state, gravity, background and font size, and only then
 * attaches the change listener. toggle writes the new state into V and runs the TA action on the
 * delegate.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.listingsearch.helpers.MushParser;

public class VPToggleCell extends VPTableViewCell {
    private static final String _TAG = VPToggleCell.class.getName();

    /**
     * Reassigned on each configure call; toggle reads it for the current checked state.
     */
    private Switch toggle;

    public VPToggleCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_toggle_cell, parent, false);
    }

    public void configureCellForValues(Context ctx, final HashMap<String, Object> map) {
        super.configureCellForValues(ctx, map);

        boolean v = HashMapHelper.getBoolean(map, "V");
        String l = HashMapHelper.getString(map, "L");

        boolean disabled = HashMapHelper.getBoolean(map, "DISABLED");

        // Toggle cell label, and label style
        String labelMushText = HashMapHelper.getString(map, "L_MT");
        int labelMushTextAlignment = HashMapHelper.getInt(map, "L_MTA");

        // Toggle cell
        String cellBGColor = HashMapHelper.getString(map, "BC");
        float toggleCellFontSize = HashMapHelper.getFloat(map, "FS");

        TextView label = (TextView)mView.findViewById(R.id.label);
        toggle = (Switch) mView.findViewById(R.id.toggle);

        // Set values. The previous row's listener is dropped first, so setChecked cannot reach it.
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(v);

        if (StringHelper.isStringValid(l)) {
            label.setText(l);
        }

        // A disabled row hides the switch and forces it off. This setChecked(false) cannot reach
        // toggle, because the listener is attached only further down.
        if (disabled) {
            toggle.setVisibility(View.GONE);
            toggle.setChecked(false);
            label.setTextColor(Color.LTGRAY);
        } else {
            label.setTextColor(Color.BLACK);
            toggle.setVisibility(View.VISIBLE);
        }

        // Runs after L is applied, so valid mush text replaces the plain label.
        if (StringHelper.isStringValid(labelMushText)) {
            label.setText(MushParser.attributedStringFromMush(labelMushText));
        }

        // Zero or less leaves the gravity as it is; 17 (Gravity.CENTER) centers the label.
        if (labelMushTextAlignment > 0) {
            label.setGravity(labelMushTextAlignment);
        }

        // Attached only after every programmatic setChecked above, so only later changes reach
        // toggle.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                toggle(map);
            }
        });

        // BC overrides the background the base class set from BG, and Color.TRANSPARENT is passed
        // as the parse fallback.
        if (StringHelper.isStringValid(cellBGColor)) {
            int parsedColor = ColorHelper.parseColor(cellBGColor, Color.TRANSPARENT);
            mView.setBackgroundColor(parsedColor);
        }

        if (toggleCellFontSize > 0) {
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, toggleCellFontSize);
        }
    }

    /**
     * Compares the switch with the state stored in V. Off to on writes YES and runs TA; otherwise,
     * if V was on, NO is written and TA runs; if V was off and the switch is off, nothing happens.
     * The map is changed in place, so the delegate sees the new value.
     */
    private void toggle(HashMap<String, Object> map) {
        VPLog.d(_TAG, "--- Start toggle ---");

        String toggleAction = HashMapHelper.getString(map, "TA");
        boolean prevToggleState = HashMapHelper.getBoolean(map, "V");

        if (toggle.isChecked() && !prevToggleState) {
            map.put("V", "YES");
            performActionIfAvailable(toggleAction, map);
        }
        else if (prevToggleState) {
            map.put("V", "NO");
            performActionIfAvailable(toggleAction, map);
        }
    }
}
