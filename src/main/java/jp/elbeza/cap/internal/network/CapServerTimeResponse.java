/*
 * Extends the server response with what a server-time call returns: a maintenance flag, a web URL,
 * a service list and a reset interval. Its build repeats the base parsing of ecode, txid,
 * servertime and success, then reads these extra keys, accepting either an Integer or a Long for
 * servertime and the interval. getResetIntervalMilisecond turns the stored seconds into
 * milliseconds and falls back to 24 hours when the interval is not positive.
 */
package jp.elbeza.cap.internal.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.elbeza.cap.internal.CapDefineKeys;

public class CapServerTimeResponse extends CapServerResponse
{
    // Static Variable
    private static long RESET_INTERVAL_ONE_HOUR_MSEC =1 * 60 * 60 * 1000;
    /**
     * 24 * 60 * 60 * 1000 is 86,400,000, computed in int arithmetic, which it fits, then widened
     * to long.
     */
    private static long RESET_INTERVAL_TWENTYFOUR_HOUR_MSEC = 24 * 60 * 60 * 1000;


    // Variable
    private boolean mMaintenance = false;
    private String mWeburl;
    /**
     * Stored in seconds as received; stays 0 when the key is absent, which leads to the 24-hour
     * fallback.
     */
    private long mResetinterval = 0L;
    private List<Map<String, Object>> mServiceList;

    // Get / Set Method
    public boolean isMaintenance() {
        return mMaintenance;
    }
    public CapServerTimeResponse setIsMaintenance(boolean maintenance) {
        mMaintenance = maintenance;
        return this;
    }

    public long getResetinterval() {
        return mResetinterval;
    }
    public CapServerTimeResponse setResetinterval(long resetinterval) {
        mResetinterval = resetinterval;
        return this;
    }

    public String getWeburl() {
        return mWeburl;
    }
    public CapServerTimeResponse setWeburl(String weburl) {
        mWeburl = weburl;
        return this;
    }

    public List<Map<String, Object>> getServiceList() {
        return mServiceList;
    }
    public CapServerTimeResponse setServiceList(List<Map<String, Object>> serviceList) {
        mServiceList = serviceList;
        return this;
    }

    public long getResetIntervalMilisecond(boolean isDebug) {
        // The server sends the interval in seconds.
        long msec = mResetinterval * 1000;
        // Example: an interval of 3600 gives 3,600,000 ms, while 0, a negative value or an
        // unparsed interval gives 86,400,000 ms whatever isDebug is.
        if (msec <= 0) {
            if (isDebug == true) {
                msec = RESET_INTERVAL_TWENTYFOUR_HOUR_MSEC;
            }
            else {
                msec = RESET_INTERVAL_TWENTYFOUR_HOUR_MSEC;
            }
        }

        return msec;
    }


    // Method
    public static CapServerTimeResponse build(CapServerResponse.ERROR_TYPE type) {
        // Same as the base build(ERROR_TYPE) but returns this subclass, with all extra fields at
        // their defaults.
        CapServerTimeResponse response = CapServerTimeResponse.build(new HashMap<String,Object>());
        response.setCapErrorType(type);
        return response;
    }

    public static CapServerTimeResponse build(final Map<String,Object> data)
    {
        // This does not call the base build, so any change to base parsing must be mirrored here
        // to keep the two in step.
        CapServerTimeResponse response = new CapServerTimeResponse();

        if (data != null)
        {
            try {
                if (data.containsKey(CapDefineKeys.ProtocolKey.RESPONSE) == true)
                {
                    Map<String,Object> responseMap = (Map<String,Object>) data.get(CapDefineKeys.ProtocolKey.RESPONSE);
                    // ecode抽出
                    if (responseMap.containsKey(CapDefineKeys.ProtocolKey.ECODE) == true) {
                        Integer
                        ecode = (Integer)responseMap.get(CapDefineKeys.ProtocolKey.ECODE);
                        response.setEcode(CapErrorCode.SERVER_ERROR_CODE.fromInteger(ecode));
                    }
                    // txid抽出
                    if (responseMap.containsKey(CapDefineKeys.ProtocolKey.TXID) == true) {
                        String
                        txid = (String)responseMap.get(CapDefineKeys.ProtocolKey.TXID);
                        response.setTxid(txid);
                    }
                    if (responseMap.containsKey(CapDefineKeys.ProtocolKey.SERVERTIME) == true) {
                        Object obj = responseMap.get(CapDefineKeys.ProtocolKey.SERVERTIME);
                        // An Integer is widened and anything else is cast to Long, so a value of
                        // another type throws and every later key, including the maintenance data,
                        // is left unparsed.
                        long servertime = -1;
                        if (obj instanceof Integer) {
                            servertime = ((Integer)obj).intValue();
                        }
                        else {
                            servertime = ((Long)obj).longValue();
                        }

                        response.setServertime(servertime);
                    }
                    // success抽出
                    if (responseMap.containsKey(CapDefineKeys.ProtocolKey.SUCCESS) == true) {
                        Boolean
                        isSuccess = (Boolean)responseMap.get(CapDefineKeys.ProtocolKey.SUCCESS);
                        response.setIsSuccess(isSuccess);
                    }

                    //----------------------------------------------------
                    // メンテナンス情報抽出
                    //----------------------------------------------------
                    // メンテフラグ抽出
                    if (responseMap.containsKey(CapDefineKeys.ProtocolKey.MAINTENANCE) == true) {
                        Boolean
                        isMaintenance = (Boolean)responseMap.get(CapDefineKeys.ProtocolKey.MAINTENANCE);
                        // Read after the base fields, so it is only set if ecode, txid, servertime
                        // and success all parsed without error.
                        response.setIsMaintenance(isMaintenance);
                    }

                    // メンテナンス時のリターン先URL取得
                    if (responseMap.containsKey(CapDefineKeys.ProtocolKey.WEBURL) == true) {
                        String
                        weburl = (String)responseMap.get(CapDefineKeys.ProtocolKey.WEBURL);
                        response.setWeburl(weburl);
                    }

                    // サービス一覧取得
                    if (responseMap.containsKey(CapDefineKeys.ProtocolKey.SLIST) == true) {
                        List<Map<String, Object>>
                        list = (List<Map<String, Object>>)responseMap.get(CapDefineKeys.ProtocolKey.SLIST);
                        response.setServiceList(list);
                    }

                    // 時刻リセット間隔
                    if (responseMap.containsKey(CapDefineKeys.ProtocolKey.RESETINTERVAL) == true) {
                        Object obj = responseMap.get(CapDefineKeys.ProtocolKey.RESETINTERVAL);
                        long sec = -1;
                        if (obj instanceof Integer) {
                            // Example: an Integer 86400 is stored as 86400 seconds, which
                            // getResetIntervalMilisecond turns into 86,400,000 ms.
                            sec = ((Integer)obj).intValue();
                        }
                        else {
                            sec = ((Long)obj).longValue();
                        }

                        response.setResetinterval(sec);
                    }

                }
            }
            catch (Exception e) {
                // Fields read before the failure are kept, and the response is still returned to
                // the caller.
                e.printStackTrace();
            }
        }

        return response;
    }
}
