// Stand-in for the Google Play services Tasks interface of the same name.
package com.google.android.gms.tasks;

/**
 * Receives the result of a successful task.
 */
public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
