/*
 * Sends the client's calls to the CAP server. Each public method fills a parameter map from
 * baseParams and adds its own keys. request then wraps that map in a POST context and hands it to
 * the scheduled executor. Server time and install are sent once and turn the reply into a response
 * object for the caller's listener. sendUUID and sendAction pass no listener, and actions go
 * through the stored waiting queue with an expiry taken from server time.
 */
package jp.elbeza.cap.internal;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import jp.elbeza.cap.internal.misc.CapJsonUtil;
import jp.elbeza.cap.internal.misc.CapTimeUtil;
import jp.elbeza.cap.internal.network.CapHttpResponseListener;
import jp.elbeza.cap.internal.network.CapRequestContext;
import jp.elbeza.cap.internal.network.CapRequestOption;
import jp.elbeza.cap.internal.network.CapRequestScheduledExecutor;
import jp.elbeza.cap.internal.network.CapServerResponse;
import jp.elbeza.cap.internal.network.CapServerTimeResponse;

/**
 * Builds the requests to the CAP server and turns their replies into responses. Listeners are
 * called on the main thread; a failed connection completes with an UnknownFail response.
 */
public class CapClientConnector {
    /**
     * Each path is appended as-is to the configured server URL, so that base URL must not end in a
     * slash.
     */
    private static final String PATH_SERVERTIME = "/rpc/client/servertime";
    private static final String PATH_INSTALL = "/rpc/client/install";
    private static final String PATH_UUID = "/rpc/client/uuid";
    private static final String PATH_ACTION = "/rpc/client/action";

    public interface ServerTimeResponseListener {
        void onComplete(CapServerTimeResponse result);
    }

    public interface ServerResponseListener {
        void onComplete(CapServerResponse result);
    }

    private static CapClientConnector sInstance = null;

    public static synchronized CapClientConnector getInstance() {
        if (sInstance == null) {
            sInstance = new CapClientConnector();
        }
        return sInstance;
    }

    /**
     * Starts at 0 on each process start, so request ids are unique only within one run; the first
     * request gets 0.
     */
    private final AtomicLong mRequestId = new AtomicLong(0);

    public void requestServerTime(final ServerTimeResponseListener listener) throws Exception {
        request(PATH_SERVERTIME, baseParams(), CapRequestOption.PROCESS_MODE.runOnceImmediately, 0L, new CapHttpResponseListener() {
            @Override
            public void onResponse(CapRequestContext context) {
                CapServerTimeResponse result;
                try {
                    // A non-200 status, an unparsable body or a failing build all land in the
                    // catch below; a reply that parses but is not a success is marked ServerFail.
                    result = withErrorType(CapServerTimeResponse.build(parseResponse(context)));
                } catch (Exception e) {
                    result = CapServerTimeResponse.build(CapServerResponse.ERROR_TYPE.UnknownFail);
                }
                listener.onComplete(result);
            }
        });
    }

    public long sendInstallEvent(final ServerResponseListener listener) throws Exception {
        return request(PATH_INSTALL, baseParams(), CapRequestOption.PROCESS_MODE.runOnceImmediately, 0L, new CapHttpResponseListener() {
            @Override
            public void onResponse(CapRequestContext context) {
                CapServerResponse result;
                try {
                    result = withErrorType(CapServerResponse.build(parseResponse(context)));
                } catch (Exception e) {
                    result = CapServerResponse.build(CapServerResponse.ERROR_TYPE.UnknownFail);
                }
                listener.onComplete(result);
            }
        });
    }

    public void sendUUID(String uuid, String fpid) throws Exception {
        Map<String, Object> params = baseParams();
        // Replaces the device id that baseParams stored under the same key with the given uuid.
        params.put(CapDefineKeys.ProtocolKey.UUID, uuid);
        params.put(CapDefineKeys.ProtocolKey.FPID, fpid);
        params.put(CapDefineKeys.ProtocolKey.USER, CapClient.getInstance().getUserId());
        request(PATH_UUID, params, CapRequestOption.PROCESS_MODE.runOnceImmediately, 0L, null);
    }

    /**
     * Queued and retried until done, for one day at most.
     */
    public void sendAction(String actionName, String actionType, long updateTime, String actionParams) throws Exception {
        Map<String, Object> params = baseParams();
        params.put(CapDefineKeys.ProtocolKey.USER, CapClient.getInstance().getUserId());
        params.put(CapDefineKeys.ProtocolKey.ACTION, actionName);
        params.put(CapDefineKeys.ProtocolKey.ACTIONTYPE, actionType);
        params.put(CapDefineKeys.ProtocolKey.ACTIONTIME, updateTime);
        params.put(CapDefineKeys.ProtocolKey.PARAMS, actionParams);
        // Expiry is absolute server time: with server time T, checkAndRun drops the request once
        // server time passes T plus one day.
        long expireTimeMSec = CapTimeUtil.getTimeMSecAddingDay(CapServerTime.getInstance().getServerTimeMsec(), 1);
        // No listener is passed, and queued requests get their reply only inside checkAndRun,
        // which calls no listener.
        request(PATH_ACTION, params, CapRequestOption.PROCESS_MODE.retryUntilDoneAndUsingQueue, expireTimeMSec, null);
    }

    /**
     * Builds a new map on each call, so callers can add keys without touching other requests; a
     * failing getter throws out of the public method before anything is sent.
     */
    private Map<String, Object> baseParams() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(CapDefineKeys.ProtocolKey.APPID, CapClient.getInstance().getConfig().getAppid());
        params.put(CapDefineKeys.ProtocolKey.UUID, CapDevice.getInstance().getDeviceUniqueId());
        params.put(CapDefineKeys.ProtocolKey.LANG, CapDevice.getInstance().getLanguage());
        // Fetched once per request, so each request carries the txid value returned for it.
        params.put(CapDefineKeys.ProtocolKey.TXID, CapClient.getInstance().generateTxid());
        return params;
    }

    private long request(String path, Map<String, Object> params, CapRequestOption.PROCESS_MODE mode, long expireTimeMSec, CapHttpResponseListener listener) throws Exception {
        // getAndIncrement returns the old value, so ids run 0, 1, 2 and each request gets its own,
        // even across threads.
        long requestId = mRequestId.getAndIncrement();
        CapRequestContext context = new CapRequestContext()
                .setRequestId(requestId)
                .setUrl(CapClient.getInstance().getConfig().getServerUrl() + path)
                .setRequestMethod("POST")
                .setRequestPostData(params)
                .setCreateTime(CapServerTime.getInstance().getServerTimeMsec())
                .setRequestOption(CapRequestOption.build(requestId, CapRequestOption.UNUSING_WEBRPC_REQUESTID, mode, expireTimeMSec))
                .setResponseListener(listener);

        // add and checkAndRun both queue on the executor's single thread, so the new request is
        // stored before the queue is read and sent.
        if (CapRequestOption.isProcessModeUsingQueue(mode)) {
            CapRequestScheduledExecutor.getInstance().add(context);
            CapRequestScheduledExecutor.getInstance().checkAndRun();
        } else {
            CapRequestScheduledExecutor.getInstance().run(context);
        }
        return requestId;
    }

    /**
     * Throws when the connection failed or the reply is no JSON.
     */
    private static Map<String, Object> parseResponse(CapRequestContext context) throws Exception {
        // A failed connection leaves status 0, so it fails here as any other non-200 code does.
        if (context.getResponseStatus() != HttpURLConnection.HTTP_OK) {
            throw new Exception("request failed with status: " + context.getResponseStatus());
        }
        return CapJsonUtil.parse(context.getResponseData());
    }

    private static <T extends CapServerResponse> T withErrorType(T result) {
        // Only failure replies are changed; a successful one keeps whatever error type its build
        // gave it.
        if (!result.isSuccess()) {
            result.setCapErrorType(CapServerResponse.ERROR_TYPE.ServerFail);
        }
        return result;
    }
}
