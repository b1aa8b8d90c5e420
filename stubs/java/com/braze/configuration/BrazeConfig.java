/* Stand-in for Braze (not available on this machine; see README): the settings given to configure. */
package com.braze.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

public class BrazeConfig {
    private final Map<String, Object> values;

    private BrazeConfig(Map<String, Object> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return values.toString();
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        private Builder set(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public Builder setApiKey(String apiKey) {
            return set("apiKey", apiKey);
        }

        public Builder setCustomEndpoint(String endpoint) {
            return set("customEndpoint", endpoint);
        }

        public Builder setIsFirebaseCloudMessagingRegistrationEnabled(boolean enabled) {
            return set("firebaseCloudMessagingRegistrationEnabled", enabled);
        }

        public Builder setFirebaseCloudMessagingSenderIdKey(String senderId) {
            return set("firebaseCloudMessagingSenderIdKey", senderId);
        }

        public Builder setHandlePushDeepLinksAutomatically(boolean handle) {
            return set("handlePushDeepLinksAutomatically", handle);
        }

        public Builder setSessionTimeout(int seconds) {
            return set("sessionTimeout", seconds);
        }

        public BrazeConfig build() {
            return new BrazeConfig(new LinkedHashMap<>(values));
        }
    }
}
