/*
 * Loads the signed-in contact's details from the API, shows them as a list of cells in a
 * RecyclerView, and lets the user edit labels, add or delete address and phone cells, save, or log
 * out. The response map becomes contactInfo, and its "contactInfo" section list is split by
 * refreshCellArrays into edit cells (those with an "EC" value) and view cells (those with a "C"
 * value), then flattened for CellAdapter. Add, delete and save callbacks change contactInfo and
 * then call refreshCellArrays, which ends in reloadData. The label lists for the picker are
 * fetched separately into detailLists. Large state survives recreation through InstanceStateHelper
 * under a random key; only that key and editMode go into the Bundle.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.widget.SimpleDividerItemDecoration;

/**
 * Shows and edits the signed-in contact's account details as a list of cells.
 *
 */
public class PAMyAccountFragment extends Fragment implements VPCMLabelPickerFragment.OnFragmentInteractionListener, DialogInterface.OnClickListener {

    /**
     * Log tag built from the fully qualified class name.
     */
    private static final String _TAG = PAMyAccountFragment.class.getName();

    // The config driven CELLS arrays
    private ArrayList<HashMap<String, Object>> editCells;
    /**
     * Raw list that holds one section map per contactInfo section, each with its own "CELLS" list
     * of view cells.
     */
    private ArrayList viewCells;

    // The arrays of CELLS combined and without CELLS headers
    private ArrayList<HashMap<String, Object>> flattenedEditCells;
    /**
     * Once created, both flattened lists are cleared in place rather than replaced, so the list
     * instance handed to CellAdapter on the first reloadData is the same one that later rebuilds
     * fill.
     */
    private ArrayList<HashMap<String, Object>> flattenedViewCells;

    // The contact model hashmap
    private HashMap<String, Object> contactInfo;

    // The lists hashmap
    private HashMap<String, Object> detailLists;

    /**
     * Chooses which flattened list the adapter shows and whether the divider decoration is added;
     * onCreate sets it to true and recoverSavedInstanceState is the only other place that assigns
     * it.
     */
    private boolean editMode;

    /**
     * Both tints are parsed from the app defaults each time refreshContactAndInit runs.
     */
    private int primaryColor;
    private int secondaryColor;

    /**
     * Root of the inflated layout; every later findViewById, including the progress bar passed to
     * each API call, goes through it, so it must be set before any fetch or refresh runs.
     */
    private View mView;

    /**
     * Created once per fragment instance and kept across view recreations by the null check in
     * onCreateView, so the same decorator object is added to or removed from the list.
     */
    private SimpleDividerItemDecoration itemDecorator;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public PAMyAccountFragment() { /** Required empty public constructor */ }

    /**
     * Takes no arguments and sets no argument Bundle; all data is fetched or restored later.
     */
    public static PAMyAccountFragment newInstance() {
        VPLog.d(_TAG, "--- Start newInstance ---");

        PAMyAccountFragment fragment = new PAMyAccountFragment();
        return fragment;
    }

    /**
     * ------------------------------------------------------------------------------------------------------------
     * LIFECYCLE METHODS
     * ------------------------------------------------------------------------------------------------------------
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts in edit mode; a value saved in the Bundle can overwrite this later in
        // onCreateView.
        editMode = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreateView ---");

        // Restoring must come before the contactInfo check below, so that a restored contact is
        // shown from memory instead of being fetched again.
        recoverSavedInstanceState(savedInstanceState);

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_pamy_account, container, false);

        View headerView = mView.findViewById(R.id.header_container);
        ImageButton closeB = (ImageButton) mView.findViewById(R.id.close_button);
        Button saveB  = (Button) mView.findViewById(R.id.save_button);

        // The header takes the app's NAVBAR_COLOR default.
        headerView.setBackgroundColor(ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("NAVBAR_COLOR")));

        closeB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Close leaves without saving, through done().
                done();
            }
        });

        saveB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                VPLog.d(_TAG, "saveButton clicked");
                KeyboardHelper.hide(getActivity());
                // Save hides the keyboard, then close() posts the contact and goes back only after
                // the save callback runs.
                close();
            }
        });

        // Keeps the decorator from an earlier view of this same fragment instance.
        if (itemDecorator == null) {
            itemDecorator = new SimpleDividerItemDecoration(getActivity());
        }

        // A non-empty contactInfo can only come from a restore at this point; an empty or null map
        // triggers a network fetch that fills the list asynchronously.
        if (contactInfo != null && contactInfo.size() > 0) {
            // Contact info is preloaded (saved instanceState etc)
            refreshContactAndInit();
        }
        else {
            // fetch contact info from API
            fetchContact();
        }
        return (mView);
    }


    /**
     * Saves the state of the view for when the activity closes and you need to maintain state
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The cell arrays and maps are stored by InstanceStateHelper outside the Bundle under this
        // fresh key, so the Bundle carries only the key and the editMode boolean.
        String randomKey = InstanceStateHelper.generateInstanceKey();
        outState.putString("INSTANCE_STATE_KEY", randomKey);
        outState.putBoolean("editMode", this.editMode);

        // Save additional data: BOOLEANs are saved above
        if (this.contactInfo != null) { InstanceStateHelper.saveHashMap(getContext(), randomKey, "contactInfo", this.contactInfo); }
        if (this.detailLists != null) { InstanceStateHelper.saveHashMap(getContext(), randomKey, "detailLists", this.detailLists); }
        if (this.editCells != null) { InstanceStateHelper.saveArrayList(getContext(), randomKey, "editCells", this.editCells); }
        if (this.flattenedEditCells != null) { InstanceStateHelper.saveArrayList(getContext(), randomKey, "flattenedEditCells", this.flattenedEditCells); }
        if (this.viewCells != null) { InstanceStateHelper.saveArrayList(getContext(), randomKey, "viewCells", this.viewCells); }
        if (this.flattenedViewCells != null) { InstanceStateHelper.saveArrayList(getContext(), randomKey, "flattenedViewCells", this.flattenedViewCells); }
    }


    /**
     * Called when the view is paused
     */
    @Override
    public void onPause() {
        VPLog.d(_TAG, "--- Start onPause ---");
        super.onPause();
        // Pausing clears the request map of the shared API client singleton that every call in
        // this fragment goes through.
        VPPublicApiClient.getInstance().clearRequestMap();
    }



    /** ------------------------------------------------------------------------------------------------------------
     *  Public Methods
     *  ------------------------------------------------------------------------------------------------------------
     */

    public void logoutClicked(HashMap<String, Object> cellArguments) {
        VPLog.d(_TAG, "--- Start logoutClicked ---");

        KeyboardHelper.hide(getActivity());

        ((UniversalActivity)getActivity()).gaTrackEvent("Log Out Button Tap", "Log Out Button");

        // This fragment is the dialog listener; its onClick below acts only on the positive "OK"
        // button.
        DialogHelper.showAlert(getActivity(), null, "You will now be logged out.", "OK", null, "Cancel", this);

    }


    public void changePassword(HashMap<String, Object> cellArguments) {
        VPLog.d(_TAG, "--- Start changePassword ---");

        KeyboardHelper.hide(getActivity());

        ((UniversalActivity)getActivity()).gaTrackEvent("Change Password Button Tap", "Change Password Button");

        // Present View
        VPChangePasswordFragment changePasswordFragment = VPChangePasswordFragment.newInstance();
        // The picker slides up from the bottom on entry and slides back down when popped.
        FragmentTransaction transaction = getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_up_from_bottom, R.anim.do_nothing, R.anim.do_nothing, R.anim.slide_down_to_bottom);
        // Replacing the main container and adding to the back stack lets the back button return to
        // this account screen.
        transaction.replace(R.id.activity_main_container, changePasswordFragment, VPChangePasswordFragment.class.getName()).addToBackStack(null).commit();

    }

    public void changeAddressLabel(HashMap<String, Object> cellArguments) {
        VPLog.d(_TAG, "--- Start changeAddressLabel ---");

        // The first argument is the key of the label list inside detailLists that the picker will
        // show.
        changeLabel("LIST_CM_ADDRESS_TYPES", "Pick an Address Label", cellArguments);
    }

    public void changePhoneLabel(HashMap<String, Object> cellArguments) {
        VPLog.d(_TAG, "--- Start changePhoneLabel ---");

        changeLabel("LIST_CM_PHONE", "Pick a Phone Label", cellArguments);
    }

    public void changeEmailLabel(HashMap<String, Object> cellArguments) {
        VPLog.d(_TAG, "--- Start changeEmailLabel ---");

        changeLabel("LIST_CM_EMAIL", "Pick an Email Label", cellArguments);
    }


    /**
     * Only BUTTON_POSITIVE is handled, so Cancel or any other button leaves the user logged in.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (which) {
            // Clears the user data kept on the device, then shows a branded flash message.
            case DialogInterface.BUTTON_POSITIVE: {

                // Log user out by resetting user information persisted on the device
                AccountHelper.getInstance().logOut(getActivity());

                // Display flash message alerting user of change
                ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "You have been logged out.", new VPCallback() {

                    // After the flash message finishes, the activity switches to search.
                    @Override
                    public void onPostExecute(Object o) {
                        ((UniversalActivity) getActivity()).searchClicked();
                    }
                });
            }
        }
    }

    /**
     * ------------------------------------------------------------------------------------------------------------
     * CALLED FROM VPCMLabelPickerFragment
     * ------------------------------------------------------------------------------------------------------------
     */
    @Override
    public void onLabelSelected() {
        // Rebinds the adapter to the current flattened list without rebuilding the arrays from
        // contactInfo.
        VPLog.d(_TAG, "--- Start onLabelSelected ---");

        // Label on a cell was changed
        reloadData();
    }


    /** ------------------------------------------------------------------------------------------------------------
     *  Save/Restore State
     *  ------------------------------------------------------------------------------------------------------------
     */

    private void recoverSavedInstanceState(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start recoverSavedInstanceState ---");

        // Reset instance of variables with values from savedInstanceState
        if (savedInstanceState != null) {

            // Restore saved values
            if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
                // The key names the stored copy written by onSaveInstanceState.
                String savedKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
                this.contactInfo = InstanceStateHelper.restoreHashMap(getContext(), savedKey, "contactInfo");
                this.detailLists = InstanceStateHelper.restoreHashMap(getContext(), savedKey, "detailLists");
                this.editCells = InstanceStateHelper.restoreArrayList(getContext(), savedKey, "editCells");
                this.flattenedEditCells = InstanceStateHelper.restoreArrayList(getContext(), savedKey, "flattenedEditCells");
                this.viewCells = InstanceStateHelper.restoreArrayList(getContext(), savedKey, "viewCells");
                this.flattenedViewCells = InstanceStateHelper.restoreArrayList(getContext(), savedKey, "flattenedViewCells");

                // The stored copy is deleted and the key removed after reading, so a second pass
                // over the same Bundle finds no key and leaves the restored fields as they are.
                InstanceStateHelper.deleteWithInstanceStateKey(getContext(), savedKey);
                savedInstanceState.remove("INSTANCE_STATE_KEY");
            }
            // editMode is restored on its own, whether or not the key was present.
            if (savedInstanceState.containsKey("editMode")) {
                VPLog.d(_TAG, "editMode restored from savedInstanceState");
                this.editMode = savedInstanceState.getBoolean("editMode");
            }
        }
    }


    /**
     * ------------------------------------------------------------------------------------------------------------
     * PRIVATE METHODS
     * ------------------------------------------------------------------------------------------------------------
     */

    private void changeLabel(String cellTypeList, String determinedTitle, HashMap<String, Object> cellArguments) {
        VPLog.d(_TAG, "--- Start changeLabel ---");

        KeyboardHelper.hide(getActivity());

        // Determine which cellTypeList to display
        ArrayList cellTypes = HashMapHelper.getArrayList(this.detailLists, cellTypeList);
        // The list found under cellTypeList in detailLists, the title and the tapped cell's
        // argument map are handed to the picker.
        VPCMLabelPickerFragment labelPickerFragment = VPCMLabelPickerFragment.newInstance(cellTypes, "LV", "L", determinedTitle, cellArguments);

        FragmentTransaction transaction = getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_up_from_bottom, R.anim.do_nothing, R.anim.do_nothing, R.anim.slide_down_to_bottom);
        // Same slide-up presentation and back-stack entry as the change password screen.
        transaction.replace(R.id.activity_main_container, labelPickerFragment, VPCMLabelPickerFragment.class.getName()).addToBackStack(null).commit();
    }

    /**
     * Asks for confirmation first. A cell with a non-empty CADDR_CD_ADDRESS is deleted through the
     * API and removed locally only when the call reports success; a cell without one is removed
     * locally at once.
     */
    public void deleteAddress(final HashMap<String, Object> cellArguments) {
        VPLog.d(_TAG, "--- Start deleteAddress ---");

        DialogHelper.showAlert(getActivity(), "Delete", "Are you sure you want to delete this address?", "OK", null, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonSelected) {
                switch (buttonSelected) {
                    // Only the positive button acts; Cancel closes the dialog with no change.
                    case DialogInterface.BUTTON_POSITIVE: {

                        // Ensure extras has a pointer to cd_Contact
                        HashMap<String, Object> postBackArguments = VPUtil.grabPostBackArgumentsFromSections(HashMapHelper.getArrayList(contactInfo, "contactInfo"), HashMapHelper.getHashMap(contactInfo, "extras"));

                        // Ensure address is not empty
                        if (StringHelper.isStringValid(HashMapHelper.getString(cellArguments, "CADDR_CD_ADDRESS"))) {

                            HashMap<String, Object> arguments = new HashMap<>();
                            arguments.put("cd_Contact", HashMapHelper.getString(postBackArguments, "cd_Contact"));
                            arguments.put("cd_Address", HashMapHelper.getString(cellArguments, "CADDR_CD_ADDRESS"));

                            // call api
                            VPPublicApiClient.getInstance().post(getActivity(), "contact/deleteAddress", arguments, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                                @Override
                                public void onPostExecute(Object response) {
                                    HashMap<String, Object> responseHash = (HashMap<String, Object>)response;
                                    if (HashMapHelper.getBoolean(responseHash, "IS_SUCCESSFUL")) {
                                        deleteCellWithValues(cellArguments);
                                    }
                                }
                            });
                        }
                        else {
                            deleteCellWithValues(cellArguments);
                        }
                        break;

                    }
                }
            }
        });
    }


    public void addAddress(final HashMap<String, Object> cellArguments) {
        VPLog.d(_TAG, "--- Start addAddress ---");

        // Both add flows share addCellWithCall; only the endpoint path differs.
        addCellWithCall("contact/addAddressCell", cellArguments);
    }

    public void addPhone(final HashMap<String, Object> cellArguments) {
        VPLog.d(_TAG, "--- Start addPhone ---");

        addCellWithCall("contact/addPhoneCell", cellArguments);
    }

    /**
     * Unlike deleteAddress, this makes no API call after confirming; only the local cell is
     * removed.
     */
    public void deletePhone(final HashMap<String, Object> cellArguments) {
        VPLog.d(_TAG, "--- Start deletePhone ---");

        DialogHelper.showAlert(getActivity(), "Delete", "Are you sure you want to delete this phone?", "OK", null, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonSelected) {
                switch (buttonSelected) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        deleteCellWithValues(cellArguments);
                    }
                }
            }
        });
    }


    /**
     * Searches the full section list inside contactInfo.
     */
    private void deleteCellWithValues(HashMap<String, Object> cellValues) {
        deleteCellWithValues(cellValues, HashMapHelper.getArrayList(this.contactInfo, "contactInfo"));
    }

    /**
     * Deletes a cell with specific cellValues from contact data object
     *
     * @param cellValues
     */
    private void deleteCellWithValues(HashMap<String, Object> cellValues, ArrayList<HashMap<String, Object>> arrayToDeleteFromObject) {
        VPLog.d(_TAG, "--- Start deleteCellWithValues ---");

        KeyboardHelper.hide(getActivity());

        // Find the indexPath of the valuePair with matching cellValues, may be null
        int[] indexPath = indexPathOfCellValues(cellValues, arrayToDeleteFromObject);
        if (indexPath != null) {
            // The section map is taken from the same list that was searched, so the indices line
            // up.
            HashMap<String, Object> sectionDict = HashMapHelper.getHashMap(arrayToDeleteFromObject, indexPath[1]);
            ArrayList cells = HashMapHelper.getArrayList(sectionDict, "CELLS");
            // The index is an int, so ArrayList.remove(int) removes by position, not by value.
            cells.remove(indexPath[0]); // remove cell from array using index in CELLS
            // Rebuilding the arrays makes the edit and view lists and the adapter show the
            // removal.
            refreshCellArrays();
        }
        else {
            // Issue deleting
            DialogHelper.showAlert(getActivity(), null, "Error trying to add", null, null, "OK", null);
        }
    }


    private void addCellWithCall(String urlPath, final HashMap<String, Object> cellArguments) {
        VPLog.d(_TAG, "--- Start addCellWithCall ---");

        // cd_Contact is read from the top level of contactInfo and sent as a form-style body
        // string rather than a map.
        String bodyString = "cd_Contact=" + HashMapHelper.getString(contactInfo, "cd_Contact");    // Applies to addPhone and Address
        // call API
        VPPublicApiClient.getInstance().post(getActivity(), urlPath, bodyString, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object o) {
                // On success the server returns the new cell definition in RESPONSE_JSON.
                HashMap<String, Object> responseObj = (HashMap<String, Object>) o;

                if (HashMapHelper.getBoolean(responseObj, "IS_SUCCESSFUL")) {
                    // Convert JSON JSONObject to HashMap<String, Object>
                    HashMap<String, Object> jsonHash = JsonHelper.jsonObjectToHashMap((JSONObject) responseObj.get("RESPONSE_JSON"));

                    ArrayList cellsArray = HashMapHelper.getArrayList(contactInfo, "contactInfo");

                    // Find the indexPath of the valuePair with matching cellValues, may be null
                    int[] indexPath = indexPathOfCellValues(cellArguments, cellsArray);
                    if (indexPath != null) {
                        // Insert the cellDefinition into the correct section and cell
                        HashMap<String, Object> sectionDict = HashMapHelper.getHashMap(cellsArray, indexPath[1]);
                        ArrayList cells = HashMapHelper.getArrayList(sectionDict, "CELLS");
                        // Insertion at the matched index pushes the tapped cell down one. For
                        // example, if the add cell sits at index 2 of section 1, the new cell
                        // takes index 2 and the add cell moves to 3.
                        cells.add(indexPath[0], jsonHash); // insert new cell in CELLS at the matched cell's index
                        // Rebuilds the edit and view arrays and reloads the adapter so the new
                        // cell appears.
                        refreshCellArrays();
                    }
                    else {
                        // Issue Adding
                        DialogHelper.showAlert(getActivity(), null, "Error trying to add", null, null, "OK", null);
                    }
                }
                else {
                    // Show error
                    DialogHelper.showAlert(getActivity(), null, "Error trying to add", null, null, "OK", null);
                }
            }
        });
    }


    /**
     * Find index of value pair within the arrays, The value pairs will be nested in a hash
     * @param cellValues
     * @param searchInArray
     * @return the index path as {cell index, section index}, or null if not found
     */
    private int[] indexPathOfCellValues(HashMap<String, Object> cellValues, ArrayList<HashMap<String, Object>> searchInArray) {
        VPLog.d(_TAG, "--- Start indexPathOfCellValues ---");

        // create array [0, 0]
        int[] retval = new int[2];

        // Find the indexPath of the valuePair with matching cellValues, may be null
        int iSection = 0;
        for (HashMap<String, Object> sectionDict : searchInArray) {
            // Sections with no cells are skipped but still counted, so section indices stay
            // aligned with searchInArray.
            ArrayList cells = HashMapHelper.getArrayList(sectionDict, "CELLS");

            // Validate that there are cells in this array
            if (cells.size() > 0) {

                // Validate each cell
                int iCell = 0;
                for (int i = 0; i < cells.size(); i++) {
                    HashMap<String, Object> cellDict = (HashMap<String, Object>) cells.get(i);

                    // Determine if dictionary has valuePairs that match cellValues
                    if (cellValues.equals(cellDict)) {
                        // Found the right index path
                        retval[0] = iCell;
                        retval[1] = iSection;
                        return retval;
                    }
                    // iCell always equals i here; it is the index within this section's CELLS
                    // list.
                    iCell++;
                }
            }
            // The section counter advances for every section, matched or not.
            iSection++;
        }
        // Did not find cellValues in array
        return null;
    }


    /**
     * Called when the view is done being displayed
     */
    private void done() {
        // Goes back without saving, so edits that were never posted are lost.
        VPLog.d(_TAG, "--- Start done ---");

        ((UniversalActivity)getActivity()).gaTrackEvent("Cancel Button Tap", "Cancel Button");
        // Close view
        getActivity().onBackPressed();

    }


    /**
     * Saves the contact and closes the view when the save succeeds
     */
    private void close() {
        VPLog.d(_TAG, "--- Start close ---");

        KeyboardHelper.hide(getActivity());

        ((UniversalActivity)getActivity()).gaTrackEvent("Done Button Tap", "Done Button");

        // Update contactData object with saved information
        HashMap<String, Object> postBackArguments = VPUtil.grabPostBackArgumentsFromSections(HashMapHelper.getArrayList(this.contactInfo, "contactInfo"), HashMapHelper.getHashMap(this.contactInfo, "extras"));

        // Save information
        this.saveWithCompletion(postBackArguments, new VPCallback() {
            @Override
            public void onPostExecute(Object o) {
                // Close view
                getActivity().onBackPressed();
            }
        });
    }


    /**
     * Serializes the arguments to JSON with Gson and posts it as the single "context" field. The
     * callback runs only when the request succeeds, the fragment is still added and the response E
     * is not 310; when E is 310 the message in M is shown instead. If the fragment is no longer
     * added, nothing is done and the callback is skipped.
     */
    private void saveWithCompletion(HashMap<String, Object> postBackArguments, final VPCallback callback) {
        VPLog.d(_TAG, "--- Start saveWithCompletion ---");

        String contextJSON = new Gson().toJson(postBackArguments);

        HashMap<String, Object> arguments = new HashMap<String, Object>();
        arguments.put("context", contextJSON);

        VPPublicApiClient.getInstance().post(getActivity(), "contact/saveContactV2", arguments, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object object) {
                HashMap<String, Object> response = (HashMap<String, Object>) object;
                if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                    // A response that arrives after the fragment is detached is dropped, so
                    // getActivity and getString are not used without a host.
                    if (PAMyAccountFragment.this.isAdded()) {
                        // Convert JSON JSONObject to HashMap<String, Object>
                        HashMap<String, Object> jsonHash = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));

                        // Validate no errors in responseHash
                        if (HashMapHelper.getInt(jsonHash, "E") != 310) {

                            // The broadcast is sent only when the app uses this tracking, a
                            // context is present and the response carries LEADBOOSTER_AUTH_DATA.
                            if (AppDefaults.getInstance().usesLeadBoosterTracking() && getContext() != null && jsonHash.containsKey("LEADBOOSTER_AUTH_DATA")) {
                                // Broadcast leadbooster event
                                Intent intent = new Intent(getString(R.string.leadbooster_broadcast_event));
                                intent.putExtra("EXTRA_LEADBOOSTER_EVENT", 4);
                                intent.putExtra("EXTRA_LEADBOOSTER_AUTH_DATA", HashMapHelper.getHashMap(jsonHash, "LEADBOOSTER_AUTH_DATA"));
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                            }


                            // The server response replaces the whole contact model, so the list is
                            // rebuilt from what the server returned, not from the local edits.
                            PAMyAccountFragment.this.contactInfo = jsonHash;

                            // Save the hashedPass for use in widgets
                            HashMap<String, Object> extras = HashMapHelper.getHashMap(PAMyAccountFragment.this.contactInfo, "extras");
                            // The hashed password comes from the new extras and is stored for
                            // later use outside this screen.
                            AccountHelper.updateHashedPassword(PAMyAccountFragment.this.getActivity(), HashMapHelper.getString(extras, "hashedPass"));

                            // Must run after contactInfo is replaced so the arrays are built from
                            // the saved data.
                            PAMyAccountFragment.this.refreshCellArrays();

                            if (callback != null) {
                                // A null callback is allowed; the value passed to it is always
                                // null.
                                callback.onPostExecute(null);
                            }
                        }
                        else {
                            // Show error
                            DialogHelper.showAlert(PAMyAccountFragment.this.getActivity(), "Error Saving Contact", HashMapHelper.getString(jsonHash, "M"), "OK", null, null, null);
                        }
                    }
                }
                else {
                    // Show (very unlikely) error
                    DialogHelper.showAlert(PAMyAccountFragment.this.getActivity(), null, "Error saving contact.", null, null, "OK", null);
                }
            }
        });
    }


    /**
     * Fetches the contact for the mobile client id
     */
    private void fetchContact() {
        // Requests the contact together with its cell definitions, using DataManager's client id
        // as cd_Contact.
        VPLog.d(_TAG, "--- Start fetchContact ---");

        VPPublicApiClient.getInstance().get(getActivity(), "contact/contactDetailWithCellDefinition?cd_Contact=" + DataManager.getInstance().getClientId(),
                mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object o) {
                HashMap<String, Object> responseObj = (HashMap<String, Object>) o;

                if (HashMapHelper.getBoolean(responseObj, "IS_SUCCESSFUL")) {
                    // Convert JSON JSONObject to HashMap<String, Object>
                    HashMap<String, Object> jsonHash = JsonHelper.jsonObjectToHashMap((JSONObject) responseObj.get("RESPONSE_JSON"));

                    // Check for errors
                    if (HashMapHelper.getInt(jsonHash, "E") != 310) {
                        // Save and Refresh View with contact data
                        // populate cellArrays
                        PAMyAccountFragment.this.contactInfo = jsonHash;
                        // Fills the list only after contactInfo is set; a failed request without
                        // IS_SUCCESSFUL shows nothing.
                        PAMyAccountFragment.this.refreshForContactGrab();
                    }
                    else {
                        // Show error
                        DialogHelper.showAlert(PAMyAccountFragment.this.getActivity(), "Contact Lookup Error", HashMapHelper.getString(jsonHash, "M"), "OK", null, null);
                    }
                }
            }
        });

    }

    private void refreshForContactGrab() {
        VPLog.d(_TAG, "--- Start refreshForContactGrab ---");

        // Delegates to the same setup used for a restored contact.
        refreshContactAndInit();
    }

    /**
     * Order matters: the tints, then the cell arrays (which also reload the adapter), then the
     * dividers, then the label lists. The lists are fetched only when detailLists is null or
     * empty, so a restored copy is reused.
     */
    private void refreshContactAndInit() {
        VPLog.d(_TAG, "--- Start refreshContactAndInit ---");

        this.primaryColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
        this.secondaryColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT_ON"));

        // populate cellArrays
        refreshCellArrays();

        // Update Line Separators
        updateLineSeperators();

        // fetchList
        if (this.detailLists == null || this.detailLists.size() == 0) {
            // The label lists load asynchronously, so a label change tapped before they arrive
            // gets whatever HashMapHelper returns for a missing key.
            populateLists();
        }

    }



    // call when editMode or contactInfo is changed.
    private void refreshCellArrays() {
        // Each section of contactInfo gets one edit section and one view section, even when empty,
        // so section positions mirror the source. For example, a section with cells A (EC and C),
        // B (EC only) and D (C only) yields edit cells [A, B] and view cells [A, D]; a cell with
        // both values lands in both lists.
        VPLog.d(_TAG, "--- Start refreshCellArrays ---");

        // Reset EditCells and ViewCells
        this.editCells = new ArrayList<HashMap<String, Object>>();
        this.viewCells = new ArrayList<HashMap<String, Object>>();

        ArrayList cells = HashMapHelper.getArrayList(this.contactInfo, "contactInfo");

        if (this.flattenedEditCells == null) { this.flattenedEditCells = new ArrayList<HashMap<String, Object>>();}
        else { this.flattenedEditCells.clear(); }

        if (this.flattenedViewCells == null) { this.flattenedViewCells = new ArrayList<HashMap<String, Object>>();}
        else { this.flattenedViewCells.clear(); }

        for (HashMap<String, Object> cellsDict : (ArrayList<HashMap<String, Object>>) cells) {
            HashMap<String, Object> editDict = new HashMap<String, Object>();
            ArrayList editCellsArray = new ArrayList();
            editDict.put("CELLS", editCellsArray);
            editCells.add(editDict);

            HashMap<String, Object> viewDict = new HashMap<String, Object>();
            ArrayList viewCellsArray = new ArrayList();
            viewDict.put("CELLS", viewCellsArray);
            viewCells.add(viewDict);

            for (HashMap<String, Object> cellDict : (ArrayList<HashMap<String, Object>>) HashMapHelper.getArrayList(cellsDict, "CELLS")) {
                // A cell belongs to the edit list only when its "EC" string is valid.
                if (StringHelper.isStringValid(HashMapHelper.getString(cellDict, "EC"))) {
                    editCellsArray.add(cellDict);
                    this.flattenedEditCells.add(cellDict);
                }

                // The same cell can also join the view list when its "C" string is valid.
                if (StringHelper.isStringValid(HashMapHelper.getString(cellDict, "C"))) {
                    viewCellsArray.add(cellDict);
                    this.flattenedViewCells.add(cellDict);
                }
            }
        }

        // Shows the rebuilt flattened list that matches the current mode.
        reloadData();
    }



    /**
     * Adds the padded divider in edit mode and removes it otherwise.
     */
    private void updateLineSeperators() {
        VPLog.d(_TAG, "--- Start updateLineSeperators ---");

        RecyclerView listView = (RecyclerView) mView.findViewById(R.id.cell_list);

        // Create custom divider line to provide padding on each side of divider
        if (this.editMode) {
            listView.addItemDecoration(this.itemDecorator);
        }
        else
        {
            listView.removeItemDecoration(this.itemDecorator);
        }
    }


    /**
     * Creates the adapter the first time, with the fragment and the flattened list for the current
     * mode; later calls swap in that list. Both paths then set the mode and notify the adapter.
     */
    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");

        RecyclerView listView = (RecyclerView) mView.findViewById(R.id.cell_list);
        // A new LinearLayoutManager is set on every call.
        listView.setHasFixedSize(true);

        // Set LayoutManager
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));

        CellAdapter adapter = (CellAdapter) listView.getAdapter();
        if (adapter == null) {
            if (this.editMode) {
                adapter = new CellAdapter(getActivity(), this, this.flattenedEditCells);
            }
            else {
                adapter = new CellAdapter(getActivity(), this, this.flattenedViewCells);
            }
            listView.setAdapter(adapter);
        }
        else {
            if (this.editMode) {
                adapter.setObjects(this.flattenedEditCells);
            }
            else {
                adapter.setObjects(this.flattenedViewCells);
            }
        }

        // Applies in both branches, so a mode change reaches an existing adapter too.
        adapter.setEditMode(this.editMode);
        adapter.notifyDataSetChanged();
    }



    /**
     * Fetches the label lists used by changeLabel into detailLists. When E is 310 the server
     * message in M is shown; a response without IS_SUCCESSFUL leaves detailLists unchanged and
     * shows nothing.
     */
    private void populateLists() {
        VPLog.d(_TAG, "--- Start populateLists ---");

        VPPublicApiClient.getInstance().get(getActivity(), "contact/contactLists", mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object o) {
                HashMap<String, Object> responseObj = (HashMap<String, Object>) o;

                // When E is not 310, the whole response map is stored and changeLabel later picks
                // single lists out of it by their LIST_CM_ keys.
                if (HashMapHelper.getBoolean(responseObj, "IS_SUCCESSFUL")) {
                    // Convert JSON JSONObject to HashMap<String, Object>
                    HashMap<String, Object> jsonHash = JsonHelper.jsonObjectToHashMap((JSONObject) responseObj.get("RESPONSE_JSON"));

                    // Check for errors
                    if (HashMapHelper.getInt(jsonHash, "E") != 310) {
                        // Store the label lists
                        PAMyAccountFragment.this.detailLists = jsonHash;
                    }
                    else {
                        // Show error
                        DialogHelper.showAlert(PAMyAccountFragment.this.getActivity(), "Error Getting Lists", HashMapHelper.getString(jsonHash, "M"), "OK", null, null);
                    }
                }
            }
        });

    }

}
