package org.vp.android.apps.search.common.callbacks;

/**
 * Called when an asynchronous task (an API request, an animation, a message) is done.
 */
public interface VPCallback {

    /**
     * @param result the request's result map, or what the task hands back (may be null)
     */
    void onPostExecute(Object result);
}
