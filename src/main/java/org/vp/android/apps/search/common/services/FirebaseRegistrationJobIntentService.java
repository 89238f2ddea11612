/*
 * Background job that takes a new FCM token from its intent, saves and posts it through
 * AccountHelper, and subscribes to each topic in TOPICS. VPFirebaseMessagingService.onNewToken
 * queues work through enqueueWork. Nothing runs unless DataManager holds a valid client id. The
 * gcm_sent_token_to_server preference becomes true only when saving and subscribing both finish
 * without an exception, and false otherwise. After either outcome a local
 * gcm_registration_complete broadcast tells in-process listeners that the attempt ended.
 */
package org.vp.android.apps.search.common.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;

/**
 * A JobIntentService to handle registering the app with Firebase messaging.
 */
public class FirebaseRegistrationJobIntentService extends JobIntentService {

    /**
     * Extra key under which callers pass the token; onHandleWork reads it with getStringExtra.
     */
    public static final String EXTRA_TOKEN = "EXTRA_TOKEN";

    private static final String _TAG = FirebaseRegistrationJobIntentService.class.getName();

    /**
     * JobIntentService needs the same job id on every enqueue for this class, and the id must
     * differ from the ids of other job classes in the app.
     */
    private static final int _JOB_ID = 1000;

    // Topics to subscribe to
    private static final String[] TOPICS = {"global"};

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, FirebaseRegistrationJobIntentService.class, _JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        VPLog.d(_TAG, "--- Start onHandleWork ---");

        // Without a valid client id nothing is saved, the preference flag is left unchanged and no
        // completion broadcast is sent.
        if(StringHelper.isStringValid(DataManager.getInstance().getClientId())) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            try {
                // A missing extra yields null, which is passed on unchanged.
                String token = intent.getStringExtra(EXTRA_TOKEN);
                VPLog.i(_TAG, "FCM Registration Token received");
                // The token is saved before topics are subscribed. An exception in either step
                // jumps to the catch, so a failure while saving also skips subscribing.
                savePushToken(token);

                subscribeTopics(token);

                // Store whether the token has been sent to the server.
                sharedPreferences.edit().putBoolean(getString(R.string.gcm_sent_token_to_server), true).apply();

            } catch (Exception e) {
                VPLog.d(_TAG, "Failed to complete token refresh");

                // Any exception lands here, not just IOException, and marks the token as not sent.
                sharedPreferences.edit().putBoolean(getString(R.string.gcm_sent_token_to_server), false).apply();
            }

            // Notify that registration has completed.
            Intent registrationComplete = new Intent(getString(R.string.gcm_registration_complete));
            // LocalBroadcastManager delivers only to receivers registered in this process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        }
    }

    /**
     * Persist the push token and post it to the server.
     *
     * @param token The new token.
     */
    private void savePushToken(String token) {
        VPLog.d(_TAG, "--- Start savePushToken ---");

        AccountHelper.getInstance().updateNotificationToken(this, token);
        AccountHelper.getInstance().postNotificationToken(this);
    }

    /**
     * Subscribe to the topics defined by the TOPICS constant.
     *
     * @param token FCM token
     */
    private void subscribeTopics(String token) throws IOException {
        VPLog.d(_TAG, "--- Start subscribeTopics ---");
        // subscribeToTopic starts an asynchronous Firebase task and returns at once, so the loop
        // does not wait for each subscription to finish.
        for (String topic : TOPICS) {
            VPLog.d(_TAG, "Subscribing to topic: /topics/" + topic);
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }
}
