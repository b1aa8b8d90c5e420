package jp.elbeza.mylittledoll.util;

import jp.elbeza.mylittledoll.Variables;

public class FileUtil {

	/**
	 * The external dir found at startup, with a trailing slash; "" when there is none.
	 */
	public static String getExternalDir() {
		// Read on every call, so it returns whatever Variables holds at that moment.
		return Variables.EXTERNAL_DIR;
	}
}
