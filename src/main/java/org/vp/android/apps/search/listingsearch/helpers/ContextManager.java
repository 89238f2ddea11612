package org.vp.android.apps.search.listingsearch.helpers;

import android.content.Context;

/**
 * Holds the most recently created activity, or the application before the first one.
 */
public class ContextManager {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    /**
     * May be null before init.
     */
    public static Context getContext() {
        return context;
    }
}
