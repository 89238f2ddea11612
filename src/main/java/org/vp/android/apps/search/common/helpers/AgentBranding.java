/*
 * Keeps the promoted agent's code and photo in DataManager in step with the agent saved in the
 * PROMO_AGENT_CREDS preferences and with the server's view of whether that agent is active. One
 * shared instance serves every caller. removeBranding reads the saved agent and either clears
 * DataManager or hands the agent to validateAndApplyBranding. That method asks
 * connect/isAgentActive, then either applies the branding or wipes the saved agent.
 */
package org.vp.android.apps.search.common.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.common.callbacks.VPCallback;

public class AgentBranding {
    private final static String _TAG = AgentBranding.class.getName();

    static private AgentBranding ourInstance = new AgentBranding();

    static public AgentBranding getInstance() {
        return ourInstance;
    }

    private AgentBranding() {
    }

    public void removeBranding(Context ctx) {
        VPLog.d(_TAG,"--- Start removeBranding ---");
        SharedPreferences settings = ctx.getSharedPreferences("PROMO_AGENT_CREDS", Context.MODE_PRIVATE);
        String cd_Agent = settings.getString("cd_Agent","");
        // A saved agent code is not simply dropped. It is sent back for validation, so the
        // branding is applied again if the server still reports the agent as active. Only an empty
        // or invalid saved code clears DataManager here.
        if (StringHelper.isStringValid(cd_Agent)) {
            validateAndApplyBranding(ctx,
                    cd_Agent,
                    settings.getString("photo",""));
        }
        else {
            DataManager.getInstance().setClientAgentImage(null);
            DataManager.getInstance().setClientAgent(null);
        }
    }

    public void validateAndApplyBranding(final Context ctx, final String cd_Agent, final String photo) {
        final HashMap<String,Object> rpc = new HashMap<>();
        rpc.put("cd_Agent",cd_Agent);
        // The call is asynchronous. When IS_SUCCESSFUL is false the callback does nothing, so
        // DataManager and the saved credentials stay as they were.
        VPPublicApiClient.getInstance().post(ctx, "connect/isAgentActive", rpc, null, null, new VPCallback() {
            @Override
            public void onPostExecute(Object responseTemp) {
                HashMap<String,Object> response = (HashMap<String, Object>)responseTemp;
                if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                    HashMap<String, Object> dict = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                    // For an inactive agent, the saved credentials are cleared with commit before
                    // removeBranding runs. removeBranding then finds no cd_Agent and clears
                    // DataManager instead of posting this same check again.
                    if (HashMapHelper.getBoolean(dict,"isActive")) {
                        applyBranding(cd_Agent,photo);
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ACCOUNT_VALIDATION_NOTIFICATION"));
                    }
                    else {
                        //the agent is not active.
                        //clear out the promo agent data
                        ctx.getSharedPreferences("PROMO_AGENT_CREDS", Context.MODE_PRIVATE).edit().clear().commit();
                        //remove branding
                        removeBranding(ctx);
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ACCOUNT_VALIDATION_NOTIFICATION"));
                        if (StringHelper.isStringValid(HashMapHelper.getString(dict,"message"))) {
                            //display the message to the user
                            try {
                                // Any exception from showing the alert is swallowed, after the
                                // data has been cleared and the broadcast has been sent.
                                DialogHelper.showAlert(ctx, HashMapHelper.getString(dict,"message"), null);
                            } catch (Exception e) {/*do nothing*/}
                        }
                    }
                }
            }
        });
    }

    public void applyBranding(String cd_Agent, String photo) {
        VPLog.d(_TAG,"--- Start applyBranding ---");
        DataManager.getInstance().setClientAgent(cd_Agent);
        // An empty or invalid photo is stored as null rather than as the raw string.
        if (StringHelper.isStringValid(photo)) {
            DataManager.getInstance().setClientAgentImage(photo);
        } else {
            DataManager.getInstance().setClientAgentImage(null);
        }
    }
}
