/*
 * Table cell that inherits from VPImageLabelTableViewCell but assigns its own inflated
 * vp_right_image_label_table_view_cell layout to mView once the superclass constructor has
 * returned.
 */
package org.vp.android.apps.search.common.views;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.vp.android.apps.search.R;

public class VPRightImageLabelTableViewCell extends VPImageLabelTableViewCell {
	
	@SuppressWarnings("unused")
	private static final String _TAG = VPRightImageLabelTableViewCell.class.getName();

	public VPRightImageLabelTableViewCell(Object _parent, ViewGroup _parentGroup) {
		super(_parent, _parentGroup);
		mView = LayoutInflater.from(ctx).inflate(
				R.layout.vp_right_image_label_table_view_cell, _parentGroup, false);
	}
}
