// Stand-in for the Google Play services class of the same name: only the success code.
package com.google.android.gms.common;

/**
 * Result codes of a Play services check.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
