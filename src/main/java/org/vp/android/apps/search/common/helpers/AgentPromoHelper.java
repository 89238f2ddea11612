/*
 * Handles an agent code that arrives from a promo URL: it asks the server to attach that agent to
 * the user, updates the branding, shows the outcome and then closes the screen. Users with a valid
 * ClientId go through contact/selectPreferredAgent. Others go through account/selectPromoAgent,
 * which on success also saves the agent in PROMO_AGENT_CREDS and hands off to AgentBranding for a
 * server-side activity check. Both paths show an alert whose button calls done, and done finishes
 * the current activity.
 */
package org.vp.android.apps.search.common.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.DefaultActivity;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.callbacks.VPCallback;

public class AgentPromoHelper {

    /**
     * This method handles processing agent promo URLs.
     * If the user has a ClientId then they are assumed to be logged in, so we call select preferred agent.
     * if the user does not have a ClientId then we call select promo agent.
     * @param ctx
     * @param agentCode
     */
    public static void processAgentPromoURL(Context ctx, String agentCode) {
        String clientId = DataManager.getInstance().getClientId();
        if (StringHelper.isStringValid(clientId)) {
            selectPreferredAgent(ctx, agentCode);
        }
        else {
            selectPromoAgent(ctx,agentCode);
        }
    }

    /**
     * This method initiates the agent promotional flow for a user who is not logged in.
     * If the service returns no message, the agent's info is written to local storage.
     * @param ctx
     * @param agentCode
     */
    private static void selectPromoAgent(final Context ctx, String agentCode) {
        //find the progress bar
        View pb = null;
        // The progress view is looked up only when the context is a UniversalActivity.
        // fragment_progress_bar is preferred and progress_bar is the fallback. In every other case
        // null is passed to post.
        if (ctx instanceof UniversalActivity) {
            UniversalActivity act = (UniversalActivity)ctx;
            pb = act.findViewById(R.id.fragment_progress_bar);
            if (pb==null) {
                pb = act.findViewById(R.id.progress_bar);
            }
        }
        final HashMap<String, Object> rpc = new HashMap<>();
        rpc.put("cd_Agent", agentCode);
        VPPublicApiClient.getInstance().post(ctx, "account/selectPromoAgent", rpc, pb, null, new VPCallback() {
            @Override
            public void onPostExecute(Object response) {
            HashMap<String,Object> result = (HashMap<String, Object>)response;
            // When IS_SUCCESSFUL is false nothing happens: no alert is shown, nothing is saved and
            // done is never called, so the activity stays open.
            if (HashMapHelper.getBoolean(result, "IS_SUCCESSFUL")) {
                HashMap<String, Object> dict = JsonHelper.jsonObjectToHashMap((JSONObject) result.get("RESPONSE_JSON"));
                String newLeadAgentValue = HashMapHelper.getString(dict, "cd_Agent");
                String newAgentImageValue = HashMapHelper.getString(dict, "agentPhoto");
                String aName = HashMapHelper.getString(dict, "A_FULLNAME");
                String msg = HashMapHelper.getString(dict,"msg");
                // Branding uses the cd_Agent returned by the server, not the agentCode that was
                // requested. An empty returned cd_Agent leaves DataManager untouched here.
                if (StringHelper.isStringValid(newLeadAgentValue)) {
                    AgentBranding.getInstance().applyBranding(newLeadAgentValue,newAgentImageValue);
                }
                // A non-empty msg takes priority: it is shown instead of the confirmation and
                // nothing is saved, though the branding above may already be applied. Otherwise
                // the confirmation is shown, the code, photo and name are saved with apply, and
                // removeBranding is called. Because apply updates the in-memory preferences at
                // once, removeBranding reads the code just saved (for example "A1") and sends it
                // to isAgentActive rather than clearing the branding.
                if (StringHelper.isStringValid(msg)) {
                    DialogHelper.showAlert(ctx, msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // done runs only when the user dismisses the alert, so the activity
                            // stays behind the dialog until then.
                            done(ctx);
                        }
                    });
                }
                else {
                    //show a message indicating the selection
                    DialogHelper.showAlert(ctx, aName + " is now your preferred agent.",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    done(ctx);
                                }
                            });
                    //write the credentials to SharedPreference.
                    ctx.getSharedPreferences("PROMO_AGENT_CREDS", Context.MODE_PRIVATE).edit()
                            .putString("cd_Agent", newLeadAgentValue)
                            .putString("photo", newAgentImageValue)
                            .putString("a_name", aName)
                            .apply();
                    //remove the branding
                    AgentBranding.getInstance().removeBranding(ctx);
                }
            }
            }
        });
    }


    /**
     * This method initiates the agent promo process for a logged in user. Upon a successful return from the service we update the dataManager with the newLeadAgentValue
     * and its respective image URL.
     * @param ctx
     * @param agentCode
     */
    private static void selectPreferredAgent(final Context ctx, String agentCode) {
        //find the progress bar
        View pb = null;
        if (ctx instanceof UniversalActivity) {
            UniversalActivity act = (UniversalActivity)ctx;
            pb = act.findViewById(R.id.fragment_progress_bar);
            if (pb==null) {
                pb = act.findViewById(R.id.progress_bar);
            }
        }
        final HashMap<String,Object> rpc = new HashMap<>();
        rpc.put("cd_Agent", agentCode);
        VPPublicApiClient.getInstance().post(
                ctx,
                "contact/selectPreferredAgent",
                rpc,
                pb,
                null,
                new VPCallback() {
                    @Override
                    public void onPostExecute(Object response) {
                        HashMap<String, Object> result = (HashMap<String, Object>) response;
                        // Unlike the promo path, this path never writes PROMO_AGENT_CREDS, so the
                        // chosen agent lives only in DataManager. A failed call does nothing.
                        if (HashMapHelper.getBoolean(result, "IS_SUCCESSFUL")) {
                            HashMap<String,Object> dict = JsonHelper.jsonObjectToHashMap((JSONObject) result.get("RESPONSE_JSON"));
                            String newLeadAgentValue = HashMapHelper.getString(dict, "cd_Agent");
                            String newAgentImageValue = HashMapHelper.getString(dict,"agentPhoto");
                            String aName = HashMapHelper.getString(dict,"A_FULLNAME");
                            String msg = HashMapHelper.getString(dict,"msg");
                            // A valid returned cd_Agent wins over msg: the confirmation is shown
                            // and any msg is ignored. msg is shown only when no agent came back,
                            // and in that case the branding and the broadcast are both skipped.
                            if (StringHelper.isStringValid(newLeadAgentValue)) {
                                AgentBranding.getInstance().applyBranding(newLeadAgentValue,newAgentImageValue);
                                DialogHelper.showAlert(ctx, aName + " is now your preferred agent.",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                //reset the ui
                                                done(ctx);
                                            }
                                        });
                                // The broadcast is sent right after the alert is shown, not when
                                // it is dismissed, so listeners refresh while the dialog is still
                                // up.
                                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ACCOUNT_VALIDATION_NOTIFICATION"));
                            }
                            else if (StringHelper.isStringValid(msg)) {
                                DialogHelper.showAlert(ctx, msg,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                //reset the ui
                                                done(ctx);
                                            }
                                        });
                            }
                        }
                    }
                }
        );
    }

    /**
     * Acts only on a UniversalActivity. Any other context is left as it is.
     */
    private static void done(Context ctx) {
        if (ctx instanceof UniversalActivity) {
            UniversalActivity act = (UniversalActivity)ctx;
            // When this activity is the last one in its task, DefaultActivity is started first so
            // that finishing does not leave the task empty.
            if (act.isTaskRoot()) {
                Intent i = new Intent(act, DefaultActivity.class);
                act.startActivity(i);
            }
            act.finish();
        }
    }
}
