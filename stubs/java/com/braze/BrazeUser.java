/* Stand-in for Braze (not available on this machine; see README): the current user; logs
 * each attribute with its type. */
package com.braze;

import android.util.Log;

import com.braze.enums.NotificationSubscriptionType;

import java.util.Date;

public class BrazeUser {
    private final String userId;

    BrazeUser(String userId) {
        this.userId = userId;
    }

    public boolean setCustomUserAttribute(String key, String value) {
        return log(key, value);
    }

    public boolean setCustomUserAttribute(String key, int value) {
        return log(key, value);
    }

    public boolean setCustomUserAttribute(String key, double value) {
        return log(key, value);
    }

    public boolean setCustomUserAttributeToSecondsFromEpoch(String key, long secondsFromEpoch) {
        return log(key, new Date(secondsFromEpoch * 1000L));
    }

    public boolean setPushNotificationSubscriptionType(NotificationSubscriptionType type) {
        Log.i(Braze.TAG, "user " + userId + " push subscription " + type);
        return true;
    }

    private boolean log(String key, Object value) {
        Log.i(Braze.TAG, "user " + userId + " attribute " + key + "=" + value
                + " (" + (value == null ? "null" : value.getClass().getSimpleName()) + ")");
        return true;
    }
}
