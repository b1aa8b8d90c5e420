/*
 * Serves as the main cocos2d-x activity. onCreate connects the activity to the billing,
 * notification, device, Braze and JNI helpers, starts an advertising ID lookup, and sets up the
 * login manager. Lifecycle callbacks tell native code when the app goes to the background or
 * returns, and pass notification taps and opened URLs to DeviceService. The activity also hosts a
 * touch-blocking loading dialog, blank side panels, WebView file-chooser results, permission
 * prompts with per-permission callbacks, and App Center crash reporting with a native minidump
 * directory.
 */
package jp.elbeza.mylittledoll;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elbeza.loginsupport.CLSLoginManager;
import com.elbeza.loginsupport.CLSLoginParameter;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.AbstractCrashesListener;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;
import com.microsoft.appcenter.utils.async.AppCenterConsumer;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

import jp.elbeza.cap.CapSDK;
import jp.elbeza.mylittledoll.jni.JNIInterface;
import jp.elbeza.mylittledoll.ui.LoadingDialog;
import jp.elbeza.mylittledoll.ui.WebBrowserFgDialog;
import jp.elbeza.mylittledoll.util.DeviceUtil;

import org.cocos2dx.lib.Cocos2dxActivity;

public class NativeActivity extends Cocos2dxActivity implements WebBrowserFgDialog.OnFragmentInteractionListener
{
	//***************************************************************************
	// const
	//***************************************************************************
	public static final int IMAGE_SELECTOR_REQ = 240708; // 画像選択アクティビティのリクエストコード
	/**
	 * Every prompt from procCheckPermission uses this code, which onRequestPermissionsResult uses
	 * to tell those results apart.
	 */
	public static final int REQUESTCODE_PERMISSION = 100;
	
	//***************************************************************************
	// interface
	//***************************************************************************
	public interface OnCheckPermissionProcess{
		/**
		 * For each procCheckPermission call at most one of these runs: onGranted at once if the
		 * permission is already held, otherwise one of them from onResultPermission.
		 */
		void onGranted();
		void onDenied();
	}

	//***************************************************************************
	// static
	//***************************************************************************
	private static final String TAG = NativeActivity.class.getSimpleName();
	/**
	 * This field is static and is replaced by each onCreate. The show and hide methods do nothing
	 * while it is null.
	 */
	private static LoadingDialog loadingDlg;

	static {
		// Runs once when the class is loaded, before any instance exists.
		CapSDK.loadSharedLibrary();
	}
	//***************************************************************************
	// variable
	//***************************************************************************
	public ValueCallback<Uri[]> mFilePathCallback = null; // ファイル選択結果を受け取るコールバック
	/**
	 * Set in onPause and cleared on the next window focus gain. This makes appWillEnterForeground
	 * fire once per pause.
	 */
	private boolean _paused = false;

	/**
	 * Cancelled in onDestroy, which ends the Timer's thread.
	 */
	private Timer timer         = new Timer();
	
	/**
	 * Request code passed to the Play services error dialog in checkGooglePlayService.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;	
	
	//HockeyApp HockeyID
	private String HOCKEYAPP_ID;
	
	//***************************************************************************
	// Override
	//***************************************************************************

	@Override
	protected void onCreate( final Bundle savedInstanceState ) 
	{
		Log.w(TAG, "onCreate Called ###############");
		super.setEnableVirtualButton(true);
		super.onCreate( savedInstanceState );

		// cap
		CapSDK.setActivity(this, true);
		
		//JNIインターフェースを設定
		JNIInterface.init(this);
		
		//ビリングサービスを設定
		BillingService.sharedInstance().setAppActivity(this);
		
		//通知サービス設定
		NotificationService.sharedInstance().setAppActivity(this);
		
		//端末サービス設定
		DeviceService.sharedInstance().setAppActivity(this);

		// braze
		BrazeBridge.setActivity(this);

		//setup crash/error traking
		HOCKEYAPP_ID = NativeCrashManager.getHockeyAppId(this);
		Log.d(TAG, "hockey id "+HOCKEYAPP_ID);

		// loading view の準備
		loadingDlg = new LoadingDialog(this);
		// Clears any leftover touch-blocking flags and starts the new dialog hidden.
		hideLoadingView();

		// Runs logUser on the main thread after 60000 ms, that is one minute after creation.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run()
			{
				logUser();
			}
		}, 60000L);
		
		// アドバタイジングIDの取得
		new AdIdTask(this).execute();
		
		//CLSProxy Set
		CLSLoginManager.setup(this, Arrays.asList(
			CLSLoginParameter.google,
			CLSLoginParameter.line
		));
	}

	public static native String getLogfilePath();

	public static native String getCachedMid();

	/**
	 * Looks up the advertising ID off the main thread, then hands the result to native code on the
	 * main thread.
	 */
	class AdIdTask extends AsyncTask<Void, Void, String> {
        private Context mContext;
 
        AdIdTask(Context context) {
            mContext = context;
        }
 
        @Override
        protected String doInBackground(Void... params) {
        	// Stays "" whenever the lookup throws or returns no info.
        	String adId = "";
        	AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                if(adInfo != null){
                	adId = adInfo.getId();
                }
            } catch (IOException e) {
            	Log.e("", "IOException");
            } catch (GooglePlayServicesRepairableException e) {
                // Encountered a recoverable error connecting to Google Play services.
            } catch (GooglePlayServicesNotAvailableException e) {
                // Google Play services is not available entirely.
            	Log.e("", "GooglePlayServices not available.");
            }
        	
            // Example: ID "1234" with ad tracking limited becomes "1234-disabled". A failed lookup
            // leaves adInfo null, so nothing is appended to "".
            if(adInfo != null && adInfo.isLimitAdTrackingEnabled()){
               adId = adId + "-disabled";
            }
            
            // DeviceService receives the ID here on the background thread, before onPostExecute
            // runs.
            DeviceService.setAdvertisingId(adId);
            return adId;
        }
 
        @Override
        protected void onPostExecute(String result) {
        	// onPostExecute runs on the main thread.
        	Variables.ADVERTISINGID = result;
        	try{
        		JNIInterface.nativeCompletedLoadAdvertisingId(Variables.ADVERTISINGID);
        	}catch(Exception e){
        		// エラーは握りつぶす
        	}
		}
	}	
	
	@Override
	public void onNewIntent(Intent intent)
	{
		if(intent != null)
		{
			// Notification taps are consumed here; 2 only tags the log.
			if (handleLocalNotificationTouching(intent, 2)) {
				//NOP
			} else {
				// Any other intent's data URI, such as a link that opened the app, is forwarded to
				// native code; an intent without data is ignored.
				final String exurl = intent.getDataString();

				if (exurl != null) {
					Log.d(TAG, "uri setting"+exurl);
					DeviceService.nativeOpenURL(exurl);
				}
			}
		}

		super.onNewIntent(intent);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		// Only the first focus gain after a pause reports the foreground, so focus changes within
		// a session do nothing.
		if (hasFocus && _paused) {
			_paused = false;
			JNIInterface.appWillEnterForeground();
		}
	}

	@Override
	public void onPause() 
	{
		// The flag is set before native code is told, so the next focus gain can report the
		// return.
		_paused = true;
		JNIInterface.appDidEnterBackground();
		super.onPause();

		// Clears the touch-blocking flags so the window is not left untouchable after returning.
		hideLoadingView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	
		// getIntent() keeps its extras across resumes, so a handled tap's marker is removed to hand
		// it on only once.
		if (handleLocalNotificationTouching(getIntent(), 1)) {
			getIntent().removeExtra("push.reqcode");
		}

		if (DeviceUtil.hasJellyBean()) 
		{ 
			// Fullscreen is applied again on every resume.
			getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_FULLSCREEN); 
	      
			// Hide the actionBar
			ActionBar actionBar = getActionBar(); 
			if(actionBar != null){
				actionBar.hide();
			}
		} 
		
		// AppCenter
		setupAppCenterForCrashes();

		// onResume runs before the window regains focus, so _paused is still true after a pause.
		// CapSDK is therefore told only on a return from the background, not on first launch.
		if(_paused) {
			CapSDK.onApplicationWillEnterForeground();
		}

	}

	/**
	 * Returns true only for intents marked with push.reqcode NotificationService.REQ_CODE by
	 * LocalNotificationReceiver.
	 * from only tags the log: 1 from onResume, 2 from onNewIntent.
	 */
	private boolean handleLocalNotificationTouching(Intent intent, int from) {
		if (intent != null) {
			// A missing extra reads as 0.
			int reqcode = intent.getIntExtra("push.reqcode", 0);

			if (reqcode == NotificationService.REQ_CODE) {
				String userinfo = intent.getStringExtra("userinfo");
				Log.d(TAG, "pushedNotification: from:"+from+", userinfo:"+userinfo);
				DeviceService.pushedNotification(userinfo, true);

				return true;
			}
		}

		return false;
	}

	/**
	 * クラッシュ・解析用にAppCenterをセットアップ
	 */
	private void setupAppCenterForCrashes()
	{
		// HOCKEYAPP_ID, read in onCreate, is the app secret passed to AppCenter.start. This runs
		// on every resume.
		Log.d(TAG, "setup AppCenter for crashes and Analytics");
		// listenerを設定
		Crashes.setListener(getCrashListener());

		// AppCenter初期化
		AppCenter.start(getApplication(), HOCKEYAPP_ID, Analytics.class, Crashes.class);
		// ユーザIDを設定
		AppCenter.setUserId(getCachedMid());
		//breakpadセットアップ
		Crashes.getMinidumpDirectory().thenAccept(new AppCenterConsumer<String>() {
			@Override
			public void accept(String path) {
				// A null minidump path leaves setupBreakpad uncalled.
				if (path != null) {
					setupBreakpad(path);
				}
			};
		});
	}

	private AbstractCrashesListener getCrashListener()
	{
		return new AbstractCrashesListener() {
			@Override
			public Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport report) {
				// ログを取得
				String buffer = NativeCrashManager.getLogString();
				// ログファイルを取得
				String fileLog = NativeCrashManager.getLogFileString();

				// A fresh random name is used for each report's attachment.
				String attachmentId = UUID.randomUUID().toString()+".faketrace";

				// Example: buffer "A" with fileLog "B" gives "A\nB"; a null buffer with "B" gives
				// "\nB".
				String str = "";
				if (buffer != null) {
					str += buffer;
				}

				if(fileLog != null){
					str += "\n" + fileLog;
				}

				if (str.length()>0) {
					return Arrays.asList(ErrorAttachmentLog.attachmentWithText(str, attachmentId));
				}

				// When both logs are null the text is empty, and null means no attachment is sent.
				return null;
			}
		};
	}

	public void showBlockView()
	{
		// Is a no-op until onCreate has created the dialog.
		if( loadingDlg == null ){
			return;
		}
		loadingDlg.showBlock();
	}

	public void showLoadingView()
	{
        if( loadingDlg == null ){
            return;
        }
		// The dialog stays non-focusable while the activity window ignores touches, blocking input
		// until hideLoadingView or forceHideLoadingView clears both flags.
		loadingDlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		loadingDlg.showDialog();
	}

	public void hideLoadingView()
	{
		if( loadingDlg == null ){
			return;
		}

		// Undoes both flags set in showLoadingView so the activity takes touches again.
		loadingDlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		loadingDlg.hideDialog();
	}

	public void forceHideLoadingView()
	{
		if( loadingDlg == null ){
			return;
		}
		loadingDlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		loadingDlg.forceHideDialog();
	}

	private View blankView = null;
	/**
	 * The inflated view is added once and reused later. sideWidth sets the width of both side
	 * panels only on the first call; later values are ignored.
	 */
	public void showBlankImage(int sideWidth)
	{
		if( blankView == null ){
			// Inflated once; the layout must contain i_blank_left and i_blank_right, whose widths
			// are set below.
			blankView = View.inflate(this, R.layout.main_content, null);

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			// right/leftの幅を変更する
			View leftLayout = blankView.findViewById(R.id.i_blank_left);
			ViewGroup.LayoutParams leftlp = leftLayout.getLayoutParams();
			leftlp.width = sideWidth;
			leftLayout.setLayoutParams(leftlp);

			View rightLayout = blankView.findViewById(R.id.i_blank_right);
			ViewGroup.LayoutParams rightlp = rightLayout.getLayoutParams();
			rightlp.width = sideWidth;
			rightLayout.setLayoutParams(rightlp);

			// addContentView lays the full-screen panel over the existing game view.
			addContentView(blankView, params);
		}

		blankView.setVisibility(View.VISIBLE);
	}

	public void hideBlankImage()
	{
		if( blankView != null ){
			// INVISIBLE keeps the view attached so showBlankImage can reuse it.
			blankView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onDestroy() 
	{
		timer.cancel();
		super.onDestroy();
	}
	

	// 選択ファイルに関してのコールバックを受け渡す	
	/**
	 * onActivityResult
	 * 画像選択時は mFilePathCallback のonReceiveValueに結果を渡す
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		Log.w(TAG, "onActivityResult ####");
		DebugManager.printLog("AvatarActivity onActivityResult, " + requestCode + ", " + resultCode);
		// The login manager gets the first chance; a result it consumes skips everything below,
		// including super.
		if(CLSLoginManager.onActivityResult(requestCode, resultCode, intent)){
			return;
		}
		// The share completion is reported to native code as 4 on the GL thread, whatever
		// resultCode is.
		if(requestCode == 1251){
			DebugManager.printLog("Social Share : "+resultCode);
			runOnGLThread( new Runnable() {
				@Override
				public void run() {
					DeviceService.nativeCompletedShare(4);
				}
			});
		}else if (requestCode == 140) {
			// Returns without calling super.
			return;
		} else if (requestCode == IMAGE_SELECTOR_REQ) {
			// The permission state is only logged; picked files are delivered regardless.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				int grantResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
				if (grantResult == PackageManager.PERMISSION_DENIED) {
					DebugManager.printLog("Open PERMISSION_DENIED : READ_MEDIA_IMAGES");
				}
			} else {
				int grantResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
				if (grantResult == PackageManager.PERMISSION_DENIED) {
					DebugManager.printLog("Open PERMISSION_DENIED : READ_EXTERNAL_STORAGE");
				}
			}

			//インテントからの返り値が正常な時
			if (resultCode == RESULT_OK) 
			{
				// Clip data is checked first, so a multi-selection wins over getData. Example:
				// three picked images give a three-element array in pick order.
				if (intent.getClipData() != null && mFilePathCallback != null) {
					// マルチファイルの場合
					DebugManager.printLog("Open File : getClipData");
					int count = intent.getClipData().getItemCount();
			        Uri[] result = new Uri[count];
			        for(int i=0; i<result.length; i++) {
			        	result[i] = intent.getClipData().getItemAt(i).getUri();
			        }
			        mFilePathCallback.onReceiveValue(result);
				}else if(intent.getData() != null && mFilePathCallback != null){
					// 単一ファイルの場合
					DebugManager.printLog("Open File : getData");
					Uri uriArray[] = {intent.getData()};
					mFilePathCallback.onReceiveValue(uriArray);
				}else if(mFilePathCallback != null){
					// With neither clip data nor data, the chooser gets null and the callback is
					// dropped.
					mFilePathCallback.onReceiveValue(null);
					mFilePathCallback = null;
					DebugManager.printLog("Open File : no file");
				}
			} else {
				// A cancelled or failed pick answers null and drops the callback.
				if (mFilePathCallback != null) {
					mFilePathCallback.onReceiveValue(null);
					mFilePathCallback = null;
					DebugManager.printLog("Open File : no file");
				}
			}
		}
		// Reached by every branch except a consumed login result and request 140.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public void checkAndStartGCMService(){
		if(checkGooglePlayService()){
			Intent intent = new Intent(this, RegistrationIntentService.class);
			if( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
				// From API 26 a background start needs startForegroundService, and the started
				// service must then call startForeground.
				startForegroundService(intent);
			}else{
				startService(intent);
			}
		}
	}

	private boolean checkGooglePlayService(){
		GoogleApiAvailability apiAvailabilityInstance = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailabilityInstance.isGooglePlayServicesAvailable(this);
		// A resolvable problem shows a fix dialog but still returns false, so the service is not
		// started on this call.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailabilityInstance.isUserResolvableError(resultCode)) {
				apiAvailabilityInstance.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.d(TAG, "This device is not supported google services");
			}
			return false;
		}
		Log.d(TAG, "This device is supported google services");
		return true;
	}
	
	private native void setupBreakpad(final String path);

	// 権限チェック
	public void procCheckPermission(String permission, OnCheckPermissionProcess process ){
		// Already granted: onGranted runs synchronously and no prompt is shown.
		if(ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			// 権限あり
			process.onGranted();
		} else {
			// 権限がないのでポップアップ
			if(checkPermissionProcessMap == null){
				checkPermissionProcessMap = new HashMap<>();
			}
			// The map holds one callback per permission. A second request for the same permission
			// before the answer replaces the first callback, which then never runs.
			checkPermissionProcessMap.put(permission, process);
			ActivityCompat.requestPermissions(this, new String[] {permission}, REQUESTCODE_PERMISSION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == REQUESTCODE_PERMISSION) {
			onPermissionsResult(permissions, grantResults);
		}else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void onPermissionsResult(String[] permissions, int[] grantResults) {
		// grantResults runs parallel to permissions. An interrupted prompt delivers empty arrays,
		// so no callback runs.
		for (int i = 0; i < permissions.length; i++) {
			onResultPermission(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
		}
	}

	private void onResultPermission(String permission, boolean granted){
		if(checkPermissionProcessMap == null){
			return;
		}

		OnCheckPermissionProcess process = checkPermissionProcessMap.get(permission);
		if(null == process) {
			// 想定外の権限
			Log.d(TAG, "Unknown permission:"+permission+", granted:"+granted);
			return;
		}
		// The callback is removed before it is invoked, so each runs at most once and may register
		// again by requesting once more.
		checkPermissionProcessMap.remove(permission);
		if(granted) {
			//許可
			process.onGranted();
		} else {
			//不許可
			process.onDenied();
		}
	}

	/**
	 * Created lazily by the first prompt in procCheckPermission; onResultPermission returns early
	 * while it is null.
	 */
	private Map<String, OnCheckPermissionProcess> checkPermissionProcessMap;

	// Hosts the fragment dialogs (WebBrowserFgDialog, LoadingFgDialog).
	@Override
	public void onFragmentInteraction(Uri uri)
	{
		// Only logs the URI coming back from a hosted fragment.
		DebugManager.printLog("onFragmentInteraction : " + uri);
	}
	
	private void logUser()
	{

	}
	
}
