/*
 * Renders one contact row of an agent detail screen. The constructor inflates the row layout and
 * reads the app-wide icon tint once. configureCellForValues then fills the icon and text from the
 * values map, and wires a click only when an action string is present. The icon and the text share
 * that tint, so one config value restyles the whole row.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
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

public class AgentDetailContactCell extends VPTableViewCell {
	private static final String _TAG = AgentDetailContactCell.class.getName();
	/**
	 * Parsed once per cell from the DEFAULT_ICON_TINT app value and reused on every configure
	 * call.
	 */
	private int tintColor;

	public AgentDetailContactCell(Object caller, ViewGroup parentView) {
		super(caller, parentView);

		// attachToRoot is false, so the parent list decides when the row is added. mView must be
		// set here before configureCellForValues looks up its children.
		mView = LayoutInflater.from(this.ctx).inflate(R.layout.agent_detail_contact_cell, parentView, false);
		this.tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
	}

	@Override
	public void configureCellForValues(Context context, final HashMap<String,Object>  values) {
		super.configureCellForValues(context, values);
		
		final String text = HashMapHelper.getString(values, "V");
		final String iconName = HashMapHelper.getString(values, "I");
		final String action = HashMapHelper.getString(values, "VA");

		ImageView icon = (ImageView)mView.findViewById(R.id.icon);
		TextView textDisplay = (TextView)mView.findViewById(R.id.text);
		
		// The icon name is resolved to a drawable resource id at run time, so the map's "I" value
		// must match a drawable's resource name.
		icon.setImageResource(VPUtil.getIdentifierWithString(context, iconName, "drawable"));
		// Multiplier Color.BLACK zeroes every RGB channel and the tint is added back, so each pixel
		// takes the tint's RGB but keeps its own alpha.
		icon.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
		textDisplay.setTextColor(tintColor);
		textDisplay.setText(text);
		// With no valid action, this method attaches no listener and the row gets no click
		// behaviour from it.
		if(StringHelper.isStringValid(action)) {
			mView.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View view) {
					AgentDetailContactCell.this.performActionIfAvailable(action, values);
				}
				
			});
		} 
		
	}
}
