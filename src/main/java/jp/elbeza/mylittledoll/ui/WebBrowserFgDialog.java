/*
 * Shows web content in a full-screen dialog fragment with back, forward, refresh and close
 * buttons, a title bar and a looping loading animation, and reports each navigation event to
 * native code through JNIInterface. NestedWebViewClient drives the UI: page start shows the
 * animation and disables refresh, while page finish hides it, refreshes the history buttons and
 * title, and calls loadJS when the page's origin equals the one recorded by loadUrl or loadHtml.
 * loadJS and handleWebViewCallback pass data into the page by running a JavaScript function call.
 * loadUrl and loadHtml need onCreateDialog to have run first, because it creates the WebView.
 */
package jp.elbeza.mylittledoll.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import jp.elbeza.mylittledoll.DebugManager;
import jp.elbeza.mylittledoll.R;
import jp.elbeza.mylittledoll.Variables;
import jp.elbeza.mylittledoll.jni.JNIInterface;
import jp.elbeza.mylittledoll.util.DeviceUtil;
import jp.elbeza.mylittledoll.util.LayoutUtil;
import jp.elbeza.mylittledoll.util.LayoutUtil.LayoutType;

public class WebBrowserFgDialog extends DialogFragment {
	private OnFragmentInteractionListener mListener;
	public static final String URL = "url";
	private WebView webView;
	private JSAppInfo jsAppInfo = null;
	public Button btnBack = null;
	public Button btnForward = null;
	public Button btnRefresh = null;
	public TextView txtTitle = null;
	private Context context;
	private AnimationDrawable hukidashiAnimation = null;
	private AnimationDrawable mikiAnimation = null;	
	private ImageView aniHukidashi = null;
	private ImageView aniMki = null;
	private static final String ARG_USERINFO = "userinfo";
	private String userInfo = null;
	private String homeOrigin = null; // origin of the page that was opened; only it receives userInfo
	
	/**
	 * Stores userInfo in the argument bundle rather than a field, so the value is restored by
	 * onCreate when the framework recreates the fragment.
	 */
	public static WebBrowserFgDialog newInstance(final String userInfo) {
		WebBrowserFgDialog fragment = new WebBrowserFgDialog();
		final Bundle args = new Bundle();
		args.putString(ARG_USERINFO, userInfo);
		
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// A missing key leaves userInfo null, and loadJS then returns without doing anything.
			userInfo = getArguments().getString(ARG_USERINFO);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// The translucent full-screen theme lets the dimmed window background show around the
		// layout.
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		final View wholeView = getActivity().getLayoutInflater().inflate(R.layout.fragment_web_browser, null);
		
		final Drawable dimBackground = new ColorDrawable(Color.BLACK);
		// Alpha 130 of 255 makes the black background roughly half opaque.
		dimBackground.setAlpha(130);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		dialog.getWindow().setBackgroundDrawable(dimBackground);
		dialog.getWindow().setContentView(wholeView);
		dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);		
		
		DebugManager.printLog("------------ WebBrowserDialog ------------");
		aniHukidashi = (ImageView) wholeView.findViewById(R.id.i_ani_hukidashi);
		aniHukidashi.setBackgroundResource(R.drawable.ani_load_hukidashi);
		hukidashiAnimation = ((AnimationDrawable)aniHukidashi.getBackground());
		// Both animations start stopped; showLoading starts them and makes the views visible on
		// the first page load.
		hukidashiAnimation.stop();
		
		aniMki = (ImageView) wholeView.findViewById(R.id.i_ani_miki);
		aniMki.setBackgroundResource(R.drawable.ani_load_miki1);
		mikiAnimation = ((AnimationDrawable)aniMki.getBackground());
		mikiAnimation.stop();
		
		webView = (WebView)wholeView.findViewById(R.id.i_webbrowser);

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

		});


		// Every navigation decision and every load event goes through NestedWebViewClient, which
		// updates the shared buttons, title and animation views.
		webView.setWebViewClient(new NestedWebViewClient());
		// Web contents debugging is turned on only when the build phase is something other than
		// "R", and only from KitKat up.
		if(!Variables.PHASE.equals("R")) {
			if (DeviceUtil.hasKitKat())	fixNewAndroidAPIforJs(webView);
		}
		if (DeviceUtil.hasJellyBean())
			fixNewAndroidAPIforAjax(webView);
			
		jsAppInfo = new JSAppInfo();
		
		((Button)wholeView.findViewById(R.id.i_btn_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		
		btnBack = (Button)wholeView.findViewById(R.id.i_btn_back);
		// History and refresh buttons start disabled and are enabled by checkHistoryButton and
		// onPageFinished once the WebView has history or a finished page.
		btnBack.setEnabled(false);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (webView.canGoBack()) {
					webView.goBack();
					JNIInterface.callWebBrowserStatusHandler(JNIInterface.kWebBrowser_DidGoBack);
				}
			}
		});
		
		btnForward = (Button)wholeView.findViewById(R.id.i_btn_forward);
		btnForward.setEnabled(false);
		btnForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (webView.canGoForward()) {
					webView.goForward();
					JNIInterface.callWebBrowserStatusHandler(JNIInterface.kWebBrowser_DidGoForward);
				}
			}
		});
		
		btnRefresh = (Button)wholeView.findViewById(R.id.i_btn_refresh);
		btnRefresh.setEnabled(false);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.reload();
				JNIInterface.callWebBrowserStatusHandler(JNIInterface.kWebBrowser_Reloaded);
			}
		});
		
		txtTitle = (TextView)wholeView.findViewById(R.id.i_txt_title);
		txtTitle.setText("");
		
		webView.getSettings().setJavaScriptEnabled(true);
		
		wholeView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				boolean isProcessed = false;
                
                switch (keyCode) {
                    // Returns true only when the WebView has history to go back through; otherwise
                    // returning false leaves the back key to the dialog. The missing break only
                    // falls into a default that breaks.
                    case KeyEvent.KEYCODE_BACK:
                        if (webView.canGoBack()) {
                        	webView.goBack();
                        	isProcessed = true;
                        }
                    default:
                    	break;
                }
                
                return isProcessed;
			}
		});
		
		
		fitLayout(wholeView);
		
		return dialog;
	}

	
	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnFragmentInteractionListener) {
			this.context = context;
			mListener = (OnFragmentInteractionListener) context;
		} else {
			// The context must implement the listener; it is also kept for starting activities
			// from shouldOverrideUrlLoading.
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}
	
	private class NestedWebViewClient extends WebViewClient {
		
		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			// Called before super so the back and forward buttons follow every history change,
			// including ones not caused by the buttons.
			checkHistoryButton();
			super.doUpdateVisitedHistory(view, url, isReload);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			DebugManager.printLog("---------- onPageFinished ----------");
			hideLoading();
			JNIInterface.callWebBrowserStatusHandler(JNIInterface.kWebBrowser_SuccessLoad);
			btnRefresh.setEnabled(true);
			checkHistoryButton();
			txtTitle.setText(view.getTitle());
			
			// userInfo is sent only to pages whose scheme and authority equal homeOrigin; a page
			// on another host reached by a link gets nothing.
			if (originOf(url).equals(homeOrigin)) {
				loadJS();
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showLoading();
			btnRefresh.setEnabled(false);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			hideLoading();
			JNIInterface.callWebBrowserStatusHandler(JNIInterface.kWebBrowser_FailLoad);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			DebugManager.printLog("----------- url = " + url + " -------------");
			
			if( url.startsWith( "https://play.google.com" ) || url.contains( "openInNewBrowser=true" ) )
			{
				view.stopLoading();
				
				Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
				((Activity)context).startActivity(intent);
				
				return true;
			}
			else if( url.startsWith( "mldcb://" ) ) {
				
				// The boolean result is ignored; an mldcb URL is always kept out of the WebView,
				// even when it names no known function.
				handleWebViewCallback( context, view, url );
				
				return true;
			}
			else if (url.startsWith("mld://") ) {
				DebugManager.printLog("--------- inner link ----------");
				JNIInterface.callWithURLString(url);
				return true;
			}
			else if (url.startsWith("mailto:")) {
				view.stopLoading();
				
				Intent intent = null;
				
				try {
					intent = Intent.parseUri( url, Intent.URI_INTENT_SCHEME );
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				
				if( intent != null ) {
					context.startActivity( intent );
				}
				return true;
			}
			
			// Any other URL falls through to the default handling, which lets the WebView load it
			// itself.
			return super.shouldOverrideUrlLoading( view, url );
		}
	}
	
	public void loadUrl(final String url){
		// Records the origin before loading, so the later onPageFinished for this URL passes the
		// origin test and runs loadJS.
		homeOrigin = originOf(url);
		webView.loadUrl(url);
	}

	public void loadHtml(final String html){
		// HTML loaded with a null base URL is compared by running the same originOf on the
		// "about:blank" string, so the two computed origins agree.
		homeOrigin = originOf("about:blank");
		webView.loadDataWithBaseURL(null, html,  "text/html", "utf-8", null);
	}

	private static String originOf(final String url) {
		Uri uri = Uri.parse(url == null ? "" : url);
		return uri.getScheme() + "://" + uri.getAuthority();
	}
	
	public void checkHistoryButton() {
		if (webView.canGoForward())
			btnForward.setEnabled(true);
		else
			btnForward.setEnabled(false);
		    
		if (webView.canGoBack())
		    	btnBack.setEnabled(true);
		else
			btnBack.setEnabled(false);
	}
	
	private void showLoading() {
		aniHukidashi.setVisibility(View.VISIBLE);
		aniMki.setVisibility(View.VISIBLE);
		
		hukidashiAnimation.start();
		mikiAnimation.start();
	}
	
	private void hideLoading() {
		hukidashiAnimation.stop();
		mikiAnimation.stop();
		
		aniHukidashi.setVisibility(View.INVISIBLE);
		aniMki.setVisibility(View.INVISIBLE);
	}
	
	public void loadJS() {
		if (webView == null) return;
		if(userInfo == null || userInfo.isEmpty()) return;
		

		// If encoding throws, the empty string is sent to setFormVal instead.
		String encodeedUserinfo = "";
		try {
			encodeedUserinfo = URLEncoder.encode(userInfo, "UTF-8");
			// URLEncoder encodes a space as '+', so "a b" becomes "a+b" and then "a%20b". It also
			// percent-encodes the apostrophe, so the result fits inside the single-quoted
			// argument.
			encodeedUserinfo = encodeedUserinfo.replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		
		DebugManager.printLog("loadJS called. javascript:setFormVal json :" + userInfo);
		String script = "javascript:setFormVal('"+encodeedUserinfo+"')";
		
        // Below KitKat the script runs by loading a javascript: URL; from KitKat on it runs
        // through evaluateJavascript on the UI thread, and its result is ignored.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        	webView.loadUrl(script);
        } else {
 			getActivity().runOnUiThread( new Runnable() {				
				@Override
				public void run() {
		        	fixNewAndroidAPIforEvaluateJs(webView, script);
		        }
			});
        }
	}
	
	private void fitLayout(View wholeView){

		WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		int screenWidth   = dm.widthPixels;
		int screenHeight  = dm.heightPixels;

		DebugManager.printLog("SCREEN SIZE : " + screenWidth + " : " + screenHeight);
		
		// Layout is scaled from a 640-pixel-wide design: a 1080-pixel-wide screen gives scale
		// 1.6875 and buttonSize (int)101.25 = 101.
		double scale = (float)screenWidth / 640;
		int buttonSize = (int)( 60 * scale );
		
		LayoutUtil.setSize(LayoutType.LINEAR, wholeView.findViewById(R.id.i_lay_webbrowser_top),
				screenWidth, (int)(60 * scale));
		
		// The WebView takes the screen height minus one bar of buttonSize above and one below;
		// with buttonSize 101 it is height - 202.
		LayoutUtil.setSize(LayoutType.FRAME, wholeView.findViewById(R.id.i_webbrowser),
				screenWidth, screenHeight - buttonSize - buttonSize);
		
		LayoutUtil.setSize(LayoutType.LINEAR, wholeView.findViewById(R.id.i_lay_webbrowser_bottom),
				screenWidth, (int)(60 * scale));

		
		LayoutUtil.setPositionAndSize(LayoutType.FRAME, wholeView.findViewById(R.id.i_btn_back),
				(int)(20 * scale), 0, buttonSize, buttonSize);
		
		LayoutUtil.setSize(LayoutType.FRAME, wholeView.findViewById(R.id.i_btn_forward),
				buttonSize, buttonSize);
		
		LayoutUtil.setMarginAndSize(LayoutType.FRAME, wholeView.findViewById(R.id.i_btn_refresh),
				0, 0, (int)(20 * scale), 0, buttonSize, buttonSize);
		
		LayoutUtil.setSize(LayoutType.FRAME, wholeView.findViewById(R.id.i_lay_btn_close),
				buttonSize, buttonSize);
		
		LayoutUtil.setSize(LayoutType.FRAME, wholeView.findViewById(R.id.i_btn_close),
				buttonSize, buttonSize);
		
		LayoutUtil.setPositionAndSize(LayoutType.FRAME, txtTitle,
				(int)(20 * scale), 0, (int)( 520 * scale ), buttonSize);
		
		// Text size is given in pixels so it follows the same scale; at scale 1.6875 it is
		// (int)40.5 = 40 px.
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24 * scale));
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Native code is told the browser closed before the dismissal completes, and
		// closedWebDilaog is called after super.onDismiss.
		JNIInterface.callWebBrowserStatusHandler(JNIInterface.kWebBrowser_Closed);
		super.onDismiss(dialog);
		
		JNIInterface.closedWebDilaog();
	}
	
	public class JSAppInfo {
		public String appid;
		public String eventhash;
		public String mycode;
		public String colonian;
		public String version;

		/**
		 * The stage numbers default to -1, and toString includes them only when both are above
		 * zero.
		 */
		public int this_month_stage_no = -1;
		public int last_month_stage_no = -1;
		
		@Override
		public String toString() {
			// Optional parts are appended only when set: eventhash only if non-empty. The finished
			// string is also logged on every call.
			StringBuffer sb = new StringBuffer();
			sb.append("JSAppInfo [");
			sb.append("appid=" + appid);
			
			if (this_month_stage_no > 0 && last_month_stage_no > 0) {
				sb.append(", this_month_stage_no=" + this_month_stage_no + " last_month_stage_no=" + last_month_stage_no);
			}
			if (!TextUtils.isEmpty(eventhash)) {
				sb.append(", eventhash=" + eventhash);
			}
			sb.append(", mycode=" + mycode + ", colonian=" + colonian + ", version=" + version);
			sb.append("]");

			
			DebugManager.printLog("debug03", "JSAppInfo toString :"+sb.toString());
			
			return sb.toString();
		}
	}

	/**
	 * Handles mldcb:// callbacks from the page. The installcheck function
	 * reports back to the page whether the given package is installed.
	 * 
	 * @param context
	 * @param webView
	 * @param strUrl
	 *            e.g. mldcb://func/installcheck?pkgname=com.example.app&callsequence=123
	 */
	protected boolean handleWebViewCallback(final Context context, final WebView webView, final String strUrl) {
		
		Uri uri = Uri.parse(strUrl);
		
		DebugManager.printLog("-------------- AbstractCommonDialog  "+"handleWebViewCallback"+" ----------------");
		
		// Only the host "func" with path "/installcheck" and a pkgname parameter is handled and
		// returns true; any other mldcb URL returns false.
		if( uri != null )
		{
			
			DebugManager.printLog("-------------- AbstractCommonDialog  "+uri.getHost()+uri.getPath()+" ----------------");
			
			if (uri.getHost().equals("func")) {
	
				if (uri.getPath().equals("/installcheck")) {
					String pkgname = uri.getQueryParameter("pkgname");
					String callsequence = uri.getQueryParameter("callsequence");
					// callsequence is spliced unquoted into the script, so it is reduced to a
					// plain decimal number: " 42 " becomes "42", while a missing or non-numeric
					// value becomes "0".
					if (callsequence == null)
						callsequence = "0";
					else {
						try {
							callsequence = String.valueOf(Long.parseLong(callsequence.trim()));
						} catch (NumberFormatException e) {
							callsequence = "0";
						}
					}
	
					if (pkgname != null) {
						PackageManager pm = context.getPackageManager();
						String isInstalled = "N";
						try {
							// getPackageInfo throwing NameNotFoundException is the signal that the
							// package is not installed, giving "N"; a normal return gives "Y".
							pm.getPackageInfo(pkgname, PackageManager.GET_ACTIVITIES);
							isInstalled = "Y";
						} catch (PackageManager.NameNotFoundException e) {
							isInstalled = "N";
						}
						// For callsequence 42 and an installed package, the script is
						// javascript:setAppInstalled(42,'Y'), which lets the page match the reply
						// to its request.
						final String script = "javascript:setAppInstalled(" + callsequence + ",'" + isInstalled + "')";
							DebugManager.printLog("-------------- AbstractCommonDialog  "+script+" ----------------");
						
						
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				        	webView.loadUrl(script);
				        } else {
				        	getActivity().runOnUiThread( new Runnable() {
								@Override
								public void run() {
						        	
						        	webView.evaluateJavascript(script, new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {

                                        }
                                    });
						        }
							});
				        }
						
						return true;
					}
			
				}
			}
			return false;
		}
		
		return false;
	}
	
	private void fixNewAndroidAPIforJs(WebView webv) {
		try {
			// Any exception is swallowed, so a failure leaves debugging disabled without stopping
			// dialog setup.
			WebView.setWebContentsDebuggingEnabled(true);
		} catch (Exception e) {}
	}
	
	private void fixNewAndroidAPIforEvaluateJs(WebView webv, String script) {
		try {
			// Exceptions are swallowed, so a script that cannot be run is dropped silently; the
			// result callback does nothing.
			webv.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });
		} catch (Exception e) {}
	}
	
	private void fixNewAndroidAPIforAjax(WebView webv) {
		try {
            // Lets pages loaded from file URLs make requests to any origin; exceptions are
            // swallowed as in the other helpers.
            webv.getSettings().setAllowUniversalAccessFromFileURLs(true);
		} catch( Exception e ) {}
	}
	
}
