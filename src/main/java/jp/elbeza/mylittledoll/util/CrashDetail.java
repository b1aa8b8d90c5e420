package jp.elbeza.mylittledoll.util;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Memory figures of the device, read from /proc/meminfo, in kilobytes as the kernel gives them (so
 * they fit the int that the game gets); 0 when they cannot be read.
 */
public class CrashDetail {

	private static long readMemInfo(String key) {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Matching "key:" stops a key from also matching a longer name that begins with
				// it.
				if (line.startsWith(key + ":")) {
					// Keeps digits only, so "MemTotal:  3891200 kB" gives 3891200.
					return Long.parseLong(line.replaceAll("[^0-9]", ""));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A missing key or an unreadable file gives 0.
		return 0L;
	}

	public static long getRamTotal() {
		return readMemInfo("MemTotal");
	}

	/**
	 * Memory in use: the total less what is still available.
	 */
	public static long getRamCurrent() {
		// Example: total 3891200 less available 1200000 gives 2691200. If MemAvailable is absent,
		// this returns the whole total.
		return getRamTotal() - readMemInfo("MemAvailable");
	}

	/**
	 * True once the system has told this process that memory is running low.
	 */
	public static boolean isLowMemory() {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		// Any trim level at or above RUNNING_LOW counts, including the higher levels sent while
		// the app is in the background.
		return info.lastTrimLevel >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW;
	}
}
