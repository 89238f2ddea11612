/*
 * Binds one VPCriteriaMenuItem into an inflated row and sends taps back to the MapConfigFragment
 * delegate. A tap on the row passes the cell itself to didSelectMenuItem, and getPosition then
 * finds the item. The clear button resets the item to its default, refreshes the shown value and
 * hides itself before it calls clearPicker, so the fragment sees the item already reset.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenuItem;
import org.vp.android.apps.search.listingsearch.fragments.MapConfigFragment;

/**
 * One criterion row: its title, its current value and a clear button while it is not the
 * default. The delegate is the MapConfigFragment.
 */
public class VPCriteriaCell extends VPTableViewCell {

    private int position;

    public VPCriteriaCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_criteria_cell, parent, false);
    }

    /**
     * The row index into the criteria menu items.
     */
    public int getPosition() {
        return position;
    }

    public void configureCellForMenuItem(Context context, final VPCriteriaMenuItem item, int position) {
        // This is stored so the delegate can map the cell back to its item. Rebinding a recycled
        // cell overwrites it.
        this.position = position;
        ((TextView) mView.findViewById(R.id.title)).setText(item.getTitle());
        final TextView value = (TextView) mView.findViewById(R.id.value);
        final View clearButton = mView.findViewById(R.id.clear_button);
        value.setText(item.getDisplayValue());
        // INVISIBLE keeps the button's layout space, so the row's layout is the same whether or
        // not the value is the default.
        clearButton.setVisibility(item.isDefault() ? View.INVISIBLE : View.VISIBLE);

        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MapConfigFragment) delegate).didSelectMenuItem(VPCriteriaCell.this);
            }
        });
        // Both listeners are replaced on every bind, so the captured item and value view always
        // belong to the row that was bound last.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setCurrentValue(item.getDefaultValue());
                value.setText(item.getDisplayValue());
                clearButton.setVisibility(View.INVISIBLE);
                ((MapConfigFragment) delegate).clearPicker(VPCriteriaCell.this);
            }
        });
    }
}
