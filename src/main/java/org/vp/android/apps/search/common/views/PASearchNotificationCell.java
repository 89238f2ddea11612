/*
 * Binds a saved-search notification row inside a SwipeLayout, showing the search name, the
 * delivery date and up to five change counts. Each count line is hidden when its count is not
 * positive. Taps on the content area run the VA action, and the swipe's delete button runs the DA
 * action, both through the base cell's performActionIfAvailable with the bound map. The name is
 * drawn bold until MSSN_DT_LASTVIEWED holds a valid string.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;

public class PASearchNotificationCell extends VPTableViewCell {

    //--------------------
    //region Constants
    //--------------------
    private static final String _TAG = PASearchNotificationCell.class.getName();

    //endregion
    //--------------------
    // Constructor
    //--------------------
    //region Constructor

    public PASearchNotificationCell(Object object, ViewGroup parent) {
        super(object, parent);

        mView = LayoutInflater.from(ctx).inflate(R.layout.pa_search_notification_cell, parent, false);

    }

    //endregion
    //--------------------
    // Public Methods
    //--------------------
    //region Public Methods
    @Override
    public void configureCellForValues(final Context context, final HashMap<String, Object> values) {

        super.configureCellForValues(context, values);

        // VA is read into a final local before the listener is built so the listener can capture
        // it; the tap sends this bind's VA string.
        final String VA = HashMapHelper.getString(values, "VA");

        // Any listener on the root, whether from the base class or an earlier bind, is removed, so
        // only contentContainer runs the VA action and taps elsewhere on the root run none.
        this.mView.setOnClickListener(null);
        this.mView.findViewById(R.id.contentContainer).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        performActionIfAvailable(VA, values);
                    }
                });

        String name = HashMapHelper.getString(values, "MSS_NM_SEARCH");
        String dateRun = HashMapHelper.getString(values, "MSSN_DT_RUN");
        int nListings = HashMapHelper.getInt(values, "MSSN_JSONNEWLISTINGSLIST_COUNT");
        int soldListings = HashMapHelper.getInt(values, "MSSN_JSONSOLDLIST_COUNT");
        int priceChanges = HashMapHelper.getInt(values, "MSSN_JSONPRICECHANGELIST_COUNT");
        int statusChanges = HashMapHelper.getInt(values, "MSSN_JSONSTATUSCHANGELIST_COUNT");
        int openHouses = HashMapHelper.getInt(values, "MSSN_JSONOPENHOUSELIST_COUNT");
        String lastViewed = HashMapHelper.getString(values, "MSSN_DT_LASTVIEWED");

        final String DA = HashMapHelper.getString(values, "DA");

        TextView searchName = (TextView) mView.findViewById(R.id.searchName);

        TextView dt_Run = (TextView) mView.findViewById(R.id.dt_Run);

        TextView nListingsTextView = (TextView) mView.findViewById(R.id.nListings);

        TextView soldListingsTextView = (TextView) mView.findViewById(R.id.soldListings);
        TextView openHousesTextView = (TextView) mView.findViewById(R.id.openHouses);
        TextView priceChangesTextView = (TextView) mView.findViewById(R.id.priceChanges);
        TextView statusChangesTextView = (TextView) mView.findViewById(R.id.statusChanges);
        TextView deleteButton = (TextView) mView.findViewById(R.id.delete_button);

        SwipeLayout swipeLayout = (SwipeLayout) mView.findViewById(R.id.swipe);
        // DragEdge.Right makes the row swipe from its right edge to uncover the hidden part of the
        // SwipeLayout.
        swipeLayout.setDragEdge(SwipeLayout.DragEdge.Right);

        searchName.setText(name);
        dt_Run.setText("Delivered: " + dateRun);


        // All five count lines follow one rule: a positive count sets text such as "New Listings:
        // 3" and shows the line, while zero or less hides it with GONE so the remaining lines
        // close up. Both branches set visibility, so recycled rows stay correct.
        if (nListings > 0) {
            nListingsTextView.setText("New Listings: " + nListings);
            nListingsTextView.setVisibility(View.VISIBLE);
        } else {
            nListingsTextView.setVisibility(View.GONE);
        }

        if (soldListings > 0) {
            soldListingsTextView.setText("Sold Listings: " + soldListings);
            soldListingsTextView.setVisibility(View.VISIBLE);
        } else {
            soldListingsTextView.setVisibility(View.GONE);
        }

        if (priceChanges > 0) {
            priceChangesTextView.setText("Price Changes: " + priceChanges);
            priceChangesTextView.setVisibility(View.VISIBLE);
        } else {
            priceChangesTextView.setVisibility(View.GONE);
        }

        if (statusChanges > 0) {
            statusChangesTextView.setText("Status Changes: " + statusChanges);
            statusChangesTextView.setVisibility(View.VISIBLE);
        } else {
            statusChangesTextView.setVisibility(View.GONE);
        }

        if (openHouses > 0) {
            openHousesTextView.setText("Open Houses: " + openHouses);
            openHousesTextView.setVisibility(View.VISIBLE);
        } else {
            openHousesTextView.setVisibility(View.GONE);
        }

        // Without a valid last-viewed value the name is drawn bold; with one the default face is
        // set back, which a recycled row needs.
        if (StringHelper.isStringValid(lastViewed)) {
            searchName.setTypeface(Typeface.DEFAULT);
        } else {
            searchName.setTypeface(Typeface.DEFAULT_BOLD);
        }

        // Without a valid DA the delete button is hidden and gets no listener; with one, its tap
        // sends DA and the bound map.
        if (StringHelper.isStringValid(DA)) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    performActionIfAvailable(DA, values);
                }
            });
        } else {
            deleteButton.setVisibility(View.GONE);
        }

    }
    //endregion
}
