package org.vp.android.apps.search.common.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard.
 */
public class KeyboardHelper {

    /**
     * Hides the keyboard, also one that forceOpen forced up. A null activity does nothing.
     */
    public static void hide(Activity activity) {
        if (activity == null) {
            return;
        }
        View v = activity.getCurrentFocus();
        if (v == null) {
            v = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the view and forces the keyboard up for it. A null view does nothing.
     */
    public static void forceOpen(final View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        view.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                }
            }
        });
    }
}
