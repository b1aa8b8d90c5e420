/* Stand-in for Google Play services (not available on this machine; see README): no advertising
 * id (Play services missing) unless a test gives one. */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {
    private static volatile Info sInfo;

    // Test hook: the device's advertising id and limit flag (null id: none again).
    public static void setAdvertisingIdInfo(String id, boolean limitAdTrackingEnabled) {
        sInfo = id == null ? null : new Info(id, limitAdTrackingEnabled);
    }

    /**
     * Play services throw IllegalStateException when called on the main thread; this stub does not
     * check.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        Info info = sInfo;
        if (info == null) throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        return info;
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
