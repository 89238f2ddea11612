package org.vp.android.apps.search.common.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

import org.vp.android.apps.search.common.application.VPPublicApplication;

/**
 * Dialog helper performs various types of display dialog interactions
 */
public class DialogHelper {
    private static final String _TAG = DialogHelper.class.getName();

    /**
     * Shows an alert that has a message and an OK button.
     *
     * @param context   The caller context. The object calling ths method
     * @param message   The message for the dialog
     * @param onClickListener The listener for the OK button. May be null
     */
    public static void showAlert(Context context, String message, DialogInterface.OnClickListener onClickListener) {
        VPLog.d(_TAG, "--- Start showAlert ---");
        // The application context has no window to attach a dialog to, and showing one from it
        // fails. In that case the call shows nothing.
        if (!(context instanceof VPPublicApplication)) {
            AlertDialog alertDialog;

            alertDialog = new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, onClickListener)
                    .show();
        }

    }

    /**
     * Shows an alert that contains a title, message, a positive button, a neutral
     * button, and a negative button. The button text and button function are caller controlled.
     * The title,message, and buttons argument are <b>optional</b>.
     * The context is used as the button listener if it implements DialogInterface.OnClickListener.
     *
     * @param context  The caller context. The object calling the method
     * @param title    The title for the alert box.
     * @param message  The message for the alert box.
     * @param positive The positive button text
     * @param neutral  The neutral button text
     * @param negative The negative button text
     */
    public static void showAlert(Context context, String title, String message, String positive, String neutral, String negative) {
        DialogInterface.OnClickListener onClickListener = null;
        try {
            // If the context is not a listener, this stays null. The buttons still dismiss the
            // dialog but run no code.
            onClickListener = (DialogInterface.OnClickListener) context;
        } catch (ClassCastException e) {
            VPLog.w(_TAG, context.getClass().getName() + " does not implement DialogInterface.OnClickListener");
        }

        showAlert(context, title, message, positive, neutral, negative, onClickListener);
    }

    /**
     * Shows an alert that contains a title, message, a positive button, a neutral
     * button, and a negative button. The button text and button function are caller controlled.
     * The title,message, and buttons argument are <b>optional</b>.
     *
     * @param context  The caller context. The object calling the method
     * @param title    The title for the alert box. If not valid there is no title
     * @param message  The message for the alert box
     * @param positive The positive button text. If not valid the button is not shown
     * @param neutral  The neutral button text. If not valid the button is not shown
     * @param negative The negative button text. If not valid the button is not shown
     * @param dialog   The DialogInterface listener for the buttons
     */
    public static void showAlert(Context context, String title, String message, String positive, String neutral, String negative, DialogInterface.OnClickListener dialog) {
        // A null layout means no custom view is added.
        showAlert(context, null, title, message, positive, neutral, negative, dialog);
    }

    public static void showAlert(Context context, View layout, String title, String message, String positive, String neutral, String negative, DialogInterface.OnClickListener dialog) {
        VPLog.d(_TAG, "--- Start showAlert ---");
        if (!(context instanceof VPPublicApplication)) {
            AlertDialog.Builder alertDialog;

            alertDialog = new AlertDialog.Builder(context);
            if (StringHelper.isStringValid(title)) {
                alertDialog.setTitle(title);
            }

            // The message is always set, even when the title is skipped.
            alertDialog.setMessage(StringHelper.strSafe(message));
            if (layout != null) {
                alertDialog.setView(layout);
            }

            if (StringHelper.isStringValid(positive)) {
                alertDialog.setPositiveButton(positive, dialog);
            }
            if (StringHelper.isStringValid(neutral)) {
                alertDialog.setNeutralButton(neutral, dialog);
            }
            if (StringHelper.isStringValid(negative)) {
                alertDialog.setNegativeButton(negative, dialog);
            }
            // Builds and shows the dialog, which must happen on the UI thread.
            alertDialog.show();
        }
    }

    /**
     * Shows an item list alert with a title, a positive button, a neutral
     * button, and a negative button. Title and buttons are optional.
     *
     * @param context        The Context to display dialog in.
     * @param items          the alert item array
     * @param title          The title for the alert box. Optional.
     * @param positive       The positive button text. Optional.
     * @param neutral        The neutral button text.
     * @param negative       The negative button text.
     * @param itemListener   The dialog listener for the items
     * @param buttonListener The dialog listener for the buttons. Optional
     */
    public static void showAlert(Context context, CharSequence[] items, String title, String positive, String neutral, String negative, DialogInterface.OnClickListener itemListener, DialogInterface.OnClickListener buttonListener) {
        if (!(context instanceof VPPublicApplication)) {
            AlertDialog.Builder alertDialog;
            alertDialog = new AlertDialog.Builder(context);

            if (StringHelper.isStringValid(title)) {
                alertDialog.setTitle(title);
            }

            if (StringHelper.isStringValid(positive)) {
                alertDialog.setPositiveButton(positive, buttonListener);
            }

            if (StringHelper.isStringValid(neutral)) {
                alertDialog.setNeutralButton(neutral, buttonListener);
            }

            if (StringHelper.isStringValid(negative)) {
                alertDialog.setNegativeButton(negative, buttonListener);
            }

            // No message is set in this overload because a message would replace the item list in
            // the dialog.
            alertDialog.setItems(
                    items,
                    itemListener);

            alertDialog.show();
        }
    }

    /**
     * Shows an adapter-backed list alert with a title, a positive button, a neutral
     * button, and a negative button. Title and buttons are optional.
     *
     * @param context        The Context to display dialog in.
     * @param items          the adapter for the alert items
     * @param title          The title for the alert box. Optional.
     * @param positive       The positive button text. Optional.
     * @param neutral        The neutral button text.
     * @param negative       The negative button text.
     * @param itemListener   The dialog listener for the items
     * @param buttonListener The dialog listener for the buttons. Optional
     */
    public static void showAlert(Context context, ListAdapter items, String title, String positive, String neutral, String negative, DialogInterface.OnClickListener itemListener, DialogInterface.OnClickListener buttonListener) {
        // Same as the array version, but items come from the adapter, and the index passed to
        // itemListener is the adapter position.
        if (!(context instanceof VPPublicApplication)) {
            AlertDialog.Builder alertDialog;
            alertDialog = new AlertDialog.Builder(context);

            if (StringHelper.isStringValid(title)) {
                alertDialog.setTitle(title);
            }

            if (StringHelper.isStringValid(positive)) {
                alertDialog.setPositiveButton(positive, buttonListener);
            }

            if (StringHelper.isStringValid(neutral)) {
                alertDialog.setNeutralButton(neutral, buttonListener);
            }

            if (StringHelper.isStringValid(negative)) {
                alertDialog.setNegativeButton(negative, buttonListener);
            }

            // As with setItems, setting a message on this builder would hide the adapter's list.
            alertDialog.setAdapter(
                    items,

                    itemListener);

            alertDialog.show();
        }
    }
}
