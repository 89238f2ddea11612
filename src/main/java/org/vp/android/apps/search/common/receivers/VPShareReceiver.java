/*
 * Receives the broadcast that a share chooser sends once a target is picked. It logs each call
 * and, when extras exist and the device runs API 22 or later, reads EXTRA_CHOSEN_COMPONENT as a
 * string.
 */
package org.vp.android.apps.search.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.vp.android.apps.search.common.helpers.VPLog;

public class VPShareReceiver extends BroadcastReceiver {

    private static final String _TAG = VPShareReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        VPLog.d(_TAG,"--- onReceive ---");
        if(null != intent && null != intent.getExtras()) {
            // Intent.EXTRA_CHOSEN_COMPONENT exists only from API 22 (LOLLIPOP_MR1), hence the
            // version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // String.valueOf gives the text "null" when the extra is absent, instead of
                // throwing.
                String clickedComponent = String.valueOf(intent.getExtras().get(Intent.EXTRA_CHOSEN_COMPONENT));
            }
        }
    }
}
