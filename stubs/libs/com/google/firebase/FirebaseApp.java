// Stand-in for the Firebase class of the same name: initialisation does nothing.
package com.google.firebase;

import android.content.Context;

/**
 * The Firebase app; nothing to set up here.
 */
public class FirebaseApp {

    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
