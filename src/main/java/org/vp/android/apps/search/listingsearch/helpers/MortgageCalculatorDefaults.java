package org.vp.android.apps.search.listingsearch.helpers;

import android.content.Context;

import org.json.JSONObject;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;

import java.util.HashMap;

/**
 * The mortgage calculator defaults, as answered by the MC_APP_URL of the app defaults. Keys:
 * RATE (annual %), TERM (years), TERMS (list of years), MIN_RATE and MAX_RATE (whole %),
 * DOWN_PAYMENT_PERCENT, INSURANCE (yearly $), PMI_RATE (annual % of the loan) and
 * PMI_THRESHOLD (the down payment % below which PMI applies).
 */
public class MortgageCalculatorDefaults {
    private static final String _TAG = MortgageCalculatorDefaults.class.getName();

    private static MortgageCalculatorDefaults ourInstance = new MortgageCalculatorDefaults();

    private HashMap<String, Object> defaults = new HashMap<String, Object>();

    private MortgageCalculatorDefaults() {
    }

    public static MortgageCalculatorDefaults getInstance() {
        return ourInstance;
    }

    public void init(HashMap<String, Object> defaults) {
        this.defaults = defaults == null ? new HashMap<String, Object>() : defaults;
    }

    /**
     * Never null; empty before init.
     */
    public HashMap<String, Object> getDefaults() {
        return defaults;
    }

    /**
     * Fetches the defaults again, then calls back with them (at once with null when there is no
     * URL).
     */
    public void reInit(Context ctx, final VPCallback callback) {
        VPLog.d(_TAG, "--- Start reInit ---");

        String mcAppURL = AppDefaults.getInstance().getAppValueAsString("MC_APP_URL");
        if (!StringHelper.isStringValid(mcAppURL)) {
            callback.onPostExecute(null);
            return;
        }
        VPPublicApiClient.getInstance().get(ctx, mcAppURL, new VPCallback() {
            @Override
            public void onPostExecute(Object result) {
                init(JsonHelper.jsonObjectToHashMap((JSONObject) ((HashMap) result).get("RESPONSE_JSON")));
                callback.onPostExecute(defaults);
            }
        });
    }
}
