/*
 * Adds a real-estate agent from a map of agent fields to the device's contacts, first making sure
 * the app has WRITE_CONTACTS permission. addToMyContacts performs the permission check and goes on
 * to addContactToAddressBook only when permission is already granted. addContactToAddressBook
 * starts AgentPhotoDownloadTask, which fetches the agent photo off the UI thread with a progress
 * spinner and hands the bitmap (or null) to a callback. That callback builds one
 * ContentProviderOperation batch (a raw contact plus name, optional photo, email, phone and postal
 * rows) and applies it, then shows a success or error alert.
 */
package org.vp.android.apps.search.common.helpers;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.callbacks.VPCallback;

/**
 * Helper class for functionality related to address book operations.
 */
public class AddressBookHelper {

    /**
     * Request code passed to requestPermissions, so the activity's permission-result callback can
     * tell this request apart from others.
     */
    public final static int REQUEST_CODE_ASK_WRITE_CONTACTS = 10;

    private final static String _TAG = AddressBookHelper.class.getName();

    /**
     * Adds a contact to address book after a permission check.
     *
     * @param ctx The app context.
     * @param addToMyContactsAgent HashMap of agent details.
     */
    public static void addToMyContacts(final UniversalActivity ctx, final HashMap<String, Object> addToMyContactsAgent) {
        // Compares against PERMISSION_GRANTED rather than assuming an older platform's
        // install-time grant, so the same path works on all API levels.
        int hasWriteContactsPermission = ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_CONTACTS);

        VPLog.d(_TAG,"hasWriteContactsPermission: " + hasWriteContactsPermission);

        // When permission is missing, no contact is added on this path. Only the request dialog is
        // shown, and adding happens only when permission is already granted.
        if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
            boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(ctx, Manifest.permission.WRITE_CONTACTS);

            VPLog.d(_TAG, "rationale: " + shouldProvideRationale);

            // shouldShowRequestPermissionRationale is false both on the first request and after
            // the user chose not to be asked again. In that case the app shows its own explanation
            // first and asks only if the user taps OK, while Cancel does nothing.
            if (!shouldProvideRationale) {
                new AlertDialog.Builder(ctx).setMessage("You must allow this app access to your contacts in order to add this agent").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(ctx, new String[]{Manifest.permission.WRITE_CONTACTS}, REQUEST_CODE_ASK_WRITE_CONTACTS);
                    }
                }).setNegativeButton("Cancel", null).create().show();

                return;
            }

            VPLog.d(_TAG, "Showing requestPermissions dialog");
            // The system rationale case: the permission dialog is requested directly without the
            // app's own explanation.
            ActivityCompat.requestPermissions(ctx, new String[]{Manifest.permission.WRITE_CONTACTS}, REQUEST_CODE_ASK_WRITE_CONTACTS);
        } else {// permission is already granted
            VPLog.d(_TAG, "Older SDK level");
            // Permission is present, so the contact is written right away.
            addContactToAddressBook(ctx, addToMyContactsAgent);
        }
    }

    /**
     * Adds a contact into the android address book.
     *
     * @param ctx The app context.
     * @param addToMyContactsAgent HashMap of agent details.
     */
    public static void addContactToAddressBook(final UniversalActivity ctx, final HashMap<String, Object> addToMyContactsAgent) {
        VPLog.d(_TAG, "--- Start addContactToAddressBook ---");

        // A null agent map only logs a warning, with no dialog and no download.
        if (addToMyContactsAgent != null) {
            String agentImageUrl = HashMapHelper.getString(addToMyContactsAgent, "PHOTO");

            // The progress bar is looked up in the given activity, and the download runs before
            // any contact data is built, so the photo can join the same batch.
            new AgentPhotoDownloadTask(ctx, agentImageUrl, ctx.findViewById(R.id.activity_progress_bar), new VPCallback() {
                @Override
                public void onPostExecute(Object result) {
                    Bitmap agentImage = null;

                    // A null result means the photo could not be loaded. The contact is still
                    // saved, just without a photo row.
                    if (result != null) {
                        agentImage = (Bitmap) result;
                    }

                    // Built as "first last" with one space. For example, "Ann" and "Lee" give "Ann
                    // Lee", which is also used in the success alert.
                    String displayName = HashMapHelper.getString(addToMyContactsAgent, "A_FIRSTNAME") + " " + HashMapHelper.getString(addToMyContactsAgent, "A_LASTNAME");
                    String email = HashMapHelper.getString(addToMyContactsAgent, "A_EMAIL");
                    String number = HashMapHelper.getString(addToMyContactsAgent, "A_PRIMARYPHONE");
                    String street = HashMapHelper.getString(addToMyContactsAgent, "O_ADDRESS_01");
                    String city = HashMapHelper.getString(addToMyContactsAgent, "O_CITY");
                    String state = HashMapHelper.getString(addToMyContactsAgent, "O_CD_STATE");
                    String zip = HashMapHelper.getString(addToMyContactsAgent, "O_ZIPCODE");

                    ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                    // The raw contact insert is always the first operation, so this index is 0.
                    // Every data row refers back to it, letting the batch link rows to a contact
                    // id that does not exist yet.
                    int rawContactInsertIndex = ops.size();

                    // A null account type and name make this a local, device-only contact not tied
                    // to any sync account.
                    ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

                    VPLog.d(_TAG, "DISPLAY_NAME: " + displayName);

                    // The name row is always added, even if both name fields are empty.
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName).build());

                    if (agentImage != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 100 has no effect on the output.
                        // The bytes are stored directly in the contact's photo row.
                        agentImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();

                        VPLog.d(_TAG, "photo byte count: " + byteArray.length);

                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, byteArray).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE).build());
                    }

                    // Email, phone and postal rows are added only when their value is valid, so
                    // missing fields leave no empty rows in the contact.
                    if (StringHelper.isStringValid(email)) {
                        VPLog.d(_TAG, "EMAIL: " + email);

                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactInsertIndex).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Email.DATA, email).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK).build());
                    }

                    if (StringHelper.isStringValid(number)) {
                        VPLog.d(_TAG, "NUMBER: " + number);

                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK).build());
                    }

                    // The whole postal row depends on the street alone. City, state and zip go in
                    // as they are, even when empty.
                    if (StringHelper.isStringValid(street)) {
                        VPLog.d(_TAG, "StructuredPostal: " + street + " " + city + " " + state + " " + zip);

                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, rawContactInsertIndex).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, state).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, zip).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK).build());
                    }

                    try {
                        // applyBatch applies the operations as one batch, so a failure in any row
                        // leaves no partial contact.
                        ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

                        DialogHelper.showAlert(ctx, HashMapHelper.getString(addToMyContactsAgent, "A_FIRSTNAME") + " " + HashMapHelper.getString(addToMyContactsAgent, "A_LASTNAME") + " has been added to your address book.", null);
                    } catch (RemoteException | OperationApplicationException e) {
                        VPLog.e(_TAG, "Error adding to address book: " + e.toString());

                        DialogHelper.showAlert(ctx, "Contact not saved: " + e.toString(), null);
                    }
                }
            }).execute();
        } else {
            VPLog.w(_TAG, "addToMyContactsAgent is null");
        }
    }

    /**
     * Class to handle async downloading of agent photo off the UI thread.
     */
    private static class AgentPhotoDownloadTask extends AsyncTask<Void, Void, Bitmap> {
        private final static String _TAG = AgentPhotoDownloadTask.class.getName();

        /**
         * Set once in the constructor. pb may be whatever findViewById returned, and callback may
         * be null, in which case onPostExecute just hides the spinner.
         */
        private Context ctx;
        private String photo;
        private View pb;
        private VPCallback callback;

        /**
         * The constructor.
         *
         * @param ctx The app context.
         * @param photo The agent photo String.
         * @param pb The progress bar.
         * @param callback The callback when the request is finished.
         */
        public AgentPhotoDownloadTask(Context ctx, String photo, View pb, VPCallback callback) {
            this.ctx = ctx;
            this.photo = photo;
            this.pb = pb;
            this.callback = callback;
        }

        /**
         * Called when starting on pre execution for async call.
         */
        @Override
        public void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the spinner is visible for the whole
            // download.
            ProgressBarHelper.showSpinner(pb);
        }

        /**
         * The async method.
         *
         * @param params Void (not used).
         */
        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap image = null;

            try {
                // Picasso's get() blocks until the image is loaded and may not be called on the
                // main thread, which is why it runs here in the background.
                image = Picasso.with(ctx).load(photo).get();
            } catch (IOException e) {
                VPLog.w(_TAG, "Could not download agent photo: " + e.toString());
            }

            // Returns null when loading throws an IOException, and the callback treats that as "no
            // photo".
            return image;
        }

        /**
         * The async callback method when the request is finished.
         *
         * @param result The resulting object.
         */
        @Override
        public void onPostExecute(Bitmap result) {
            ProgressBarHelper.hide(pb);

            // Forwards the result even when it is null. The spinner is already hidden, so the
            // callback always runs with the UI restored.
            if (callback != null) {
                callback.onPostExecute(result);
            }
        }
    }
}
