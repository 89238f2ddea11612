/*
 * Sets up a single button from the map: its title, background, text colour and gravity, with the
 * app's DEFAULT_ICON_TINT value as the fallback colour. A tap calls didPressButton, which reads
 * the action under "BA" at that moment and runs it only if it is a valid string.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;

public class VPSingleButtonTableViewCell extends VPTableViewCell {
	
	private static final String _TAG = VPSingleButtonTableViewCell.class.getName();
	
	public VPSingleButtonTableViewCell(Object _parent, ViewGroup _parentGroup) {
		super(_parent, _parentGroup);
		mView = LayoutInflater.from(ctx).inflate(
				R.layout.vp_single_button_table_view_cell, _parentGroup, false);
	}
	
	@Override
	public void configureCellForValues(Context _ctx, final HashMap<String, Object> map) {
		super.configureCellForValues(_ctx, map);

		String BT = HashMapHelper.getString(map, "BT");
		String TC = HashMapHelper.getString(map, "TC");
		
		String FC = HashMapHelper.getString(map, "FC");
		String BC = HashMapHelper.getString(map, "BC");
		String HA = HashMapHelper.getString(map, "HA");
		
		int buttonColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
		
		Button button = (Button)mView.findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				didPressButton(map);
			}
		});

		if(StringHelper.isStringValid(BT))
		{
			button.setText(BT);
		}
		else
		{
			button.setText("");
		}

		// A valid "TC" only switches the background to the tint; its own value is never used as a
		// colour.
		if(StringHelper.isStringValid(TC))
		{
			button.setBackgroundColor(buttonColor);
		}
		else
		{
			button.setBackgroundColor(Color.TRANSPARENT);
		}

		if(StringHelper.isStringValid(FC))
		{
			button.setTextColor(ColorHelper.parseColor(FC));
		}
		else
		{
			button.setTextColor(buttonColor);
		}

		// This runs after the "TC" step and overrides it. With "TC" and "BC" both set the
		// background is BC's colour, "TC" alone gives the tint, and neither gives transparent.
		if(StringHelper.isStringValid(BC))
		{
			button.setBackgroundColor(ColorHelper.parseColor(BC));
		}

		// HA is parsed to an int by StringHelper.intValue and passed straight to setGravity, so it
		// must hold Gravity flag bits.
		if(StringHelper.isStringValid(HA))
		{
			VPLog.d(_TAG, "setting gravity to " + StringHelper.intValue(HA));
			button.setGravity(StringHelper.intValue(HA));
		}
	}	
	
	private void didPressButton(HashMap<String, Object> map)
	{
		String action = HashMapHelper.getString(map, "BA");

		if(StringHelper.isStringValid(action))
			performActionIfAvailable(action, map);
	}
}
