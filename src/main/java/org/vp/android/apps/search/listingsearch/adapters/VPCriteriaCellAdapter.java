/*
 * Backs a RecyclerView of criteria menu items, with one VPCriteriaCell per row. Each holder wraps
 * a cell built from the delegate and the parent. Binding hands the cell the context, the item and
 * its position, and the cell configures itself from them.
 */
package org.vp.android.apps.search.listingsearch.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

import org.vp.android.apps.search.common.helpers.VPCriteriaMenuItem;
import org.vp.android.apps.search.common.views.VPCriteriaCell;

/**
 * Shows the criteria menu items as VPCriteriaCells. It keeps the caller's list, which is changed
 * in place and then notified.
 */
public class VPCriteriaCellAdapter extends RecyclerView.Adapter<VPCriteriaCellAdapter.ViewHolder> {

    private final Context ctx;
    /**
     * Passed untyped to every new cell. Which type it must be is decided inside VPCriteriaCell.
     */
    private final Object delegate;
    /**
     * The caller's list, shared rather than copied. Changes show only after a notify call on this
     * adapter.
     */
    private final List<VPCriteriaMenuItem> items;

    public VPCriteriaCellAdapter(Context ctx, Object delegate, List<VPCriteriaMenuItem> items) {
        this.ctx = ctx;
        this.delegate = delegate;
        this.items = items;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public VPCriteriaCell cell;

        public ViewHolder(VPCriteriaCell cell) {
            // The holder's item view is the cell's own view, so recycling a row reuses the whole
            // cell object.
            super(cell.getView());
            this.cell = cell;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(new VPCriteriaCell(delegate, parent));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Cells are recycled, so configuring a cell must overwrite everything it shows for the new
        // item and position.
        holder.cell.configureCellForMenuItem(ctx, items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
