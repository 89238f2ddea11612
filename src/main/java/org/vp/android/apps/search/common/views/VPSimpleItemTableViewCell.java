/*
 * Minimal table cell built on the platform's simple_list_item_1 layout that shows the map's "V"
 * string once the superclass has handled the same map.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.common.helpers.HashMapHelper;

public class VPSimpleItemTableViewCell extends VPTableViewCell {
	
	@SuppressWarnings("unused")
	private static final String _TAG = VPSimpleItemTableViewCell.class.getName();

	public VPSimpleItemTableViewCell(Object _parent, ViewGroup _parentGroup) {
		super(_parent, _parentGroup);
		mView = LayoutInflater.from(ctx).inflate(
				android.R.layout.simple_list_item_1, _parentGroup, false);
	}

	@Override
	public void configureCellForValues(Context _ctx,
			HashMap<String, Object> map) {

		super.configureCellForValues(_ctx, map);

		String V = HashMapHelper.getString(map, "V");
		
		// android.R.id.text1 is the id the platform layout gives its single TextView.
		TextView textView = (TextView) mView.findViewById(android.R.id.text1);
		textView.setText(V);
	}	
}
