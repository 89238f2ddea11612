/*
 * Table cell that keeps its parent's behaviour but, once the parent constructor has run, replaces
 * mView with the left-image layout, inflated against the parent without attaching.
 */
package org.vp.android.apps.search.common.views;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.vp.android.apps.search.R;

public class VPLeftImageLabelTableViewCell extends VPImageLabelTableViewCell {
	private static final String _TAG = VPLeftImageLabelTableViewCell.class
			.getName();

	public VPLeftImageLabelTableViewCell(Object cellObject, ViewGroup parent) {
		super(cellObject, parent);

		mView = LayoutInflater.from(ctx).inflate(
				R.layout.vp_left_image_label_table_view_cell,
				parent,
				false);

	}

}
