/*
 * Builds a row of equal-width buttons, one per title in the map's SV list, and reports taps back
 * through the same row map. Each configureCellForValues call empties the container and creates new
 * buttons, tagging each with its index. A tap stores that index under VI and runs the BA action on
 * the delegate. When V1 is set, the button whose title equals V1 is filled with the default icon
 * tint if TC also holds a value, and the others are outlined in that tint.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;

public class VPStatelessSegmentedControlCell extends VPTableViewCell {
    private static final String _TAG = VPStatelessSegmentedControlCell.class.getName();

    public VPStatelessSegmentedControlCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_stateless_segmented_control_cell, parent, false);
    }

    public void configureCellForValues(Context ctx, final HashMap<String, Object> map) {
        super.configureCellForValues(ctx, map);

        // Each SV element is cast to CharSequence when it becomes button text, so the list must
        // hold CharSequence values.
        ArrayList segmentValues = HashMapHelper.getArrayList(map, "SV");
        int numSegmentValues = segmentValues.size();

        final ViewGroup segmentedControlContainer = (ViewGroup)mView;
        // The same cell can be configured for several rows, so the old buttons are removed before
        // the new ones are added.
        segmentedControlContainer.removeAllViews();

        for (int i = 0; i < numSegmentValues; i++) {
            Button btn = new Button(ctx);

            // Zero width and weight 1 let a LinearLayout parent split its width equally, so with
            // three segments each button gets a third. The height is a fixed 40 dp.
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(0, VPUtil.dpToPx(40, ctx.getResources()));
            buttonLayoutParams.gravity = Gravity.CENTER;
            buttonLayoutParams.weight = 1.0f;

            btn.setLayoutParams(buttonLayoutParams);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            btn.setText((CharSequence)segmentValues.get(i));
            // The tag holds the segment index that segmentedControlValueChange stores under VI.
            btn.setTag(i);
            btn.setOnClickListener(new View.OnClickListener() {
                                       public void onClick(View view) {
                                           segmentedControlValueChange(view, map);
                                       }
                                   }
            );
            btn.setTransformationMethod(null); // Keep the text as given instead of all caps

            // Add button
            segmentedControlContainer.addView(btn);
        }

        // Highlight the selected index if there is one selected
        String tempVal = HashMapHelper.getString(map, "V1");

        // With V1 empty no colors are set, so the freshly made buttons keep the default Button
        // look.
        if (StringHelper.isStringValid(tempVal)) {
            int defaultTintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));

            for (int i = 0; i < segmentedControlContainer.getChildCount(); i++) {
                Button _btn = (Button)segmentedControlContainer.getChildAt(i);
                CharSequence buttonTitle = _btn.getText();

                // Only the button whose text matches V1 is filled, and only when TC holds a value.
                // With TC empty, every button gets the outlined style, the matching one included.
                if (StringHelper.isStringValid(HashMapHelper.getString(map, "TC")) &&
                        HashMapHelper.getString(map, "V1").equals(buttonTitle)) {
                    _btn.setBackgroundColor(defaultTintColor);
                    _btn.setTextColor(Color.WHITE);
                } else {
                    _btn.setBackgroundColor(Color.WHITE);
                    // The border drawable replaces the plain white color just set. Its background
                    // is cast to GradientDrawable, so rectangle_border must inflate to a shape
                    // drawable, which then gets a white fill and a 1 dp stroke in the tint.
                    _btn.setBackgroundResource(R.drawable.rectangle_border);

                    GradientDrawable gradientDrawable = (GradientDrawable)_btn.getBackground();
                    gradientDrawable.setColor(Color.WHITE);
                    gradientDrawable.setStroke(VPUtil.dpToPx(1, ctx.getResources()), defaultTintColor);

                    _btn.setTextColor(defaultTintColor);
                }
            }
        }
    }

    /**
     * Writes into the caller's own map, so the delegate method named by BA receives the tapped
     * index, for example VI = 2 for the third button. Without a BA value the index is still
     * stored, but no action runs.
     */
    private void segmentedControlValueChange(View view, HashMap<String, Object> map) {
        map.put("VI", view.getTag());

        // Perform action
        if (StringHelper.isStringValid(HashMapHelper.getString(map, "BA"))) {
            performActionIfAvailable(HashMapHelper.getString(map, "BA"), map);
        }
    }
}
