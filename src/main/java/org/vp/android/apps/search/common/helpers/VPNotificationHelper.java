/*
 * Turns push-notification payload bundles into in-app navigation and reports notifications as
 * viewed to the server through VPPublicApiClient. handlePush reads the push type from the bundle
 * and passes the lookup IDs to handleSearchPush or handleListingDetailPush. While the app is
 * active, those handlers ask the user with a dialog first. DataManager's shared prompt flag allows
 * only one such dialog at a time, and the flag is cleared again once the user answers. Otherwise
 * the handlers go straight to the target screen. Every path that navigates also finishes the
 * activity passed in. registerNotificationChannels creates two system channels whose IDs are the
 * same strings as the two push types.
 */
package org.vp.android.apps.search.common.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.connect.activities.PASearchNotificationActivity;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;

public class VPNotificationHelper {

    private static final String _TAG = VPNotificationHelper.class.getName();

    public static final String kVPNotificationId = "VP_NOTIFICATION_ID";

    /**
     * Bundle key whose value picks the branch in handlePush and handleMarkViewedAction; a missing
     * key reads as an empty string, which matches neither type, so nothing happens and the
     * activity is not finished.
     */
    public static final String kVPPushTypeKey = "t";

    public static final String kVPPushTypeListingDetail = "ld";
    /**
     * Bundle key for the lookup ID, which is a saved search ID for search pushes and the listing's
     * MLS code for listing detail pushes.
     */
    public static final String kVPPushLookupIDKey = "i";

    public static final String kVPPushTypeListingSearchResult = "ls";
    /**
     * Boolean bundle key; true means the user is already in the app, so the handlers ask through a
     * dialog instead of navigating at once. A missing value reads as false, which means navigate
     * immediately.
     */
    public static final String IS_APPLICATION_ACTIVE = "isApplicationActive";

    /**
     * Bundle key for the favorite notification ID that is reported back as viewed; it is separate
     * from the lookup ID under "i".
     */
    public static final String kVPFavoriteIDKey = "fid";

    public static final String NOTIFICATION_SHADE_TAP = "notificationShadeTap";


    /**
     * Fire-and-forget GET that marks a saved search notification viewed; the ID is concatenated
     * into the query as given and the callback ignores the response, so the only visible failure
     * is the client's own network error alert.
     */
    public static void setSearchNotificationViewed(Context context, String cd_SearchNotificationID) {

        VPLog.d(_TAG, "--- Start setSearchNotificationViewed ---");

        String apiMethod = "account/setSearchNotificationViewed";

        apiMethod = apiMethod + "?cd_SearchNotificationID="+cd_SearchNotificationID;

        VPPublicApiClient.getInstance().get(context, apiMethod, new VPCallback() {
            @Override
            public void onPostExecute(Object response) {
            }
        });
    }

    /**
     * Same pattern as setSearchNotificationViewed, for a favorite's notification ID; called both
     * from the listing detail push flow and from handleMarkViewedAction.
     */
    public static void setFavoriteNotificationViewed(Context context, String cd_FavoriteNotificationID) {

        VPLog.d(_TAG, "--- Start setFavoriteNotificationViewed ---");

        String apiMethod = "account/setFavoriteNotificationViewed";

        apiMethod = apiMethod + "?cd_FavoriteNotificationID="+cd_FavoriteNotificationID;

        VPPublicApiClient.getInstance().get(context, apiMethod, new VPCallback() {
            @Override
            public void onPostExecute(Object response) {
            }
        });
    }

    /**
     * Entry point for an opened push. A null bundle is only logged. An unknown type is ignored.
     * Both known types read the active flag with a default of false, so a payload without it
     * navigates immediately.
     */
    public static void handlePush(UniversalActivity context, Bundle bundle) {

        VPLog.d(_TAG, "--- Start handlePush ---");

        if (bundle != null) {
            String pushType = bundle.getString(kVPPushTypeKey, "");
            VPLog.d(_TAG, "pushType: " + pushType);

            //handle search push
            if (pushType.equals(kVPPushTypeListingSearchResult)) {
                String cdSearchID = bundle.getString(kVPPushLookupIDKey, "");
                boolean isApplicationActive = bundle.getBoolean(IS_APPLICATION_ACTIVE, false);
                handleSearchPush(context, cdSearchID, isApplicationActive);
            }

            //handle listing detail push (favorite)
            else if (pushType.equals(kVPPushTypeListingDetail)) {
                String cd_MLS = bundle.getString(kVPPushLookupIDKey, "");
                String cd_FavoriteNotificationID = bundle.getString(kVPFavoriteIDKey, "");
                boolean isApplicationActive = bundle.getBoolean(IS_APPLICATION_ACTIVE, false);
                handleListingDetailPush(context, cd_MLS, cd_FavoriteNotificationID, isApplicationActive);
            }

        } else {
            VPLog.d(_TAG, "Warn: bundle is null");
        }
    }

    /**
     * Reports the push as viewed without opening any screen. For a search push the lookup ID ("i")
     * is sent as the search notification ID, while a listing detail push sends the favorite ID
     * ("fid"). A null bundle or an unknown type does nothing.
     */
    public static void handleMarkViewedAction(Context context, Bundle bundle) {

        if (bundle != null) {
            String pushType = bundle.getString(kVPPushTypeKey, "");
            VPLog.d(_TAG, "pushType: " + pushType);

            //handle search push
            if (pushType.equals(kVPPushTypeListingSearchResult)) {
                String cdSearchID = bundle.getString(kVPPushLookupIDKey, "");
                setSearchNotificationViewed(context, cdSearchID);
            }

            //handle listing detail push (favorite)
            else if (pushType.equals(kVPPushTypeListingDetail)) {
                String cdFavoriteId = bundle.getString(kVPFavoriteIDKey, "");
                VPNotificationHelper.setFavoriteNotificationViewed(context, cdFavoriteId);
            }
        }
    }

    /**
     * Opens the saved search notification screen for cd_Key. When the app is active it first asks
     * the user. Otherwise it navigates at once. Either way the ID is handed over through
     * DataManager rather than as an intent extra.
     */
    private static void handleSearchPush(final UniversalActivity context, final String cd_Key, boolean isActive) {

        VPLog.d(_TAG, "--- Start handleSearchPush ---");
        VPLog.d(_TAG, "cdSearchID: "+cd_Key);

        if (isActive) {

            // While a prompt is marked visible, a further push is only logged and dropped. The
            // flag is set just after showAlert and cleared in the click handler, so new prompts
            // are possible again once the user answers.
            if (!DataManager.getInstance().isNotificationPromptVisible()) {

                VPLog.d(_TAG, "application is active, prompting user for action");

                DialogHelper.showAlert(context,
                        null,
                        "New Saved Search Matches",
                        "View Search Now",
                        null,
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonIndex) {
                                // Both answers finish the activity; only the positive button
                                // stores the ID and opens the search notification screen.
                                if (buttonIndex == DialogInterface.BUTTON_POSITIVE) {
                                    VPLog.d(_TAG, "user wants to see search");
                                    //show search results
                                    DataManager.getInstance().setSearchNotificationID(cd_Key);
                                    Intent saveSearchIntent = new Intent(context, PASearchNotificationActivity.class);
                                    context.startActivity(saveSearchIntent);
                                    context.finish();
                                } else {
                                    context.finish();
                                }
                                DataManager.getInstance().setNotificationPromptVisible(false);
                            }
                        });
                DataManager.getInstance().setNotificationPromptVisible(true);
            } else {
                VPLog.d(_TAG, "Notification alert already showing, but we got another alert");
            }
        } else {

            VPLog.d(_TAG, "application is not active, pushing listing detail");
            //open the saved search notification screen
            DataManager.getInstance().setSearchNotificationID(cd_Key);

            Intent saveSearchIntent = new Intent(context, PASearchNotificationActivity.class);
            context.startActivity(saveSearchIntent);

            // The prompt flag is cleared on this path too, so a push handled while inactive leaves
            // it false.
            DataManager.getInstance().setNotificationPromptVisible(false);
            context.finish();
        }
    }

    /**
     * Opens ListingDetailActivity for cd_MLS and marks the favorite notification viewed. While
     * active this happens only after the user accepts the dialog, guarded by the same prompt flag
     * as handleSearchPush.
     */
    private static void handleListingDetailPush(final UniversalActivity context, final String cd_MLS,
                                                final String cd_FavoriteNotificationID, boolean isActive) {

        VPLog.d(_TAG, "--- Start handleListingDetailPush ---");
        VPLog.d(_TAG, "cd_MLS: " + cd_MLS);

        if (isActive) {

            if (!DataManager.getInstance().isNotificationPromptVisible()) {

                VPLog.d(_TAG, "application is active, prompting user for action");

                DialogHelper.showAlert(context,
                        null,
                        "One of your favorites has received an update notification",
                        "View Favorite Now",
                        null,
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonIndex) {
                                if (buttonIndex == DialogInterface.BUTTON_POSITIVE) {
                                    VPLog.d(_TAG, "user wants to see favorite detail");
                                    //Mark the notification as viewed
                                    VPNotificationHelper.setFavoriteNotificationViewed(context, cd_FavoriteNotificationID);
                                    Intent listingDetailIntent = new Intent(context, ListingDetailActivity.class);
                                    listingDetailIntent.putExtra("L_CD_MLS", cd_MLS);
                                    context.startActivity(listingDetailIntent);
                                    context.finish();
                                } else {
                                    context.finish();
                                }
                                DataManager.getInstance().setNotificationPromptVisible(false);
                            }
                        });

                DataManager.getInstance().setNotificationPromptVisible(true);

            } else {
                VPLog.d(_TAG, "Notification alert already showing, but we got another alert");
            }
        } else {

            VPLog.d(_TAG, "application is not active, pushing listing detail");
            //Mark the notification as viewed
            setFavoriteNotificationViewed(context, cd_FavoriteNotificationID);

            //open listing detail
            Intent listingDetailIntent = new Intent(context, ListingDetailActivity.class);
            // The MLS code goes to the listing screen as the "L_CD_MLS" extra; a bundle without a
            // lookup ID sends an empty string.
            listingDetailIntent.putExtra("L_CD_MLS", cd_MLS);

            context.startActivity(listingDetailIntent);

            DataManager.getInstance().setNotificationPromptVisible(false);
            context.finish();
        }
    }

    /**
     * Creates the favorites and saved-search channels in one createNotificationChannels call. This
     * runs only on API 26 and above, because NotificationChannel does not exist on older versions.
     */
    public static void registerNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channels = new ArrayList<NotificationChannel>();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // The channel IDs are the same strings as kVPPushTypeListingDetail and
            // kVPPushTypeListingSearchResult.
            NotificationChannel favoritesChannel = new NotificationChannel("ld", "Favorites",
                    importance);
            favoritesChannel.setDescription("Favorites Updates");
            favoritesChannel.enableLights(true);
            favoritesChannel.enableVibration(true);
            favoritesChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channels.add(favoritesChannel);

            // Same importance, lights and vibration pattern as the favorites channel; only the ID,
            // name and description differ.
            NotificationChannel searchesChannel = new NotificationChannel("ls", "Saved Searches", importance);
            searchesChannel.setDescription("New Saved Search Matches");
            searchesChannel.enableLights(true);
            searchesChannel.enableVibration(true);
            searchesChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channels.add(searchesChannel);

            notificationManager.createNotificationChannels(channels);
        }

    }
}
