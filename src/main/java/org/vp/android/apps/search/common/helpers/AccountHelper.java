/*
 * Keeps the app's signed-in state in step with the server and with what the device has stored,
 * through one shared instance. validateAccount checks the stored email and hashed password against
 * the server, then either restores the client id, tracking ids and agent branding, or wipes the
 * stored credentials and branding. logOut does the same wipe on request, and the static helpers
 * read the branding preferences and move local favorites and saved searches to the account. Every
 * path that changes the signed-in state ends by sending the local ACCOUNT_VALIDATION_NOTIFICATION
 * broadcast so listeners can refresh. The notification-token methods keep a push token in the
 * NOTIFICATION_CREDS store and register or unregister it with the server.
 */
package org.vp.android.apps.search.common.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.model.MyMarket;

/**
 * Helper to perform account actions.
 */
public class AccountHelper {

    /**
     * SharedPreferences file holding the last branding agent under A_CD_AGENT.
     * readPreviousBranding only reads it, while checkForPreviousBranding reads it and then empties
     * it.
     */
    private final static String BRANDING_PREFS_NAME = "AB_PREFERENCES";

    private final static String _TAG = AccountHelper.class.getName();

    // instance handling

    private static AccountHelper ourInstance = new AccountHelper();

    private final Gson gson = new Gson();

    /**
     * In-memory only, so it starts false on each process start until validateAccount succeeds.
     * Only validateAccount and logOut write it.
     */
    private boolean loggedIn = false;

    /**
     * Private so getInstance's eagerly built instance is the only one, and loggedIn is shared by
     * every caller.
     */
    private AccountHelper() {
    }

    /**
     * The instance is created when the class loads, so this never returns null and needs no
     * locking.
     */
    public static AccountHelper getInstance() {
        return ourInstance;
    }

    // public instance methods

    /**
     * Validates the stored account against the server.
     *
     * @param ctx The app context.
     */
    public void validateAccount(final Context ctx) {
        VPLog.d(_TAG, "--- Start validateAccount ---");

        // A null result means nothing was ever stored, while an empty map means something was
        // stored without fields. The two cases are handled differently below.
        final HashMap<String, Object> data = KeystoreUserPass.getInstance().load(ctx);

        // Only a non-empty credential map triggers a server call. The result arrives later in the
        // callback, so loggedIn is not yet updated when this method returns.
        if (data != null && data.size() > 0) {
            Object email = data.get("email");
            String hashedPass = HashMapHelper.getString(data, "hashedPass");

            // Both values are URL-encoded before they go into the query string, so characters such
            // as '+' or '@' in the email reach the server unchanged.
            VPPublicApiClient.getInstance().get(ctx, "account/validateEncryptedAccount?email=" + URLHelper.encode(String.valueOf(email)) + "&hashedPass=" + URLHelper.encode(hashedPass), null, null, new VPCallback() {
                @Override
                public void onPostExecute(Object result) {
                    VPLog.d(_TAG, "Done validateEncryptedAccount");

                    HashMap response = (HashMap)result;
                    JSONObject jsonObject = (JSONObject)response.get("RESPONSE_JSON");
                    HashMap<String, Object> map = JsonHelper.jsonObjectToHashMap(jsonObject);

                    // When the request is not successful, for example on a network failure, none
                    // of the branches below run. loggedIn, the client id and the stored
                    // credentials keep their previous values, and no broadcast is sent.
                    if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                        // A positive cd_Contact means the server accepted the credentials. For
                        // example, cd_Contact 1234 sets the client id to "1234", while 0 or a
                        // missing value falls to the else branch and signs the user out.
                        int clientId = JsonHelper.getInt(jsonObject, "cd_Contact");

                        if (clientId > 0) {
                            loggedIn = true;
                            DataManager.getInstance().setClientId(JsonHelper.getString(jsonObject, "cd_Contact"));

                            // Uses the client id just stored in DataManager so AppsFlyer events
                            // are attributed to this account.
                            if (AppDefaults.getInstance().usesAppsFlyerTracking()) {
                                AppsFlyerLib.getInstance().setCustomerUserId(DataManager.getInstance().getClientId());
                            }

                            // Runs only when this tracking is enabled and the response carries
                            // LEADBOOSTER_AUTH_DATA. Its auth map is passed on through a local
                            // broadcast rather than handled here.
                            if (AppDefaults.getInstance().usesLeadBoosterTracking() && map.containsKey("LEADBOOSTER_AUTH_DATA")) {
                                Intent intentLb = new Intent(ctx.getString(R.string.leadbooster_broadcast_event));
                                intentLb.putExtra("EXTRA_LEADBOOSTER_EVENT", 2);
                                intentLb.putExtra("EXTRA_LEADBOOSTER_AUTH_DATA", HashMapHelper.getHashMap(map, "LEADBOOSTER_AUTH_DATA"));
                                LocalBroadcastManager.getInstance(ctx).sendBroadcast(intentLb);
                            }

                            int agentClientId = JsonHelper.getInt(jsonObject, "cd_Agent");

                            // Branding is applied only when the account has a positive cd_Agent.
                            // An account without an agent keeps whatever branding is already in
                            // place.
                            if (agentClientId > 0) {
                                AgentBranding.getInstance().applyBranding(JsonHelper.getString(jsonObject, "cd_Agent"),
                                        JsonHelper.getString(jsonObject, "agentPhoto"));
                            }

                            LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ACCOUNT_VALIDATION_NOTIFICATION"));
                        } else {
                            // The server answered but gave no valid contact, so the stored
                            // credentials are deleted. Later calls then take the empty-data path
                            // instead of retrying the same bad password.
                            loggedIn = false;
                            DataManager.getInstance().setClientId(null);

                            KeystoreUserPass.getInstance().delete(ctx);

                            AgentBranding.getInstance().removeBranding(ctx);

                            LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ACCOUNT_VALIDATION_NOTIFICATION"));
                        }
                    }

                    VPLog.d(_TAG, "loggedIn: " + loggedIn);
                }
            });
        } else {
            // An empty stored map is treated like rejected credentials and cleared. A null map
            // (nothing stored) leaves the state untouched and sends no broadcast.
            if (data != null) {
                loggedIn = false;
                DataManager.getInstance().setClientId(null);

                KeystoreUserPass.getInstance().delete(ctx);

                AgentBranding.getInstance().removeBranding(ctx);

                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ACCOUNT_VALIDATION_NOTIFICATION"));
            }
        }
    }

    /**
     * Updates the stored hashed password if it has changed.
     *
     * @param ctx The app context.
     * @param hashedPass The hashed password.
     */
    public static void updateHashedPassword(Context ctx, String hashedPass) {
        VPLog.d(_TAG, "--- Start updateHashedPassword ---");

        HashMap<String, Object> data = KeystoreUserPass.getInstance().load(ctx);
        // Nothing ever stored (null): there is no stored hash to update.
        if (data == null) {
            return;
        }

        // Writes to the keystore only when the new hash differs from the stored one, so repeated
        // calls with the same value do no I/O.
        String savedPassword = HashMapHelper.getString(data, "hashedPass");

        if (savedPassword.equals(hashedPass)) {
            VPLog.i(_TAG, "Password has not changed");
        } else {
            VPLog.i(_TAG, "Updating hashedPass");

            data.put("hashedPass", hashedPass);
            KeystoreUserPass.getInstance().save(ctx, data);
        }
    }

    /**
     * Go through the logout flow.
     *
     * @param ctx The app context.
     */
    public void logOut(Context ctx) {
        VPLog.d(_TAG, "--- Start logOut ---");

        // Issued first, while DataManager still holds the client id. The request is asynchronous,
        // and the local clearing below does not wait for it.
        this.removeNotificationToken(ctx);

        String image = DataManager.getInstance().getClientAgentImage();

        // Drops the agent image from Picasso's cache so a later account does not see the old
        // agent's photo.
        if (StringHelper.isStringValid(image)) {
            Picasso.with(ctx).invalidate(image);
        }

        loggedIn = false;
        DataManager.getInstance().setClientId(null);
        KeystoreUserPass.getInstance().delete(ctx);
        // Promo agent credentials are cleared with apply(), which writes asynchronously.
        // checkForPreviousBranding reads this same file, so after logout it falls back to the
        // branding preference.
        SharedPreferences prefs = ctx.getSharedPreferences("PROMO_AGENT_CREDS", Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
        AgentBranding.getInstance().removeBranding(ctx);

        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ACCOUNT_VALIDATION_NOTIFICATION"));
    }

    /**
     * Returns the previous branding CdAgent.
     *
     * @param ctx The app context.
     * @return String containing the previous CdAgent, otherwise an empty String.
     */
    public static String readPreviousBranding(Context ctx) {
        VPLog.d(_TAG, "--- Start readPreviousBranding ---");

        SharedPreferences prefs = ctx.getSharedPreferences(BRANDING_PREFS_NAME, Context.MODE_PRIVATE);

        // Returns "" when no branding agent was ever saved. Unlike checkForPreviousBranding, it
        // leaves the preference in place.
        return prefs.getString("A_CD_AGENT", "");
    }

    /**
     * Checks for previous brands found and clears previous brand entry while providing the agent id.
     *
     * @param ctx The app context.
     * @return The string containing the agent id.
     */
    public static String checkForPreviousBranding(Context ctx) {
        VPLog.d(_TAG, "--- Start checkForPreviousBranding ---");

        SharedPreferences prefs = ctx.getSharedPreferences(BRANDING_PREFS_NAME, Context.MODE_PRIVATE);
        String cdAgent = prefs.getString("A_CD_AGENT", "");

        // commit() writes synchronously, so the branding entry is gone before the method returns.
        // A second call therefore sees "" unless a promo agent is set.
        prefs.edit().clear().commit();

        prefs = ctx.getSharedPreferences("PROMO_AGENT_CREDS", Context.MODE_PRIVATE);
        String promoCdAgent = prefs.getString("cd_Agent", "");
        // A non-empty promo agent wins over the branding value. For example, branding "55" with
        // promo "" returns "55", while branding "55" with promo "77" returns "77". The promo
        // preference itself is not cleared here.
        if (promoCdAgent.length() > 0) {
            cdAgent = promoCdAgent;
        }

        VPLog.d(_TAG, "previous cdAgent: " + cdAgent);

        return cdAgent;
    }

    /**
     * Uploads locally stored favorites and searches to the server and removes them locally after a successful POST.
     *
     * @param ctx The app context.
     * @param originatingView The originating view passed to the API client.
     */
    public static void upgradeFavoritesAndSearches(final Context ctx, final View originatingView) {
        VPLog.d(_TAG, "--- Start upgradeFavoritesAndSearches ---");

        // This DataHelper serves only the reads in this method and is closed at the end. The
        // callbacks open their own instance for deletes, since they run after the network reply.
        DataHelper dh = new DataHelper(ctx);

        // fav mlsList
        if (dh.selectAllFavorites().size() > 0) {
            // Builds a comma-separated list with no trailing comma, for example ids A1 and B2
            // become "A1,B2", which is URL-encoded into one cd_MLS_List form field.
            StringBuffer favorites = new StringBuffer();

            for (String mlsId : dh.selectAllFavorites()) {
                if (favorites.length() > 0) {
                    favorites.append(",");
                }

                favorites.append(mlsId);
            }

            VPPublicApiClient.getInstance().post(ctx, "favorites/addFavoritesBulk", "cd_MLS_List=" + URLHelper.encode(favorites.toString()), originatingView, null, new VPCallback() {
                @Override
                public void onPostExecute(Object data) {
                    HashMap response = (HashMap)data;

                    VPLog.d(_TAG, "response: " + response);

                    if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                        HashMap jsonMap = JsonHelper.jsonObjectToHashMap((JSONObject)response.get("RESPONSE_JSON"));
                        String message = HashMapHelper.getString(jsonMap, "message");

                        // A non-empty message from the server is shown and the local favorites are
                        // kept. They are deleted only when the POST succeeds with no message, so a
                        // failed upload can be retried later.
                        if (StringHelper.isStringValid(message)) {
                            DialogHelper.showAlert(ctx, message, null);
                        } else {
                            VPLog.d(_TAG, "deleting all favorites");
                            DataHelper dh = new DataHelper(ctx);
                            dh.deleteAllFavorites();
                            dh.close();
                        }
                    }
                }
            });
        }

        // my market searches (map type)
        final List<MyMarket> mapSearchList = dh.selectMyMarkets(MyMarket.MY_MARKET_MAP);

        // A null list skips this block, and an empty list ends in the "mapSearches is empty"
        // branch.
        if (mapSearchList != null) {
            JSONArray myMarketSearchesJA = new JSONArray();

            for (final MyMarket ms : mapSearchList) {
                String dsQuery = ms.getDsQuery();

                VPLog.d(_TAG, "Found previous release search ");
                VPLog.d(_TAG, "nmQuery: " + ms.getNmQuery());
                VPLog.d(_TAG, "dsQuery: " + dsQuery);
                VPLog.d(_TAG, "drawing: " + ms.getDrawing());

                // Each saved search becomes one JSON object built from its stored query with
                // MARKET_NAME appended, so the server gets the search's name along with its
                // criteria.
                JSONObject mapSearch = URLHelper.jsonWithContentsOfURL(dsQuery + "&MARKET_NAME=" + URLHelper.encode(ms.getNmQuery()));

                // Empty objects are skipped, so one unreadable search does not block the upload of
                // the rest.
                if (mapSearch.length() > 0) {
                    myMarketSearchesJA.put(mapSearch);
                } else {
                    VPLog.w(_TAG, "mapSearch is empty");
                }
            }

            // The POST is sent only when at least one search converted. Local map searches are
            // deleted only after a successful reply with no message.
            if (myMarketSearchesJA.length() > 0) {
                HashMap postParams = new HashMap();
                // The client id is read when this method runs, so it should be called once
                // validateAccount has set it.
                postParams.put("cd_Contact", DataManager.getInstance().getClientId());
                postParams.put("searches", myMarketSearchesJA.toString());

                VPPublicApiClient.getInstance().post(ctx, "savedSearch/addPreviousReleaseSearches", postParams, originatingView, null, new VPCallback() {
                    @Override
                    public void onPostExecute(Object data) {
                        HashMap response = (HashMap)data;

                        VPLog.d(_TAG, "response: " + response);

                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            HashMap jsonMap = JsonHelper.jsonObjectToHashMap((JSONObject)response.get("RESPONSE_JSON"));
                            String message = HashMapHelper.getString(jsonMap, "message");

                            if (StringHelper.isStringValid(message)) {
                                DialogHelper.showAlert(ctx, message, null);
                            } else {
                                VPLog.d(_TAG, "deleting MyMarket.MY_MARKET_MAP");
                                DataHelper dh = new DataHelper(ctx);
                                dh.deleteMyMarkets(MyMarket.MY_MARKET_MAP);
                                dh.close();
                            }
                        }
                    }
                });
            } else {
                VPLog.w(_TAG, "mapSearches is empty");
            }
        } else {
            VPLog.w(_TAG, "mapSearchList is null");
        }

        // my market criteria
        final List<MyMarket> criteriaSearchList = dh.selectMyMarkets(MyMarket.MY_MARKET_CRITERIA);

        // Same upload as the map-search block, but for the criteria type. Each type is posted and
        // deleted independently, so one can succeed while the other stays stored.
        if (criteriaSearchList != null) {
            JSONArray myMarketSearchesJA = new JSONArray();

            for (MyMarket ms : criteriaSearchList) {
                String dsQuery = ms.getDsQuery();

                VPLog.d(_TAG, "Found previous release search ");
                VPLog.d(_TAG, "nmQuery: " + ms.getNmQuery());
                VPLog.d(_TAG, "dsQuery: " + dsQuery);
                VPLog.d(_TAG, "drawing: " + ms.getDrawing());

                JSONObject criteriaSearch = URLHelper.jsonWithContentsOfURL(dsQuery + "&MARKET_NAME=" + URLHelper.encode(ms.getNmQuery()));

                if (criteriaSearch.length() > 0) {
                    myMarketSearchesJA.put(criteriaSearch);
                } else {
                    VPLog.w(_TAG, "criteriaSearch is empty");
                }
            }

            if (myMarketSearchesJA.length() > 0) {
                HashMap postParams = new HashMap();
                postParams.put("cd_Contact", DataManager.getInstance().getClientId());
                postParams.put("searches", myMarketSearchesJA.toString());

                VPPublicApiClient.getInstance().post(ctx, "savedSearch/addPreviousReleaseSearches", postParams, originatingView, null, new VPCallback() {
                    @Override
                    public void onPostExecute(Object data) {
                        HashMap response = (HashMap)data;

                        VPLog.d(_TAG, "response: " + response);

                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            HashMap jsonMap = JsonHelper.jsonObjectToHashMap((JSONObject)response.get("RESPONSE_JSON"));
                            String message = HashMapHelper.getString(jsonMap, "message");

                            if (StringHelper.isStringValid(message)) {
                                DialogHelper.showAlert(ctx, message, null);
                            } else {
                                VPLog.d(_TAG, "deleting MyMarket.MY_MARKET_CRITERIA");
                                DataHelper dh = new DataHelper(ctx);
                                dh.deleteMyMarkets(MyMarket.MY_MARKET_CRITERIA);
                                dh.close();
                            }
                        }
                    }
                });
            } else {
                VPLog.w(_TAG, "criteriaSearches is empty");
            }
        } else {
            VPLog.w(_TAG, "criteriaSearchList is null");
        }

        // Closes only the reading helper, and the pending callbacks still create and close their
        // own.
        dh.close();
    }

    /**
     * Checks if notification token needs to be updated and checks if it has changed.
     *
     * @param ctx The app context.
     * @param token The notification token obtained.
     */
    public void updateNotificationToken(Context ctx, String token) {
        VPLog.d(_TAG, "--- Start updateNotificationToken ---");
        VPLog.d(_TAG, "token: " + token);

        // A null token is ignored and leaves any stored token in place.
        if (token != null) {
            HashMap savedData = TokenHelper.load(ctx, "NOTIFICATION_CREDS", "NOTIFICATION_CREDS");

            if (savedData != null) {
                String savedToken = HashMapHelper.getString(savedData, "NOTIFICATIONTOKEN");

                // Saves only when the token changed, or when nothing was stored yet (the else
                // branch), which starts a fresh map with the one key.
                if (savedToken.equals(token)) {
                    VPLog.d(_TAG, "Notification token has not changd");
                } else {
                    VPLog.d(_TAG, "Updating Notification token");

                    savedData.put("NOTIFICATIONTOKEN", token);
                    TokenHelper.save(ctx, savedData, "NOTIFICATION_CREDS", "NOTIFICATION_CREDS");
                }
            } else {
                VPLog.d(_TAG, "data is null, saving new notification token");

                savedData = new HashMap<>();
                savedData.put("NOTIFICATIONTOKEN", token);
                TokenHelper.save(ctx, savedData, "NOTIFICATION_CREDS", "NOTIFICATION_CREDS");
            }
        }
    }

    /**
     * Posts the notification token to get associated with the account id.
     *
     * @param ctx The app context.
     */
    public void postNotificationToken(Context ctx) {
        VPLog.d(_TAG, "--- Start postNotificationToken ---");

        // The client id goes through strSafe before it is put in the query. The reply is only
        // logged, with no retry on failure.
        VPPublicApiClient.getInstance().get(ctx, "account/addNotificationToken?cd_Contact=" + StringHelper.strSafe(DataManager.getInstance().getClientId()), new VPCallback() {
            @Override
            public void onPostExecute(Object result) {
                HashMap jsonMap = (HashMap)result;

                VPLog.d(_TAG, "response: " + jsonMap);

                if (HashMapHelper.getBoolean(jsonMap, "IS_SUCCESSFUL")) {
                    VPLog.d(_TAG, "addNotificationToken: Success");
                } else {
                    VPLog.d(_TAG, "addNotificationToken: Failure");
                }
            }
        });
    }

    /**
     * Fetches the notification token.
     *
     * @param ctx The app context.
     * @return The token a a String object.
     */
    public String fetchNotificationToken(Context ctx) {
        VPLog.d(_TAG, "--- Start fetchNotificationToken ---");

        HashMap savedData = TokenHelper.load(ctx, "NOTIFICATION_CREDS", "NOTIFICATION_CREDS");

        if (savedData != null) {
            String savedToken = HashMapHelper.getString(savedData, "NOTIFICATIONTOKEN");

            // Both checks must pass. A stored map without the key, or with an invalid value, gives
            // "" just like a missing map.
            if (savedData.containsKey("NOTIFICATIONTOKEN") && StringHelper.isStringValid(savedToken)) {
                return savedToken;
            }
        } else {
            VPLog.d(_TAG, "data is null");
        }

        // "" is the "no token" result, so callers need no null check.
        return "";
    }

    /**
     * Removes the notification token from the account id.
     *
     * @param ctx The app context.
     */
    public void removeNotificationToken(Context ctx) {
        VPLog.d(_TAG, "--- Start removeNotificationToken ---");

        // Fire-and-forget: the outcome is only logged, and logOut goes on clearing local state
        // without waiting for it.
        VPPublicApiClient.getInstance().get(ctx, "account/removeNotificationToken", new VPCallback() {
            @Override
            public void onPostExecute(Object result) {
                HashMap jsonMap = (HashMap)result;

                if (HashMapHelper.getBoolean(jsonMap, "IS_SUCCESSFUL")) {
                    VPLog.d(_TAG, "removeNotificationToken: Success");
                } else {
                    VPLog.d(_TAG, "removeNotificationToken: Failure");
                }
            }
        });
    }
}
