// Stand-in for the AppsFlyer SDK class of the same name: records the user id and tracked events.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Attribution tracker that keeps what it is told in memory; a null context is accepted.
 */
public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey;
    private String customerUserId;
    private final List<String> events = new ArrayList<String>();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(Context context, String devKey) {
        this.devKey = devKey;
        return this;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(eventName);
    }

    /** Test hook: the key given to init, or null. */
    public String getDevKey() {
        return devKey;
    }

    /** Test hook: the last customer user id. */
    public String getCustomerUserId() {
        return customerUserId;
    }

    /** Test hook: the names of the events tracked so far. */
    public synchronized List<String> getEvents() {
        return new ArrayList<String>(events);
    }
}
