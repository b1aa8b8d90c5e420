/*
 * Sends debug output to Android logcat and toasts through static helpers that hold no per-instance
 * state. Most log helpers read the caller's class, method and line from the current thread's stack
 * and attach them to the message, so each helper expects to be called directly from app code.
 * Debug text goes through recursiveLogD, which splits long messages into chunks. Errors, warnings
 * and stack traces go straight to Log.e or Log.w, and printObject turns an object into JSON before
 * logging it. The _DEBUG constants gate the log calls in most helpers, but the helpers that return
 * strings return their text either way.
 */
package jp.elbeza.mylittledoll;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

import jp.elbeza.mylittledoll.util.JsonUtil;

public class DebugManager {

	/*******************************
	 * DEBUG_MODE
	 *******************************/
	public static final boolean _DEBUG = true;
	/**
	 * Connection detail is logged only when both this flag and _DEBUG are true.
	 */
	public static final boolean _DEBUG_CONNECTION_DETAIL = false;

	/**
	 * Default logcat tag, used when a helper takes no key or recursiveLogD gets a null or empty
	 * tag.
	 */
	private static final String filter = "TANE";

    /**
     * Takes the message, then class, method, file and line, so "hi" from B.run at B.java:10 in
     * package a becomes "hi \n\tat a.B.run(B.java:10)".
     */
    private static final String LOG_PATTERN = "%s \n\tat %s.%s(%s:%d)";
    /**
     * Chunk size in characters for recursiveLogD; any longer message is split across several Log.d
     * calls.
     */
    private static final int MESSAGE_MAX_LENGTH = 3000;

	public static void init () {

	}

	/*******************************
	 * DEBUG MEMORY
	 *******************************/
	public static void printMemoryStatus(Context ctx) {
		// The memory class is in megabytes, while the Runtime figures below are bytes that are
		// shown in K using integer division.
		int limit = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		long max_bytes = Runtime.getRuntime().maxMemory();
		long heap_bytes = Runtime.getRuntime().totalMemory();
		long free_bytes = Runtime.getRuntime().freeMemory();
		long alloc_bytes = heap_bytes - free_bytes;
		// With 8192K of heap and 2048K of it free, ALLOC shows 6144K.
		String msg = "GC_STATUS:" + limit + "(LIMIT):" + max_bytes / 1024 + "K(MAX):" + heap_bytes / 1024 + "K(HEAP):" + free_bytes / 1024
				+ "K(FREE) : " + alloc_bytes / 1024 + "K(ALLOC)";
		printLog(msg);
	}

	/*******************************
	 * DEBUG LOG-CAT
	 *******************************/
	public static void printLog(String str) {
		// Element 3 is taken as the caller of this method, so calling it through another helper
		// would report that helper's frame instead.
		String className = Thread.currentThread().getStackTrace()[3].getClassName();
		String fileName = Thread.currentThread().getStackTrace()[3].getFileName();
		String methodName =	Thread.currentThread().getStackTrace()[3].getMethodName();
		int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();

		// No tag is passed, so recursiveLogD falls back to the default tag.
		recursiveLogD(str, className, methodName, fileName, lineNumber);
	}


	/**
	 * Unlike printLog, the location here is written as class$method():line without the file name,
	 * and the message is not split into chunks.
	 */
	public static void printLogConnectionDetail(String str) {
		if (_DEBUG) {
			if (_DEBUG_CONNECTION_DETAIL) {
				String className = Thread.currentThread().getStackTrace()[3].getClassName();
				Log.d(filter, "Network --- " + str + " @ [" + className + "$" + Thread.currentThread().getStackTrace()[3].getMethodName() + "():"
						+ Thread.currentThread().getStackTrace()[3].getLineNumber() + "]");
			}
		}
	}

	public static void printLog(String key, String str) {
		if (_DEBUG) {
			String className = Thread.currentThread().getStackTrace()[3].getClassName();
			String fileName = Thread.currentThread().getStackTrace()[3].getFileName();
			String methodName =	Thread.currentThread().getStackTrace()[3].getMethodName();
			int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();

			recursiveLogD(key, str, className, methodName, fileName, lineNumber);
		}
	}

	public static void printLogConnectionDetail(String key, String str) {
		if (_DEBUG) {
			if (_DEBUG_CONNECTION_DETAIL) {
				String className = Thread.currentThread().getStackTrace()[3].getClassName();
				Log.d(filter, "Network --- " + str + " @ [" + className + "$" + Thread.currentThread().getStackTrace()[3].getMethodName() + "():"
						+ Thread.currentThread().getStackTrace()[3].getLineNumber() + "]");
			}
		}
	}

	public static void printWarning(String str) {
		if(_DEBUG) {
            // A warning is sent as one Log.w call with no chunking, using the same frame-3 caller
            // lookup as printLog.
            Log.w(filter, str + " @ [" + Thread.currentThread().getStackTrace()[3].getClassName() + "$"
                    + Thread.currentThread().getStackTrace()[3].getMethodName() + "():"
                    + Thread.currentThread().getStackTrace()[3].getLineNumber() + "]");
		}
	}

	public static void printWarning(String key, String str) {
		if(_DEBUG) {
			Log.w(key, str + " @ [" + Thread.currentThread().getStackTrace()[3].getClassName() + "$"
					+ Thread.currentThread().getStackTrace()[3].getMethodName() + "():"
					+ Thread.currentThread().getStackTrace()[3].getLineNumber() + "]");
		}
	}

    public static void printError(String str) {
        if (_DEBUG) {
            Log.e(filter, "**ERROR** : " + str);
        }
    }

	public static void printError(String key, String str) {
		if (_DEBUG) {
			Log.e(key, "**ERROR** : " + str);
		}
	}

    /**
     * Passing the exception to Log.e makes logcat print its stack trace after the message.
     */
    public static void printError(String subPlace, Exception e) {
        if (_DEBUG) {
	        Log.e(filter, "**ERROR** : " + subPlace, e);
        }
    }

	public static void printError(String key, String subPlace, Exception e) {
		if (_DEBUG) {
			Log.e(key, "**ERROR** : " + subPlace, e);
		}
	}

    public static String printStackTrace(Exception e) {
    	return printStackTrace(filter, e);
    }

    public static String printStackTrace(String key, Exception e) {
    	return printStackTrace(key, e.getStackTrace());
    }

    public static String printStackTrace(StackTraceElement[] elements) {
    	return printStackTrace(filter, elements);
    }

    public static String printStackTrace(String key, StackTraceElement[] elements) {
    	return printStackTrace(key, elements, false);
    }

    /**
     * Each stack element goes on its own line. The text is built before the _DEBUG check, so
     * callers get it back even when nothing is logged.
     */
    public static String printStackTrace(String key, StackTraceElement[] elements, boolean makeException) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < elements.length; i++) {
            sb.append(elements[i].toString() + "\n");
        }
        String errorMessage = "**STACK TRACE **\n" + sb.toString();
		if (_DEBUG) {
            Log.e(key, errorMessage);
        }
		return errorMessage;
    }

	public static void toast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void toastDeveloperMsg(Context context) {
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		// Frame 3 is the code that called this method, and it becomes the location shown in both
		// the toast and the error log.
		String message = "NEED DEV --> [" + elements[3].getClassName() + "$" + elements[3].getMethodName() + "():" + elements[3].getLineNumber() + "]";
		toast(context, message);
		printError(message);
	}

	/**
	 * Log.d method that prints the message input on logcat recursively if the message length is greater than MESSAGE_MAX_LENGTH(3,000)
	 *
	 * @param tag tag to filter in logcat
	 * @param str log message to print
	 */
	private static void recursiveLogD(String tag, String str, String className, String methodName, String fileName, int lineNum) {

		// A null or empty message logs nothing, including when the remainder after a split is
		// empty.
		if (TextUtils.isEmpty(str)) {
			return;
		}

		if (TextUtils.isEmpty(tag)) {
			tag = filter;
		}

		int stringLength = str.length();
		// For 7000 characters, the first 3000 are logged here under the given tag, and the
		// recursion then logs 3000 more and finally 1000.
		if (stringLength > MESSAGE_MAX_LENGTH) {
			String firstLog = TextUtils.substring(str, 0, MESSAGE_MAX_LENGTH);
			Log.d(tag, String.format(Locale.getDefault(), LOG_PATTERN, firstLog, className, methodName, fileName, lineNum));
			String secondLog = TextUtils.substring(str, MESSAGE_MAX_LENGTH, stringLength);
			// Each later chunk uses the fixed tag "--- more ---" and repeats the same location, so
			// the chunks can be matched up in logcat.
			recursiveLogD("--- more ---", secondLog, className, methodName, fileName, lineNum);
		} else {
			Log.d(tag, String.format(Locale.getDefault(), LOG_PATTERN, str, className, methodName, fileName, lineNum));
		}
	}


	private static void recursiveLogD(String str, String className, String methodName, String fileName, int lineNum) {
		recursiveLogD(null, str, className, methodName, fileName, lineNum);
	}

    public static void printErrorWithTopOfStackTrace(String subPlace, Exception e) {
        printErrorWithTopOfStackTrace(filter, subPlace, e);
    }

	public static void printErrorWithTopOfStackTrace(String key, String subPlace, Exception e) {
		if(_DEBUG) {
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            // Frame 0 of the exception's trace is where it was thrown, so this expects a non-empty
            // trace.
            sb.append(e.getStackTrace()[0].getClassName()).append("$");
            sb.append(e.getStackTrace()[0].getMethodName()).append("():");
            sb.append(e.getStackTrace()[0].getLineNumber());
            sb.append("]");
            Log.e(key, "**ERROR** : " + subPlace + " @ " + sb.toString());
		}
	}

    public static String printObject(Object obj, String... subTitle) {
    	return printObject(filter, obj, subTitle);
    }

    public static String printObject(Object obj, boolean makeException, String... subTitle) {
    	return printObject(filter, obj, makeException, subTitle);
    }

    public static String printObject(String key, Object obj, String... subTitle) {
        return printObject(key, obj, false, subTitle);
    }

    public static String printObject(String key, Object obj, boolean makeException, String... subTitle) {
        StringBuffer subTitleStr = new StringBuffer();
        String str = "";
        String objType = "";
        // getCanonicalName is null for anonymous and local classes, and then the type stays empty,
        // as it does for a null obj.
        if (obj != null && obj.getClass() != null && obj.getClass().getCanonicalName() != null) {
            objType = obj.getClass().getCanonicalName();
        }
        try {
            // If the JSON conversion throws, its trace goes to standard error and a fixed message
            // stands in for the object's text.
            str = JsonUtil.makeJson(obj);
        } catch(Exception e) {
            e.printStackTrace();
            str = "object convert to string is fail";
        }

		// Each subtitle is followed by one space, so ("user", "A") with a type Foo gives "user A
		// (Foo) : {...}".
		for (int i = 0; i < subTitle.length; i++) {
			subTitleStr.append(subTitle[i]).append(" ");
		}

		String value = subTitleStr.toString() + "(" + objType + ") : " + str;
		// The string is returned whether or not the log call prints it. It is logged under the
		// given key at the first frame outside this class, whichever overload was called.
		if (_DEBUG) {
			StackTraceElement[] elements = Thread.currentThread().getStackTrace();
			int i = 2;
			while (elements[i].getClassName().equals(DebugManager.class.getName())) i++;
			recursiveLogD(key, value, elements[i].getClassName(), elements[i].getMethodName(), elements[i].getFileName(), elements[i].getLineNumber());
		}

        return value;
    }

}
