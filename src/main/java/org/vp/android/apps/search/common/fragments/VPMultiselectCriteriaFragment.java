/*
 * Logs when the fragment is attached and when a dialog is requested; onAttach reads the arguments
 * without keeping them, and onCreateDialog returns null instead of a dialog.
 */
package org.vp.android.apps.search.common.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.vp.android.apps.search.common.helpers.VPLog;

public class VPMultiselectCriteriaFragment extends DialogFragment {
    private static final String _TAG = VPMultiselectCriteriaFragment.class.getName();

    @Override
    public void onAttach(Activity activity) {
        VPLog.d(_TAG, "--- Start onAttach ---");
        super.onAttach(activity);

        getArguments();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreateDialog ---");
        return null;
    }
}
