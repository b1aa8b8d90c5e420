/*
 * Holds the string keys used both for storage and on the wire. One nested class names the values
 * saved on the device; the other names the JSON fields sent to and read from the server.
 */
package jp.elbeza.cap.internal;

public class CapDefineKeys {

    /**
     * Keys of the values kept in the client's SharedPreferences.
     */
    public static class UserDataStoreKeys {
        /**
         * These strings are the saved names, so changing one means values stored under the old
         * name are no longer found.
         */
        public static final String UUID = "uuid";
        public static final String FPRINT = "fpid";
        public static final String USER = "user";
        public static final String INSTALLED = "installed";
        public static final String RESETINTERVAL = "resetinterval";
        public static final String QUESTACTIONDATA = "questactiondata";
        public static final String REQUESTWAITINGQUEUE = "requestwaitingqueue";
    }

    /**
     * Keys of the JSON requests to and replies from the CAP server.
     */
    public static class ProtocolKey {
        public static final String RESPONSE = "response";
        public static final String SUCCESS = "success";
        public static final String ECODE = "ecode";
        public static final String TXID = "txid";
        public static final String SERVERTIME = "servertime";
        public static final String MAINTENANCE = "maintenance";
        public static final String WEBURL = "weburl";
        public static final String SLIST = "slist";
        public static final String RESETINTERVAL = "resetinterval";

        public static final String APPID = "appid";
        public static final String UUID = "uuid";
        public static final String FPID = "fpid";
        public static final String USER = "user";
        public static final String LANG = "lang";
        public static final String ACTION = "action";
        /**
         * The wire names differ from the constant names here: action type is sent as "type" and
         * its time as "time".
         */
        public static final String ACTIONTYPE = "type";
        public static final String ACTIONTIME = "time";
        public static final String PARAMS = "params";
    }
}
