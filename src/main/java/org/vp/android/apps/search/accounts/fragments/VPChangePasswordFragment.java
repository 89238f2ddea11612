/*
 * Loads a password-change form from the server, shows it as a list of cells, and submits it. With
 * a reset token the fragment works in token mode: the fetch and the submit both send the token and
 * the optional mode. Without a token it uses the stored client id and the plain update endpoint.
 * onCreateView either restores the cells saved by onSaveInstanceState or fetches them, and
 * reloadData binds them to a RecyclerView through CellAdapter. changePassword checks that the two
 * entered passwords match, posts them, and on success stores the new hashed password and leaves
 * through done.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.helpers.VPUtil;

//
// Fragment - Change Password
//

public class VPChangePasswordFragment extends Fragment {

    private static final String _TAG = VPChangePasswordFragment.class.getName(); // Class Name
    /**
     * Bundle keys for the reset token and the optional mode; both are sent to the server only when
     * they are valid strings.
     */
    private static final String ARG_PW_RESET_TOKEN = "ARG_PW_RESET_TOKEN";
    private static final String ARG_MODE = "ARG_MODE";

    private HashMap<String, Object> passwordCells;
    private String pwResetToken;
    private String mode;
    private View mView;
    private OnFragmentInteractionListener mListener;

    public VPChangePasswordFragment() { // Constructor
    }

    /**
     * Creates the fragment with no arguments, so pwResetToken stays null and every request uses
     * the plain, non-token path.
     */
    public static VPChangePasswordFragment newInstance() {
        VPChangePasswordFragment fragment = new VPChangePasswordFragment();
        return fragment;
    }

    public static VPChangePasswordFragment newInstance(String pwResetToken, String mode) {
        VPChangePasswordFragment fragment = new VPChangePasswordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PW_RESET_TOKEN, pwResetToken);
        args.putString(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) { // Life-Cycle - First To Run
        VPLog.d(_TAG, "--- Start onCreate ---");
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            pwResetToken = getArguments().getString(ARG_PW_RESET_TOKEN);
            mode = getArguments().getString(ARG_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { // Life-Cycle - Second To Run
        mView = inflater.inflate(R.layout.fragment_vp_change_password, container, false);

        final Button cancelButton = (Button) mView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VPChangePasswordFragment.this.done();
            }
        });

        //-- check for InstanceState --//
        if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
            // The cells live in storage managed by InstanceStateHelper, under a key kept in the
            // bundle. They are read back, the stored entry is deleted, and the key is removed so
            // the same entry is not looked up again.
            String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
            passwordCells = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "passwordCells");

            InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey); // once data is restored, delete it
            savedInstanceState.remove("INSTANCE_STATE_KEY");

            // A save made while the first fetch was pending stored no cells, so they are fetched.
            if (passwordCells.size() > 0)
                reloadData();
            else
                fetchPasswordCells();
        } else {
            fetchPasswordCells();
        }

        return mView;
    }

    /**
     * Forwards a Uri to the host activity's listener, if any; the plain-mode success path calls it
     * with null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A new key is generated and put in the bundle on every save, even when there are no cells
        // yet to write under it.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        outState.putString("INSTANCE_STATE_KEY", instanceStateKey);

        if (passwordCells != null)
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "passwordCells", passwordCells);
    }

    @Override
    public void onPause() {
        // Pending requests are cleared on pause, which covers the cell fetch and the password
        // update started by this fragment.
        super.onPause();

        // Cancel/Clear Pending Requests
        VPPublicApiClient.getInstance().clearRequestMap();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            VPLog.w(_TAG, context.toString() + " doesn't implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Wraps passwordCells as a single section and lets VPUtil pull the values to post from it. If
     * CC_PASSWORD and CC_PASSWORD2 differ, for example "abc" and "abd", a message is flashed and
     * the method returns without sending any request.
     */
    public void changePassword(HashMap<String, Object> additionalParams) {
        VPLog.d(_TAG, "--- Start changePassword --");
        ArrayList<HashMap<String, Object>> sections = new ArrayList<>();
        sections.add(passwordCells);
        HashMap<String, Object> postBackArguments = VPUtil.grabPostBackArgumentsFromSections(sections, null);

        String password1 = HashMapHelper.getString(postBackArguments, "CC_PASSWORD");
        String password2 = HashMapHelper.getString(postBackArguments, "CC_PASSWORD2");
        if (!password1.equals(password2)) {
            ((UniversalActivity) this.getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "Passwords do not match. Please re-enter.");
            return;
        }

        // The keyboard is hidden only after the passwords match, just before a request is sent.
        KeyboardHelper.hide(getActivity());
        if (StringHelper.isStringValid(pwResetToken)) {
            // pwResetToken exists, use the token endpoint.

            //-- add the necessary params --//
            postBackArguments.put("CMPRT_CD_TOKEN", pwResetToken);
            // The token is always added in this branch, while MODE is added only when it is a
            // valid string; the request then goes to account/updatePasswordWithToken.
            if (StringHelper.isStringValid(mode)) postBackArguments.put("MODE", mode);

            //-- send the request --//
            VPPublicApiClient.getInstance().post(getActivity(), "account/updatePasswordWithToken", postBackArguments, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                @Override
                public void onPostExecute(Object results) {
                    HashMap<String, Object> vpResponse = (HashMap<String, Object>) results;
                    // Only successful responses are handled here; an unsuccessful one does nothing
                    // in this callback.
                    if (HashMapHelper.getBoolean(vpResponse, "IS_SUCCESSFUL")) {
                        HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) vpResponse.get("RESPONSE_JSON"));
                        String newHashedPass = HashMapHelper.getString(responseMap, "hashedPass");
                        final String message = HashMapHelper.getString(responseMap, "message");
                        // A non-empty hashedPass marks success. The message is then flashed and
                        // done runs after it, while without hashedPass the same message is only
                        // shown and the form stays open.
                        if (StringHelper.isStringValid(newHashedPass)) {
                            // The stored hashed password is updated only when a client id is
                            // present in DataManager.
                            if (StringHelper.isStringValid(DataManager.getInstance().getClientId())) AccountHelper.getInstance().updateHashedPassword(getActivity(), newHashedPass);
                            ((UniversalActivity) VPChangePasswordFragment.this.getActivity()).flashBrandedMessage(VPChangePasswordFragment.this.mView.findViewById(R.id.fragment_progress_bar), message, new VPCallback() {
                                @Override
                                public void onPostExecute(Object results) {
                                    //-- back button --//
                                    VPChangePasswordFragment.this.done();
                                }
                            });
                        } else {
                            ((UniversalActivity) VPChangePasswordFragment.this.getActivity()).flashBrandedMessage(VPChangePasswordFragment.this.mView.findViewById(R.id.fragment_progress_bar), message);
                        }
                    }
                }
            });
        } else { // normal mode

            // add the necessary params
            postBackArguments.put("cd_Contact", DataManager.getInstance().getClientId());

            // In plain mode the client id is sent as cd_Contact, and no token or mode is added.
            VPPublicApiClient.getInstance().post(getActivity(), "account/updatePassword", postBackArguments, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                @Override
                public void onPostExecute(Object results) {
                    HashMap<String, Object> vpResponse = (HashMap<String, Object>) results;
                    if (HashMapHelper.getBoolean(vpResponse, "IS_SUCCESSFUL")) {
                        HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) vpResponse.get("RESPONSE_JSON"));
                        String errorMessage = HashMapHelper.getString(responseMap, "message");
                        // Here a non-empty message means an error and is simply shown. An empty
                        // message means success: the hashed password is stored, the listener is
                        // notified, and the fixed confirmation is flashed before done closes the
                        // form.
                        if (StringHelper.isStringValid(errorMessage)) {
                            ((UniversalActivity) VPChangePasswordFragment.this.getActivity()).flashBrandedMessage(VPChangePasswordFragment.this.mView.findViewById(R.id.fragment_progress_bar), errorMessage);
                        } else {
                            // update the stored hashed password
                            AccountHelper.getInstance().updateHashedPassword(getActivity(), HashMapHelper.getString(responseMap, "hashedPass"));
                            onButtonPressed(null);
                            ((UniversalActivity) VPChangePasswordFragment.this.getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "Your password has been changed.", new VPCallback() {
                                @Override
                                public void onPostExecute(Object results) {
                                    VPChangePasswordFragment.this.done();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Picks how to leave. The token flow either opens search, when this activity is the task root
     * and there is nothing to go back to, or finishes the activity; the plain flow sends a back
     * press.
     */
    private void done() {
        VPLog.d(_TAG, "--- Start done --");
        if (StringHelper.isStringValid(pwResetToken)) {
            // isTaskRoot being true means no earlier activity exists in the task, so finishing
            // would leave nothing behind; searchClicked is used instead.
            if (this.getActivity().isTaskRoot()) {
                ((UniversalActivity) getActivity()).searchClicked(); // activity is the task root, hence no back button
            } else {
                getActivity().finish(); // return to the previous activity
            }
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * Asks account/getPasswordChangeCells for the form. On success it stores the PASSWORDCELLS map
     * and draws it through reloadData; on failure passwordCells keeps its previous value.
     */
    private void fetchPasswordCells() {
        VPLog.d(_TAG, "--- Start fetchPasswordCells --");

        HashMap<String, Object> postArguments = new HashMap<>();
        if (StringHelper.isStringValid(pwResetToken)) postArguments.put("CMPRT_CD_TOKEN", pwResetToken);
        if (StringHelper.isStringValid(mode)) postArguments.put("MODE", mode);
        VPPublicApiClient.getInstance().post(getActivity(), "account/getPasswordChangeCells", postArguments, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() { // Callback Function
            @Override
            public void onPostExecute(Object results) {
                HashMap<String, Object> vpResponse = (HashMap<String, Object>) results;
                if (HashMapHelper.getBoolean(vpResponse, "IS_SUCCESSFUL")) {
                    HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) vpResponse.get("RESPONSE_JSON"));
                    passwordCells = HashMapHelper.getHashMap(responseMap, "PASSWORDCELLS");
                    reloadData();
                }
            }
        });
    }

    /**
     * A new LinearLayoutManager is set on every call, but the adapter is created only once, over
     * the CELLS list of passwordCells. Later calls just run notifyDataSetChanged on the existing
     * adapter.
     */
    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData --");

        // Initialize Recycler View
        RecyclerView recyclerView = (RecyclerView) mView.findViewById(R.id.cell_list);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(getActivity()); // Initialize New Linear Layout Manager
        recyclerView.setLayoutManager(mLayoutManager);
        CellAdapter mAdapter = (CellAdapter) recyclerView.getAdapter();
        if (mAdapter == null) {
            // The adapter receives this fragment along with the activity and the cell list.
            mAdapter = new CellAdapter(getActivity(), VPChangePasswordFragment.this, HashMapHelper.getArrayList(passwordCells, "CELLS"));
            recyclerView.setAdapter(mAdapter);
        }
        mAdapter.notifyDataSetChanged();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
