/*
 * Shows a text row with up to three side buttons, each driven by its own title, colour and action
 * keys in the map. Tapping the text runs the action named under "VA", or the fixed
 * "didSelectRowAtIndex" action when "VA" fails isStringValid. Every configure call rewrites the
 * visibility and listener of all three buttons, so a reused view does not show or fire an earlier
 * row's buttons.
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
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;

public class VPSimpleSwipeItemTableViewCell extends VPTableViewCell {
	
	@SuppressWarnings("unused")
	private static final String _TAG = VPSimpleSwipeItemTableViewCell.class.getName();

	public VPSimpleSwipeItemTableViewCell(Object _parent, ViewGroup _parentGroup) {
		super(_parent, _parentGroup);
		mView = LayoutInflater.from(ctx).inflate(
				R.layout.vp_simple_swipe_item_table_view_cell, _parentGroup, false);
	}

	@Override
	public void configureCellForValues(Context _ctx, final HashMap<String, Object> map)
	{
		super.configureCellForValues(_ctx, map);

		String V = HashMapHelper.getString(map, "V");
		final String VA = HashMapHelper.getString(map, "VA");
		
		String B1T = HashMapHelper.getString(map, "B1T");
		String B2T = HashMapHelper.getString(map, "B2T");
		String B3T = HashMapHelper.getString(map, "B3T");

		final String B1A = HashMapHelper.getString(map, "B1A");
		final String B2A = HashMapHelper.getString(map, "B2A");
		final String B3A = HashMapHelper.getString(map, "B3A");

		String B1C = HashMapHelper.getString(map, "B1C");
		String B2C = HashMapHelper.getString(map, "B2C");
		String B3C = HashMapHelper.getString(map, "B3C");

		TextView textView = (TextView) mView.findViewById(R.id.text1);
		TextView button1 = (TextView)mView.findViewById(R.id.button1);
		TextView button2 = (TextView)mView.findViewById(R.id.button2);
		TextView button3 = (TextView)mView.findViewById(R.id.button3);

		// Removing the root's listener leaves the text view and the three buttons as the only tap
		// targets.
		mView.setOnClickListener(null);
		
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// VA was captured when the cell was configured, so the choice between the two
				// actions uses that value, not the map's current entry.
				if(StringHelper.isStringValid(VA))
				{
					performActionIfAvailable(VA, map);
				}
				else
				{
					performActionIfAvailable("didSelectRowAtIndex", map);
				}
			}
		});
		
		textView.setText(V);
		
		// buttons without a title are hidden
		if(map.containsKey("B1T"))
		{
			// Only the presence of "B1T" is checked, so a key holding an empty title still makes
			// button1 visible.
			button1.setText(B1T);
			button1.setVisibility(View.VISIBLE);
		}
		else
			button1.setVisibility(View.GONE);
	
		// Without "B1C" the background is left as it is, whether it comes from the layout or from
		// an earlier configure call.
		if(map.containsKey("B1C"))
			button1.setBackgroundColor(ColorHelper.parseColor(B1C, Color.GRAY));
		
		// Without "B1A", the button is left with no click listener.
		if(map.containsKey("B1A"))
			button1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					performActionIfAvailable(B1A, map);
				}
			});
		else
			button1.setOnClickListener(null);

		// Buttons 2 and 3 repeat button 1's presence checks with their own keys.
		if(map.containsKey("B2T"))
		{
			button2.setText(B2T);
			button2.setVisibility(View.VISIBLE);
		}
		else
			button2.setVisibility(View.GONE);

		if(map.containsKey("B2C"))
			button2.setBackgroundColor(ColorHelper.parseColor(B2C, Color.GRAY));

		if(map.containsKey("B2A"))
			button2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					performActionIfAvailable(B2A, map);
				}
			});
		else
			button2.setOnClickListener(null);

		if(map.containsKey("B3T"))
		{
			button3.setText(B3T);
			button3.setVisibility(View.VISIBLE);
		}
		else
			button3.setVisibility(View.GONE);
		
		if(map.containsKey("B3C"))
			button3.setBackgroundColor(ColorHelper.parseColor(B3C, Color.GRAY));
		
		if(map.containsKey("B3A"))
			button3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					performActionIfAvailable(B3A, map);
				}
			});
		else
			button3.setOnClickListener(null);

	}
}
