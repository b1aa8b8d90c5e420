/*
 * Bridges Java and the native engine. init stores the activity and hands device and app details to
 * native code as one JSON string; lifecycle and web events are then forwarded to native methods
 * through runOnGLThread. Methods that show or change UI, including the single shared web dialog in
 * webDialog, post their work with runOnUiThread. Each method that uses the activity checks
 * mActivity for null first and does nothing in that case (getNetworkStatus reports unknown
 * instead), so init must run before them. Network and memory queries return their values directly
 * on the calling thread.
 */
package jp.elbeza.mylittledoll.jni;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.elbeza.mylittledoll.DebugManager;
import jp.elbeza.mylittledoll.NativeActivity;
import jp.elbeza.mylittledoll.Variables;
import jp.elbeza.mylittledoll.ui.WebBrowserDialog;
import jp.elbeza.mylittledoll.util.CrashDetail;

public class JNIInterface {
	
	/**
	 * Web browser event codes; callWebBrowserStatusHandler passes its int status unchanged to
	 * native code.
	 */
	public static final int kWebBrowser_SuccessLoad = 1;
	public static final int kWebBrowser_FailLoad = 2;
	public static final int kWebBrowser_DidGoBack = 3;
	public static final int kWebBrowser_DidGoForward = 4;
	public static final int kWebBrowser_Closed = 5;
	public static final int kWebBrowser_Reloaded = 6;
	
	/**
	 * Values returned by getNetworkStatus; unknown is 1001, outside the 0 to 2 range of the real
	 * states, so it cannot be mistaken for one of them.
	 */
	public static final int kNetwork_Status_Unknown = 1001;
	public static final int kNetwork_Status_NotReachable = 0;
	public static final int kNetwork_Status_WIFI = 1;
	public static final int kNetwork_Status_WWAN = 2;

	/**
	 * Set by init and read by every method below that touches the UI, the GL thread or system
	 * services.
	 */
	private static NativeActivity mActivity = null;
	/**
	 * One dialog reused by loadUrl and loadHtml; closeWebPop and closedWebDilaog set it to null so
	 * the next load builds a new one.
	 */
	public static WebBrowserDialog webDialog = null;
	
	public static void init(NativeActivity activity) {
		mActivity = activity;
		
		final String hardware = Variables.DEVICE_PRODUCT;
		final String osver = Variables.ANDROID_SDK_VERSION;
		final String bundleVersion = Variables.VERSION_NAME;
		final String appuuid = Variables.APPUUID;
		final String deviceId = Variables.DEVICEID;
		final int appid = Variables.APPID;
		final int resVersionCode = Variables.RES_VERSION_CODE;
		final int vercode = Variables.VERSION_CODE;
		final String vername = Variables.VERSION_NAME;
		final String language = Variables.LANGAUGE_CODE;
		final String countryCode = Variables.COUNTRY_CODE;
		final String externalpath = Variables.EXTERNAL_DIR;
		
		DebugManager.printLog("JNIInterface::init");
		
		// Numeric fields are written bare and text fields inside quotes, giving a shape like
		// {"appid":N,...,"osname":"Android",...,"iscracked":false}; osname and iscracked are fixed
		// values, not taken from Variables.
		nativeSetSystemInformation("{"
				+ "\"appid\":" + appid
				+ ",\"resvercode\":" + resVersionCode
				+ ",\"vercode\":" + vercode
				+ ",\"vername\":\"" + vername
				+ "\",\"hdname\":\"" + hardware
				+ "\",\"osname\":\"" + "Android"
				+ "\",\"osver\":\"" + osver
				+ "\",\"bundlever\":\"" + bundleVersion
				+ "\",\"deviceid\":\"" + deviceId
				+ "\",\"appuuid\":\"" + appuuid
				+ "\",\"language\":\"" + language
				+ "\",\"country\":\"" + countryCode
				+ "\",\"externalpath\":\"" + externalpath
				+ "\",\"iscracked\":false"
				+ "}");
	}

	public static void appWillEnterForeground() {
		DebugManager.printLog("-------- appWillEnterForeground ------- ");
		
		if(mActivity == null)
			return;
		
		// The native call is wrapped in a Runnable and handed to runOnGLThread instead of being
		// made on the calling thread; each native forward below follows the same pattern.
		mActivity.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				nativeAppWillEnterForeground();
			}
		});
	}

	public static void appDidEnterBackground() {
		DebugManager.printLog("-------- appDidEnterBackground ------- ");
		
		if(mActivity == null)
			return;
		
		mActivity.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				nativeAppDidEnterBackground();
			}
		});
	}

	/**
	 * status is final so the anonymous Runnable can capture it after this method returns.
	 */
	public static void callWebBrowserStatusHandler(final int status) {
		DebugManager.printLog("-------- callWebBrowserStatusHandler ------- : " + status);

		if(mActivity == null)
			return;
		
		mActivity.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				nativeCallWebStatusHandler(status);
			}
		});
	}

	public static void callWithURLString(final String url) {
		DebugManager.printLog("-------- callWithURLString ------- : " + url);
		
		if(mActivity == null)
			return;
		
		mActivity.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				nativeCallWithURLString(url);
			}
		});
	}

	public static void processUrlScheme(final String path) {
		DebugManager.printLog("processUrlScheme :" + path);
		
		if(mActivity == null)
			return;
		
		mActivity.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				// The boolean returned by nativeProcessUrlScheme is discarded.
				nativeProcessUrlScheme(path);
			}
		});
	}

	/**
	 * 웹브라우져를 호출한다.
	 * 
	 * @param url
	 *            - 웹브라우져로 호출할 Url String
	 * @param userinfo
	 *            - 웹브라우져 다이얼로그에 전달할 정보
	 */
	public static void loadUrl(final String url, final String userinfo) {
		DebugManager.printLog("-------- openWebDialog ------- : " + url + " : userinfo : " + userinfo);
		
		if(mActivity == null)
			return;
		
		// Creating and showing an Android dialog has to happen on the UI thread, so the work is
		// posted with runOnUiThread.
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// userinfo is used only when a new dialog is created; if one is already open, a
				// second call keeps the old userinfo and only loads the new URL.
				if(webDialog == null)
					webDialog = new WebBrowserDialog(mActivity, userinfo);
				
				// The dialog is shown first, and the page load starts in the same UI task.
				webDialog.show();
				webDialog.loadUrl(url);
			}
		});
	}

	/**
	 * 웹브라우져를 호출한다.
	 * 
	 * @param html
	 *            - 웹브라우져로 호출할 Html String
	 * @param userinfo
	 *            - 웹브라우져 다이얼로그에 전달할 정보
	 */
	public static void loadHtml(final String html, final String userinfo) {
		DebugManager.printLog("-------- openWebDialog ------- : " + html  + " : userinfo : " + userinfo);

		if(mActivity == null)
			return;
		
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(webDialog == null)
					webDialog = new WebBrowserDialog(mActivity, userinfo);
				
				webDialog.show();
				// Same flow as loadUrl, but the dialog is given HTML content instead of a URL.
				webDialog.loadHtml(html);
			}
		});
	}
	
	/**
	 * script를 호출한다.
	 * 
	 * @param script
	 *            - 호출할 스크립트 String
	 */
	public static void callJS(final String script) {
		DebugManager.printLog("--------- callJS ---------: " + script);
		
		if(mActivity == null)
			return;
		
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// With no dialog open the script is dropped without any error.
				if(webDialog != null)
					webDialog.callJS(script);
			}
		});
	}
	
	/**
	 * Only clears the reference and does not dismiss anything, so a later load creates a fresh
	 * dialog.
	 */
	public static void closedWebDilaog() {
		webDialog = null;
	}

	/**
	 * 팝업된 웹창을 닫는다.
	 */
	public static void closeWebPop() {
		DebugManager.printLog("-------- closeWebPop ------- ");
		
		if(mActivity == null)
			return;
		
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Dismisses and then clears the reference, so calling again after the dialog is
				// gone does nothing.
				if(webDialog != null) {
					webDialog.dismiss();
					webDialog = null;
				}
			}
		});
	}
	
	public static void showBlockView() {
		if(mActivity == null)
			return;
		
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mActivity.showBlockView();
			}
		});
	}
	
	public static void showLoadingView() {
		if(mActivity == null)
			return;
		
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mActivity.showLoadingView();
			}
		});
	}
	
	public static void hideLoadingView() {
		if(mActivity == null)
			return;
		
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mActivity.hideLoadingView();
			}
		});
	}
	
	public static void forceHideLoadingView() {
		if(mActivity == null)
			return;
		
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mActivity.forceHideLoadingView();
			}
		});
	}
	
	public static void showBlankImage(final int sideWidth) {
		if(mActivity == null)
			return;
		
		// The width is logged here and passed unchanged to the activity on the UI thread.
		DebugManager.printLog("showBlankImage : " + sideWidth);
		
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mActivity.showBlankImage(sideWidth);
			}
		});
	}

	/**
	 * 네트웍 상태 가져오기
	 */
	public static int getNetworkStatus() {
		
		// Gets the active network. 
		// Returns null if no network is available.
		 
		if(mActivity == null)
			return JNIInterface.kNetwork_Status_Unknown; // 알수없는값( 시스템적인 오류 )
		
		ConnectivityManager cm = (ConnectivityManager)mActivity.getSystemService(mActivity.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, which is reported as
		// not reachable.
		NetworkInfo info = cm.getActiveNetworkInfo();
		
		if(info == null)
			return JNIInterface.kNetwork_Status_NotReachable; // 연결안됨
		
		// A connecting network already counts as reachable; any connected type other than Wi-Fi,
		// for example ethernet, is reported as WWAN.
		if(info.isConnectedOrConnecting()) {
			// 와이파이 상태.
			if(info.getType() == ConnectivityManager.TYPE_WIFI)
				return JNIInterface.kNetwork_Status_WIFI; 
			else // 모바일 상태
				return JNIInterface.kNetwork_Status_WWAN;
		}
		else
			return JNIInterface.kNetwork_Status_NotReachable; // 연결 안됨
		
	}
	
	/**
	 * 현재 메모리 사용량
	 */
	public static int getRamCurrent() {
		// The value from CrashDetail is narrowed to int for the native side, in whatever unit
		// CrashDetail uses.
		return (int)CrashDetail.getRamCurrent();
	}
	
	/**
	 * 총 메모리 량
	 */
	public static int getRamTotal() {
		return (int)CrashDetail.getRamTotal();
	}
	
	/**
	 * low메모리 여부
	 */
	public static boolean isLowMemory() {
		return CrashDetail.isLowMemory();
	}

	/**
	 * Implemented in the native library; the private ones are reached only through the wrappers
	 * above.
	 */
	private static native void nativeSetSystemInformation(String systemInfo);
	
	private static native void nativeAppWillEnterForeground();
	
	private static native void nativeAppDidEnterBackground();
	
	private static native boolean nativeProcessUrlScheme(String url);
	
	private static native void nativeCallWebStatusHandler(int status);
	
	private static native void nativeCallWithURLString(String receivedURL);
	
	/**
	 * Public so other Java classes can signal low memory and a loaded advertising id straight to
	 * native code.
	 */
	public static native void nativeOnLowMemory();
	public static native void nativeCompletedLoadAdvertisingId(String advertId);

}
