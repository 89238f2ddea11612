/*
 * A toolbar item built as a LinearLayout that inflates its own image-and-text layout from all four
 * constructors, then hands the inner image and text views to callers to fill. Its selected state
 * lives in a private field set up during inflation, so isSelected reports only what setSelected
 * last stored.
 */
package org.vp.android.apps.search.common.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.vp.android.apps.search.R;

public class VPToolbarIcon extends LinearLayout {

    private static final String _TAG = VPToolbarIcon.class.getName();

    private ImageView mIconImage;
    private TextView mIconText;
    /**
     * Backs setSelected and isSelected; it is reset to false each time initializeViews runs.
     */
    private boolean selected;
    private boolean raw;

    public VPToolbarIcon(Context context) {
        super(context);
        VPLog.d(_TAG, "--- Start init ---");
        initializeViews(context);
    }

    public VPToolbarIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public VPToolbarIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    public VPToolbarIcon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeViews(context);
    }

    /**
     * Inflates the views in the layout.
     *
     * @param context the current context for the view.
     */
    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children to this view, which is why the
        // findViewById lookups below must run after this call.
        inflater.inflate(R.layout.vp_toolbar_icon, this);
        selected = false;
        raw = false;
        mIconImage = (ImageView)findViewById(R.id.icon_image);
        mIconText = (TextView)findViewById(R.id.icon_text);
    }

    public ImageView getIconImageView() {
        VPLog.d(_TAG, "--- Start getIconImageView ---");
        return mIconImage;
    }

    public TextView getIconText() {
        VPLog.d(_TAG, "--- Start getIconText ---");
        return mIconText;
    }

    public void setIconText(CharSequence pText) {
        VPLog.d(_TAG, "--- Start setIconText ---");
        // Accepts any CharSequence, so styled text keeps its spans.
        mIconText.setText(pText);
    }

    public void setIconImageBitmap(Bitmap pBitmap) {
        VPLog.d(_TAG, "--- Start setIconImageBitmap ---");
        mIconImage.setImageBitmap(pBitmap);
    }

    @Override
    public void setSelected(boolean selected) {
        VPLog.d(_TAG, "--- Start setSelected ---");
        // Stores the flag without calling the superclass, so the View's own selected state is left
        // unchanged.
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        VPLog.d(_TAG, "--- Start isSelected ---");
        return this.selected;
    }

}
