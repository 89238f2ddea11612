/*
 * Binds agent detail rows to cells. Header and social cells are always configured with the single
 * agent map passed to the constructor, and every other cell gets the list row at its own position.
 * The stored context is passed to each configure call.
 */
package org.vp.android.apps.search.connect.adapters;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.views.AgentDetailHeaderCell;
import org.vp.android.apps.search.common.views.AgentDetailSocialCell;

public class AgentDetailAdapter extends CellAdapter {

    private static final String _TAG = AgentDetailAdapter.class.getName();

    private Context ctx;
    private HashMap<String,Object> data;

    public AgentDetailAdapter(Context context,
                              Object src,
                              List<HashMap<String,Object>> objects,
                              HashMap<String,Object> data) {
        super(context,src,objects);
        this.ctx = context;
        // Shared agent map used by header and social cells, whatever their position.
        this.data = data;
    }

    @Override
    public void onBindViewHolder(CellAdapter.ViewHolder holder,
                                 int position) {

        // Header or Footer; show it; else configure
        if (holder.cell instanceof AgentDetailHeaderCell || holder.cell instanceof AgentDetailSocialCell) {
            holder.cell.configureCellForValues(ctx,data);
        } else {
            holder.cell.configureCellForValues(ctx, objects.get(position));
        }

    }

}
