package org.vp.android.apps.search.common.listeners;

/**
 * Implemented by fragments that want to hear when their host activity handles the back button.
 */
public interface OnBackPressedListener {
    void onBackPressed();
}
