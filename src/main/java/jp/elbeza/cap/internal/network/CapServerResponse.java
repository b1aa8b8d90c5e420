/*
 * Turns a parsed server JSON map into a response holding a success flag, transaction id, server
 * time, server error code and a client-side error type, and can write the four server fields back
 * out as JSON. Parsing only looks inside the map stored under the RESPONSE key, and any missing
 * key leaves that field at its default. build(ERROR_TYPE) makes an empty response tagged with a
 * local error type. getResponseValue is the shared lookup of one key under RESPONSE and is used by
 * CapRequestContext's retry check.
 */
package jp.elbeza.cap.internal.network;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import jp.elbeza.cap.internal.CapDefineKeys;
import jp.elbeza.cap.internal.misc.CapJsonUtil;

public class CapServerResponse implements Serializable
{
    /**
     * Client-side error categories kept apart from the server ecode in mEcode; None is 0 and the
     * rest are negative.
     */
    public enum ERROR_TYPE {
        None(0), // エラーなし
        ServerFail(-2), // サーバから返却されたエラーコード
        SuccessButExceptionFail(-3), // 処理完了はしているが、想定外のレスポンス
        UnknownFail(-4), // 処理失敗

        ;

        private final int value;

        ERROR_TYPE(int value) {
            this.value = value;
        }
        public int value() {return value;}

        /**
         * Looks the type up by its value; an unknown value gives UnknownFail.
         */
        public static ERROR_TYPE fromInteger(int v) {
            // Linear scan over the constants; example: -3 gives SuccessButExceptionFail and -4
            // matches UnknownFail directly.
            for (ERROR_TYPE type : values()) {
                if (type.value() == v) {
                    return type;
                }
            }
            return UnknownFail;
        }
    }

    /**
     * Defaults describe a response with nothing parsed: not successful, empty txid, time 0, no
     * server ecode and no error type.
     */
    private boolean mSuccess = false;
    private String mTxid = "";
    private long mServertime = 0L;
    private CapErrorCode.SERVER_ERROR_CODE mEcode = CapErrorCode.SERVER_ERROR_CODE.None;
    private ERROR_TYPE mCapErrorType = ERROR_TYPE.None;


    public CapErrorCode.SERVER_ERROR_CODE getEcode () { return mEcode; }
    public CapServerResponse setEcode (CapErrorCode.SERVER_ERROR_CODE ecode) {
        this.mEcode = ecode;
        return this;
    }

    public ERROR_TYPE getCapErrorType () { return mCapErrorType; }
    public CapServerResponse setCapErrorType (ERROR_TYPE capErrorType) {
        this.mCapErrorType = capErrorType;
        return this;
    }

    public String getTxid () { return mTxid; }
    public CapServerResponse setTxid (String txid) {
        this.mTxid = txid;
        return this;
    }

    public long getServertime() {
        return mServertime;
    }

    public CapServerResponse setServertime(long servertime) {
        mServertime = servertime;
        return this;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public CapServerResponse setIsSuccess(boolean isSuccess) {
        mSuccess = isSuccess;
        return this;
    }


    /**
     * 空のレスポンスにエラータイプを設定して作成する
     * @param type エラータイプ(ERROR_TYPE)
     * @return CapServerResponse
     */
    public static CapServerResponse build(ERROR_TYPE type) {
        // Parsing an empty map leaves every field at its default, so only the error type differs
        // afterwards.
        CapServerResponse response = CapServerResponse.build(new HashMap<String,Object>());
        response.setCapErrorType(type);
        return response;
    }

    /**
     * 責務：APIからの応答JSONをパースするクラス
     * @param data APIから帰ってきたJSONのHashMap
     * @return CapServerResponse
     */
    public static CapServerResponse build(final Map<String,Object> data) {
        CapServerResponse response = new CapServerResponse();

        // A null map returns a response with all defaults and no error type set.
        if (data != null)
        {
            try {
                // Keys are read in the order ecode, txid, servertime, success, and a value of the
                // wrong type throws at its cast; example: an Integer servertime fails the Long
                // cast, so ecode and txid are set but success stays false.
                if (data.containsKey(CapDefineKeys.ProtocolKey.RESPONSE) == true)
                {
                    Map<String,Object> responseMap = (Map<String,Object>) data.get(CapDefineKeys.ProtocolKey.RESPONSE);
                    // ecode抽出
                    if (responseMap.containsKey(CapDefineKeys.ProtocolKey.ECODE) == true) {
                        Integer
                        number = (Integer) responseMap.get(CapDefineKeys.ProtocolKey.ECODE);
                        response.setEcode(CapErrorCode.SERVER_ERROR_CODE.fromInteger(number));
                    }
                    // txid抽出
                    if (responseMap.containsKey(CapDefineKeys.ProtocolKey.TXID) == true) {
                        String
                        txid = (String) responseMap.get(CapDefineKeys.ProtocolKey.TXID);
                        response.setTxid(txid);
                    }
                    if (responseMap.containsKey(CapDefineKeys.ProtocolKey.SERVERTIME) == true) {
                        // Only a Long is accepted here; CapServerTimeResponse's own build also
                        // accepts an Integer.
                        Long
                        servertime = (Long) responseMap.get(CapDefineKeys.ProtocolKey.SERVERTIME);
                        response.setServertime(servertime);
                    }
                    // success抽出
                    if (responseMap.containsKey(CapDefineKeys.ProtocolKey.SUCCESS) == true) {
                        Boolean
                        isSuccess = (Boolean)responseMap.get(CapDefineKeys.ProtocolKey.SUCCESS);
                        response.setIsSuccess(isSuccess);
                    }
                }
            }
            catch (Exception e) {
                // Fields set before the failure are kept, so the caller gets a partly filled
                // response rather than an exception.
                e.printStackTrace();
            }
        }

        return response;
    }

    /**
     * Writes success, ecode, servertime and txid only; the client-side error type is not included.
     */
    public String toJsonString() {
        try {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(CapDefineKeys.ProtocolKey.SUCCESS, mSuccess);
            data.put(CapDefineKeys.ProtocolKey.ECODE, mEcode.value());
            data.put(CapDefineKeys.ProtocolKey.SERVERTIME, mServertime);
            data.put(CapDefineKeys.ProtocolKey.TXID, mTxid);

            return CapJsonUtil.stringify(data);
        }
        catch(Exception e) {
            e.printStackTrace();
            // Any failure while building or stringifying the map yields an empty JSON object.
            return "{}";
        }
    }


    /**
     * レスポンス部から指定したキーの値を取り出す
     * @param key
     * @param bm
     * @param defValue
     * @return キーの値、取得できない場合はdefValue
     */
    public static Object getResponseValue(String key, Map<String,Object> bm, Object defValue)
    {
        // Starts from defValue, so a missing RESPONSE key, a missing inner key, a null map or a
        // non-map RESPONSE value all return defValue; a key that is present with a null value
        // returns null.
        Object o = defValue;
        
        try
        {
            if (bm.containsKey(CapDefineKeys.ProtocolKey.RESPONSE) == true)
            {
                Map<String,Object> resultMap = (Map<String,Object>)bm.get(CapDefineKeys.ProtocolKey.RESPONSE);
                if (resultMap.containsKey(key) == true) {
                    o = resultMap.get(key);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return o;
    }
}
