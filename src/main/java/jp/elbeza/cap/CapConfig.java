package jp.elbeza.cap;

import java.util.HashMap;
import java.util.Map;

import jp.elbeza.cap.internal.misc.CapJsonUtil;

/**
 * Settings the client reads. The server URL has no default: with none set every request fails
 * as a failed connection does.
 */
public class CapConfig {
    // Sandbox content-view URL used when neither the config nor the server gives one.
    public static String sCapContentSandboxUrl = "";

    // The C++ module flag belongs to the process, so it outlives the config that initialize replaces.
    private static boolean sIsCppModule = false;

    private int mAppid = 0;
    private boolean mSandbox = false;
    private boolean mDebug = false;
    private String mLang = "";
    private String mContentViewUrl = "";
    private String mServerUrl = "";

    public int getAppid() {
        return mAppid;
    }

    public CapConfig setAppid(int appid) {
        this.mAppid = appid;
        return this;
    }

    public boolean isSandbox() {
        return mSandbox;
    }

    public CapConfig setSandbox(boolean sandbox) {
        this.mSandbox = sandbox;
        return this;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public CapConfig setDebug(boolean debug) {
        this.mDebug = debug;
        return this;
    }

    /**
     * Reads the static flag, so every config reports the value last passed to setCppModule.
     */
    public boolean isCppModule() {
        return sIsCppModule;
    }

    /**
     * Static, so it can be set before a config exists; toJson picks it up through isCppModule.
     */
    public static void setCppModule(boolean isCppModule) {
        sIsCppModule = isCppModule;
    }

    public String getLang() {
        return mLang;
    }

    public CapConfig setLang(String lang) {
        this.mLang = lang;
        return this;
    }

    public String getContentViewUrl() {
        return mContentViewUrl;
    }

    public CapConfig setContentViewUrl(String contentViewUrl) {
        this.mContentViewUrl = contentViewUrl;
        return this;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    /**
     * Base URL of the CAP server, e.g. "http://host:port" (no trailing slash).
     */
    public CapConfig setServerUrl(String serverUrl) {
        this.mServerUrl = serverUrl;
        return this;
    }

    /**
     * Serialises all seven settings, cppModule taken from the static flag. A failing serialiser
     * yields "{}" instead of throwing, so callers cannot tell that from an empty config.
     */
    public String toJson() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("appid", mAppid);
        data.put("sandbox", mSandbox);
        data.put("debug", mDebug);
        data.put("cppModule", isCppModule());
        data.put("lang", mLang);
        data.put("contentViewUrl", mContentViewUrl);
        data.put("serverUrl", mServerUrl);
        try {
            return CapJsonUtil.stringify(data);
        } catch (Exception e) {
            return "{}";
        }
    }
}
