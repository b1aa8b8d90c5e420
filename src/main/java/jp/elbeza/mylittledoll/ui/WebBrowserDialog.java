/*
 * Shows web pages full screen in a dialog with a title bar, a close button and a loading
 * animation, and reports navigation to native code through JNIInterface status calls.
 * NestedWebViewClient drives the flow: page starts show the animation, and finishes or errors hide
 * it and report success or failure. It also intercepts custom-scheme and external links in
 * shouldOverrideUrlLoading and hands them to JNI, other apps or JavaScript replies. The dialog's
 * own calls push userInfo into a page through setFormVal only when the page's origin equals
 * homeOrigin, which loadUrl or loadHtml record before loading. Scripts run through loadUrl below
 * KitKat, and otherwise through evaluateJavascript on the owner activity's UI thread.
 */
package jp.elbeza.mylittledoll.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import jp.elbeza.mylittledoll.DebugManager;
import jp.elbeza.mylittledoll.NativeActivity;
import jp.elbeza.mylittledoll.R;
import jp.elbeza.mylittledoll.Variables;
import jp.elbeza.mylittledoll.jni.JNIInterface;
import jp.elbeza.mylittledoll.util.DeviceUtil;
import jp.elbeza.mylittledoll.util.LayoutUtil;
import jp.elbeza.mylittledoll.util.LayoutUtil.LayoutType;

public class WebBrowserDialog extends Dialog {

	/**
	 * Created in the constructor with both stage numbers at -1, which toString treats as unset.
	 */
	private JSAppInfo jsAppInfo=null;
	public static final String TAG = "WebBrowserDialog";
	public TextView txtTitle = null;

	/*
	* URL
	*/
	public static final String URL = "url";

	private NativeActivity mActivity;
	//アニメーション
	private AnimationDrawable	hukidashiAnimation=null;
	private AnimationDrawable	mikiAnimation=null;

	private ImageView	aniHukidashi=null;
	private ImageView	aniMki=null;
	private WebView webView;
	private Context context;
	private String userInfo;
	private String homeOrigin; // origin of the page the game opened; only it receives userInfo

	/**
	 * Constructor.
	 */
	@SuppressLint("NewApi")
	public WebBrowserDialog(Context context, String userInfo) {
		super(context);

		this.userInfo = userInfo;

		// The cast requires a NativeActivity, whose mFilePathCallback field the file chooser uses;
		// any other context throws ClassCastException here.
		mActivity = (NativeActivity) context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);

		DebugManager.printLog("------------ WebBrowserDialog ------------");
		this.context = context;
		setContentView(R.layout.pop_web_browser);

		// Always true after the cast above. The owner activity set here is what callJS and the
		// script injectors use for runOnUiThread.
		if( context instanceof Activity){
			setOwnerActivity((Activity) context);
		}

		//アニメーションの設定
		aniHukidashi = (ImageView)findViewById(R.id.i_ani_hukidashi);
		aniHukidashi.setBackgroundResource(R.drawable.ani_load_hukidashi);
		hukidashiAnimation = (AnimationDrawable)aniHukidashi.getBackground();
		hukidashiAnimation.stop();

		aniMki = (ImageView)findViewById(R.id.i_ani_miki);
		aniMki.setBackgroundResource(R.drawable.ani_load_miki1);
		mikiAnimation = (AnimationDrawable)aniMki.getBackground();
		mikiAnimation.stop();

		webView = (WebView) findViewById(R.id.i_webbrowser);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
			@SuppressLint("NewApi")
			@Override
			public boolean onShowFileChooser(final WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// The activity holds this callback until it gets the result for
				// IMAGE_SELECTOR_REQ. Returning true tells WebView that the callback will be
				// answered.
				mActivity.mFilePathCallback = filePathCallback;
				Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
				contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
				contentSelectionIntent.setType("image/*");
				mActivity.startActivityForResult(Intent.createChooser(contentSelectionIntent, "Select picture"), NativeActivity.IMAGE_SELECTOR_REQ);
				return true;
			}
		});
		webView.setWebViewClient(new NestedWebViewClient());

		if (!Variables.PHASE.equals("R")) {
			if (DeviceUtil.hasKitKat()) {
				fixNewAndroidAPIforJs(webView);
			}
		}
		if (DeviceUtil.hasJellyBean()) {
			fixNewAndroidAPIforAjax(webView);
		}

		jsAppInfo = new JSAppInfo();

		final Button closeButton = (Button)findViewById(R.id.i_btn_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close button steps back through history first, reporting DidGoBack, and
				// closes the dialog only once there is no page to go back to.
				if(webView.canGoBack()){
					webView.goBack();
					JNIInterface.callWebBrowserStatusHandler(JNIInterface.kWebBrowser_DidGoBack);
				}else{
					dismiss();
				}
			}
		});

		txtTitle = (TextView)findViewById(R.id.i_txt_title);
		txtTitle.setText("");

		WebSettings settings = webView.getSettings();

		settings.setJavaScriptEnabled(true);	// JavaScriptの許可
		settings.setAllowContentAccess(true);
		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(true);

		_fitLayout();

	}

	private void showLoading(){
		aniHukidashi.setVisibility(View.VISIBLE);
		aniMki.setVisibility(View.VISIBLE);
		hukidashiAnimation.start();
		mikiAnimation.start();
	}
	private void hideLoading(){
		hukidashiAnimation.stop();
		mikiAnimation.stop();
		aniHukidashi.setVisibility(View.INVISIBLE);
		aniMki.setVisibility(View.INVISIBLE);
	}
	public void loadUrl(String url){
		// Recorded before loading, so onPageFinished can compare against it when the first page
		// finishes.
		homeOrigin = originOf(url);
		webView.loadUrl(url);
	}
	public void loadHtml(String html){
		// With a null base URL, WebView reports the page as about:blank, so recording that origin
		// lets the HTML page count as home.
		homeOrigin = originOf("about:blank");
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}
	private static String originOf(String url){
		Uri uri = Uri.parse(url == null ? "" : url);
		return uri.getScheme()+"://"+uri.getAuthority();
	}
	public void callJS(String str){
		final String javascript = "javascript:"+str;
		// evaluateJavascript needs KitKat, so older devices load the javascript: URL instead; from
		// KitKat on, the call is posted to the owner activity's UI thread.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
			webView.loadUrl(javascript);
		}else{
			getOwnerActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fixNewAndroidAPIforEvaluateJs(webView,javascript);
				}
			});
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true without calling super keeps the key from the dialog's default back
		// handling. Back therefore walks history while any exists, and otherwise falls through to
		// onBackPressed, which dismisses.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	private boolean processUrlScheme(String url){
		try {
			URI uri = new URI(url);
			DebugManager.printLog("processUrlScheme : "+uri.toString());
			if(uri.getScheme().equals("mld")){
				if(uri.getHost().equals("func")){
					JNIInterface.processUrlScheme(uri.getPath()+(uri.getQuery() != null ? "?"+uri.getQuery() : ""));
					return true;
				}else if(uri.getPath().equals("/setFormVal")){
					doCallSetFormVal();
					return true;
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return false;
	}

	private void doCallSetFormVal(){
		// Stops when there is no data, or when the page now shown has moved to a different origin
		// than the one loaded through loadUrl or loadHtml.
		if(webView == null || userInfo==null || userInfo.isEmpty() || !originOf(webView.getUrl()).equals(homeOrigin)) return;
		String json = "";
		try {
			// URLEncoder escapes everything but letters, digits and . - * _, so a quote becomes
			// %27 and cannot end the JavaScript string literal. Spaces become + and are then
			// rewritten, so a b becomes a+b and then a%20b.
			json = URLEncoder.encode(userInfo, "UTF-8");
			json = json.replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final String script = "javascript:setFormVal('"+json+"');";
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
			webView.loadUrl(script);
		}else{
			getOwnerActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fixNewAndroidAPIforEvaluateJs(webView,script);
				}
			});
		}
	}

	public void loadJS() {
		// For this path, the origin comparison is made by onPageFinished before it calls here.
		if(webView==null || userInfo==null || userInfo.isEmpty())return;
		String json = "";
		try {
			json = URLEncoder.encode(userInfo,"UTF-8");
			json = json.replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		DebugManager.printLog("loadJS called. "+"javascript:setFormVal json :" + userInfo);
		// Uses the same encoded form as doCallSetFormVal, so the page receives identical text from
		// both paths.
		final String script = "javascript:setFormVal('"+json+"')";
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
			webView.loadUrl(script);
		}else{
			getOwnerActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fixNewAndroidAPIforEvaluateJs(webView,script);
				}
			});
		}
	}

	private void _fitLayout() {
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();

		DisplayMetrics ds = new DisplayMetrics();
		disp.getMetrics(ds);

		int widthPix = ds.widthPixels;
		int heightPix = ds.heightPixels;

		DebugManager.printLog("SCREEN SIZE : "+widthPix+" : "+heightPix);
		// Sizes scale from a 640-pixel-wide layout. On a 1080-pixel-wide screen, ratio is 1.6875
		// and the top bar is (int)101.25 = 101 px. The web view gets the rest of the height, the
		// title starts at 33 px and is 877 px wide, and its text is 40 px.
		double ratio = widthPix/640.0f;
		int topBarHeight = (int)(60.0*ratio);

		// 上部のバー
		LayoutUtil.setSize(LayoutType.LINEAR, findViewById(R.id.i_lay_webbrowser_top), widthPix, topBarHeight);
		LayoutUtil.setSize(LayoutType.FRAME, findViewById(R.id.i_webbrowser), widthPix, heightPix-topBarHeight);

		LayoutUtil.setSize(LayoutType.FRAME, findViewById(R.id.i_lay_btn_close), topBarHeight, topBarHeight);
		LayoutUtil.setSize(LayoutType.FRAME, findViewById(R.id.i_btn_close), topBarHeight, topBarHeight);

		LayoutUtil.setPositionAndSize(LayoutType.LINEAR, txtTitle, (int)(20.0*ratio), 0, (int)(520.0*ratio), topBarHeight);

		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24.0*ratio));

	}

	private void innerLink(String url){
		DebugManager.printLog("------- innerLink url = " + url + " -------");
	}

	@Override
	public void onBackPressed() {
		// Back always closes here; history steps are taken earlier, in onKeyDown.
		dismiss();
	}

	@Override
	public void dismiss() {
		// The Closed status goes out before the window is dismissed and closedWebDilaog after it,
		// whether the close button, the back key or a caller triggers the close.
		JNIInterface.callWebBrowserStatusHandler(JNIInterface.kWebBrowser_Closed);
		super.dismiss();
		JNIInterface.closedWebDilaog();
	}

	/**
	 * WebViewClientクラス
	 */
	private class NestedWebViewClient extends WebViewClient {
		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			DebugManager.printLog("---------- onPageFinished ----------");
			// Hides the animation that onPageStarted showed, then titles the bar with the page's
			// own title.
			hideLoading();
			JNIInterface.callWebBrowserStatusHandler(JNIInterface.kWebBrowser_SuccessLoad);
			txtTitle.setText(view.getTitle());

			// userInfo is pushed only into pages whose origin matches the one recorded by loadUrl
			// or loadHtml.
			if(originOf(url).equals(homeOrigin)){
				loadJS();
			}
			super.onPageFinished(view, url);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showLoading();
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
			DebugManager.printLog("----------- url = "+ url +" -------------");
			// Checks run in order and the first match wins. Each handled branch returns true so
			// WebView does not load the URL itself, while unmatched URLs go to super and load in
			// place. This first branch opens its URLs outside the dialog through ACTION_VIEW.
			if(url.startsWith("https://play.google.com")
					|| url.contains("openInNewBrowser=true")){
				view.stopLoading();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				((Activity)context).startActivity(intent);
				return true;
			} else if(url.startsWith("mldcb://")){
				handleWebViewCallback(context, view, url);
				return true;
			} else if(url.startsWith("mld://")) { // アプリ内リンク
				// mld URLs that processUrlScheme does not take are passed whole to native code.
				if(!processUrlScheme(url)){
					DebugManager.printLog("--------- inner link ----------");
					JNIInterface.callWithURLString(url);
				}
				return true;
			} else if(url.startsWith("mailto:")) {
				view.stopLoading();
				Intent i = null;
				try {
					i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				// On a parse failure the error is logged and nothing is started, but the URL still
				// counts as handled.
				if(i!=null){
					restrictToBrowsable(i);
					context.startActivity(i);
				}
				return true;
			}
			else if(url.indexOf("scheme=line;")>=0){
				view.stopLoading();
				try {
					Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					if(i!=null){
						restrictToBrowsable(i);
						context.startActivity(i);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
	private static void restrictToBrowsable(Intent intent){
		// Clearing the component and selector after adding BROWSABLE makes the intent resolve
		// through normal matching to activities that accept the browsable category, not to a
		// target named inside the URL.
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
	}
	protected boolean handleWebViewCallback(Context context, WebView view, String url) {
		Uri uri = Uri.parse(url);
		DebugManager.printLog("-------------- AbstractCommonDialog  handleWebViewCallback ----------------");
		if(uri!=null)
		{
			DebugManager.printLog("-------------- AbstractCommonDialog  "+uri.getHost()+uri.getPath()+" ----------------");
			// Answers an install query with setAppInstalled(callsequence,'Y' or 'N'). For example,
			// callsequence 12 with the package present produces
			// javascript:setAppInstalled(12,'Y').
			if(uri.getHost().equals("func") && uri.getPath().equals("/installcheck")){
				String pkgname = uri.getQueryParameter("pkgname");
				String callsequence = uri.getQueryParameter("callsequence");
				if(callsequence==null)
				{
					callsequence="0";
				}
				try {
					// Round-tripping through Long keeps only a decimal integer in the script: " 7
					// " becomes 7, while text or a value beyond long range becomes 0.
					callsequence = String.valueOf(Long.parseLong(callsequence.trim()));
				} catch (NumberFormatException e) {
					callsequence = "0";
				}
				if(pkgname!=null)
				{
					PackageManager manager = context.getPackageManager();
					boolean  installed = true;
					try {
						// Only existence matters here: NameNotFoundException marks the package as
						// not installed, and the returned info is ignored.
						manager.getPackageInfo(pkgname, PackageManager.GET_ACTIVITIES);
					} catch (PackageManager.NameNotFoundException e) {
						// インストールされていない
						installed = false;
					}
					final String script = "javascript:setAppInstalled("+callsequence+",'"+(installed?"Y":"N")+"')";
					DebugManager.printLog("-------------- AbstractCommonDialog  "+script+" ----------------");
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
						view.loadUrl(script);
					}else{
						getOwnerActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								view.evaluateJavascript(script, new ValueCallback<String>() {
									@Override
									public void onReceiveValue(String resultValue) {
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
	@SuppressLint("NewApi")
	private void fixNewAndroidAPIforJs(WebView webview){
		try{
			WebView.setWebContentsDebuggingEnabled(true);
		}catch(Exception err){

		}
	}
	@SuppressLint("NewApi")
	private void fixNewAndroidAPIforEvaluateJs(WebView webview, String js){
		// Exceptions are swallowed and the result callback does nothing, so callers get no signal
		// about whether the script ran.
		try{
			webview.evaluateJavascript(js, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
				}
			});
		}catch(Exception err){

		}
	}
	@SuppressLint("NewApi")
	private void fixNewAndroidAPIforAjax(WebView webview){
		try{
			webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}catch(Exception err){

		}
	}
	/**
	 * JSAppInfoクラス
	 */
	public class JSAppInfo{
		public String appid;
		public int this_month_stage_no=-1;
		public int last_month_stage_no=-1;
		public String eventhash;
		public String mycode;
		public String colonian;
		public String version;

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("JSAppInfo [").append("appid="+appid);
			// Stage numbers appear only when both exceed 0, so the -1 defaults keep them out;
			// eventhash appears only when it is non-empty.
			if(this_month_stage_no>0 && last_month_stage_no>0){
				buffer.append(", this_month_stage_no="+this_month_stage_no+" last_month_stage_no="+last_month_stage_no);
			}
			if(!TextUtils.isEmpty(eventhash)){
				buffer.append(", eventhash="+eventhash);
			}
			buffer.append(", mycode="+ mycode +", colonian="+ colonian +", version="+ version);
			buffer.append("]");
			// Each toString call also passes the text to DebugManager.printLog with debug03 as its
			// first argument.
			DebugManager.printLog("debug03", "JSAppInfo toString :" + buffer.toString());
			return buffer.toString();
		}

	}
}
