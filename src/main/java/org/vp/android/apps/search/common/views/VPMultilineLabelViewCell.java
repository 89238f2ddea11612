/*
 * Shows one label whose text, gravity, typeface and size come from the row's values, read after
 * the base class has configured the cell.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;

public class VPMultilineLabelViewCell extends VPTableViewCell {
	
	
    /**
     * @Fields _TAG : debug tag for the class
     */
    @SuppressWarnings("unused")
    private static final String _TAG = VPMultilineLabelViewCell.class.getName();

    public VPMultilineLabelViewCell(Object delegate, ViewGroup parentView) {
		super(delegate, parentView);
		mView = LayoutInflater.from(ctx)
			.inflate(R.layout.vp_multiline_label_view_cell, parentView, false);
	}
	
    @Override
    public void configureCellForValues(Context ctx, HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);
        
        String L = HashMapHelper.getString(values, "L");
        int A1 = HashMapHelper.getInt(values, "A1");
        String FN = HashMapHelper.getString(values, "FN");
        float FS = HashMapHelper.getFloat(values, "FS");

        TextView lbl = (TextView) mView.findViewById(R.id.lbl);
        lbl.setText(L);

        // Each style is applied only when its key is present, so an absent key keeps the layout's
        // setting. A1 is used as a Gravity constant, FN as a font family name for Typeface.create,
        // and FS as a size in dp.
        if(values.containsKey("A1")) {
            lbl.setGravity(A1);
        }
        if(values.containsKey("FN")) {
            lbl.setTypeface(Typeface.create(FN, Typeface.NORMAL));
        }
        if(values.containsKey("FS")) {
            lbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FS);
        }
    }
	
}
