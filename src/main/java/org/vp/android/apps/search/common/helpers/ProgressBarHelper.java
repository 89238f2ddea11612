package org.vp.android.apps.search.common.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows a progress view's spinner and/or message. The view may be a ProgressBar itself or a
 * layout holding one and a TextView; every method accepts a null view.
 */
public class ProgressBarHelper {

    public static void showSpinner(View progressView) {
        showSpinnerWithMessage(progressView, null);
    }

    public static void showSpinnerWithMessage(View progressView, String message) {
        show(progressView, true, message);
    }

    /**
     * The flash message: the view with its message and no spinner.
     */
    public static void showMessage(View progressView, String message) {
        show(progressView, false, message);
    }

    public static void hide(View progressView) {
        show(progressView, false, null);
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    private static void show(View progressView, boolean spinner, String message) {
        if (progressView == null) {
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        View bar = find(progressView, ProgressBar.class);
        if (bar != null && bar != progressView) {
            bar.setVisibility(spinner ? View.VISIBLE : View.GONE);
        }
        TextView text = (TextView) find(progressView, TextView.class);
        if (text != null) {
            boolean valid = StringHelper.isStringValid(message);
            text.setText(valid ? message : "");
            text.setVisibility(valid ? View.VISIBLE : View.GONE);
        }
    }

    private static View find(View v, Class<?> cls) {
        if (cls.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
