// Stand-in for the Firebase Cloud Messaging class of the same name: a message built from its data.
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A push message carrying a data map.
 */
public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
