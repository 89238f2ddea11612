/*
 * Receives FCM callbacks. A new token is handed to FirebaseRegistrationJobIntentService. Each data
 * message becomes a system notification whose tap and "Mark Viewed" action both broadcast to
 * VPNotificationReceiver, carrying the message data as a string Bundle. When the
 * isApplicationActive preference is true, the same data is also broadcast to that receiver
 * straight away. One data map is shared and changed across these steps: sendNotification adds
 * VP_NOTIFICATION_ID and the tap-intent builder sets notificationShadeTap, so every intent built
 * afterwards carries those values.
 */
package org.vp.android.apps.search.common.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.receivers.VPNotificationReceiver;

public class VPFirebaseMessagingService extends FirebaseMessagingService {

    private static final String _TAG = VPFirebaseMessagingService.class.getName();

    @Override
    public void onNewToken(String token) {
        VPLog.d(_TAG, "--- Start onNewToken ---");
        super.onNewToken(token);

        // Hand the new token to the registration job.
        Intent intent = new Intent();
        // The token is not stored here; the job does the saving, posting and topic subscription.
        intent.putExtra(FirebaseRegistrationJobIntentService.EXTRA_TOKEN, token);
        FirebaseRegistrationJobIntentService.enqueueWork(this, intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        VPLog.d(_TAG, "--- Start onMessageReceived ---");
        super.onMessageReceived(remoteMessage);

        HashMap<String,String> data = null;

        // A map that is already a HashMap is used as is, so the puts below change it directly. Any
        // other map is copied into a new HashMap first.
        if(remoteMessage.getData() instanceof HashMap){
            data = (HashMap<String,String>) remoteMessage.getData();
        }else{
            data = new HashMap(remoteMessage.getData());
        }

        // Set to false here, but buildVPNotificationBroadcastPendingIntent switches it to true
        // during sendNotification.
        data.put("notificationShadeTap", String.valueOf(false));

        sendNotification(data);

        // In the foreground branch the flag goes back to false after sendNotification set it to
        // true. The immediate broadcast therefore does not count as a shade tap, and the receiver
        // passes the preference value on. This intent has VP_NOTIFICATION_ID but no
        // MARK_VIEWED_ACTION, so the receiver takes its activity path unless a prompt is visible.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isApplicationActive", false)) {
            // app is in foreground

            // send broadcast to handle the message
            data.put("notificationShadeTap", String.valueOf(false));

            Intent intent = buildNotificationBundleIntent(data);

            sendBroadcast(intent);
        }
    }

    private void sendNotification(HashMap<String, String> data) {
        VPLog.d(_TAG, "--- Start sendNotification ---");

        VPLog.d(_TAG, "data: " + data);

        // Default id is nanoTime cut down to an int. It is used when the data lacks either t or i.
        int notificationId = (int) (System.nanoTime());
        PendingIntent pendingIntent;

        if (data.containsKey("t") && data.containsKey("i")) {
            VPLog.d(_TAG, "lookup key: " + HashMapHelper.getInt(data, "i"));

            // The id is i plus the sum of the character codes in t, so the same t and i pair
            // always lands on the same id and replaces the earlier notification. Example: i = 42
            // and t = "ab" give 42 + 97 + 98 = 237.
            notificationId = HashMapHelper.getInt(data, "i");
            char[] charArray = HashMapHelper.getString(data, "t").toCharArray();
            for (char c : charArray) {
                notificationId += c;
            }
        }

        // pushType serves as the notification channel id. On Android 8 and later, a notification
        // posted to a channel that does not exist is not shown.
        String pushType = HashMapHelper.getString(data, "t");
        VPLog.d(_TAG, "pushType: " + pushType);
        VPLog.d(_TAG, "notificationId: " + notificationId);

        // Stored so VPNotificationReceiver can cancel this notification when Mark Viewed is
        // pressed.
        data.put("VP_NOTIFICATION_ID", String.valueOf(notificationId));

        // Broadcast to VPNotificationReceiver when the user taps the notification.
        pendingIntent = buildVPNotificationBroadcastPendingIntent(data, notificationId);

        // Built after the tap PendingIntent, so this bundle already has notificationShadeTap set
        // to true.
        Intent markViewedIntent = buildNotificationBundleIntent(data);
        markViewedIntent.putExtra("MARK_VIEWED_ACTION", true);
        PendingIntent markViewedPendingIntent = PendingIntent.getBroadcast(this, notificationId, markViewedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.logo_transparent, "Mark Viewed", markViewedPendingIntent).build();

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // setAutoCancel removes the notification when its content is tapped. The channel id is set
        // both in the constructor and through setChannelId.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, pushType)
                .setSmallIcon(R.drawable.logo_transparent)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setChannelId(pushType)
                .setContentTitle(HashMapHelper.getString(data, "title"))
                .setContentText(HashMapHelper.getString(data, "message"))
                .addAction(action)
                .setContentIntent(pendingIntent);

        // use large view if applicable ...
        if (HashMapHelper.getString(data, "mediaUrl").length() > 0) {
            // Picasso's get() downloads synchronously and refuses to run on the main thread. FCM
            // calls onMessageReceived on a background thread. On an IOException the notification
            // is still posted, just without an image.
            try {
                Bitmap bitmap = Picasso.with(this).load(HashMapHelper.getString(data, "mediaUrl")).get();
                // bigLargeIcon(null) hides the large icon in the expanded view, so the picture
                // does not show twice.
                notificationBuilder.setLargeIcon(bitmap)
                        .setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(bitmap)
                                .bigLargeIcon(null)
                        );
            } catch (IOException e) {
                VPLog.e(_TAG, e.toString());
            }
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting with an id that is already showing replaces that notification instead of adding
        // another.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Sets notificationShadeTap to true on the caller's map, which also affects intents built
     * later from it. FLAG_ONE_SHOT lets the tap fire only once; FLAG_UPDATE_CURRENT gives a repeat
     * of the same notification id, not yet tapped, this message's extras.
     */
    private PendingIntent buildVPNotificationBroadcastPendingIntent(HashMap<String, String> data, int requestCode) {
        VPLog.d(_TAG, "--- Start buildVPNotificationBroadcastPendingIntent ---");

        // Create an intent and set it to our custom BroadcastReceiver which will handle
        //  the shade tap for the push notification.
        VPLog.d(_TAG, "Setting PendingIntent to VPNotificatinoReceiver");
        data.put("notificationShadeTap", String.valueOf(true));
        Intent intent = buildNotificationBundleIntent(data);

        // Request code is the notification id.
        return PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Copies every map entry into a new string Bundle under the notification_bundle extra key, the
     * key VPNotificationReceiver reads. Each call reflects the map's current contents, so the
     * order of the earlier puts decides what each intent carries.
     */
    private Intent buildNotificationBundleIntent(HashMap<String, String> data) {
        Intent intent = new Intent(this, VPNotificationReceiver.class);

        // Convert the hashmap to a bundle
        Bundle bundle = new Bundle();
        for (String k : data.keySet()) {
            bundle.putString(k, data.get(k));
        }
        intent.putExtra(getString(R.string.notification_bundle), bundle);

        return intent;
    }

    /**
     * Fills the title and text views of the vp_notification layout with the given strings.
     */
    private RemoteViews getComplexNotificationView(String title, String body) {
        VPLog.d(_TAG, "--- Start getComplexNotificationView ---");
        VPLog.d(_TAG, "title: " + title + "  message: " + body);

        // Using RemoteViews to bind custom layouts into Notifications
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.vp_notification);
        remoteViews.setTextViewText(R.id.title, title);
        remoteViews.setTextViewText(R.id.text, body);

        return remoteViews;
    }
}
