// Stand-in for the Firebase Instance ID interface of the same name.
package com.google.firebase.iid;

/**
 * The instance's push token.
 */
public interface InstanceIdResult {

    String getToken();
}
