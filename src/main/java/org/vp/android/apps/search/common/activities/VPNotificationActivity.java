/*
 * Entry activity for notifications: after the base setup, it takes the bundle stored under the
 * notification_bundle key, removes that extra from the intent, and passes the bundle to
 * VPNotificationHelper.handlePush. Without the extra it finishes at once.
 */
package org.vp.android.apps.search.common.activities;

import android.content.Intent;
import android.os.Bundle;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPNotificationHelper;

/**
 * Entry point for notifications
 */
public class VPNotificationActivity extends UniversalActivity {

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// LIFECYCLE
	// ////////////////////////////////////////////////////////////////////////////////////////////////
	private static final String _TAG = VPNotificationActivity.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate runs first so the status bar colour and login receiver are set before
		// the push is handled.
		super.onCreate(savedInstanceState);
		VPLog.d(_TAG, "--- Start onCreate ---");

		Intent fromIntent = getIntent();

		if (fromIntent != null
				&& fromIntent.hasExtra(getString(R.string.notification_bundle))) {
			VPLog.d(_TAG, "handling notification");
			Bundle pushData = fromIntent
					.getBundleExtra(getString(R.string.notification_bundle));
			// The extra is removed before handling, so later reads of this intent no longer find
			// the push data.
			fromIntent.removeExtra(getString(R.string.notification_bundle));
			VPNotificationHelper.handlePush(this, pushData);
		}

		else {
			VPLog.w(_TAG,
					"intent does not have "
							+ getString(R.string.notification_bundle));
			finish();
		}
	}
}
