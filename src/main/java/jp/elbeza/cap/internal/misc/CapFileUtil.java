/*
 * Holds settable writable and external directory paths and disk helpers built on them: a
 * free-space lookup that first creates the directory if it is missing, and recursive deletion in
 * full, under a count budget, or by file age.
 */
package jp.elbeza.cap.internal.misc;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import java.io.File;

public class CapFileUtil {
	public static String WRITABLE_DIR = "";
	public static String EXTERNAL_DIR = "";
	
	public static String getWritableDir() {
		return WRITABLE_DIR;
	}
	public static String getExternalDir() {
		return EXTERNAL_DIR;
	}
	private static File mWritableDir = null;
	/**
	 * Built once and cached, so later changes to WRITABLE_DIR are not picked up here.
	 */
	public static File getWritableDirFile() {
		if (mWritableDir == null)
			mWritableDir = new File(getWritableDir());
		
		return mWritableDir;
	}
	
	public static boolean isExistDirectory(File dir, boolean mkdirIfNecessary) {
		// Reports existence before the call, so it returns false even when mkdir has just created
		// the directory.
		boolean rc = dir.exists();
		if (mkdirIfNecessary && !rc) {
			dir.mkdir();
		}
		return rc;
	}


	public static String getApplicationResourceDir(Context context) {
		return context.getFilesDir().toString();
	}
	private static boolean hasEnoughDiskSpace(File targetFile, long reqSpace) {
		long freeSpace = getFreeDiskSpace(targetFile);
		return freeSpace >= reqSpace;
	}

	public static long getFreeDiskSpaceOfResourceDir() {
		return getFreeDiskSpace(getWritableDirFile());
	}
	
	@SuppressWarnings("deprecation")
	private static long getFreeDiskSpace(File targetFile) {
		isExistDirectory(targetFile, true);
		long freeSpace = 0L;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			freeSpace = targetFile.getUsableSpace();
		}
		else {
			StatFs stat = new StatFs(targetFile.getPath());
			// The long cast makes the product exact beyond the int range.
			freeSpace = (long) stat.getBlockSize() * stat.getAvailableBlocks();
		}
		return freeSpace;
	}
	public static void removeDir(File f) {
		if (f.isDirectory()) {
			File[] filelist = f.listFiles();
			for (File child: filelist) {
				removeDir(child);
			}
		}
		f.delete();
	}

	/**
	 * Deletes at most restFileCount entries depth first and returns the budget left, with each
	 * file or directory costing one. With a budget of 2 and a folder of three files, two files go
	 * and 0 is returned, so the folder stays.
	 */
	public static int removeDirLimited(File f, int restFileCount) {
		if (restFileCount <= 0) return 0;
		if (f.exists() == false) return 0;
		if (f.isDirectory()) {
			File[] filelist = f.listFiles();
			for (File child: filelist) {
				int remaining = removeDirLimited(child, restFileCount);
				if (remaining <= 0) return 0;
				else restFileCount = remaining;
			}
		}
		f.delete();
		restFileCount--;
		return restFileCount;
	}


	public static void removeFilesInDirectory(File f, long timeMSec) {
		boolean isDirectory = f.isDirectory();
		if (isDirectory) {
			File[] filelist = f.listFiles();
			for (File child: filelist) {
				removeFilesInDirectory(child, timeMSec);
			}
		}
		// Only regular files whose modification time is nonzero and older than timeMSec are
		// deleted; directories stay even once they are empty.
		if (!isDirectory && f.lastModified() > 0 && f.lastModified() < timeMSec) {
			f.delete();
		}
	}
	
	
}
