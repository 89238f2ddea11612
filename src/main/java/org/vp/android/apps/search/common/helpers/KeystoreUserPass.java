package org.vp.android.apps.search.common.helpers;

import android.content.Context;

import java.util.HashMap;

/**
 * Keeps the signed-in user's credentials (email, hashedPass, cd_Contact, ...) in private storage
 * through TokenHelper.
 */
public class KeystoreUserPass {
    private static final String _NAME = "USER_CREDS";

    private static KeystoreUserPass ourInstance = new KeystoreUserPass();

    private KeystoreUserPass() {
    }

    public static KeystoreUserPass getInstance() {
        return ourInstance;
    }

    /**
     * A fresh copy of the map last saved, null when nothing was ever stored, empty after delete or
     * when unreadable.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> load(Context ctx) {
        return TokenHelper.load(ctx, _NAME, _NAME);
    }

    /**
     * Replaces the stored entry.
     */
    public void save(Context ctx, HashMap<String, Object> data) {
        TokenHelper.save(ctx, data, _NAME, _NAME);
    }

    public void delete(Context ctx) {
        TokenHelper.delete(ctx, _NAME, _NAME);
    }
}
