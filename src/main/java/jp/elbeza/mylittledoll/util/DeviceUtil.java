/*
 * Reports whether the running Android release is at least Jelly Bean, or at least KitKat.
 */
package jp.elbeza.mylittledoll.util;

import android.os.Build;

public class DeviceUtil {

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
