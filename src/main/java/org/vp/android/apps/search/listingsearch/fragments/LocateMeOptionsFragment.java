/*
 * Shows a menu that lets the user pick the Map, Satellite or Hybrid map type, start or stop
 * continuous locating ("Touring"), locate the current position, or close. newInstance stores the
 * initial state as arguments, onCreate reads them, and onCreateView lets any saved instance state
 * override them before it highlights the current choices. onAttach must run before onCreateView,
 * because it caches the host as the listener and resolves the tint color used for highlighting.
 * Every tap handler except close forwards the choice to the host listener, then dismisses the menu
 * through the activity's back handling.
 */
package org.vp.android.apps.search.listingsearch.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AnimationHelper;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.VPLog;

/**
 * This fragment displays  the locate me option menu items.
 *
 */
public class LocateMeOptionsFragment extends Fragment {

// Constants
    private static final String _TAG = LocateMeOptionsFragment.class.getName();
    /**
     * Argument keys are written by newInstance and read in onCreate. Saved state uses the separate
     * keys "mapType" and "isContinuousLocating".
     */
    private static final String ARG_MAP_TYPE = "ARG_MAP_TYPE";
    private static final String ARG_CONTINUOUS_LOCATING = "ARG_CONTINUOUS_LOCATING";

// UI
    private View mView;
    private TextView lblTouring;
    private TextView lblMap;
    private TextView lblSatellite;
    private TextView lblHybrid;
    private TextView lblCurrentLocation;
    private TextView lblClose;

// Data
    private OnFragmentInteractionListener mListener;
    /**
     * Holds a GoogleMap.MAP_TYPE_* constant. If no arguments are given it stays 0, which matches
     * no case in onCreateView's switch and so falls to the default branch that highlights Map.
     */
    private int mapType;
    /**
     * Decides whether a Touring tap stops or starts continuous locating, and whether Touring is
     * shown pulsing.
     */
    private boolean isContinuousLocating;

// Misc
    private int tintColor;


// Public Class Methods

    /**
     * Use this factory method to create a new instance of
     * this fragment. 
     *
     * @param mapType The type of map to show.
     * @param isContinuousLocating Show the map tracking the current location.
     * @return A new instance of fragment LocateMeOptionsFragment.
     */
    public static LocateMeOptionsFragment newInstance(int mapType, boolean isContinuousLocating) {
        // The values go into the arguments Bundle, which the framework keeps with the fragment, so
        // onCreate can read them again after the fragment is recreated.
        LocateMeOptionsFragment fragment = new LocateMeOptionsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MAP_TYPE, mapType);
        args.putBoolean(ARG_CONTINUOUS_LOCATING, isContinuousLocating);
        fragment.setArguments(args);
        return fragment;
    }



// Lifecycle Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, both fields keep their Java defaults of 0 and false.
        if (getArguments() != null) {
            mapType = getArguments().getInt(ARG_MAP_TYPE);
            isContinuousLocating = getArguments().getBoolean(ARG_CONTINUOUS_LOCATING);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This must run before the highlighting below, so that a recreated fragment shows its
        // saved state rather than the original arguments.
        restoreSavedInstanceState(savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_locate_me_options, container, false);

        lblTouring = (TextView) mView.findViewById(R.id.lblTouring);
        lblMap = (TextView) mView.findViewById(R.id.lblMap);
        lblSatellite = (TextView) mView.findViewById(R.id.lblSatellite);
        lblHybrid = (TextView) mView.findViewById(R.id.lblHybrid);
        lblCurrentLocation = (TextView) mView.findViewById(R.id.lblCurrentLocation);
        lblClose = (TextView) mView.findViewById(R.id.lblClose);

        lblClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeTap();
            }
        });

        lblTouring.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                touringTap();
            }
        });

        lblMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapTap();
            }
        });

        lblSatellite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                satelliteTap();
            }
        });

        lblHybrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hybridTap();
            }
        });

        lblCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentLocationTap();
            }
        });

        // Only the label for the current map type gets the tint, and the others keep their layout
        // color. For example, MAP_TYPE_SATELLITE tints only lblSatellite, while any other value,
        // such as MAP_TYPE_TERRAIN, tints lblMap.
        switch (mapType) {
            case GoogleMap.MAP_TYPE_NORMAL: {
                lblMap.setTextColor(tintColor);
                break;
            }
            case GoogleMap.MAP_TYPE_SATELLITE: {
                lblSatellite.setTextColor(tintColor);
                break;
            }
            case GoogleMap.MAP_TYPE_HYBRID: {
                lblHybrid.setTextColor(tintColor);
                break;
            }
            default: {
                lblMap.setTextColor(tintColor);
            }
        }

        // While locating, Touring is tinted and pulsed. Otherwise any running animation is cleared
        // and the text reset to black, so a reused label shows no leftover pulse.
        if (isContinuousLocating) {
            lblTouring.setTextColor(tintColor);
            AnimationHelper.pulseView(lblTouring, 1000, -1);
        } else {
            lblTouring.clearAnimation();
            lblTouring.setTextColor(Color.BLACK);
        }

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onSaveInstanceState ---");

        super.onSaveInstanceState(savedInstanceState);

        // These keys are the ones restoreSavedInstanceState checks for.
        savedInstanceState.putInt("mapType", mapType);
        savedInstanceState.putBoolean("isContinuousLocating", isContinuousLocating);
    }

    /**
     * Each value is replaced only when its key is present, so a missing key leaves the value read
     * from the arguments in onCreate.
     */
    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start restoreSavedInstanceState ---");

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("mapType")) {
                mapType = savedInstanceState.getInt("mapType");
            }
            if (savedInstanceState.containsKey("isContinuousLocating")) {
                isContinuousLocating = savedInstanceState.getBoolean("isContinuousLocating");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface only produces a warning. mListener then
        // stays null, and each tap handler except close just logs instead of acting.
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            VPLog.w(_TAG, context.toString()
                    + " doesn't implement OnFragmentInteractionListener");
        }

        // The tint is looked up under "DEFAULT_COLOR" during attach, so it is ready before
        // onCreateView applies it to the highlighted labels.
        tintColor =  ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_COLOR"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means taps that arrive after detach reach the null branch of each
        // handler instead of a host that is gone.
        mListener = null;
    }

// Instance Methods
    /**
     * This interface must be implemented by
     * this fragments hosting activity.
     *
     */
    public interface OnFragmentInteractionListener {
        /**
         * The host applies whichever map type constant was chosen: NORMAL, SATELLITE or HYBRID.
         */
        void setMapType(int mapType);
        void startContinuousLocating();
        void stopContinuousLocating();
        void locateMe();
    }

    /**
     * Dismisses the menu through the activity's back handling without telling the listener
     * anything.
     */
    private void closeTap() {
        VPLog.d(_TAG, "--- Start closeTap ---");

        getActivity().onBackPressed();
    }

    private void mapTap() {
        VPLog.d(_TAG, "--- Start mapTap ---");

        if (mListener != null) {
            // The value highlighted as Map in onCreateView.
            mListener.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // The menu closes only after the listener has been called, so the host already has the
            // new map type when the menu goes.
            getActivity().onBackPressed();
        } else {
            VPLog.d(_TAG, "mListener is null");
        }
    }

    private void touringTap() {
        VPLog.d(_TAG, "--- Start touringTap ---");

        if (mListener != null) {
            // The toggle uses the state captured when the menu was built. The fragment never
            // changes isContinuousLocating itself and closes right away, so the next menu is
            // created with fresh state.
            if (isContinuousLocating) {
                mListener.stopContinuousLocating();
                getActivity().onBackPressed();
            } else {
                mListener.startContinuousLocating();
                getActivity().onBackPressed();
            }
        } else {
            VPLog.d(_TAG, "mListener is null");
        }
    }

    private void satelliteTap() {
        VPLog.d(_TAG, "--- Start satelliteTap ---");

        if (mListener != null) {
            // Works like mapTap, but selects the satellite map type.
            mListener.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            getActivity().onBackPressed();
        } else {
            VPLog.d(_TAG, "mListener is null");
        }
    }

    private void hybridTap() {
        VPLog.d(_TAG, "--- Start hybridTap ---");

        if (mListener != null) {
            // Works like mapTap, but selects the hybrid map type.
            mListener.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            getActivity().onBackPressed();
        } else {
            VPLog.d(_TAG, "mListener is null");
        }
    }

    private void currentLocationTap() {
        VPLog.d(_TAG, "--- Start currentLocationTap ---");

        if (mListener != null) {
            // Asks the host to locate the current position once, separate from continuous
            // locating, and then closes the menu.
            mListener.locateMe();
            getActivity().onBackPressed();
        } else {
            VPLog.d(_TAG, "mListener is null");
        }
    }

}
