// Stand-in for the AndroidSwipeLayout class of the same name: a RecyclerView adapter that keeps
// at most one row's SwipeLayout open.
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;

import java.util.List;

/**
 * Adapter base: each bound row's SwipeLayout (found by getSwipeLayoutResourceId) is closed unless
 * it is the open row, and opening one closes the other. A data-set change closes all.
 */
public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private int openPosition = RecyclerView.NO_POSITION;
    private SwipeLayout openLayout;

    public RecyclerSwipeAdapter() {
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                openPosition = RecyclerView.NO_POSITION;
            }
        });
    }

    /** The id of the SwipeLayout inside the row at position. */
    public abstract int getSwipeLayoutResourceId(int position);

    @Override
    public void onBindViewHolder(final VH holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        View view = holder.itemView.findViewById(getSwipeLayoutResourceId(position));
        if (!(view instanceof SwipeLayout)) {
            return;
        }
        SwipeLayout layout = (SwipeLayout) view;
        if (position == openPosition) {
            layout.open();
            openLayout = layout;
        } else {
            layout.close();
        }
        layout.setOnSwipeListener(new SwipeLayout.OnSwipeListener() {
            @Override
            public void onSwipe(SwipeLayout layout, boolean open) {
                int position = holder.getAdapterPosition();
                if (open) {
                    if (openLayout != null && openLayout != layout) {
                        openLayout.close();
                    }
                    openLayout = layout;
                    openPosition = position;
                } else if (position == openPosition) {
                    openLayout = null;
                    openPosition = RecyclerView.NO_POSITION;
                }
            }
        });
    }
}
