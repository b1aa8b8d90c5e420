/* Stand-in for Braze (not available on this machine; see README): event properties, kept with
 * their types (String, Long, Double). */
package com.braze.models.outgoing;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class BrazeProperties {
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public BrazeProperties addProperty(String key, Object value) {
        properties.put(key, value);
        return this;
    }

    public Map<String, Object> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
