/*
 * Handles broadcasts from the notifications that VPFirebaseMessagingService posts. A "Mark Viewed"
 * intent is passed to VPNotificationHelper, and its notification is cancelled using the id stored
 * in the bundle. Any other intent starts VPNotificationActivity in a new task with the incoming
 * extras, unless DataManager reports that a notification prompt is already visible. Before that
 * start, the bundle's isApplicationActive flag is taken from shared preferences, or forced to
 * false for shade taps.
 */
package org.vp.android.apps.search.common.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.VPNotificationActivity;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPNotificationHelper;

public class VPNotificationReceiver extends BroadcastReceiver
{

	private static final String _TAG = VPNotificationReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		VPLog.d(_TAG, "--- Start onReceive");

		// Checked first, so a mark-viewed action never opens the activity, even when no prompt is
		// showing.
		if (intent.getBooleanExtra("MARK_VIEWED_ACTION", false))
		{
			Bundle bundle = intent.getBundleExtra(context.getString(R.string.notification_bundle));
			VPNotificationHelper.handleMarkViewedAction(context, bundle);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id comes from VP_NOTIFICATION_ID, which the messaging service writes with the
			// same value it passes to notify. That is why the right notification is removed.
			if (notificationManager != null)
				notificationManager.cancel(StringHelper.intValue(bundle.getString("VP_NOTIFICATION_ID")));
		} else if (!DataManager.getInstance().isNotificationPromptVisible())
		{
			Bundle bundle = intent.getBundleExtra(context.getString(R.string.notification_bundle));
			String isShadeTapString = bundle.getString("notificationShadeTap", "");
			// An absent or empty value counts as false. Any other text goes through
			// Boolean.parseBoolean, so only "true", ignoring case, gives true.
			boolean isShadeTap = isShadeTapString.length() > 0 ? Boolean.parseBoolean(isShadeTapString) : false;

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			boolean isApplicationActive = sharedPreferences.getBoolean("isApplicationActive", false);
			VPLog.d(_TAG, "adding IS_APPLICATION_ACTIVE to intent: " + isApplicationActive);

			// A shade tap always reports the app as inactive, whatever the stored preference says.
			if (isShadeTap)
			{
				bundle.putBoolean("isApplicationActive", false);
			} else
			{
				bundle.putBoolean("isApplicationActive", isApplicationActive);
			}

			Intent broadcastIntent = new Intent(context, VPNotificationActivity.class);
			// The extras are taken from the incoming intent only after the bundle has been changed
			// above, so those changes must come first.
			broadcastIntent.putExtras(intent);
			// Starting an activity from a receiver's non-activity Context requires
			// FLAG_ACTIVITY_NEW_TASK.
			broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			VPLog.d(_TAG, "Starting VPNotificationActivity");
			context.startActivity(broadcastIntent);
		} else
		{
			VPLog.d(_TAG, "Notification alert already showing, but we got another alert");
		}
	}
}
