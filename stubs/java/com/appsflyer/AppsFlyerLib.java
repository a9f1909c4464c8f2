package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the AppsFlyer tracker, an analytics service that isn't rebuilt here: it keeps an id
 * for this process and logs what it is sent.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private final String id = UUID.randomUUID().toString();

    /** The tracker. */
    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /** The AppsFlyer id of this install. */
    public String getAppsFlyerUID(Context context) {
        return id;
    }

    /** Sends an event. */
    public void logEvent(Context context, String eventName, Map<String, Object> values) {
        Log.i("AppsFlyer", eventName + " " + values);
    }

    /** Sets the customer user id. */
    public void setCustomerUserId(String customerUserId) {
        Log.i("AppsFlyer", "customer user id " + customerUserId);
    }
}
