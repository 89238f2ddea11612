/*
 * Shows a sign-in screen that lets the user either register a new account or log in to an existing
 * one. Each form is a list of cells fetched from the agent API. onResume fetches the login and
 * registration cells and the active agent list when they are missing, and otherwise just redraws.
 * An agent can be preset through setSelectedAgent or chosen in a table picker. Either way
 * pickedValue writes the agent into the registration cells. A successful registration or login
 * stores the returned credentials, applies agent branding, registers the notification token, sets
 * fireCallback and calls done(), which removes the fragment and tells the host listener.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.fragments.VPTablePickerFragment;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.AgentBranding;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.KeystoreUserPass;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.helpers.VPUtil;

/** <b>VOW Professional Agent Account Login Fragment</b>
 * <p>
 * Lets the user register a new account or log in to an existing one.
 */
public class PAAccountLoginFragment extends Fragment implements VPTablePickerFragment.OnFragmentInteractionListener
{
    /**
     * Argument key for whether the host listener is used. The no-argument newInstance sets no
     * arguments, so onAttach treats the listener as enabled.
     */
    private static final String ARG_MLISTENER_ENABLED = "ARG_MLISTENER_ENABLED";
    private static final String _TAG = PAAccountLoginFragment.class.getName();

    /**
     * Root view inflated in onCreateView. reloadData and every message and progress-bar lookup
     * read children from it, so none of them may run before onCreateView.
     */
    private View mView;
    /**
     * Host activity cast in onAttach. It stays null when listening is disabled or the host does
     * not implement the interface, and it is cleared again in onDetach. done() picks its branch by
     * whether this is null.
     */
    private OnFragmentInteractionListener mListener;
    private boolean mListenerEnabled;

    /**
     * Server cell structures for the login form. Each holds a "CELLS" list that feeds the adapter
     * and an "R" map from required field ids to display names, which the submit methods check.
     */
    private HashMap<String, Object> loginCells;
    /**
     * Same shape as loginCells. This one also holds the cell keyed cd_Agent, which pickedValue
     * fills and pickAgent blanks.
     */
    private HashMap<String, Object> registrationCells;
    /**
     * Agent map last passed to pickedValue. createNewAccount posts its cd_Agent, and pickAgent
     * resets it to null before opening the picker.
     */
    private HashMap<String, Object> selectedAgent;
    /**
     * Agents returned by loadActiveAgents. pickAgent opens the picker only when this list is
     * non-empty.
     */
    private ArrayList<HashMap<String, Object>> agents;
    /**
     * Filled only by setSelectedAgent. When present it takes priority over the previous branding
     * in both fetch callbacks.
     */
    private HashMap<String, Object> tempAgent; // keeps track of a selected agent across saved instance state
    /**
     * Value 0 shows the registration cells and any other value shows the login cells. onAttach
     * resets it to 0, and toggleAccountType sets it from a cell's "VI" value.
     */
    private int selectedAccountType;

    /**
     * Set to true only after a successful registration or login completes. done() then removes the
     * fragment and reports loginSuccess instead of loginCancel.
     */
    private boolean fireCallback;

    /**
     * Sets no arguments, so onAttach enables the listener.
     */
    public static PAAccountLoginFragment newInstance()
    {
        return new PAAccountLoginFragment();
    }

    /**
     * Passing false keeps mListener null. done() then removes the fragment itself and logs a
     * warning instead of calling a listener.
     */
    public static PAAccountLoginFragment newInstance(boolean mListenerEnabled)
    {
        PAAccountLoginFragment fragment = new PAAccountLoginFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_MLISTENER_ENABLED, mListenerEnabled);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Interface the host activity implements. loginSuccess follows a completed sign-in, and
     * loginCancel follows done() without one.
     */
    public interface OnFragmentInteractionListener
    {
        void loginSuccess();
        void loginCancel();
    }

    /* =============================================================================================
     * LIFECYCLE METHODS
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // State is restored here, after onAttach reset the defaults and before onResume decides
        // whether to refetch. Restored values therefore override those defaults.
        mView = inflater.inflate(R.layout.fragment_pa_account_login, container, false);
        restoreSavedInstanceState(savedInstanceState);
        return mView;
    }

    /**
     * Only a generated key and the two primitive fields go into the Bundle. The maps and the agent
     * list are written through InstanceStateHelper under that key, and fields that are null are
     * not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // This key is the only link from the Bundle to the stored maps, and
        // restoreSavedInstanceState reads it back.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        outState.putString("INSTANCE_STATE_KEY", instanceStateKey);
        if (loginCells != null)
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "loginCells", loginCells);
        if (registrationCells != null)
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "registrationCells", registrationCells);
        if (selectedAgent != null)
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "selectedAgent", selectedAgent);
        if (agents != null)
            InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "agents", agents);
        outState.putInt("selectedAccountType", selectedAccountType);
        outState.putBoolean("fireCallback", fireCallback);
        if (tempAgent != null)
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "tempAgent", tempAgent);
        outState.putInt("selectedAccountType", selectedAccountType);
    }

    /**
     * Reads the listener flag and defaults to true when there are no arguments. A host that does
     * not implement the interface is only logged, so the fragment still works, but done() then
     * takes its no-listener branch.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (getArguments() != null)
            mListenerEnabled = getArguments().getBoolean(ARG_MLISTENER_ENABLED);
        else
            mListenerEnabled = true;

        if (mListenerEnabled)
        {
            try
            {
                mListener = (OnFragmentInteractionListener) context;
            }
            catch (ClassCastException exc)
            {
                // Don't throw RuntimeException
                VPLog.w(_TAG, context.toString() + " doesn't implement OnFragmentInteractionListener");
            }
        }

        // These resets run before onCreateView, so values restored from a saved state replace
        // them.
        fireCallback = false;
        selectedAccountType = 0;
    }

    /**
     * Refetches when any one of the three collections is null or empty. For example, restored
     * agents with an empty loginCells still trigger both requests. When all three are present it
     * only rebinds them to the list.
     */
    @Override
    public void onResume()
    {
        VPLog.d(_TAG, "--- Start onResume ---");

        super.onResume();

        if (loginCells == null || loginCells.size() <= 0 ||
                registrationCells == null || registrationCells.size() <= 0 ||
                agents == null || agents.size() <= 0)
        {
            // The two requests run independently. The cells reply draws the list, and the agents
            // reply may apply the previously branded agent through pickedValue.
            getVOWLoginCells();
            loadActiveAgents();
        }
        else
        {
            reloadData();
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // After detach, done() takes the no-listener branch.
        mListener = null;
    }

    /**
     * Reads the stored maps once and then deletes them from InstanceStateHelper. It also drops the
     * key from the Bundle, so the same data is not restored a second time.
     */
    private void restoreSavedInstanceState(Bundle savedInstanceState)
    {
        VPLog.d(_TAG, "--- Start restoreSavedInstanceState ---");

        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("INSTANCE_STATE_KEY"))
            {
                String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
                loginCells = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "loginCells");
                registrationCells = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "registrationCells");
                selectedAgent = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "selectedAgent");
                agents = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "agents");
                tempAgent = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "tempAgent");
                // Deleting right after reading stops the helper's store from keeping every saved
                // copy.
                InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
                savedInstanceState.remove("INSTANCE_STATE_KEY");
            }
            // The primitives are read straight from the Bundle because onSaveInstanceState put
            // them there directly.
            if (savedInstanceState.containsKey("selectedAccountType"))
            {
                selectedAccountType = savedInstanceState.getInt("selectedAccountType");
                VPLog.d(_TAG, "selectedAccountType restored from savedInstanceState");
            }
            if (savedInstanceState.containsKey("fireCallback"))
            {
                fireCallback = savedInstanceState.getBoolean("fireCallback");
                VPLog.d(_TAG, "fireCallback restored from savedInstanceState");
            }
            if (savedInstanceState.containsKey("selectedAccountType"))
                selectedAccountType = savedInstanceState.getInt("selectedAccountType");
        }
    }


    /* =============================================================================================
     * CUSTOM METHODS
     */

    private void getVOWLoginCells()
    {
        // Builds the query from the preset agent's cd_Agent, which is empty when none is set, and
        // from whether a promo agent is stored. For example, tempAgent cd_Agent "42" with no promo
        // agent gives "account/getVOWLoginCells?cd_Agent=42&isPromo=no".
        VPLog.d(_TAG, "--- Start getVOWLoginCells ---");

        String cdAgent = "";
        if (tempAgent != null && StringHelper.isStringValid(tempAgent.get("cd_Agent")))
        {
            cdAgent = StringHelper.strSafe(tempAgent.get("cd_Agent"));
        }

        // A successful registration or login clears this preference file, so later fetches send
        // isPromo=no.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("PROMO_AGENT_CREDS", Context.MODE_PRIVATE);
        String promoAgent = sharedPreferences.getString("cd_Agent", "");

        String apiMethod = "account/getVOWLoginCells?cd_Agent=" + cdAgent + "&isPromo=" + (promoAgent.length() > 0 ? "yes" : "no");
        // Goes to the agent API base URL, unlike the account POSTs, which pass only the method
        // path.
        VPPublicApiClient.getInstance().get(getActivity(), AppDefaults.getInstance().getVpAgentAPIBaseURLString() + apiMethod, null, null, new VPCallback() {
            @Override
            public void onPostExecute(Object result)
            {
                // The reply can arrive after the fragment is removed. Without this check,
                // getActivity and mView would no longer belong to a live screen.
                if (isAdded())
                {
                    // A null or unsuccessful result leaves the cells unchanged, so the next
                    // onResume fetches them again.
                    HashMap<String, Object> restResult = (HashMap<String, Object>) result;
                    if (restResult != null && HashMapHelper.getBoolean(restResult, "IS_SUCCESSFUL"))
                    {
                        // The JSON reply is converted to nested HashMaps so the cells can be read
                        // and edited through HashMapHelper.
                        HashMap<String, Object> responseJson = JsonHelper.jsonObjectToHashMap((JSONObject) restResult.get("RESPONSE_JSON"));
                        loginCells = (HashMap<String, Object>) responseJson.get("LOGINCELLS");
                        registrationCells = (HashMap<String, Object>) responseJson.get("REGISTRATIONCELLS");
                        // An agent chosen before the cells arrived (set, or picked from the previous
                        // branding) is applied now, so its cd_Agent cell gets filled. pickedValue
                        // ends with reloadData, so each branch redraws the list exactly once.
                        if (tempAgent != null && tempAgent.size() > 0)
                            pickedValue(tempAgent);
                        else if (selectedAgent != null && selectedAgent.size() > 0)
                            pickedValue(selectedAgent);
                        else
                            reloadData();
                    }
                }
            }
        });
    }

    /**
     * Fetches the active agents. When no agent was preset, it applies the agent whose A_CD_AGENT
     * equals the previously branded agent code.
     */
    private void loadActiveAgents()
    {
        VPLog.d(_TAG, "--- Start loadActiveAgents ---");

        String apiMethod = "connect/loadActiveAgents";
        VPPublicApiClient.getInstance().get(getActivity(), AppDefaults.getInstance().getVpAgentAPIBaseURLString() + apiMethod, null, null, new VPCallback() {
            @Override
            public void onPostExecute(Object result)
            {
                if (isAdded())
                {
                    HashMap<String, Object> restResult = (HashMap<String, Object>) result;
                    // There is no isAdded-only early exit here. The list is stored only when the
                    // flag is true.
                    if (HashMapHelper.getBoolean(restResult, "IS_SUCCESSFUL"))
                    {
                        HashMap<String, Object> responseJson = JsonHelper.jsonObjectToHashMap((JSONObject) restResult.get("RESPONSE_JSON"));
                        agents = HashMapHelper.getArrayList(responseJson, "agents");
                        // A preset tempAgent wins, because getVOWLoginCells applies it once the
                        // cells arrive.
                        if (tempAgent == null || tempAgent.size() == 0)
                        {
                            String prevCdAgent = AccountHelper.getInstance().readPreviousBranding(getActivity());
                            if (StringHelper.isStringValid(prevCdAgent))
                            {
                                for (HashMap<String, Object> ag : agents)
                                {
                                    // Every matching agent is passed to pickedValue, so if several
                                    // share the code, the last one stays selected.
                                    if (HashMapHelper.getString(ag, "A_CD_AGENT").equals(prevCdAgent))
                                    {
                                        pickedValue(ag);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * @param agent - Agent whose A_CD_AGENT is used as cd_Agent when doing getVOWLoginCells
     */
    public void setSelectedAgent(HashMap<String, Object> agent)
    {
        // Public so the host can preset an agent before the cells are fetched. The caller's map is
        // kept by reference and gains a cd_Agent entry, so the argument must not be null.
        VPLog.d(_TAG, "--- Start setSelectedAgent ---");
        tempAgent = agent;
        // need to key cd_Agent because of getVOWLoginCells
        tempAgent.put("cd_Agent", tempAgent.get("A_CD_AGENT"));
    }

    /**
     * Implementation for VPTablePickerFragment.OnFragmentInteractionListener. This is how we trap the raw data
     * from VPTablePickerFragment and display it in a cell.
     *
     * @param rawData - The HashMap of data that the user selected
     */
    @Override
    public void pickedValue(HashMap<String, Object> rawData)
    {
        // Also called from the agents callback. It stores the map, logs an analytics event with
        // the agent's full name, and writes the agent code into "V1" and the name into "V" of the
        // registration cell keyed cd_Agent. It then redraws.
        VPLog.d(_TAG, "--- Start pickedValue ---");

        // Kept by reference, so createNewAccount later posts this map's cd_Agent value.
        selectedAgent = rawData;
        String cdAgent = HashMapHelper.getString(selectedAgent, "cd_Agent");
        String agentName = HashMapHelper.getString(selectedAgent, "A_FULLNAME");
        ((UniversalActivity) getActivity()).gaTrackEvent("Selected Agent", StringHelper.strSafe(agentName));
        // Only the registration cells are searched. The login form is left unchanged.
        ArrayList<HashMap<String, Object>> sections = HashMapHelper.getArrayList(registrationCells, "CELLS");
        int idx = VPUtil.indexOfCellKey(sections, "cd_Agent");
        VPLog.d(_TAG, "cd_Agent cell found at index: " + idx);
        if (idx > -1)
        {
            HashMap<String, Object> selectedCell = sections.get(idx);
            // The cell map is edited in place inside registrationCells. The values therefore show
            // in the adapter's list and are carried into the saved state.
            selectedCell.put("V1", cdAgent);
            selectedCell.put("V", agentName);
        }
        else
        {
            VPLog.w(_TAG, "idx is -1");
        }

        // The list is redrawn even when no cd_Agent cell was found.
        reloadData();
    }

    /**
     * Binds the current form to the cell_list RecyclerView. The first call creates a CellAdapter
     * with this fragment as its handler, and later calls swap the list through setObjects.
     * selectedAccountType decides the list: for example, 0 uses registrationCells "CELLS" and 1
     * uses loginCells "CELLS".
     */
    private void reloadData()
    {
        VPLog.d(_TAG, "--- Start reloadData ---");

        RecyclerView aRecyclerView = (RecyclerView) mView.findViewById(R.id.cell_list);
        aRecyclerView.setHasFixedSize(true);
        // A new LinearLayoutManager is set on every call.
        aRecyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));

        // The adapter lives on the RecyclerView. It persists across calls while this view exists,
        // and a newly inflated view starts without one.
        CellAdapter aCellAdapter = (CellAdapter) aRecyclerView.getAdapter();

        if (aCellAdapter == null)
        {
            if (selectedAccountType == 0)
            {
                VPLog.d(_TAG, "Using registrationCells");
                aCellAdapter = new CellAdapter(this.getActivity(), this, HashMapHelper.getArrayList(registrationCells, "CELLS"));
            }
            else
            {
                VPLog.d(_TAG, "Using loginCells");
                aCellAdapter = new CellAdapter(this.getActivity(), this, HashMapHelper.getArrayList(loginCells, "CELLS"));
            }
            aRecyclerView.setAdapter(aCellAdapter);
        }
        else
        {
            if (selectedAccountType == 0)
            {
                VPLog.d(_TAG, "Using registrationCells");
                aCellAdapter.setObjects(HashMapHelper.getArrayList(registrationCells, "CELLS"));
            }
            else
            {
                VPLog.d(_TAG, "Using loginCells");
                aCellAdapter.setObjects(HashMapHelper.getArrayList(loginCells, "CELLS"));
            }
        }

        // Runs on both paths, including right after the adapter is created.
        aCellAdapter.notifyDataSetChanged();
    }

    /**
     * Gathers the registration form values and checks them against the "R" map, stopping at the
     * first blank field. It then sets cd_Agent and posts only when every required value is
     * present.
     */
    private void createNewAccount()
    {
        VPLog.d(_TAG, "--- Start createNewAccount ---");

        ArrayList<HashMap<String, Object>> cellStructures = new ArrayList<>();
        cellStructures.add(registrationCells);
        HashMap<String, Object> postBackArgs = VPUtil.grabPostBackArgumentsFromSections(cellStructures, null);

        boolean pass = true;
        // check for required values
        HashMap<String, Object> reqCells = HashMapHelper.getHashMap(registrationCells, "R");
        // The order of HashMap keys is unspecified, so which missing field is reported first is
        // not fixed.
        if (reqCells != null && reqCells.size() > 0)
        {
            String pbVal;
            for (String reqId : reqCells.keySet())
            {
                pbVal = HashMapHelper.getString(postBackArgs, reqId);
                if (!StringHelper.isStringValid(pbVal))
                {
                    // For example, with R = {CE_EMAIL: "Email"} and a blank CE_EMAIL value, this
                    // shows "Email is required".
                    String reqName = HashMapHelper.getString(reqCells, reqId);
                    ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), reqName + " is required");
                    pass = false;
                    break;
                }
            }
        }
        VPLog.d(_TAG, "pass: " + pass);

        // key cd_Agent from the selected agent, or from the previous branding if none was selected
        if (selectedAgent != null && selectedAgent.size() > 0)
        {
            // The selected agent's code is used first, and the previous branding is used when no
            // agent is selected. pickAgent clears selectedAgent, so backing out of the picker
            // falls back to the branding.
            postBackArgs.put("cd_Agent", HashMapHelper.getString(selectedAgent, "cd_Agent"));
        }
        else
        {
            postBackArgs.put("cd_Agent", AccountHelper.checkForPreviousBranding(getActivity()));
        }

        if (pass)
        {
            String apiMethod = "account/createNewAccount";
            // The progress-bar view is passed so the client can show request progress in it.
            VPPublicApiClient.getInstance().post(getActivity(), apiMethod, postBackArgs, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                @Override
                public void onPostExecute(Object result)
                {
                    if (isAdded())
                    {
                        HashMap<String, Object> restResult = (HashMap<String, Object>) result;
                        if (HashMapHelper.getBoolean(restResult, "IS_SUCCESSFUL"))
                        {
                            // Declared final because the message-dismiss callbacks below read it.
                            final HashMap<String, Object> responseJson = JsonHelper.jsonObjectToHashMap((JSONObject) restResult.get("RESPONSE_JSON"));
                            final String message = HashMapHelper.getString(responseJson, "message");
                            // A non-empty message is shown instead of finishing sign-in.
                            // Credentials are saved only on the empty-message path.
                            if (StringHelper.isStringValid(message))
                            {
                                ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), message, new VPCallback() {
                                    @Override
                                    public void onPostExecute(Object result)
                                    {
                                        // The message callback fires after the message is
                                        // dismissed, when the fragment may already be gone.
                                        if (isAdded() && message.indexOf("Please login") != -1)
                                        {
                                            // select existing account cell
                                            HashMap<String, Object> cellStruct = new HashMap<>();
                                            // A "VI" of "1" makes toggleAccountType pick a
                                            // non-zero type, so the login cells are shown.
                                            cellStruct.put("VI", "1");
                                            toggleAccountType(cellStruct);
                                        }
                                    }
                                });
                            }
                            else
                            {
                                ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "An account has been created for " +
                                        HashMapHelper.getString(postBackArgs, "CC_FIRSTNAME") + " " + HashMapHelper.getString(postBackArgs, "CC_LASTNAME"), new VPCallback() {
                                    @Override
                                    public void onPostExecute(Object result)
                                    {
                                        // As in the login path, the fragment may be gone by the
                                        // time the message is dismissed.
                                        if (!isAdded())
                                            return;
                                        // These values come from the server reply, not from the
                                        // form, so they are what gets stored.
                                        String cdContact = HashMapHelper.getString(responseJson, "cd_Contact");
                                        String hashedPass = HashMapHelper.getString(responseJson, "hashedPass");
                                        String email = HashMapHelper.getString(responseJson, "email");
                                        String cdAgent = HashMapHelper.getString(responseJson, "cd_Agent");
                                        String agentPhoto = HashMapHelper.getString(responseJson, "agentPhoto");

                                        // The client id is set first, so the tracker below reads
                                        // the new id back from DataManager.
                                        DataManager.getInstance().setClientId(cdContact);

                                        if (AppDefaults.getInstance().usesAppsFlyerTracking())
                                        {
                                            AppsFlyerLib.getInstance().setCustomerUserId(DataManager.getInstance().getClientId());
                                            AppsFlyerLib.getInstance().trackEvent(getContext(),
                                                    "registration", new HashMap<String, Object>());
                                        }
                                        // Event code 1 marks a registration, and
                                        // loginExistingAccount sends 2. The auth data is forwarded
                                        // only when the reply contains it.
                                        if (AppDefaults.getInstance().usesLeadBoosterTracking() && getContext() != null &&
                                                    responseJson.containsKey("LEADBOOSTER_AUTH_DATA"))
                                        {
                                            Intent eventIntent = new Intent(getString(R.string.leadbooster_broadcast_event));
                                            eventIntent.putExtra("EXTRA_LEADBOOSTER_EVENT", 1);
                                            eventIntent.putExtra("EXTRA_LEADBOOSTER_AUTH_DATA", HashMapHelper.getHashMap(responseJson, "LEADBOOSTER_AUTH_DATA"));
                                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(eventIntent);
                                        }
                                        // Branding is applied only when the returned agent code's
                                        // integer value is positive.
                                        if (StringHelper.intValue(cdAgent) > 0)
                                        {
                                            AgentBranding.getInstance().applyBranding(cdAgent, agentPhoto);
                                        }

                                        // These five reply values are what KeystoreUserPass saves
                                        // for later sign-ins.
                                        HashMap<String, Object> userpass = new HashMap<>();
                                        userpass.put("email", email);
                                        userpass.put("hashedPass", hashedPass);
                                        userpass.put("cd_Contact", cdContact);
                                        userpass.put("cd_Agent", cdAgent);
                                        userpass.put("agentPhoto", agentPhoto);
                                        KeystoreUserPass.getInstance().save(getActivity(), userpass);

                                        // clear the temporary promo agent values
                                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("PROMO_AGENT_CREDS", Context.MODE_PRIVATE).edit();
                                        // apply() writes in the background. The cleared values are
                                        // still visible at once to later reads of the same
                                        // preferences.
                                        editor.clear();
                                        editor.apply();

                                        // announce that the account needs validation
                                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACCOUNT_VALIDATION_NOTIFICATION"));

                                        // Fetching the token is asynchronous, and the steps below
                                        // do not wait for it. The token is posted only if a
                                        // non-empty token is stored after the update.
                                        FirebaseInstanceId.getInstance().getInstanceId()
                                                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                                    @Override
                                                    public void onSuccess(InstanceIdResult instanceIdResult) {
                                                        AccountHelper.getInstance().updateNotificationToken(getContext(), instanceIdResult.getToken());
                                                        if (AccountHelper.getInstance().fetchNotificationToken(getActivity()).length() > 0)
                                                        {
                                                            AccountHelper.getInstance().postNotificationToken(getActivity());
                                                        }
                                                    }
                                                });

                                        // set the flag so the done() will fire success
                                        fireCallback = true;

                                        // move local favorites and searches to the api services now that they are logged in
                                        AccountHelper.getInstance().upgradeFavoritesAndSearches(getActivity(), mView.findViewById(R.id.fragment_progress_bar));

                                        // Runs after the upgrade call and before done(), which may
                                        // remove this fragment.
                                        AccountHelper.getInstance().checkForPreviousBranding(getActivity());

                                        // remove this fragment and notify the listener
                                        done(null);
                                    }
                                });
                            }
                        }
                        else
                        {
                            // Shows the response code so the user sees which request status
                            // failed.
                            DialogHelper.showAlert(getActivity(), "Unexpected Error - " + HashMapHelper.getInt(restResult, "RESPONSE_CODE"), null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Same validation as createNewAccount, but against loginCells. cd_Agent always comes from the
     * previous branding and is added only after validation passes. An unsuccessful reply shows
     * nothing here.
     */
    private void loginExistingAccount()
    {
        VPLog.d(_TAG, "--- Start loginExistingAccount ---");

        ArrayList<HashMap<String, Object>> cellStructures = new ArrayList<>();
        cellStructures.add(loginCells);
        HashMap<String, Object> postBackArgs = VPUtil.grabPostBackArgumentsFromSections(cellStructures, null);

        boolean pass = true;
        // check for required values
        HashMap<String, Object> reqCells = HashMapHelper.getHashMap(loginCells, "R");
        if (reqCells != null && reqCells.size() > 0)
        {
            String pbVal;
            for (String reqId : reqCells.keySet())
            {
                // Logs each required id and its entered value before checking it.
                VPLog.d(_TAG, reqId + " is required");
                pbVal = HashMapHelper.getString(postBackArgs, reqId);
                VPLog.d(_TAG, reqId + "=" + pbVal);
                if (!StringHelper.isStringValid(pbVal))
                {
                    String reqName = HashMapHelper.getString(reqCells, reqId);
                    ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), reqName + " is required");
                    pass = false;
                    break;
                }
            }
        }

        if (pass)
        {
            // Here the code is taken from the branding helper, not from a picked agent.
            postBackArgs.put("cd_Agent", AccountHelper.getInstance().checkForPreviousBranding(getActivity()));

            String apiMethod = "account/authenticateExistingAccount";
            VPPublicApiClient.getInstance().post(getActivity(), apiMethod, postBackArgs, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                @Override
                public void onPostExecute(Object result)
                {
                    if (isAdded())
                    {
                        HashMap<String, Object> restResult = (HashMap<String, Object>) result;
                        if (HashMapHelper.getBoolean(restResult, "IS_SUCCESSFUL"))
                        {
                            final HashMap<String, Object> responseJson = JsonHelper.jsonObjectToHashMap((JSONObject) restResult.get("RESPONSE_JSON"));
                            String message = HashMapHelper.getString(responseJson, "message");
                            // The message is shown without a dismiss callback, so the user stays
                            // on the login form.
                            if (StringHelper.isStringValid(message))
                            {
                                ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), message);
                            }
                            else
                            {
                                ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar),
                                        HashMapHelper.getString(responseJson, "CC_FIRSTNAME") + " " +
                                        HashMapHelper.getString(responseJson, "CC_LASTNAME") + " " + "is logged in.", new VPCallback() {
                                    @Override
                                    public void onPostExecute(Object result)
                                    {
                                        // The dismiss callback can fire after the fragment is
                                        // gone, so every step below is skipped in that case.
                                        if (isAdded())
                                        {
                                            String cdContact = HashMapHelper.getString(responseJson, "cd_Contact");
                                            String hashedPass = HashMapHelper.getString(responseJson, "hashedPass");
                                            String email = HashMapHelper.getString(responseJson, "email");
                                            String cdAgent = HashMapHelper.getString(responseJson, "cd_Agent");
                                            String agentPhoto = HashMapHelper.getString(responseJson, "agentPhoto");

                                            DataManager.getInstance().setClientId(cdContact);

                                            if (AppDefaults.getInstance().usesAppsFlyerTracking())
                                            {
                                                AppsFlyerLib.getInstance().setCustomerUserId(DataManager.getInstance().getClientId());
                                                AppsFlyerLib.getInstance().trackEvent(getContext(),
                                                        "login", new HashMap<String, Object>());
                                            }
                                            if (AppDefaults.getInstance().usesLeadBoosterTracking() && getContext() != null &&
                                                    responseJson.containsKey("LEADBOOSTER_AUTH_DATA"))
                                            {
                                                Intent eventIntent = new Intent(getString(R.string.leadbooster_broadcast_event));
                                                // Event code 2 marks a login, while registration
                                                // sends 1.
                                                eventIntent.putExtra("EXTRA_LEADBOOSTER_EVENT", 2);
                                                eventIntent.putExtra("EXTRA_LEADBOOSTER_AUTH_DATA", HashMapHelper.getHashMap(responseJson, "LEADBOOSTER_AUTH_DATA"));
                                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(eventIntent);
                                            }
                                            // Unlike registration, this also reloads the toolbar
                                            // so the new branding shows at once.
                                            if (StringHelper.intValue(cdAgent) > 0 && StringHelper.isStringValid(cdAgent))
                                            {
                                                AgentBranding.getInstance().applyBranding(cdAgent, agentPhoto);
                                                ((UniversalActivity) getActivity()).reloadToolbarItems();
                                            }

                                            HashMap<String, Object> userpass = new HashMap<>();
                                            userpass.put("email", email);
                                            userpass.put("hashedPass", hashedPass);
                                            userpass.put("cd_Contact", cdContact);
                                            userpass.put("cd_Agent", cdAgent);
                                            userpass.put("agentPhoto", agentPhoto);
                                            KeystoreUserPass.getInstance().save(getActivity(), userpass);

                                            // clear the temporary promo agent values
                                            SharedPreferences.Editor editor = getActivity().getSharedPreferences("PROMO_AGENT_CREDS", Context.MODE_PRIVATE).edit();
                                            editor.clear();
                                            editor.apply();

                                            // announce that the account needs validation
                                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACCOUNT_VALIDATION_NOTIFICATION"));

                                            // Same token flow as registration. It runs alongside
                                            // the steps below and does not block done().
                                            FirebaseInstanceId.getInstance().getInstanceId()
                                                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                                        @Override
                                                        public void onSuccess(InstanceIdResult instanceIdResult) {
                                                            AccountHelper.getInstance().updateNotificationToken(getContext(), instanceIdResult.getToken());
                                                            if (AccountHelper.getInstance().fetchNotificationToken(getActivity()).length() > 0)
                                                            {
                                                                AccountHelper.getInstance().postNotificationToken(getActivity());
                                                            }
                                                        }
                                                    });

                                            // set the flag so the done() will fire success
                                            fireCallback = true;

                                            // move local favorites and searches to the api services now that they are logged in
                                            AccountHelper.getInstance().upgradeFavoritesAndSearches(getActivity(), mView.findViewById(R.id.fragment_progress_bar));

                                            AccountHelper.getInstance().checkForPreviousBranding(getActivity());

                                            // remove this fragment and notify the listener
                                            done(null);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }


    /* =============================================================================================
     * CALLBACK METHODS
     */

    public void toggleAccountType(HashMap<String, Object> cellStruct)
    {
        // Called for a cell tap or from the registration message callback. It reads "VI" as an int
        // and records "New" for 0 or "Existing" otherwise, then redraws so the adapter swaps
        // lists.
        VPLog.d(_TAG, "--- Start toggleAccountType ---");
        selectedAccountType = HashMapHelper.getInt(cellStruct, "VI");
        VPLog.d(_TAG, "selectedAccountType: " + selectedAccountType);
        ((UniversalActivity) getActivity()).gaTrackEvent("Toggle Account Type", (selectedAccountType == 0 ? "New" : "Existing"));
        reloadData();
    }

    /**
     * Hides the keyboard and refreshes the toolbar, then takes one of three branches. With a
     * listener and a completed sign-in, it removes itself with a slide-down animation and reports
     * success. With a listener only, it reports a cancel and leaves removal to the host. With no
     * listener, it removes itself.
     */
    public void done(HashMap<String, Object> cellStruct)
    {
        VPLog.d(_TAG, "--- Start done ---");
        KeyboardHelper.hide(getActivity());
        ((UniversalActivity) getActivity()).gaTrackEvent("Done Button Tap", "Done Button");
        ((UniversalActivity) getActivity()).setToolbarItems(((UniversalActivity) getActivity()).getToolbarItems());
        if (mListener != null && fireCallback)
        {
            // commit() only schedules the removal, so loginSuccess runs before the fragment is
            // actually gone.
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(0, R.anim.slide_down_to_bottom)
                    .remove(this).commit();
            mListener.loginSuccess();
        }
        else if (mListener != null)
        {
            // The fragment is not removed on this path.
            mListener.loginCancel();
        }
        else
        {
            VPLog.w(_TAG, "mListener is null");
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(0, R.anim.slide_down_to_bottom)
                    .remove(this).commit();
        }
    }

    /**
     * Does nothing until agents have loaded. It clears the current choice and blanks the cd_Agent
     * cell, then adds a VPTablePickerFragment that lists the agents by A_FULLNAME. This class
     * implements that picker's listener through pickedValue.
     */
    public void pickAgent(HashMap<String, Object> cellObject)
    {
        VPLog.d(_TAG, "--- Start pickAgent ---");
        KeyboardHelper.hide(getActivity());
        if (agents != null && agents.size() > 0)
        {
            // Clearing here means that backing out of the picker without choosing leaves
            // createNewAccount to use the previous branding.
            selectedAgent = null;
            ArrayList<HashMap<String, Object>> sections = HashMapHelper.getArrayList(registrationCells, "CELLS");
            HashMap<String, Object> agentCell = sections.get(VPUtil.indexOfCellKey(sections, "cd_Agent"));
            agentCell.put("V1", "");
            agentCell.put("V", "");
            // add() rather than replace() keeps this fragment underneath. The back-stack entry
            // lets the back button dismiss the picker.
            this.getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_up_from_bottom, R.anim.do_nothing)
                    .add(R.id.fragment_paaccount_login_main_container, VPTablePickerFragment.newInstance(agents, "A_FULLNAME"), VPTablePickerFragment.class.getName())
                    .addToBackStack(null)
                    .commit();
        }
    }

    public void loginClicked(HashMap<String, Object> cellObject)
    {
        VPLog.d(_TAG, "--- Start loginClicked ---");
        KeyboardHelper.hide(getActivity());
        // Matches reloadData's rule: 0 means the registration form is shown.
        if (selectedAccountType == 0) // new account
        {
            ((UniversalActivity) getActivity()).gaTrackEvent("Sign In Button Tap", "New");
            createNewAccount();
        }
        else // existing account
        {
            ((UniversalActivity) getActivity()).gaTrackEvent("Sign In Button Tap", "Existing");
            loginExistingAccount();
        }
    }

    /**
     * Reads CE_EMAIL from the login form and asks the server to resend the password. It shows the
     * reply's "msg" on success or the response code on failure. A blank email shows a prompt and
     * sends no request.
     */
    public void passwordReminderClicked(HashMap<String, Object> cellObject)
    {
        VPLog.d(_TAG, "--- Start passwordReminderClicked ---");
        KeyboardHelper.hide(getActivity());
        ((UniversalActivity) getActivity()).gaTrackEvent("Send Password Tap", "Send Password");
        ArrayList<HashMap<String, Object>> cellStructures = new ArrayList<>();
        cellStructures.add(loginCells);
        HashMap<String, Object> postBackArgs = VPUtil.grabPostBackArgumentsFromSections(cellStructures, null);
        String email = HashMapHelper.getString(postBackArgs, "CE_EMAIL");
        if (StringHelper.isStringValid(email))
        {
            String apiMethod = "account/resendPassword?CE_EMAIL=" + Uri.encode(email);
            VPPublicApiClient.getInstance().get(getActivity(), apiMethod, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                @Override
                public void onPostExecute(Object result)
                {
                    // A reply that arrives after the fragment has been detached is dropped.
                    if (!isAdded())
                        return;
                    HashMap<String, Object> restResult = (HashMap<String, Object>) result;
                    if (HashMapHelper.getBoolean(restResult, "IS_SUCCESSFUL"))
                    {
                        HashMap<String, Object> responseJson = JsonHelper.jsonObjectToHashMap((JSONObject) restResult.get("RESPONSE_JSON"));
                        ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), HashMapHelper.getString(responseJson, "msg"));
                    }
                    else
                    {
                        ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "Unexpected Error - " + HashMapHelper.getString(restResult, "RESPONSE_CODE"));
                    }
                }
            });
        }
        else
        {
            ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "You must enter your email to receive your password.");
        }
    }

    /**
     * Opens the cell's "TU" value in a browser chooser. Any exception while parsing or launching
     * is logged rather than thrown.
     */
    public void launchResetPassword(HashMap<String, Object> cellStruct)
    {
        VPLog.d(_TAG, "--- Start launchResetPassword ---");
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(HashMapHelper.getString(cellStruct, "TU")));
            startActivity(Intent.createChooser(intent, "Choose Browser..."));
        }
        catch (Exception exc)
        {
            VPLog.e(_TAG, "Could not launch reset password url " + HashMapHelper.getString(cellStruct, "TU") + ": " + exc.toString());
        }
    }

}
