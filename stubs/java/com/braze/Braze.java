/* Stand-in for Braze (not available on this machine; see README): sends nothing; logs each
 * call with tag "Braze". */
package com.braze;

import android.content.Context;
import android.util.Log;

import com.braze.configuration.BrazeConfig;
import com.braze.models.outgoing.BrazeProperties;

import java.math.BigDecimal;

public class Braze {
    static final String TAG = "Braze";
    private static Braze sInstance;
    private BrazeUser currentUser = new BrazeUser(null);

    public static boolean configure(Context context, BrazeConfig config) {
        Log.i(TAG, "configure " + config);
        return true;
    }

    public static synchronized Braze getInstance(Context context) {
        if (sInstance == null) sInstance = new Braze();
        return sInstance;
    }

    public void changeUser(String userId) {
        Log.i(TAG, "changeUser " + userId);
        currentUser = new BrazeUser(userId);
    }

    public BrazeUser getCurrentUser() {
        return currentUser;
    }

    public void logCustomEvent(String eventName) {
        logCustomEvent(eventName, null);
    }

    public void logCustomEvent(String eventName, BrazeProperties properties) {
        Log.i(TAG, "logCustomEvent " + eventName + (properties != null ? " " + properties : ""));
    }

    public void logPurchase(String productId, String currencyCode, BigDecimal price, int quantity) {
        logPurchase(productId, currencyCode, price, quantity, null);
    }

    public void logPurchase(String productId, String currencyCode, BigDecimal price, int quantity, BrazeProperties properties) {
        Log.i(TAG, "logPurchase " + productId + " " + price + " " + currencyCode + " x" + quantity
                + (properties != null ? " " + properties : ""));
    }
}
