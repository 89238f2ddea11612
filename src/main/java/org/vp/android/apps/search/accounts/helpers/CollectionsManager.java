/*
 * Keeps the state of a shared property collection opened from a link and runs the steps that lead
 * a user into it. handleUniversalLink reads the link and takes one of three paths. A new contact
 * with no stored login gets a keystore entry and the change-password screen. A stored login goes
 * straight to checkAccess. Anyone else gets the login screen. After a password change,
 * changeSuccess reuses the dsID and cdContact stored earlier to call checkAccess, so one of those
 * two methods must have set them first. serialize and deserialize carry the fields through a
 * JSONObject so the state outlives the screen.
 */
package org.vp.android.apps.search.accounts.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.accounts.fragments.VPChangePasswordFragment;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.KeystoreUserPass;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.interfaces.SerializableInstanceStateItem;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;

/**
 * Fields default to null except the three collection text fields, which start as empty strings.
 */
public class CollectionsManager implements SerializableInstanceStateItem {


    /*
     * Public Methods
     */
    public String getCdContact()
    {
        return cdContact;
    }
    public void setCdContact(String cdContact)
    {
        this.cdContact = cdContact;
    }
    public String getEmail()
    {
        return email;
    }
    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getCdCollection()
    {
        return cdCollection;
    }
    public void setCdCollection(String cdCollection)
    {
        this.cdCollection = cdCollection;
    }

    public String getNmCollection()
    {
        return nmCollection;
    }

    public void setNmCollection(String nmCollection)
    {
        this.nmCollection = nmCollection;
    }

    public String getDsCollection()
    {
        return dsCollection;
    }
    public void setDsCollection(String dsCollection)
    {
        this.dsCollection = dsCollection;
    }

    public String getDsID()
    {
        return dsID;
    }
    public void setDsID(String dsID)
    {
        this.dsID = dsID;
    }
    public ArrayList<HashMap<String,Object>> getListings()
    {
        return listings;
    }

    public void setListings(ArrayList<HashMap<String,Object>> listings)
    {
        this.listings = listings;
    }
    public ArrayList<HashMap<String,Object>> getCollaborators()
    {
        return collaborators;
    }

    public void setCollaborators(ArrayList<HashMap<String,Object>> collaborators)
    {
        this.collaborators = collaborators;
    }

    // handle switching to the collections search from a universal link
    public void handleUniversalLink(Context ctx, Uri uri) {

        // getQueryParameter gives null for an absent parameter. email goes into the field rather
        // than a local because checkAccess and serialize read it later.
        String newId = uri.getQueryParameter("cid");
        String newContact = uri.getQueryParameter("nc");
        email = uri.getQueryParameter("nce");

        // check to see if user exists
        HashMap<String,Object> loginInfo = KeystoreUserPass.getInstance().load(ctx);

        // Set before branching, so the link's id is kept on every path, including the password
        // path that reaches checkAccess only later through changeSuccess.
        dsID = newId;
        // A stored login wins even when the link names a contact. For example, with nc=X and an
        // empty keystore this branch runs; if the keystore holds an entry, the next branch calls
        // checkAccess with the stored cd_Contact, not X.
        if(StringHelper.isStringValid(newContact) && loginInfo == null) {

            cdContact = newContact;
            // The key "cd_Contact" matches the one the stored-login branch reads back from the
            // keystore.
            HashMap<String,Object> keystoreUser = new HashMap<>();
            keystoreUser.put("email", email);
            keystoreUser.put("cd_Contact", cdContact);

            // set the client id then launch the password change
            DataManager.getInstance().setClientId(cdContact);
            KeystoreUserPass.getInstance().save(ctx, keystoreUser);

            // The alert is shown for any Context, but the password fragment is pushed only when
            // ctx is a UniversalActivity.
            DialogHelper.showAlert(ctx,"First time users must create a new password to view a property collection.",null);
            if(ctx instanceof UniversalActivity) {
                ((UniversalActivity)ctx).getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom)
                        .replace(R.id.fragment_container, VPChangePasswordFragment.newInstance(), VPChangePasswordFragment.class.getName())
                        .addToBackStack(null).commit();
            }
        }
        else if(loginInfo != null && loginInfo.size() > 0)
            // valid, launch service to check access for the property
            this.checkAccess( ctx, newId, HashMapHelper.getString(loginInfo,"cd_Contact"));

        else if(ctx instanceof UniversalActivity)
            ((UniversalActivity)ctx).getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom)
                .replace(R.id.fragment_container, PAAccountLoginFragment.newInstance(), PAAccountLoginFragment.class.getName())
                .addToBackStack(null).commit();

    }

    // check if a user has access to a collection
    public void checkAccess(final Context ctx, String dsId, String contactCode)
    {
        // Prefers the fragment's progress bar and falls back to the activity's; stays null when
        // ctx is not a UniversalActivity.
        View progressBar = null;
        if(ctx instanceof UniversalActivity)
        {
            View tmpView = ((UniversalActivity)ctx).findViewById(R.id.fragment_progress_bar);
            progressBar = tmpView != null ? tmpView
                    : ((UniversalActivity) ctx).findViewById(R.id.progress_bar);
        }
        HashMap<String, Object> params = new HashMap<>();

        params.put("cd_Contact", StringHelper.strSafe(contactCode));
        // dsId is sent as given. contactCode and the email field pass through StringHelper.strSafe
        // first.
        params.put("ds_ID", dsId);
        params.put("email", StringHelper.strSafe(email));

        // post to the endpoint, handle the callback to process the results
        VPPublicApiClient.getInstance().post(ctx,"collections/checkCollectionAccess",params, progressBar, null, new VPCallback() {
            @Override
            public void onPostExecute(Object data) {
                // Expects a map holding IS_SUCCESSFUL and RESPONSE_JSON. When IS_SUCCESSFUL is
                // false nothing happens: no alert and no navigation.
                HashMap<String, Object> dataMap = (HashMap<String, Object>) data;
                if(HashMapHelper.getBoolean(dataMap, "IS_SUCCESSFUL")) {
                    HashMap<String, Object> responseJson = JsonHelper.jsonObjectToHashMap((JSONObject)dataMap.get("RESPONSE_JSON"));
                    // A non-empty "msg" in the response is shown to the user and stops the flow;
                    // only a response without it opens the collection.
                    if(StringHelper.isStringValid(HashMapHelper.getString(responseJson, "msg")))
                    {
                        DialogHelper.showAlert(ctx,HashMapHelper.getString(responseJson, "msg"),null);
                    }
                    else
                    {
                        // Overwrites the field with the server's collection code, which is then
                        // used both for the status post and for the SearchActivity extra.
                        cdCollection = HashMapHelper.getString(responseJson, "MSC_DS_COLLECTION");
                        postStatus(ctx,"Viewed Collection", cdCollection);

                        Intent intent = new Intent(ctx, SearchActivity.class);
                        intent.putExtra("EXTRA_SHOULD_PUSH_PA_LISTINGS_FRAGMENT", true);
                        // These extra names and the view type value are handed to SearchActivity
                        // as they stand.
                        intent.putExtra("listingViewType", 6);
                        intent.putExtra("cd_Collection", cdCollection);
                        // CLEAR_TASK together with NEW_TASK starts SearchActivity in a fresh task
                        // and drops the activities already in it. NEW_TASK also lets a
                        // non-activity Context start it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        ctx.startActivity(intent);
                    }
                }
            }
        });

    }

    // post a status for a collection
    public void postStatus(Context ctx, String status, String cdCollection)
    {
        // Uses the same progress bar lookup as checkAccess.
        View progressBar = null;
        if(ctx instanceof UniversalActivity)
        {
            View tmpView = ((UniversalActivity)ctx).findViewById(R.id.fragment_progress_bar);
            progressBar = tmpView != null ? tmpView
                    : ((UniversalActivity) ctx).findViewById(R.id.progress_bar);
        }

        HashMap<String, Object> params = new HashMap<>();

        // The contact comes from DataManager's client id, not from the cdContact field. The
        // first-time link path sets both to the same value.
        params.put("MSCC_CD_CONTACT", StringHelper.strSafe(DataManager.getInstance().getClientId()));
        params.put("MSCC_DS_STATUS", status);
        // The cdCollection parameter shadows the field of the same name, so callers choose which
        // collection gets the status.
        params.put("MSCC_CD_COLLECTION", cdCollection);

        // post to the endpoint, the result is ignored
        VPPublicApiClient.getInstance().post(ctx,"collections/postStatus",params, progressBar, null, new VPCallback() {
            @Override
            public void onPostExecute(Object data) {

            }
        });
    }

    /**
     * First validates the account, then broadcasts ACCOUNT_VALIDATION_NOTIFICATION, then opens the
     * collection with the dsID and cdContact kept from handleUniversalLink or deserialize.
     */
    public void changeSuccess(Context ctx)
    {
        AccountHelper.getInstance().validateAccount(ctx);

        // send notification to main activity
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ACCOUNT_VALIDATION_NOTIFICATION"));

        // the new password is set: open the link's collection as for a returning user
        checkAccess(ctx, dsID, cdContact);
    }

    /**
     * Each field is written in its own try, so a failure on one still lets the rest be written.
     * With org.json, putting a null value removes the key: a null cdContact leaves no "cdContact"
     * entry at all.
     */
    @Override
    public JSONObject serialize()
    {

        // Serialize the collection state
        JSONObject serialized = new JSONObject();

        // set the contact code
        try {
            serialized.put("cdContact", cdContact);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // set the email address
        try {
            serialized.put("email",email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // set the collection id
        try {
            serialized.put("cdCollection",cdCollection);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // set the name of the collection
        try {
            serialized.put("nmCollection",nmCollection);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // set the description of the collection
        try {
            serialized.put("dsCollection",dsCollection);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // set the original id
        try {
            serialized.put("dsID",dsID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // add listings
        try {
            JSONArray jsonArray = new JSONArray();
            // A null list is written as an empty array, so deserialize always finds the key.
            if (listings != null) {
                for (HashMap<String, Object> listing : listings) {
                    // Each listing map becomes one JSONObject element, in list order.
                    jsonArray.put(HashMapHelper.hashMapToJsonObject(listing));
                }
            }
            serialized.put("listings", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // add collaborators
        try {
            JSONArray jsonArray = new JSONArray();
            if (collaborators != null) {
                for (HashMap<String, Object> collaborator : collaborators) {
                    jsonArray.put(HashMapHelper.hashMapToJsonObject(collaborator));
                }
            }
            serialized.put("collaborators", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return serialized;
    }

    /**
     * getString throws when a key is missing, and the catch leaves that field at its current
     * value. For example, with cdContact null at serialize time, deserialize keeps whatever
     * cdContact held before. getString also turns non-string values into text.
     */
    @Override
    public void deserialize(JSONObject serialized)
    {
        // contact code
        try {
            cdContact = serialized.getString("cdContact");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // email address
        try {
            email = serialized.getString("email");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // collection id
        try {
            cdCollection = serialized.getString("cdCollection");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // collection name
        try {
            nmCollection = serialized.getString("nmCollection");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // collection description
        try {
            dsCollection = serialized.getString("dsCollection");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // ds_ID - the id taken from the universal link
        try {
            dsID = serialized.getString("dsID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // listings
        try {
            // The list is emptied or created before the array is read, so a missing "listings" key
            // yields an empty list rather than the old entries.
            if (listings != null) {
                listings.clear();
            } else {
                listings = new ArrayList<>();
            }

            JSONArray jsonArray = serialized.getJSONArray("listings");

            for (int i = 0; i < jsonArray.length(); i++) {
                // The per-element try skips an element that is not an object and keeps the others.
                try {
                    listings.add(JsonHelper.jsonObjectToHashMap(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // collaborators
        try {
            // Same clearing as listings, so collaborators never mixes old and restored entries.
            if (collaborators != null) {
                collaborators.clear();
            } else {
                collaborators = new ArrayList<>();
            }

            JSONArray jsonArray = serialized.getJSONArray("collaborators");

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    collaborators.add(JsonHelper.jsonObjectToHashMap(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    /**
     * Contact code, taken from the link's nc parameter, set directly, or restored.
     */
    private String cdContact;
    private String email;
    private String cdCollection = "";
    private String nmCollection = "";
    private String dsCollection = "";
    /**
     * The raw collection id from the link's cid parameter, sent to the server as ds_ID.
     */
    private String dsID;
    /**
     * Maps restored from or written to JSON. null until set or deserialized.
     */
    private ArrayList<HashMap<String,Object>> listings;
    private ArrayList<HashMap<String,Object>> collaborators;
}
