/*
 * Shows two editable text fields for a row map. Hints come from PH1 and PH2, text from V1 and V2,
 * and there is an optional border color BC and input type KTA. The watchers are created and
 * attached once in the constructor with no map. Each configureCellForValues call points them at
 * the current row's map before rewriting the fields.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.views.text.VPTextWatcher;

public class VPTwoValueEditTableViewCell extends VPTableViewCell {
    private static final String _TAG = VPTwoValueEditTableViewCell.class.getName();

    private EditText txt1;
    private EditText txt2;
    private VPTextWatcher txt1Watcher;
    private VPTextWatcher txt2Watcher;

    public VPTwoValueEditTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_two_value_edit_table_view_cell, parent, false);

        txt1 = (EditText)mView.findViewById(R.id.txt1);
        txt2 = (EditText)mView.findViewById(R.id.txt2);

        // Created with a null map and the keys V1 and V2. Attaching them here rather than in
        // configure keeps a reused cell from stacking extra watchers.
        txt1Watcher = new VPTextWatcher(null, "V1", txt1);
        txt2Watcher = new VPTextWatcher(null, "V2", txt2);

        txt1.addTextChangedListener(txt1Watcher);
        txt2.addTextChangedListener(txt2Watcher);

    }

    public void configureCellForValues(Context ctx, final HashMap<String, Object> map) {
        super.configureCellForValues(ctx, map);

        // Set before the setText calls below, which fire the watchers, so the watchers see this
        // row's map rather than null or an earlier row's.
        txt1Watcher.setMap(map);
        txt2Watcher.setMap(map);

        String pH1 = HashMapHelper.getString(map, "PH1");
        String v1 = HashMapHelper.getString(map, "V1");

        String pH2 = HashMapHelper.getString(map, "PH2");
        String v2 = HashMapHelper.getString(map, "V2");

        String borderColor = HashMapHelper.getString(map, "BC");
        int keyboardTypeAndroid = HashMapHelper.getInt(map, "KTA");

        // Set values
        if (StringHelper.isStringValid(pH1)) {
            txt1.setHint(pH1);
        } else {
            txt1.setHint("");
        }

        if (StringHelper.isStringValid(v1)) {
            txt1.setText(v1);
        }
        else {
            txt1.setText("");
        }

        if (StringHelper.isStringValid(pH2)) {
            txt2.setHint(pH2);
        } else {
            txt2.setHint("");
        }

        if (StringHelper.isStringValid(v2)) {
            txt2.setText(v2);
        }
        else {
            txt2.setText("");
        }

        // Both backgrounds are cast to GradientDrawable, so the layout must give each field a
        // shape drawable.
        GradientDrawable txt1Shape = (GradientDrawable)txt1.getBackground();
        GradientDrawable txt2Shape = (GradientDrawable)txt2.getBackground();

        int color = Color.LTGRAY;

        // The border is light gray unless BC holds a color, and the stroke is 1 dp on both fields.
        if (StringHelper.isStringValid(borderColor)) {
            color = ColorHelper.parseColor(borderColor);
        }

        txt1Shape.setStroke(VPUtil.dpToPx(1, ctx.getResources()), color);
        txt2Shape.setStroke(VPUtil.dpToPx(1, ctx.getResources()), color);

        // KTA holds Android InputType flags, for example 2 (TYPE_CLASS_NUMBER) for a number
        // keyboard. Zero or less leaves the current input type.
        if (keyboardTypeAndroid > 0) {
            txt1.setInputType(keyboardTypeAndroid);
            txt2.setInputType(keyboardTypeAndroid);
        }


    }
}
