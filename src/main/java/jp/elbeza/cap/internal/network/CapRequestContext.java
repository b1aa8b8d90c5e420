/*
 * Holds the state of one HTTP request as it moves through the network layer: target URL, method,
 * timeouts, raw parameters and post data, response status and body, a listener, a retry count, a
 * creation time and a CapRequestOption. Setters store values as given and return this, so calls
 * chain. A static table maps URL suffixes to sets of server ecodes, and
 * containsRetryTargetResponseEcode parses a response body and reports whether its ecode is in the
 * set for the URL's suffix.
 */
package jp.elbeza.cap.internal.network;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.elbeza.cap.internal.CapDefineKeys;
import jp.elbeza.cap.internal.misc.CapJsonUtil;

public class CapRequestContext implements Serializable
{
    // Enum
    public enum STATUS {
        /**
         * Every new context starts in Waiting through the constructor, and setStatus is the only
         * other place in this class that changes the value.
         */
        Waiting, // 待機状態
        Processing, // 処理中
        Done,
    }

    // Static Variable
    private static Map<String, Set<Integer>> sRetryTargetUriKeyEcodesSet;
    // Method
    public static boolean containsRetryTargetResponseEcode(String url, String response) {
        // Walks the suffix table in HashMap order and acts only on the first key the URL ends
        // with. Example: a URL ending in /rpc/client/action with a response ecode of 6811 gives
        // true, 6808 also gives true, and any other ecode gives false.
        Iterator<String> keys = sRetryTargetUriKeyEcodesSet.keySet().iterator();

        // Stays false when no key matches, and when parsing or reading the ecode throws.
        boolean isTarget = false;
        while (keys.hasNext()) {
            String uriKey = keys.next();
            // Matching is by suffix, so any host or path prefix matches, but anything after the
            // key, such as a query string, prevents a match.
            if (url.endsWith(uriKey) == true) {
                try {
                    Map<String, Object> data = CapJsonUtil.parse(response);
                    // A missing ecode reads as the default 0, which gives false unless 0 is in the
                    // set; an ecode that is not an Integer throws here and is caught below.
                    int e = (Integer) CapServerResponse
                            .getResponseValue(CapDefineKeys.ProtocolKey.ECODE, data, 0);
                    isTarget = sRetryTargetUriKeyEcodesSet.get(uriKey).contains(e);
                }
                catch(Exception e) {
                    // The exception is printed and swallowed, so the caller just sees false.
                    e.printStackTrace();
                }
                // The loop stops after the first matching key even if parsing failed, so no later
                // key is tried.
                break;
            }
        }

        return isTarget;
    }

    static {
        Set<Integer> ecodeSet;
        // Runs once when the class loads, before any call to containsRetryTargetResponseEcode;
        // nothing else in this class writes to the table.
        sRetryTargetUriKeyEcodesSet = new HashMap<String, Set<Integer>>();

        // Each URL key gets its own set, so adding a key means building a new set before the put.
        ecodeSet = new HashSet<Integer>();
        ecodeSet.add(6808);
        ecodeSet.add(6811);
        sRetryTargetUriKeyEcodesSet.put("/rpc/client/action", ecodeSet);
    }

    /**
     * -1 here is the same value CapRequestOption uses for AUTOGENERATE_REQUESTID and
     * UNUSING_WEBRPC_REQUESTID.
     */
    private long mRequestId = -1L;
    private long mWebRpcRequestId = -1L;
    private String mUrl;
    /**
     * Not set by the constructor, so it reads 0 until setResponseStatus is called.
     */
    private int mResponseStatus;
    /**
     * The constructor defaults both timeouts to 5000, while a fresh CapRequestOption holds 0 for
     * its own timeouts.
     */
    private int mConnectTimeoutMSec;
    private int mReadTimeoutMSec;
    private String mRequestMethod;
    private Map<String, Object> mRequestRawParameter;
    private Collection<String> mRequestRawOrder;
    private Map<String, Object> mRequestPostData;
    private String mResponseData;
    private STATUS mStatus;

    private CapHttpResponseListener mResponseListener;
    private long mCreateTime;
    private int mRetryCount;
    /**
     * Non-null after construction; it becomes null only if null is passed to setRequestOption.
     */
    private CapRequestOption mRequestOption;

    // Method
    public CapRequestContext() {
        mRequestId = -1L;
        mWebRpcRequestId = -1L;
        // Defaults give a GET with 5000 ms connect and read timeouts, zero create time and retry
        // count, and a default option whose process mode is runOnceImmediately.
        mRequestMethod = "GET";
        mConnectTimeoutMSec = 5000;
        mReadTimeoutMSec = 5000;
        mStatus = STATUS.Waiting;
        mCreateTime = 0;
        mRetryCount = 0;
        mRequestOption = new CapRequestOption();
        mResponseListener = null;
    }


    // Set / Get Methods
    public long getWebRpcRequestId() {
        return mWebRpcRequestId;
    }

    /**
     * Setters return this so a request can be built in one chain, for example new
     * CapRequestContext().setUrl(u).setRequestMethod("POST").
     */
    public CapRequestContext setWebRpcRequestId(long webrpcRequestId) {
        mWebRpcRequestId = webrpcRequestId;
        return this;
    }

    public long getRequestId() {
        return mRequestId;
    }

    public CapRequestContext setRequestId(long requestId) {
        this.mRequestId = requestId;
        return this;
    }


    public String getUrl() {
        return mUrl;
    }

    public CapRequestContext setUrl(String url) {
        this.mUrl = url;
        return this;
    }

    public CapHttpResponseListener getResponseListener() {
        return mResponseListener;
    }

    public CapRequestContext setResponseListener(CapHttpResponseListener responseListener) {
        this.mResponseListener = responseListener;
        return this;
    }


    public int getResponseStatus() {
        return mResponseStatus;
    }

    public CapRequestContext setResponseStatus(int responseStatus) {
        this.mResponseStatus =responseStatus;
        return this;
    }

    public int getConnectTimeoutMSec() {
        return mConnectTimeoutMSec;
    }

    public CapRequestContext setConnectTimeoutMSec(int timeoutMSec) {
        this.mConnectTimeoutMSec = timeoutMSec;
        return this;
    }

    public int getReadTimeoutMSec() {
        return mReadTimeoutMSec;
    }

    public CapRequestContext setReadTimeoutMSec(int mSec) {
        this.mReadTimeoutMSec = mSec;
        return this;
    }

    public String getRequestMethod() {
        return mRequestMethod;
    }

    public CapRequestContext setRequestMethod(String requestMethod) {
        this.mRequestMethod =requestMethod;
        return this;
    }

    public Map<String, Object> getRequestRawParameter() {
        // Returns the map that was passed in, not a copy, so changes made through either reference
        // show in both.
        return mRequestRawParameter;
    }

    public CapRequestContext setRequestRawParameter(Map<String, Object> requestParameter) {
        this.mRequestRawParameter =requestParameter;
        return this;
    }

    public Collection<String> getRequestRawOrder() {
        return mRequestRawOrder;
    }

    public CapRequestContext setRequestRawOrder(Collection<String> requestOrder) {
        this.mRequestRawOrder = requestOrder;
        return this;
    }


    public Map<String, Object> getRequestPostData() {
        return mRequestPostData;
    }

    public CapRequestContext setRequestPostData(Map<String, Object> postData) {
        this.mRequestPostData =postData;
        return this;
    }

    public String getResponseData() {
        return mResponseData;
    }

    public CapRequestContext setResponseData(String responseData) {
        this.mResponseData =responseData;
        return this;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public CapRequestContext setCreateTime(long createTime) {
        mCreateTime = createTime;
        return this;
    }

    /**
     * Only stored here; no method in this class increments it.
     */
    public int getRetryCount() {
        return mRetryCount;
    }

    public CapRequestContext setRetryCount(int retryCount) {
        mRetryCount = retryCount;
        return this;
    }

    public CapRequestOption getRequestOption() {
        return mRequestOption;
    }

    public CapRequestContext setRequestOption(CapRequestOption o) {
        mRequestOption = o;
        return this;
    }

    public STATUS getStatus() {
        return mStatus;
    }

    public CapRequestContext setStatus(STATUS status) {
        mStatus = status;
        return this;
    }
}
