/*
 * Shows one text field in a table cell and fills its content, hint, optional typeface and border
 * colour from the row's map. A tap on the field is passed on as an action named in that map. The
 * constructor inflates the layout once. Each configureCellForValues call lets the superclass
 * handle the map first, reapplies every setting, then wires the field's click to touchedTxt.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPUtil;

public class VPReadOnlyTextPickerCell extends VPTableViewCell {

	@SuppressWarnings("unused")
	private static final String _TAG = VPReadOnlyTextPickerCell.class.getName();
	                                
	public VPReadOnlyTextPickerCell(Object _parent, ViewGroup _parentGroup) {
		super(_parent, _parentGroup);

		mView = LayoutInflater.from(ctx).inflate(
				R.layout.vp_read_only_text_picker_cell, _parentGroup, false);
	}

	@Override
	public void configureCellForValues(Context _ctx,
			final HashMap<String, Object> map) {

		super.configureCellForValues(_ctx, map);
		
		String text = HashMapHelper.getString(map, "V");
		String hint = HashMapHelper.getString(map, "PH1");
		String fontName = HashMapHelper.getString(map, "FN");
		// Font name and size apply only together: a valid name with a size of 0 or less leaves the
		// typeface as it is. The size is read in dip, so 14 gives 14 dip text.
		int fontSize = HashMapHelper.getInt(map, "FS");
		
		String borderColor = HashMapHelper.getString(map, "BC");
		
		EditText txt = (EditText)mView.findViewById(R.id.txt);

		txt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				touchedTxt(map);
			}
		});

		txt.setText(text);
		if(StringHelper.isStringValid(hint))
		{
			txt.setHint(hint);
		}
		
		if(StringHelper.isStringValid(fontName) && fontSize > 0)
		{
			Typeface t = Typeface.create(fontName, Typeface.NORMAL);
			txt.setTypeface(t);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		}
		
		// The layout's background must be a GradientDrawable; any other drawable makes this cast
		// throw. Mutated so the border colour stays this field's own.
		GradientDrawable gd = (GradientDrawable) txt.getBackground().mutate();
		
		// The default is a one-dip light grey stroke; a valid "BC" string changes the colour but
		// not the width.
		int strokeColor = Color.LTGRAY;
		if(StringHelper.isStringValid(borderColor))
		{
			strokeColor = ColorHelper.parseColor(borderColor);
		}
		
		gd.setStroke(VPUtil.dpToPx(1, _ctx.getResources()), strokeColor);
		
		// hidden only when "CH" is present and set to 0
		int cellHidden = HashMapHelper.getInt(map, "CH");
		if(map.containsKey("CH") && cellHidden == 0)
		{
			// not show -- but we do show by default
			mView.setVisibility(View.GONE);
		}
		else
		{
			// Setting VISIBLE explicitly undoes a GONE left by an earlier configure call on the
			// same view.
			mView.setVisibility(View.VISIBLE);
		}
	}	
	
	private void touchedTxt(HashMap<String, Object> map)
	{
		VPLog.d(_TAG, "--- Start touchedTxt ---");

		// "BA" is read at tap time from the map the listener captured, so later changes to that
		// map's entry are seen.
		String action = HashMapHelper.getString(map, "BA");
		if(StringHelper.isStringValid(action))
			performActionIfAvailable(action, map);
	}
}
