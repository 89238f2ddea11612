/*
 * Table cell that pairs an optional formatted label with one editable field, tied to the map's
 * "V1" entry by a VPTextWatcher. The watcher is attached in the constructor without a map. Each
 * configure call then points it at the current row's map with setMap. The label text is parsed
 * from "L1" by MushParser into a Spanned, and "LA1", when present, sets its gravity.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.views.text.VPTextWatcher;
import org.vp.android.apps.search.listingsearch.helpers.MushParser;

public class VPSingeValueTextViewEditTableViewCell extends VPTableViewCell {
	
	@SuppressWarnings("unused")
	private static final String _TAG = VPSingeValueTextViewEditTableViewCell.class.getName();
	
	private VPTextWatcher textWatcher;
	private EditText value;
	
	public VPSingeValueTextViewEditTableViewCell(Object _parent, ViewGroup _parentGroup) {
		super(_parent, _parentGroup);

		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_singe_value_text_view_edit_table_view_cell, _parentGroup, false);
		
		value = (EditText)mView.findViewById(R.id.value);
		textWatcher = new VPTextWatcher(null, "V1" , value);
		value.addTextChangedListener(textWatcher);
	}

	@Override
	public void configureCellForValues(Context _ctx, final HashMap<String, Object> map) {

		super.configureCellForValues(_ctx, map);
		// setMap runs before setText below, so the watcher already refers to this row's map when
		// the field's text changes.
		textWatcher.setMap(map);

		String V1 = HashMapHelper.getString(map, "V1");
		String L1 = HashMapHelper.getString(map, "L1");
		int la = HashMapHelper.getInt(map, "LA1");
		
		TextView label = (TextView)mView.findViewById(R.id.label);
		
		// runtime gravity setting
		
		if(StringHelper.isStringValid(L1))
		{
			Spanned spanned = MushParser.attributedStringFromMush(L1);
			label.setText(spanned);
			label.setVisibility(View.VISIBLE);
			if(map.containsKey("LA1"))
				label.setGravity(la);
		}
		else
		{
			label.setVisibility(View.GONE);
		}

		// The field is written only when "V1" is present; otherwise it keeps its current text.
		if(map.containsKey("V1"))
		{
			value.setText(V1);
		}		
	}
}
