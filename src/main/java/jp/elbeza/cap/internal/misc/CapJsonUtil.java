/*
 * Converts between JSON text and plain maps through one shared Jackson ObjectMapper.
 */
package jp.elbeza.cap.internal.misc;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class CapJsonUtil {
    /**
     * One mapper serves all threads; Jackson mappers are thread-safe once configured.
     */
    private static final ObjectMapper sMapper = new ObjectMapper();

    /**
     * Numbers come back as Integer when they fit, else as Long.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parse(String json) throws IOException {
        return sMapper.readValue(json, Map.class);
    }

    public static String stringify(Map<String, ?> data) throws IOException {
        return sMapper.writeValueAsString(data);
    }
}
