/*
 * Shows one line of styled text with an optional disclosure arrow, background colour and click
 * action, each driven by a key in the row's values. The tint colour is read from the app defaults
 * once, when the cell is built. configureCellForValues clears the old click listener, reads the
 * keys and applies them in an order where later steps override earlier ones, such as HA over A1
 * for gravity and BB only when BG is absent.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.listingsearch.helpers.MushParser;

public class VPOneColumnTableViewCell extends VPTableViewCell {
	
    /**
     * @Fields _TAG : debug tag for the class
     */
    @SuppressWarnings("unused")
    private static final String _TAG = VPOneColumnTableViewCell.class.getName();

	private int tintColor;
	public VPOneColumnTableViewCell(Object delegate, ViewGroup parentView) {
		super(delegate, parentView);
		mView = LayoutInflater.from(ctx)
			.inflate(R.layout.vp_one_column_table_view_cell, parentView, false);
		
		// Used as the background when BG is the literal TINT.
		tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
	}
	
    @Override
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        // A row without an action must not keep the listener of the row shown before it.
        mView.setOnClickListener(null);
        super.configureCellForValues(ctx, values);
                
        String V1 = HashMapHelper.getString(values, "V1");
        String BB = HashMapHelper.getString(values, "BB");
        String BG = HashMapHelper.getString(values, "BG");
        float FS = HashMapHelper.getFloat(values, "FS");
        String DI = HashMapHelper.getString(values, "DI");
        int HA = HashMapHelper.getInt(values, "HA");
        float CH = HashMapHelper.getFloat(values, "CH");
        int A1 = HashMapHelper.getInt(values, "A1");

        final String A = HashMapHelper.getString(values, "A");
        // The action name A is passed to performActionIfAvailable with this row's values only when
        // the key exists; otherwise the cell has no click listener.
        if(values.containsKey("A")) {
        	mView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					performActionIfAvailable(A, values);
					
				}
			});
        }
        
        TextView v1 = (TextView) mView.findViewById(R.id.v1);
        ImageView arrow = (ImageView) mView.findViewById(R.id.arrow);
        // V1 is markup that MushParser turns into styled text.
        v1.setText(MushParser.attributedStringFromMush(V1));
        
        if(values.containsKey("A1")) {
            v1.setGravity(A1);
        }
        
        if(StringHelper.isStringValid(BG)) {
            if(BG.equals("TINT")) {
                mView.setBackgroundColor(tintColor);
            } else {
                int color = ColorHelper.parseColor(BG);
                mView.setBackgroundColor(color);
            }
        }
        
        // BB gives a light grey background only when BG gave none, so a valid BG always wins.
        if(StringHelper.isStringValid(BB) && !StringHelper.isStringValid(BG)){
        	mView.setBackgroundColor(Color.parseColor("#d2d2d2"));
        }

        if(FS > 0) {
            v1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FS);
        }

        if(StringHelper.isStringValid(DI)) {
            arrow.setVisibility(View.VISIBLE);
        } else {
            arrow.setVisibility(View.GONE);
        }

        // Runs after A1, so a non-zero HA replaces the gravity set from A1; 0 means no override.
        if(HA != 0) {
            v1.setGravity(HA);
        }
        
        // An empty V1 together with a CH key turns the row into a spacer that is CH dp tall with
        // the text hidden; for example, CH 12 gives a row of dpToPx(12) pixels. Otherwise the
        // height returns to wrap content, which also undoes a spacer height left from an earlier
        // row.
        if (!StringHelper.isStringValid(V1) && values.containsKey("CH")) {
            mView.getLayoutParams().height = VPUtil.dpToPx(CH, mView.getResources());
            v1.setVisibility(View.GONE);
        } else {
            mView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            v1.setVisibility(View.VISIBLE);
        }
    }
}
