/*
 * Builds a send intent for a link and text with an optional attached stream, or a mailto intent
 * for email, and hands it to startChooser. startChooser wraps the intent in a system chooser and
 * starts it, adding a broadcast callback only when a callback intent is given and the share
 * receiver class can be loaded.
 */
package org.vp.android.apps.search.common.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import org.vp.android.apps.search.common.application.VPPublicApplication;

/**
 * Opens the system share and email choosers.
 */
public class ShareHelper {

    private static final String _TAG = ShareHelper.class.getName();

    /**
     * Shares the text and link, with the stream attached when given. From API 22 the chooser
     * reports the chosen app to the share receiver, through callbackIntent and its extras.
     */
    public static void createShareChooser(Context ctx, String link, String text, Uri stream, String mimeType, Intent callbackIntent) {
        VPLog.d(_TAG, "--- Start createShareChooser ---");

        Intent send = new Intent(Intent.ACTION_SEND);
        // With text "Open house" and link L the body becomes "Open house L"; a null or blank text
        // leaves only the link.
        send.putExtra(Intent.EXTRA_TEXT, StringHelper.isStringValid(text) ? text + " " + link : link);
        send.putExtra(Intent.EXTRA_SUBJECT, text);
        if (stream != null) {
            send.setType(mimeType);
            send.putExtra(Intent.EXTRA_STREAM, stream);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The read grant covers URIs in the intent's ClipData, so the stream is also put there
            // for the receiving app to open it.
            send.setClipData(ClipData.newRawUri("", stream));
        } else {
            // Without a stream the mimeType argument is ignored.
            send.setType("text/plain");
        }
        startChooser(ctx, send, null, callbackIntent);
    }

    public static void createShareChooser(Context ctx, String link, String text, Intent callbackIntent) {
        createShareChooser(ctx, link, text, null, null, callbackIntent);
    }

    /**
     * Shares the link, with title as subject and chooser title.
     */
    public static void createShareChooser(Context ctx, String link, String title) {
        VPLog.d(_TAG, "--- Start createShareChooser ---");

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, link);
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        startChooser(ctx, send, title, null);
    }

    /**
     * Opens an email app addressed to the given recipients; subject and body are optional.
     */
    public static void createEmailChooser(Context ctx, String[] to, String subject, String body) {
        VPLog.d(_TAG, "--- Start createEmailChooser ---");

        // A mailto: URI with no address limits the chooser to apps that handle email; the
        // recipients travel in EXTRA_EMAIL.
        Intent send = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        send.putExtra(Intent.EXTRA_EMAIL, to);
        if (subject != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            send.putExtra(Intent.EXTRA_TEXT, body);
        }
        try {
            startChooser(ctx, send, null, null);
        } catch (ActivityNotFoundException e) {
            VPLog.w(_TAG, "No email app: " + e.toString());
        }
    }

    private static void startChooser(Context ctx, Intent send, String title, Intent callbackIntent) {
        Intent chooser = null;
        // The createChooser overload that takes an IntentSender exists from API 22, so older
        // devices and calls without a callback take the plain chooser below.
        if (callbackIntent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                // setClass replaces any component the caller set on callbackIntent; the receiver
                // class is looked up by name and may be absent.
                callbackIntent.setClass(ctx, VPPublicApplication.getInstance().getClass(VPPublicApplication._CLASS_COMMON_SHARE_RECEIVER));
                // With request code 0 and FLAG_UPDATE_CURRENT, a later share with an equal intent
                // updates this PendingIntent's extras instead of creating a new one.
                PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                chooser = Intent.createChooser(send, title, pi.getIntentSender());
            } catch (ClassNotFoundException e) {
                VPLog.w(_TAG, "No share receiver: " + e.toString());
            }
        }
        if (chooser == null) {
            chooser = Intent.createChooser(send, title);
        }
        // Starting an activity from a context that is not an Activity, such as the application,
        // needs FLAG_ACTIVITY_NEW_TASK.
        if (!(ctx instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(chooser);
    }
}
