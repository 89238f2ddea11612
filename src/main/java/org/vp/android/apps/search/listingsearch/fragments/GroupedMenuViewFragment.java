/*
 * A dialog fragment that only logs when it is attached and when its dialog is requested, and whose
 * onCreateDialog returns null instead of building a Dialog.
 */
package org.vp.android.apps.search.listingsearch.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.vp.android.apps.search.common.helpers.VPLog;

/**
 * This fragment displays a grouped menu.
 *
 */
public class GroupedMenuViewFragment extends DialogFragment {

// Constants
    private static final String _TAG = GroupedMenuViewFragment.class.getName();

// Lifecycle Methods

    @Override
    public void onAttach(Activity activity) {
        VPLog.d(_TAG, "--- Start onAttach ---");

        // The base onAttach runs first so the fragment is attached before its arguments are read.
        super.onAttach(activity);
        getArguments();

        
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreateDialog ---");

        return null;
    }

}
