/*
 * Carries the settings a caller picks for one request: request and WebRPC ids, connect and read
 * timeouts, an expiry time, and a process mode saying whether the request runs at once, once
 * through a queue, or is retried through a queue until done. Instances are built with chained
 * setters or the static build helpers, and CapRequestContext's constructor creates a default one.
 */
package jp.elbeza.cap.internal.network;

public class CapRequestOption
{
    // Enum
    // リクエストをどのように実行するか
    public enum PROCESS_MODE {
        runOnceImmediately,  // すぐにHTTP通信を1回だけする
        runOnceAndUsingQueue,  // キューを使って、1回だけHTTP通信する
        retryUntilDoneAndUsingQueue,  // リクエストをDONEステータスになるまでリトライし続ける
    }

    // Static Variable
    public static long AUTOGENERATE_REQUESTID = -1; // 自動生成したリクエストIDを利用する
    /**
     * Both markers hold -1, so a -1 id can't tell which of the two meanings was intended.
     */
    public static long UNUSING_WEBRPC_REQUESTID = -1; // WebRPCリクエストIDを利用しない


    // Variable
    private long mRequestId;
    private long mWebRpcRequestId;
    private int mConnectTimeoutMSec;
    private int mReadTimeoutMSec;
    private PROCESS_MODE mProcessMode;
    private long mExpireTimeMSec;


    // Method
    public CapRequestOption() {
        // A fresh option asks for an automatically generated request id, no WebRPC id, zero
        // timeouts, zero expiry and immediate single execution.
        mRequestId = AUTOGENERATE_REQUESTID;
        mWebRpcRequestId = UNUSING_WEBRPC_REQUESTID;
        mConnectTimeoutMSec = 0;
        mReadTimeoutMSec = 0;
        mProcessMode = PROCESS_MODE.runOnceImmediately;
        mExpireTimeMSec = 0L;
    }


    // Set / Get Method
    public long getWebRpcRequestId() {
        return mWebRpcRequestId;
    }

    public CapRequestOption setWebRpcRequestId(long webRpcRequestId) {
        mWebRpcRequestId = webRpcRequestId;
        return this;
    }

    public long getRequestId() {
        return mRequestId;
    }

    public CapRequestOption setRequestId(long requestId) {
        mRequestId = requestId;
        return this;
    }

    public int getConnectTimeoutMSec() {
        return mConnectTimeoutMSec;
    }

    public CapRequestOption setConnectTimeoutMSec(int timeoutMSec) {
        mConnectTimeoutMSec = timeoutMSec;
        return this;
    }

    public int getReadTimeoutMSec() {
        return mReadTimeoutMSec;
    }

    public CapRequestOption setReadTimeoutMSec(int mSec) {
        mReadTimeoutMSec = mSec;
        return this;
    }

    public long getExpireTimeMSec() {
        return mExpireTimeMSec;
    }

    public CapRequestOption setExpireTimeMSec(long expireTimeMSec) {
        mExpireTimeMSec = expireTimeMSec;
        return this;
    }

    public PROCESS_MODE getProcessMode() {
        return mProcessMode;
    }

    public CapRequestOption setProcessMode(PROCESS_MODE processMode) {
        mProcessMode = processMode;
        return this;
    }


    // Static Method
    // 持っているすべてのオプションを指定して、オプションクラスを作成する
    public static CapRequestOption build(long requestId, long webRpcRequestId, PROCESS_MODE processMode, long expireTimeMSec) {
        // Timeouts are not parameters of this builder, so they keep their default of 0.
        CapRequestOption option = new CapRequestOption();
        option.setRequestId(requestId)
        .setWebRpcRequestId(webRpcRequestId)
        .setProcessMode(processMode)
        .setExpireTimeMSec(expireTimeMSec);

        return option;
    }

    public static CapRequestOption build() {
        // Gives the same result as calling the constructor.
        return new CapRequestOption();
    }

    public static boolean isProcessModeUsingQueue(PROCESS_MODE processMode) {
        // True for both queue modes; example: runOnceAndUsingQueue gives true, runOnceImmediately
        // gives false, and null also gives true since it differs from runOnceImmediately.
        return (PROCESS_MODE.runOnceImmediately != processMode);
    }
}
