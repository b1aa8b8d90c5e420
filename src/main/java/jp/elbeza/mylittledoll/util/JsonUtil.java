/*
 * Serializes any object to JSON through one shared Jackson ObjectMapper.
 */
package jp.elbeza.mylittledoll.util;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {

	private static final ObjectMapper mapper = new ObjectMapper();

	public static String makeJson(Object object) throws Exception {
		return mapper.writeValueAsString(object);
	}
}
