/* Stand-in for Braze (not available on this machine; see README): event properties, kept with
 * their types (String, Long, Double). */
package com.braze.models.outgoing;

import java.util.LinkedHashMap;
import java.util.Map;

public class BrazeProperties {
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public BrazeProperties addProperty(String key, Object value) {
        properties.put(key, value);
        return this;
    }

    // Shows each value with its type, e.g. {s=x (String), i=3 (Long)}.
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append('=').append(entry.getValue())
                    .append(" (").append(entry.getValue().getClass().getSimpleName()).append(')');
        }
        return text.append('}').toString();
    }
}
