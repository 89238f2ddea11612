package org.vp.android.apps.search.common.application;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPNotificationHelper;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.receivers.VPNotificationReceiver;
import org.vp.android.apps.search.common.receivers.VPShareReceiver;
import org.vp.android.apps.search.listingsearch.helpers.ContextManager;
import org.vp.android.apps.search.listingsearch.helpers.MortgageCalculatorDefaults;

/*
    Base application class.  Provides methods from the Android SDK and allows data and objects to be pushed to device memory to avoid
    overhead or parsing or computing constantly used data.
 */
public class VPPublicApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public static final String _CLASS_COMMON_SHARE_RECEIVER = "CLASS_COMMON_SHARE_RECEIVER"; // common
    private static final String _TAG = VPPublicApplication.class.getName();
    /**
     * Shared by every instance and filled from constructors, so a subclass constructor can add
     * codes after super() runs. A later put under the same code replaces the earlier class.
     */
    protected static final HashMap<String, Class> _CLASS_MAP = new HashMap<>();

    private static VPPublicApplication ourInstance;
    private BroadcastReceiver mVPNotificationReceiver;
    private String notificationToken;
    private boolean isAppDefaultsInitialized;
    private boolean isMortgageDefaultsInitialized;
    private Tracker mTracker;
    protected boolean forceLoginForDetailPage;
    protected boolean useCondoTitleForMultipleCondos;

    /**
     * Returns null until onCreate has run, because only onCreate assigns ourInstance.
     */
    public static VPPublicApplication getInstance() {
        return ourInstance;
    }

    /**
     * Runs before onCreate, so the share receiver is registered before any caller can ask getClass
     * for it.
     */
    public VPPublicApplication() {
        super();
        _CLASS_MAP.put(_CLASS_COMMON_SHARE_RECEIVER, VPShareReceiver.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        VPLog.d(_TAG, "--- Start onCreate ---");
        ourInstance = this;
        FirebaseApp.initializeApp(this);

        ContextManager.init(this);

        // site and bootstrap can be defined as constants at runtime
        AppDefaults.getInstance().setDebugRelease(this);
        AppDefaults.getInstance().init(getString(R.string._SITE), getString(R.string._BOOTSTRAP_VERSION));

        // The base URL chosen here is the one the bootstrap URL below is built from, so
        // setDebugRelease and init must run before this check.
        if (AppDefaults.getInstance().getIsDebugRelease()) {
            AppDefaults.getInstance().setVpAgentAPIBaseURLString(getString(R.string.VPAgentAPIBaseTestURLString));
            AppDefaults.getInstance().setTestVSProductionDisplay(getString(R.string.TestVSProductionDisplay));
        }
        else {
            AppDefaults.getInstance().setVpAgentAPIBaseURLString(getString(R.string.VPAgentAPIBaseURLString));
            AppDefaults.getInstance().setTestVSProductionDisplay("");
        }

        // These flags become true only inside the bootstrap callbacks below, so isInitialized
        // reports false until the server has answered.
        isAppDefaultsInitialized = false;
        isMortgageDefaultsInitialized = false;
        forceLoginForDetailPage = false;
        useCondoTitleForMultipleCondos = false;

        //Clear this so any notifications sent while activity tracking is started doesn't show VPListing Detail
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("isApplicationActive").apply();
        // Registered after the flag is cleared, so the flag stays absent until the first activity
        // resumes.
        registerActivityLifecycleCallbacks(this);

        // Register receiver for notifications coming in, so that the notification will display
        // when the app is up and active
        mVPNotificationReceiver = new VPNotificationReceiver();
        // Registered with LocalBroadcastManager, so only in-process broadcasts carrying this
        // action reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver((mVPNotificationReceiver),
                new IntentFilter(getString(R.string.vp_notification_broadcast)));

        VPNotificationHelper.registerNotificationChannels(this);


        // The token is requested only when a client id exists. It goes to AccountHelper and is not
        // stored in notificationToken.
        if (StringHelper.isStringValid(DataManager.getInstance().getClientId())) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            String token = instanceIdResult.getToken();
                            AccountHelper.getInstance().updateNotificationToken(VPPublicApplication.this, token);
                        }
                    });
        }

        // Kept as the version name when the package lookup fails, so the API client always gets a
        // value.
        String versionName = "Unknown";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            VPLog.e(_TAG, "Error determining versionName: " + e.toString());
        }

        // Must be initialized before the post calls below, which go through the same client.
        VPPublicApiClient.getInstance().init(Build.VERSION.SDK_INT
                , versionName
                , getString(R.string._BUILD_VERSION)
                , AppDefaults.getInstance().getSite());

        /**
         * Get app defaults from the server.
         */
        String appDefaultsURL = AppDefaults.getInstance().getVpAgentAPIBaseURLString() + "utility/plistToJson"
            + "?bootStrapVersion=" + AppDefaults.getInstance().getBootstrapVersion()
            + "&site=" + AppDefaults.getInstance().getSite()
        ;

        VPLog.d(_TAG, "Bootstrapping from : " + appDefaultsURL);

        VPPublicApiClient.getInstance().post(getApplicationContext(), appDefaultsURL, (HashMap<String, Object>) null, null, null, new VPCallback() {
            @Override
            public void onPostExecute(Object result) {
                HashMap<String, Object> response = (HashMap<String, Object>)result;

                // App defaults are replaced before validateAccount runs, so the account check sees
                // the refreshed values.
                HashMap<String, Object> ad = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                VPLog.d(_TAG, "ad: " + ad);
                AppDefaults.getInstance().setAppDefaults(ad);
                // Validate the account now that it is refreshed
                AccountHelper.getInstance().validateAccount(getApplicationContext());

                // After we have updated the app defaults, we can populate the mortgage calculator defaults
                // as we do not want to run mortgage-related calls and blackhole people on the Splash screen
                String mcAppURL = AppDefaults.getInstance().getAppValueAsString("MC_APP_URL");

                VPLog.d(_TAG, "mcAppURL: " + mcAppURL);

                // The mortgage request can only start here because its URL comes from the app
                // defaults just loaded.
                if(StringHelper.isStringValid(mcAppURL)) {

                    VPPublicApiClient.getInstance().post(getApplicationContext(), mcAppURL, (HashMap<String, Object>) null, null, null, new VPCallback() {
                        @Override
                        public void onPostExecute(Object result) {
                            VPLog.d(_TAG, "done mcAppURL");
                            HashMap<String, Object> response = (HashMap<String, Object>) result;

                            HashMap<String, Object> mcApp = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));

                            // An empty map is only logged. It is still passed to init and the flag
                            // is still set, so isInitialized can be true with no mortgage values.
                            if (mcApp.size() == 0) {
                                VPLog.d(_TAG, "Unable to load Mortgage Default Values");
                            }

                            MortgageCalculatorDefaults.getInstance().init(mcApp);
                            isMortgageDefaultsInitialized = true;
                            VPLog.d(_TAG, "isMortgateDefaultsInitialized: " + isMortgageDefaultsInitialized);
                        }
                    });
                }
                else {
                    // Without a mortgage URL there is nothing to wait for, so the flag is set at
                    // once. Otherwise isInitialized would never turn true.
                    VPLog.d(_TAG, "Warn: mcAppURL is not a valid string");
                    isMortgageDefaultsInitialized = true;
                }

                //Complete initialization
                isAppDefaultsInitialized = true;

            }
        });

        // ensure that we delete old instance states periodically
        InstanceStateHelper.purgeItems(this);
    }

    public String getNotificationToken() {
        VPLog.d(_TAG, "--- Start getNotificationToken ---");
        return notificationToken;
    }

    public void setNotificationToken(String notificationToken) {
        VPLog.d(_TAG, "--- Start setNotificationToken ---");
        this.notificationToken = notificationToken;
    }

    /**
     * An app is fully initialized when all of the static data has been queried via a remote API
     */
    public boolean isInitialized() {
        VPLog.d(_TAG, "--- Start isInitialized ---");
        // isAppDefaultsInitialized is set when the bootstrap callback finishes, but the mortgage
        // request may still be pending, so both flags are required.
        return (isAppDefaultsInitialized && isMortgageDefaultsInitialized);
    }

    /**
     * Gets Tracker for Google Analytics
     * @return Tracker Tracker object for Google Analytics
     */
    synchronized public Tracker getDefaultTracker() {
        // Synchronized so only one tracker is ever created. The GA account is read from app
        // defaults on the first call and kept, so a call made before bootstrap uses whatever value
        // is present then.
        if(mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(AppDefaults.getInstance().getAppValueAsString("GA_ACCOUNT"));
        }

        return mTracker;
    }

    /**
     * Returns whether to force users to log in before viewing property detail page (true) or if they can browse anonymously
     * @return Returns boolean value for whether to force users to log in or not
     */
    public boolean forceLoginForDetailPage() {
        return forceLoginForDetailPage;
    }

    public boolean useCondoTitleForMultipleCondos() {
        return useCondoTitleForMultipleCondos;
    }

    /**
     * Each created activity replaces the context that onCreate registered, so ContextManager holds
     * the most recently created activity.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // track the current context for use throughout the app lifecycle
        ContextManager.init(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        VPLog.d(_TAG, "--- Start onActivityResumed ---");
        VPLog.d(_TAG, activity.getClass().getName() + " resumed");

        // When switching activities, the old one pauses before the new one resumes, so the flag
        // ends true while any activity is in front.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("isApplicationActive", true).apply();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        VPLog.d(_TAG, "--- Start onActivityPaused ---");
        VPLog.d(_TAG, activity.getClass().getName() + " paused");

        //Set this to false when any activities the user is interacting with is paused
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("isApplicationActive", false).apply();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     *  Returns class object for the coded class to a generic tag
     */
    public Class getClass(String code) throws java.lang.ClassNotFoundException {
        // The explicit check makes an unregistered code throw rather than return null.
        if (!_CLASS_MAP.containsKey(code))
            throw new ClassNotFoundException("No class found for " + code);

        return _CLASS_MAP.get(code);
    }
}
