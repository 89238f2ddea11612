package org.vp.android.apps.search.listingsearch.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.helpers.AnimationHelper;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.MapOptions;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenu;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenuItem;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.views.VPCriteriaCell;
import org.vp.android.apps.search.listingsearch.adapters.VPCriteriaCellAdapter;

/**
 * This fragment displays a criteria menu and the criteria
 * configuration items so the user can enter selection criteria.
 *
 */
public class MapConfigFragment extends Fragment implements VPCriteriaMenu.VPCriteriaMenuListener {

// Constants
    private static final String _TAG = MapConfigFragment.class.getName();
    private static final String ARG_CRITERIA_MENU = "ARG_CRITERIA_MENU";
    private static final String ARG_MAP_OPTIONS = "ARG_MAP_OPTIONS";
    private static final String ARG_THE_COUNT = "ARG_THE_COUNT";

// UI
    private View mView;
    private RecyclerView cellList;
    private TextView propCount;

// Data
    private OnFragmentInteractionListener mListener;
    private VPCriteriaMenuItem previouslyToggledMenuItem;
    private String theCount;

// Misc
    private int tintColor;

// Public Class Methods

    /**
     * Use this factory method to create a new instance of
     * this fragment. 
     *
     * @param theCount The current property count to diplay.
     * @return A new instance of fragment MapConfigFragment.
     */
    public static MapConfigFragment newInstance(String theCount) {
        MapConfigFragment fragment = new MapConfigFragment();
        Bundle args = new Bundle();
        args.putString(ARG_THE_COUNT, theCount);
        fragment.setArguments(args);
        return fragment;
    }

// Interfaces
    public interface OnFragmentInteractionListener {
        VPCriteriaMenu getVPCriteriaMenu();
        MapOptions getMapOptions();
        void search();
        void refreshStats();
    }

// Lifecycle Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            theCount = getArguments().getString(ARG_THE_COUNT);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_map_config, container, false);
        TextView clearButton = (TextView) mView.findViewById(R.id.clear_button);
        TextView doneButton = (TextView) mView.findViewById(R.id.done_button);
        cellList = (RecyclerView) mView.findViewById(R.id.cell_list);
        propCount = (TextView) mView.findViewById(R.id.propCount);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearDefaults();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                done();
            }
        });

        // Set the property count color
        propCount.setTextColor(tintColor);

        // propCount must be found before this call. The tint is applied first so the flashed count
        // shows in color.
        flashCount(theCount);

        // reloadData needs cellList from above and mListener from onAttach.
        reloadData();

        // Every time the view is created a search runs, so returning to this screen refreshes the
        // results.
        if (mListener != null) {
            mListener.search();
        } else {
            VPLog.d(_TAG, "mListener is null");
        }

        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Unlike LocateMeOptionsFragment, a host without the listener fails at attach. So
        // mListener is non-null from attach until detach.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // The tint comes from "DEFAULT_ICON_TINT", a different app default than
        // LocateMeOptionsFragment uses.
        tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

// Instance Methods

    /**
     * This is called by a criteria menu item to indicate
     * that the user has changed the menu value and a new
     * search needs to be done.
     *
     */
    @Override
    public void menuValueChanged() { // Called when a criteria menu item value has changed.
        VPLog.d(_TAG, "--- Start menuValueChanged ---");

        // Reloading before searching shows the changed value in the list right away.
        reloadData();

        if (mListener != null) {
            mListener.search();
        } else {
            VPLog.d(_TAG, "mListener is null");
        }
    }

    /**
     * This is called by a criteria menu item to indicate
     * that a user tapped on a heatmap type.
     *
     * TODO: Use the val and change the selected menu item.
     *
     */
    public void onKeywordSelected(String val) {
        VPLog.d(_TAG, "--- Start onKeywordSelected ---");

        // val is not used, so this behaves like any other value change.
        menuValueChanged();

    }

    /**
     * Flash the property count.
     *
     */
    public void flashCount(String val) {
        VPLog.d(_TAG, "--- Start flashCount ---");

        // Storing the value means a view rebuilt on this instance flashes the latest count, not
        // the factory argument.
        theCount = val;

        propCount.setText(val);
        propCount.setVisibility(View.VISIBLE);

        // After 3000 ms the count fades out and stays invisible until the next flashCount makes it
        // visible again.
        propCount.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimationHelper.fadeViewOutToInvisible(propCount.getContext(), propCount);
            }
        }, 3000);
    }

    /**
     * The user has tapped on a criteria menu item so obtain that item and show the appropriate selection UI.
     *
     */
    public void didSelectMenuItem(VPCriteriaCell cell) {
        VPLog.d(_TAG, "--- Start didSelectMenuItem ---");

        // The isAdded guard means mListener is set and getFragmentManager is usable for the call
        // below.
        if (isAdded()) {
            // The cell position is used as the menu item index. It holds because the adapter is
            // built from the same menu item list.
            mListener.getVPCriteriaMenu().doMenuItemEntryForItem(getContext(), this, getFragmentManager(), cell.getPosition());
        }
    }

    /**
     * This is called by a criteria cell when the user changes
     * the cells value.
     *
     */
    public void pickerChanged(VPCriteriaCell cell) {
        VPLog.d(_TAG, "--- Start pickerChanged ---");

        // Unlike menuValueChanged, the list is not reloaded here, only searched.
        if (mListener != null) {
            mListener.search();
        } else {
            VPLog.d(_TAG, "mListener is null");
        }
    }

    /**
     * This is called by a criteria cell when the user taps
     * the cells clear button to clear the value and reload
     * the search.
     *
     */
    public void clearPicker(VPCriteriaCell cell) {
        VPLog.d(_TAG, "--- Start clearPicker ---");

        if (mListener != null) {
            mListener.search();
        } else {
            VPLog.d(_TAG, "mListener is null");
        }
    }

    /**
     * The user has selected the clear button in the top submenu
     * so loop thru all the menu items and reset each to its default value.
     *
     */
    private void clearDefaults() {
        VPLog.d(_TAG, "--- Start clearDefaults ---");

        ((UniversalActivity) getActivity()).gaTrackEvent("Clear Button Tap", "Clear Button");

        // Each item's current value becomes its own default. reloadData then redraws the cells
        // from the changed items.
        for (int i = 0; i < mListener.getVPCriteriaMenu().getMenuItems().size(); i++) {
            VPCriteriaMenuItem item = mListener.getVPCriteriaMenu().getMenuItems().get(i);
            item.setCurrentValue(item.getDefaultValue());
        }

        reloadData();

        if (mListener != null) {
            mListener.search();
        } else {
            VPLog.d(_TAG, "mListener is null");
        }
    }

    /**
     * Close this fragment and do the appropriate post close tasks.
     *
     */
    private void done() {
        // The host must be a UniversalActivity for the tracking call, or the cast throws
        // ClassCastException.
        VPLog.d(_TAG, "--- Start done ---");

        ((UniversalActivity) getActivity()).gaTrackEvent("Done Button Tap", "Done Button");

        getActivity().onBackPressed();
    }

     /**
     * Load up and setup the recycler view.
     *
     */
    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");

        // The layout manager is replaced on every reload.
        cellList.setHasFixedSize(true);
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));

        VPCriteriaCellAdapter gridAdapter = (VPCriteriaCellAdapter) cellList.getAdapter();

        // The adapter is built only on the first reload. Later calls reuse it and just notify it
        // of changes.
        if (gridAdapter == null) {
            gridAdapter = new VPCriteriaCellAdapter(getActivity(), this, mListener.getVPCriteriaMenu().getMenuItems());
            cellList.setAdapter(gridAdapter);
        }

        gridAdapter.notifyDataSetChanged();
    }

}
