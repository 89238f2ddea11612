/*
 * A plain View used as a spacer row. Each bind sets its height in pixels from "H" and, when
 * "BG_RESOURCE" is non-zero, fills it with that colour resource.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import org.vp.android.apps.search.common.helpers.HashMapHelper;

/**
 * An empty spacer row between sections: "H" is its height in pixels, and a non-zero
 * "BG_RESOURCE" colour resource fills it.
 */
public class VPVerticalDividerCell extends VPTableViewCell {
	private static final String _TAG = VPVerticalDividerCell.class.getName();

	public VPVerticalDividerCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);

		mView = new View(ctx);
		// The height is 0 until configureCellForValues sets it from "H".
		mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
	}

	@Override
	public void configureCellForValues(Context context,
			final HashMap<String, Object> values) {
		super.configureCellForValues(context, values);

		int background = HashMapHelper.getInt(values, "BG_RESOURCE");
		// A zero id means no colour, and it leaves the view's current background as it is.
		if (background != 0) {
			mView.setBackgroundColor(mView.getResources().getColor(background));
		}
		// This is a raw pixel value, with no dp conversion: "H" = 20 gives 20 px on every screen.
		mView.getLayoutParams().height = HashMapHelper.getInt(values, "H");
	}
}
