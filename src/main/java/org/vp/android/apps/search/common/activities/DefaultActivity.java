/*
 * Startup screen that waits for the application to finish initializing, then opens the search or
 * shows a connection alert. Each onResume builds a fresh initCallback and starts a thread that
 * checks the application's isInitialized every 100 ms for up to 1000 ms. When the check succeeds
 * or time runs out, the callback runs on the UI thread: if AppDefaults are missing it shows an
 * alert that exits the process, otherwise it opens SearchActivity and finishes. onPause clears the
 * callback, so a wait still running when the screen pauses opens nothing. Between onResume and
 * onPause a local receiver logs whether the push token reached the server. onCreate also
 * initializes AppsFlyer tracking when AppDefaults enable it.
 */
package org.vp.android.apps.search.common.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.application.VPPublicApplication;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;

/**
 * Startup activity that waits for the application to initialize before opening the search.
 */
public class DefaultActivity extends AppCompatActivity {

    private static final String _TAG = DefaultActivity.class.getName();

    /**
     * Milliseconds: with the 100 ms interval below, this allows ten sleeps before timing out.
     */
    private static final int _MAX_WAIT = 1000;
    private static final long _INTERVAL = 100;

    /**
     * Created once in onCreate, registered in every onResume and unregistered in every onPause, so
     * the two calls stay paired.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Reset on each resume and advanced only after a sleep that was not interrupted, so an
     * interrupted sleep does not count toward the limit.
     */
    private int numWaitTime;

    /**
     * Shared between the UI thread and the waiting thread. Set in onResume, nulled in onPause.
     */
    private VPCallback initCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreate ---");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default);

        // GCM Registration Broadcast Receiver
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                // Reads the flag with a default of false, so a missing preference is logged as a
                // token error. The receiver only logs.
                boolean sentToken = sharedPreferences
                        .getBoolean(getString(R.string.gcm_sent_token_to_server), false);
                if (sentToken) {
                    VPLog.d(_TAG, getString(R.string.gcm_send_message));
                } else {
                    VPLog.w(_TAG, getString(R.string.gcm_token_error_message));
                }
            }
        };

        if(AppDefaults.getInstance().usesAppsFlyerTracking()) {
            String applicationId = getString(R.string._APPSFLYERID);
            // The resource holds values separated by ';' and the second one is the dev key. For
            // example, "a;b" initializes with "b"; a value without ';' skips initialization.
            String[] appsFlyerValues = applicationId.split(";");
            if(appsFlyerValues.length > 1) {
                AppsFlyerLib.getInstance().init(this, appsFlyerValues[1]);
                VPLog.d(_TAG, "AppsFlyerLib init with dev key: " + appsFlyerValues[1]);
            }
        }
    }

    @Override
    public void onResume() {
        VPLog.d(_TAG, "--- Start onResume ---");
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(getString(R.string.gcm_registration_complete)));

        initCallback = new VPCallback() {
            @Override
            public void onPostExecute(Object result) {
                // The success path calls this from the waiting thread, so the UI work is posted to
                // the main thread. On the timeout path it already runs there, and runOnUiThread
                // then runs it at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reached after a timeout as well as after a successful wait. Which branch
                        // runs depends only on whether AppDefaults were loaded.
                        if (!AppDefaults.getInstance().hasAppDefaults()) {
                            VPLog.e(_TAG, "AppDefaults are not init");
                            DialogHelper.showAlert(DefaultActivity.this, "Could not connect to the internet. " +
                                            "Please verify your phones connection settings and re-try the application.",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            System.exit(0);
                                        }
                                    }
                            );
                        }
                        else {
                            // The recently-viewed list starts empty on every launch through this
                            // screen.
                            DataManager.getInstance().setRecentlyViewed(new ArrayList<>());

                            StringHelper.isStringValid(DataManager.getInstance().getSearchNotificationId());
                            Intent intent = new Intent(DefaultActivity.this, SearchActivity.class);
                            startActivity(intent);
                            // Finished, so Back from the search leaves the app instead of coming here.
                            finish();
                        }
                    }
                });
            }
        };
        // Each resume restarts the wait from zero.
        numWaitTime = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                VPPublicApplication app = (VPPublicApplication) getApplication();
                while(!app.isInitialized()) {
                    VPLog.d(_TAG, "Waited "+numWaitTime+"ms for application to initialize.");
                    // Checked at the top of each pass, so the loop times out on the pass where 10
                    // × 100 ms reaches 1000.
                    if(numWaitTime >= _MAX_WAIT){
                        // On timeout the callback is read on the UI thread, so if onPause has
                        // already run it is null and nothing is opened.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (initCallback != null) {
                                    initCallback.onPostExecute(null);
                                }
                            }
                        });
                        return;
                    }
                    try {
                        Thread.sleep(_INTERVAL);
                        numWaitTime += _INTERVAL;
                    } catch (InterruptedException e) {
                        VPLog.e(_TAG, "Sleep interrupted: "+ e.toString());
                    }
                }
                // Reached only when the application reports it is initialized.
                VPLog.d(_TAG, "Done waiting for app to initialize: " + app.isInitialized());
                // Read once: onPause may clear the field on the UI thread meanwhile.
                VPCallback callback = initCallback;
                if (callback != null) {
                    callback.onPostExecute(null);
                }
            }
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        initCallback = null;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        VPLog.d(_TAG, "--- Start checkPlayServices ---");
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        9000).show();
            } else {
                VPLog.i(_TAG, "This device is not supported.");
                DialogHelper.showAlert(DefaultActivity.this, "Google Play Services is required to use this App.",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DefaultActivity.this.finish();
                            }
                        }
                );

            }
            return false;
        }
        return true;
    }

}
