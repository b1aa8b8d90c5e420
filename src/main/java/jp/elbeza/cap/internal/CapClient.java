/*
 * Holds one process-wide session for the SDK: the host activity, config, listeners, init status,
 * server-supplied service status, per-action quest progress and per-content enabled flags.
 * Start-up runs initialize, which restores persisted values from CapSharedDataStore, then
 * tryInitialize, which asks for the server time and marks the client initialized only when that
 * request succeeds. On success with the service available, it sends the install event and UUID and
 * runs the scheduled request executor. Failure returns the status to Initializing, so a later
 * onApplicationWillEnterForeground retries. Quest actions are counted under a lock and persisted,
 * and web dialogs are created on the UI thread and cleared by the dismiss callbacks.
 */
package jp.elbeza.cap.internal;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.elbeza.cap.CapConfig;
import jp.elbeza.cap.CapSDK;
import jp.elbeza.cap.CapSDKContentViewListener;
import jp.elbeza.cap.CapSDKListener;
import jp.elbeza.cap.internal.misc.CapLogUtil;
import jp.elbeza.cap.internal.misc.CapTimeUtil;
import jp.elbeza.cap.internal.network.CapRequestScheduledExecutor;
import jp.elbeza.cap.internal.network.CapServerResponse;
import jp.elbeza.cap.internal.network.CapServerTimeResponse;
import jp.elbeza.cap.internal.quest.CapQuestAction;
import jp.elbeza.cap.internal.view.CapWebViewDialog;
import jp.elbeza.cap.internal.view.CapWebViewHelper;

/**
 * Reached through getInstance; the dismiss and lifecycle callbacks below assume this one shared
 * object.
 */
public class CapClient {
    private static CapClient sInstance = null;

    /**
     * Server-time milliseconds of the last foreground sync. Zero at start makes the first interval
     * check in onApplicationWillEnterForeground exceed its threshold.
     */
    private static long sLastForegroundCalledTimeMSec = 0;
    /**
     * Server-time milliseconds written each time onApplicationDidEnterBackground gets past its
     * checks.
     */
    private static long sLastBackgroundCalledTimeMSec = 0;

    /**
     * Must be non-null for isInitialized to return true; it is also the activity used to post
     * native callbacks to the UI thread. initialize nulls it when start-up fails.
     */
    private Activity mActivity = null;
    /**
     * Read and written under synchronized(this) by the accessors, while initialize and
     * tryInitialize also read the field directly.
     */
    private INIT_STATUS mInitStatus = INIT_STATUS.NotInitialized;
    private CapSDKListener mCapSDKListener = null;
    private CapSDKContentViewListener mCapSDKContentViewListener = null;
    /**
     * Starts as a default instance so calls such as getConfig().isCppModule() have an object
     * before initialize; a failed initialize restores a fresh default.
     */
    private CapConfig mConfig = new CapConfig();
    /**
     * Created lazily by loadWebFingerPrintId and reset to null by onFingerPrintViewDismissed, so
     * the next load builds a new dialog.
     */
    private CapWebViewDialog mFingerPrintView = null;

    /**
     * Created lazily by showContentView and reset to null by onContentViewDismissed.
     */
    private CapWebViewDialog mContentView = null;
    /**
     * Filled from each successful server-time response with service list, maintenance flag,
     * content URL and reset interval.
     */
    private CapServiceStatus mServiceStatus = new CapServiceStatus();

    /**
     * Keyed by action name; loaded from storage in initialize, changed only inside
     * checkAndDoQuestAction's lock, and written back whole when it changes.
     */
    private Map<String, CapQuestAction> mQuestActionData = new HashMap<String, CapQuestAction>();

    /**
     * An empty id makes sendUUID return without sending.
     */
    private String mUserId = "";

    /**
     * A content id never put here reads as disabled in canOpenContentView.
     */
    private Map<String, Boolean> mContentViewEnableMap = new HashMap<String, Boolean>();

    public Activity getActivity() {
        return this.mActivity;
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Both conditions are needed, so a status of Initialzed with no activity still counts as not
     * initialized.
     */
    public boolean isInitialized() {
        synchronized (this) {
            if (mInitStatus == INIT_STATUS.Initialzed && mActivity != null) {
                return true;
            } else {
                return false;
            }
        }
    }

    public INIT_STATUS getInitStatus() {
        synchronized (this) {
            return mInitStatus;
        }
    }

    public void setInitStatus(INIT_STATUS initStatus) {
        synchronized (this) {
            this.mInitStatus = initStatus;
        }
    }

    /**
     * Reflects the service list stored by the latest successful server-time response.
     */
    public boolean isAvailableService() {
        return getServiceStatus().isAvailableService();
    }

    public CapSDKListener getCapSDKListener() {
        return this.mCapSDKListener;
    }

    public CapSDKContentViewListener getCapSDKContentViewListener() {
        return this.mCapSDKContentViewListener;
    }

    public CapConfig getConfig() {
        return this.mConfig;
    }

    public CapWebViewDialog getFingerPrintView() {
        return this.mFingerPrintView;
    }

    public CapWebViewDialog getContentView() {
        return this.mContentView;
    }

    public CapServiceStatus getServiceStatus() {
        return this.mServiceStatus;
    }

    public Map<String, CapQuestAction> getQuestActionData() {
        return this.mQuestActionData;
    }

    public void setQuestActionData(Map<String, CapQuestAction> questActionData) {
        this.mQuestActionData = questActionData;
    }

    /**
     * Synchronized so concurrent first calls all receive the same lazily created instance.
     */
    public static synchronized CapClient getInstance() throws Exception {
        if(sInstance == null) {
            sInstance = new CapClient();
        }

        return sInstance;
    }

    /**
     * Cap環境(本番 / サンドボックス)の取得
     * @return 本番, サンドボックス
     */
    public String getEnvironment() {
        // Before initialization the environment is reported as "unknown" rather than read from the
        // default config.
        if(!isInitialized()) {
            return "unknown";
        }

        // Defaults to "sandbox", so if reading the config throws, the caller still gets "sandbox".
        String environment = "sandbox";
        try {
            boolean isSandbox = getInstance().getConfig().isSandbox();
            if(!isSandbox){
                environment = "production";
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
        return environment;
    }

    /**
     * Resolves the URL in order: the config's URL, then the server-supplied URL, then the built-in
     * sandbox URL only when in sandbox; in production with both empty the result is "".
     */
    public String getCapContentViewUrl() {
        String url = "";
        try {
            url = getConfig().getContentViewUrl();
            if(TextUtils.isEmpty(url)) {
                url = getServiceStatus().getContentViewUrl();
                if(TextUtils.isEmpty(url)) {
                    boolean isSandbox = getInstance().getConfig().isSandbox();
                    if(isSandbox) {
                        url = CapConfig.sCapContentSandboxUrl;
                    }
                }

            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    /**
     * Returns a fresh random UUID string on each call.
     */
    public String generateTxid() {
        return UUID.randomUUID().toString();
    }

    //====================================================================================================
    //Initialization
    //====================================================================================================
    public void initialize(Activity activity, CapConfig config, CapSDKListener listener) {
        // Repeated calls after success do nothing.
        if(isInitialized()) {
            return;
        }

        // Also returns while a start-up is in progress (Initializing or Requesting), so no second
        // request starts; after a failed request the status is Initializing, so retries come
        // through tryInitialize, not here.
        if(mInitStatus != INIT_STATUS.NotInitialized) {
            return;
        }

        try {
            setInitStatus(INIT_STATUS.Initializing);

            // A null activity keeps whatever activity was set earlier.
            if(activity != null) {
                setActivity(activity);
            }

            // Config and listener are replaced before anything reads them, so the debug check
            // below uses the new config.
            mConfig = config;
            mCapSDKListener = listener;

            // Runs before any persisted value below is loaded.
            CapSharedDataStore.checkFirstStartupAndCleanCaches(activity);

            if(getConfig().isDebug()) {
                CapLogUtil.debugLog("CapClient.initialize called with config: " + getConfig().toJson());
            }

            // With no advertising id, the stored UUID is put in its place.
            if(TextUtils.isEmpty(CapDevice.getInstance().getAdvertisingId())) {
                CapDevice.getInstance().setAdvertisingId(CapSharedDataStore.loadUUID());
            }

            String fpid = CapSharedDataStore.loadFingerprintId();
            // An empty stored fingerprint id leaves the device's current value unchanged.
            if (!TextUtils.isEmpty(fpid)) {
                CapDevice.getInstance().setFingerprintId(fpid);
            }

            long resetIntervalMSecs = CapSharedDataStore.loadResetIntervalMSecs();
            // Only a positive stored interval overrides the service status's own value.
            if(resetIntervalMSecs > 0 ) {
                getServiceStatus().setResetIntervalMSec(resetIntervalMSecs);
            }

            setUserId(CapSharedDataStore.loadUser());

            setQuestActionData(CapSharedDataStore.loadQuestActionData());

            // Starts the asynchronous server-time request; the listener is told the outcome from
            // its callback, not from this method.
            tryInitialize();
        }catch (Exception e) {
            // Resetting to NotInitialized lets a later initialize call run again from scratch.
            setInitStatus(INIT_STATUS.NotInitialized);
            e.printStackTrace();
            try {
                // Normally false here; it is captured in a final local so the UI-thread Runnable
                // can use it.
                final boolean isFinalInitialzed = isInitialized();
                if (listener != null) {
                    listener.onInitialized(isFinalInitialzed);
                }

                if(getConfig().isCppModule() && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CapSDK.nativeInitializeOnIntialized(isFinalInitialzed);
                        }
                    });
                }

            }catch (Exception ee) {

            } finally {
                // Unless something still reports initialized, the activity, config and listener
                // are dropped so the next initialize starts clean.
                if(!isInitialized()) {
                    mActivity = null;
                    mConfig = new CapConfig();
                    mCapSDKListener = null;
                }
            }
        }
    }

    public void tryInitialize() {
        // Acts only in the Initializing state; other states return without a request.
        if(isInitialized()) {
            return;
        }

        if(INIT_STATUS.Initializing == mInitStatus) {
            // Switching to Requesting before sending keeps a second caller, such as a foreground
            // event, from sending a duplicate request.
            setInitStatus(INIT_STATUS.Requesting);
            requestServerTime(new ServerResponseListener() {
                @Override
                public void onSuccess(Object obj) {
                    // Set before the calls below because checkAndSendInstalled and sendUUID return
                    // early unless isInitialized is true.
                    setInitStatus(INIT_STATUS.Initialzed);

                    // The service status was filled by requestServerTime just before this listener
                    // ran.
                    if(isAvailableService()) {
                        checkAndSendInstalled();
                        sendUUID();

                        try {
                            // Seeds the foreground timestamp so a foreground event within the next
                            // 30 seconds skips a repeat sync.
                            sLastForegroundCalledTimeMSec = CapServerTime.getInstance().getServerTimeMsec();
                            CapRequestScheduledExecutor.getInstance().checkAndRun();
                        }catch (Exception e) {

                        }
                    }

                    try {
                        final boolean isFinalInitialzed = isInitialized();
                        if(mCapSDKListener != null) {
                            mCapSDKListener.onInitialized(isFinalInitialzed);
                        }

                        if(getConfig().isCppModule() && mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CapSDK.nativeInitializeOnIntialized(isFinalInitialzed);
                                }
                            });
                        }

                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFail(Object obj) {
                    // Returning to Initializing lets the next tryInitialize retry; with that
                    // status isInitialized is false, so the listener and native side receive
                    // false.
                    setInitStatus(INIT_STATUS.Initializing);

                    final boolean isFinalInitialzed = isInitialized();
                    if (mCapSDKListener != null) {
                        mCapSDKListener.onInitialized(isFinalInitialzed);
                    }

                    if(getConfig().isCppModule() && mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CapSDK.nativeInitializeOnIntialized(isFinalInitialzed);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Wraps the connector's server-time request, applies the response to shared state and then
     * reports success or failure to the optional listener.
     */
    public void requestServerTime(final ServerResponseListener listener /* = null*/) {
        try {
            CapClientConnector.getInstance().requestServerTime(new CapClientConnector.ServerTimeResponseListener() {
                @Override
                public void onComplete(CapServerTimeResponse result) {
                    try {
                        // The do/while(false) lets a failed result break past all updates while
                        // the finally block still notifies the listener.
                        do {
                            if(!result.isSuccess()) {
                                break;
                            }

                            CapServerTime.getInstance().updateServerTime(result.getServertime());
                            getServiceStatus().setServiceList(result.getServiceList());
                            getServiceStatus().setMainenance(result.isMaintenance());
                            getServiceStatus().setContentViewUrl(result.getWeburl());
                            // The interval is picked according to the sandbox flag; a positive
                            // value is both applied and persisted so the next initialize restores
                            // it.
                            long resetIntervalMSec = result.getResetIntervalMilisecond(CapClient.getInstance().getConfig().isSandbox());
                            if (resetIntervalMSec > 0) {
                                getServiceStatus().setResetIntervalMSec(resetIntervalMSec);
                                CapSharedDataStore.storeResetIntervalMSecs(resetIntervalMSec);
                            }

                            // The app-wall content is enabled only when the server is not in
                            // maintenance; canOpenContentView reads this flag.
                            boolean enabled = !result.isMaintenance();
                            setContentViewEnabled("ELBEZA_APP_WALL", enabled);
                            CapLogUtil.debugLog("CapClient.requestServerTime contentId: ELBEZA_APP_WALL, enabled: " + enabled + ", resetIntervalMSec: " + getServiceStatus().getResetIntervalMSec());

                        }while(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The outcome follows result.isSuccess, even when an update above threw.
                        if(listener != null) {
                            if(result.isSuccess()) {
                                listener.onSuccess(null);
                            } else {
                                listener.onFail(null);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            // If the request cannot be issued at all, the listener is failed at once.
            e.printStackTrace();
            if(listener != null) {
                listener.onFail(null);
            }
        }
    }

    /**
     * Sends the install event only when it is not yet recorded as tracked, so after one success
     * later calls do nothing.
     */
    public void checkAndSendInstalled() {
        CapLogUtil.debugLog("CapClient.checkAndSendInstalled called.");

        if(!isInitialized() || !isAvailableService()) {
            return;
        }

        try {
            if(CapDevice.getInstance().isInstallEventTracked()) {
                return;
            }

            getInstance().sendInstallEvent(null);

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendInstallEvent(final ServerResponseListener listener /*=null*/) {
        CapLogUtil.debugLog("CapClient.sendInstallEvent called.");

        // When not initialized or the service is unavailable, it returns without calling the
        // listener.
        if(!isInitialized() || !isAvailableService()) {
            return;
        }

        try {
            // A stored request id means an earlier send has not completed; the call returns
            // without notifying the listener.
            if(CapDevice.getInstance().isInstallEventTrackingInprogress()) {
                CapLogUtil.debugLog("CapClient.sendInstallEvent called but in progress found.");

                return;
            }

            long requestId = CapClientConnector.getInstance().sendInstallEvent(new CapClientConnector.ServerResponseListener() {
                @Override
                public void onComplete(CapServerResponse result) {
                    try {
                        // The request id is cleared on every completion, success or failure, so a
                        // failed send can be tried again.
                        CapDevice.getInstance().clearInstallEventTrackingRequestId();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(result.isSuccess()) {
                        try {
                            CapLogUtil.debugLog("CapClient.sendInstallEvent called succeed.");

                            // Marking tracked only on success is what stops checkAndSendInstalled
                            // from sending again.
                            CapDevice.getInstance().setInstallEventTracked();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFail(null);
                        }
                    }
                }
            });

            // The id is recorded after the send call returns; it is what the in-progress check
            // above looks for.
            CapDevice.getInstance().setInstallEventTrackingRequestId(requestId);
        }catch (Exception e) {
            e.printStackTrace();
            if(listener != null ) {
                listener.onFail(null);
            }
        }
    }

    public void sendUUID() {
        CapLogUtil.debugLog("CapClient.sendUUID called.");

        if(!isInitialized() || !isAvailableService()) {
            return;
        }

        // No user id, no UUID request.
        if(TextUtils.isEmpty(mUserId)) {
            return;
        }

        try {
            // Sends the device's unique id together with the current fingerprint id, which may
            // have been restored from storage in initialize.
            String uuid = CapDevice.getInstance().getDeviceUniqueId();
            String fpid = CapDevice.getInstance().getFingerprintId();
            CapClientConnector.getInstance().sendUUID(uuid, fpid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //====================================================================================================
    //Action API
    //====================================================================================================
    public void checkAndDoQuestAction( String actionName, String actionType, int actionCompleteCount, String actionParams ) {
        CapLogUtil.debugLog("CapClient.checkAndDoQuestAction called with action: " + actionName + ", actionType :" + actionType + ", actionCompleteCount :" + actionCompleteCount);

        // Locking on the client serializes the map changes and the write to storage.
        synchronized (this) {
            try {
                // Server time is used both as the creation time of new entries and as the
                // completion time.
                long now = CapServerTime.getInstance().getServerTimeMsec();
                String type = actionType;
                CapQuestAction qa = getQuestActionData().get(actionName);
                boolean updateStore = false;
                // True means there is no live entry for this action and a new one will be built.
                boolean isTimeOut = true;

                // "D" (daily) entries expire after the reset interval; "T" (task) entries fire only once
                if (qa != null) {
                    isTimeOut = false;
                    long then = qa.getUpdateTime();
                    long intervalMSec = getServiceStatus().getResetIntervalMSec();
                    if("D".equals(qa.getActionType())) {
                        // The expiry test compares current server time, the entry's update time
                        // and the service reset interval; an expired entry is dropped and rebuilt
                        // below with a count of zero.
                        if (CapTimeUtil.isOlderThanJapaneseByIntervalTime(CapServerTime.getInstance().getServerTimeMsec(), then, intervalMSec)) {
                            isTimeOut = true;
                            qa = null;
                            getQuestActionData().remove(actionName);
                            CapLogUtil.debugLog("CapClient.checkAndDoQuestAction DAILY type expired data removed with action: " + actionName);
                        }
                    }
                }

                if(isTimeOut) {
                    updateStore = true;
                    // The type stored comes from the caller on this call; later calls follow the
                    // stored type, not their own actionType.
                    qa = CapQuestAction.build(actionName, type, actionCompleteCount, now, actionParams);
                    getQuestActionData().put(actionName, qa);
                }

                if("D".equals(qa.getActionType())) {
                    // Worked case with actionCompleteCount 3: the first call builds the entry and
                    // raises its count to 1, the second to 2, and the third reaches 3, stamps the
                    // update time, sends the action and persists. Later calls are skipped until
                    // the entry expires. Counts raised on an existing entry without reaching the
                    // target are kept in memory only.
                    if(qa.getActionCount() >= actionCompleteCount) {
                        CapLogUtil.debugLog("CapClient.checkAndDoQuestAction DAILY action count exceed and skip actionCount:" + qa.getActionCount());

                    } else {
                        int count = qa.increaseActionCount();
                        if(count == actionCompleteCount) {
                            qa.setUpdateTime(now);
                            sendAction(actionName, actionType, qa.getUpdateTime(), actionParams);
                            updateStore = true;
                        }
                    }

                } else if("T".equals(qa.getActionType())) {
                    // A "T" entry is sent only on the call that created it; later calls find it
                    // and skip. Only "D" entries are removed by the expiry check above.
                    qa.setActionCount(1);
                    if(isTimeOut) {
                        updateStore = true;
                        sendAction(actionName, actionType, qa.getActionTime(), actionParams);
                    } else {
                        CapLogUtil.debugLog("CapClient.checkAndDoQuestAction TASK type already fired with action: " + actionName);
                    }
                }

                // The whole map is persisted, not just this entry.
                if(updateStore) {
                    CapLogUtil.debugLog("CapClient.checkAndDoQuestAction storeQuestActionData Begin");
                    CapSharedDataStore.storeQuestActionData(getQuestActionData());
                    CapLogUtil.debugLog("CapClient.checkAndDoQuestAction storeQuestActionData Done");
                }

            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards to the connector; any exception is printed and not passed to the caller.
     */
    public void sendAction( String actionName, String actionType, long updateTime, String actionParams) {
        CapLogUtil.debugLog("CapClient.sendAction called with action: " + actionName + ", actionType :" + actionType);

        try {
            CapClientConnector.getInstance().sendAction(actionName, actionType, updateTime, actionParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves from NotInitialized to Initializing in initialize, then to Requesting in
     * tryInitialize, and finally to Initialzed on success or back to Initializing on failure.
     */
    public enum INIT_STATUS {
        NotInitialized,
        Initialzed,
        Initializing,
        Requesting,
    }

    /**
     * The callers shown here always pass null as the result.
     */
    public interface ServerResponseListener {
        void onSuccess(Object result);
        void onFail(Object result);
    }

    //====================================================================================================
    //ContentView
    //====================================================================================================
    public boolean canOpenContentView(String contentId) {
        // Only "ELBEZA_APP_WALL" is set in this class, by requestServerTime.
        if(mContentViewEnableMap.containsKey(contentId)) {
            return mContentViewEnableMap.get(contentId);
        }

        return false;
    }

    private void setContentViewEnabled(String contentId, boolean enabled) {
        mContentViewEnableMap.put(contentId, Boolean.valueOf(enabled));
    }

    public void showContentView(final Activity activity, final String contentId, final CapSDKContentViewListener listener){
        // Each call replaces the listener that onContentViewDismissed will notify.
        this.mCapSDKContentViewListener = listener;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = getCapContentViewUrl();
                    Map<String, Object> webInitValue = CapWebViewHelper.generateWebInitValue(activity.getApplicationContext());

                    // An existing dialog is reused, so its content id and init values stay those
                    // of the call that created it until onContentViewDismissed clears it.
                    if(mContentView == null) {
                        mContentView = new CapWebViewDialog(activity, contentId, webInitValue);
                    }

                    int appId = getConfig().getAppid();
                    // The suffix is built from the activity, app id and base URL and appended to
                    // that URL; an empty base URL yields only the suffix.
                    String urlSuffix = CapWebViewHelper.getDefaultUrlSuffix(activity, appId, url);
                    url = url + urlSuffix;

                    CapLogUtil.debugLog("CapClient.showContentView will be loaded with contentId:" + contentId + ", url:" + url);

                    mContentView.show();
                    mContentView.loadUrl(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //====================================================================================================
    //Webview FPID
    //====================================================================================================
    public void loadWebFingerPrintId(Activity activity) {
        // Falls back to the stored activity; with neither, nothing is loaded.
        if(activity == null) {
            activity = getActivity();
        }

        if(activity == null) {
            return;
        }

        final Activity targetActivity = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String contentId = CapWebViewDialog.FINGERPRINT_CONTENT_ID;

                // Reuses the fingerprint dialog if one exists; it is created with no init values,
                // unlike the content view.
                if(mFingerPrintView == null) {
                    mFingerPrintView = new CapWebViewDialog(targetActivity, contentId, null);
                }

                String html = CapWebViewHelper.getFingerPrintGetterHtml();

                CapLogUtil.debugLog("CapClient.loadWebFingerprint will be loaded with contentId:" + contentId);

                mFingerPrintView.loadHtml(html);
            }
        });
    }

    /**
     * The reference is cleared for any content id; the fingerprint id is read and logged only for
     * the fingerprint content id.
     */
    public void onFingerPrintViewDismissed(String contentId) {
        CapLogUtil.debugLog("CapClient.onFingerPrintViewDismissed called with contentId: " + contentId);

        mFingerPrintView = null;

        if(CapWebViewDialog.FINGERPRINT_CONTENT_ID.equals(contentId)) {
            try {
                String fpid = CapDevice.getInstance().getFingerprintId();

                CapLogUtil.debugLog("CapClient.onFingerPrintViewDismissed called and got with contentId: " + CapWebViewDialog.FINGERPRINT_CONTENT_ID + ", fpid:" + fpid);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onContentViewDismissed(final String contentId, final int responseCode) {
        CapLogUtil.debugLog("CapClient.onContentViewDismissed called with contentId: " + contentId + ", responseCode: " + responseCode);

        // Cleared first so a following showContentView builds a new dialog.
        mContentView = null;

        if(mCapSDKContentViewListener != null) {
            // The Java listener is called on the current thread; the native callback is posted to
            // the UI thread afterwards.
            mCapSDKContentViewListener.onContentViewDismissed(contentId, responseCode);
        }

        try {
            if(getConfig().isCppModule()) {
                if(mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CapSDK.nativeContentViewOnContentDismissed(contentId, responseCode);
                        }
                    });
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onApplicationWillEnterForeground() {
        try {
            // While not initialized, foreground events retry start-up instead, and that only sends
            // a request in the Initializing state.
            if(!isInitialized()) {
                tryInitialize();
                return;
            }

            if(!isAvailableService()) {
                CapLogUtil.debugLog("CapClient.onApplicationWillEnterForeground called but sevice not available!");

                return;
            }

            if(mContentView != null) {
                CapWebViewHelper.callOnApplicationWillEnterForeground(mContentView.getWebView());
            }

            long now = CapServerTime.getInstance().getServerTimeMsec();
            long interval = now - sLastForegroundCalledTimeMSec;
            // Throttles the sync to once per 30 seconds of server time: with the last sync at
            // 100000 ms, now at 125000 gives 25000 and skips, while now at 131000 gives 31000 and
            // runs.
            if(interval > 30000L) {
                try {
                    checkAndSendInstalled();

                    sendUUID();

                    requestServerTime(null);

                    CapRequestScheduledExecutor.getInstance().checkAndRun();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Set in finally, so a sync that throws partway is still not repeated within
                    // the next 30 seconds.
                    sLastForegroundCalledTimeMSec = now;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onApplicationDidEnterBackground() {
        try {
            if(!isInitialized()) {
                return;
            }

            if(!isAvailableService()) {
                CapLogUtil.debugLog("CapClient.onApplicationDidEnterBackground called but sevice not available!");

                return;
            }

            // Lets an open content view react to the app going to the background.
            if(mContentView != null) {
                CapWebViewHelper.callOnApplicationDidEnterBackground(mContentView.getWebView());
            }

            sLastBackgroundCalledTimeMSec = CapServerTime.getInstance().getServerTimeMsec();


        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
