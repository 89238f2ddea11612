/*
 * Draws a divider line whose look comes from optional entries in the values map: C sets the
 * colour, ALPHA sets opacity as a fraction of 1, and CH sets the cell height in dp.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;

public class VPLineBreakCell extends VPTableViewCell {
	private static final String _TAG = VPLineBreakCell.class.getName();

	public VPLineBreakCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);

		mView = LayoutInflater.from(ctx).inflate(
				R.layout.vp_line_break_cell, parent, false);
	}

	@Override
	public void configureCellForValues(Context context,
			final HashMap<String, Object> values) {
		super.configureCellForValues(context, values);

		String colorHex = HashMapHelper.getString(values, "C");
		int alpha;
		{
			float alphaFloat = HashMapHelper.getFloat(values, "ALPHA");
			// Scales the fraction to the 0–255 alpha range and truncates it, so 0.5 becomes 127.5
			// and then 127.
			alphaFloat *= 255;
			alpha = (int) alphaFloat;
		}
		float cellHeight = HashMapHelper.getFloat(values, "CH");

		View line = (View) mView.findViewById(R.id.line);

		// The colour must be set before the alpha step, because that step reads the red, green and
		// blue back from this background; with no C entry the line is black.
		if (values.containsKey("C")) {
			line.setBackgroundColor(ColorHelper.parseColor(colorHex,
					mView.getResources().getColor(R.color.medium_gray)));
		} else {
			line.setBackgroundColor(Color.BLACK);
		}

		if (values.containsKey("ALPHA")) {
			// setBackgroundColor leaves a ColorDrawable as the background, which lets its colour
			// be read back. For example, red with ALPHA 0.5 becomes argb(127, 255, 0, 0).
			int baseColor = ((ColorDrawable) line.getBackground()).getColor();
			line.setBackgroundColor(Color.argb(alpha, Color.red(baseColor),
					Color.green(baseColor), Color.blue(baseColor)));
		}

		// Inflating against the parent gave mView layout params, which this step edits by
		// converting the dp value to pixels.
		if (values.containsKey("CH")) {
			mView.getLayoutParams().height = VPUtil.dpToPx(cellHeight,
					mView.getResources());
		}
	}
}
