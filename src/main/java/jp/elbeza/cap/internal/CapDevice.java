/*
 * Keeps device-level SDK state in one lazily created shared instance: install-event tracking and
 * its pending request id, the configured language, a fingerprint id, and the advertising id with
 * its limit-ad-tracking flag. The install flag comes from the persisted install timestamp and is
 * cached once true. setInstallEventTracked only writes that timestamp, so the flag turns true on
 * the next check. loadAdvertisingId reads the advertising id by reflection on a background thread,
 * writes it into the shared instance, saves it as the UUID when it changed, and reports the
 * outcome to a listener.
 */
package jp.elbeza.cap.internal;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

import jp.elbeza.cap.internal.misc.CapLogUtil;

public class CapDevice {
	
	private static CapDevice sInstance = null;
	
	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized CapDevice getInstance() throws Exception
	{
		if(sInstance == null)
		{
			sInstance = new CapDevice();
		}
		
		return sInstance;
	}
	
	private boolean mIsInstalled = false;
	/**
	 * -1 marks that no install-tracking request is pending; any value of 0 or above, including 0,
	 * counts as in progress.
	 */
	private long mInstallEventTrackingRequestId = -1;
	
	public boolean isInstallEventTracked()
	{
		// The store is read only while the cached flag is false. A missing timestamp loads as 0
		// and is re-read on every call, while a positive one stays cached for the life of the
		// instance.
		if(!mIsInstalled) {
			mIsInstalled = CapSharedDataStore.loadInstalled() > 0;
		}
		
		return mIsInstalled;
	}
	
	public void setInstallEventTracked()
	{
		try {
			// If getting the server time or storing throws, no timestamp is saved and the event
			// still counts as untracked.
			long serverTimeMSec = CapServerTime.getInstance().getServerTimeMsec(); 
			CapSharedDataStore.storeInstalled(serverTimeMSec);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isInstallEventTrackingInprogress()
	{
		return (mInstallEventTrackingRequestId >= 0);
	}
	
	public void clearInstallEventTrackingRequestId()
	{
		setInstallEventTrackingRequestId(-1);
	}
	
	public long getInstallEventTrackingRequestId()
	{
		return mInstallEventTrackingRequestId;
	}
	
	public void setInstallEventTrackingRequestId(long requestId)
	{
		mInstallEventTrackingRequestId = requestId;
	}
	
	public String getLanguage()
	{
        // Falls back to "en" when the configured language is null or empty, or when reading the
        // config throws.
        String lang = "en";
        try
        {
            String setLang = CapClient.getInstance().getConfig().getLang();
            if (!TextUtils.isEmpty(setLang))
            {
                lang = CapClient.getInstance().getConfig().getLang();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return lang;
	}
	
	public String getDeviceUniqueId()
	{
		// Empty until loadAdvertisingId succeeds, and it stays empty while limit ad tracking is
		// on.
		return getAdvertisingId();
	}
    private String fingerprintId = "";
    public String getFingerprintId()
    {
        return fingerprintId;
    }
    public CapDevice setFingerprintId(final String fingerprintId)
    {
        this.fingerprintId = fingerprintId;
        // Persisted under the fingerprint key, but nothing here reloads it, so a fresh instance
        // starts with an empty id.
        CapSharedDataStore.storeFingerprintId(fingerprintId);
        return this;
    }
	
	private boolean mLimitedAdvertisingTracking = false;
	
	public boolean isLimitedAdvertisingTracking() {
		return mLimitedAdvertisingTracking;
	}
	
	private CapDevice setIsLimitedAdvertisingTracking(boolean value) {
		this.mLimitedAdvertisingTracking = value;
		return this;
	}
	
	private String mAdvertisingId = "";
	
	public String getAdvertisingId()
	{
		return mAdvertisingId;
	}
	
	public CapDevice setAdvertisingId(final String advertisingId)
	{
		this.mAdvertisingId = advertisingId;
		return this;
	}
	
	public interface LoadAdvertisingIdListenser
	{
		/**
		 * * <pre>
		 * Callback to load AdvertisingId with CapDevice.loadAdvertisingId.<br>
		 * ローカルで保存されている端末の広告IDを非同期で取得した完了時に呼び出されるコールバックです.
		 * </pre>
		 * @param isSuccess
		 */
		public abstract void onComplete(final boolean isSuccess);
	}
	
	/**
	 * Load unique id for advertising and set to CapDevice.
	 * @param context App's context
	 */
	public void loadAdvertisingId(final Context context, final LoadAdvertisingIdListenser listener)
	{
		// Each call starts a new thread and the listener runs on it. Results are written to the
		// instance returned by getInstance.
		new Thread(new Runnable() {public void run() {

			String advertisingId = "";
			boolean isLimitAdTrackingEnabled = false;
			
			try
			{
			    // Looking the class up by name lets this run without the Google Play services ads
			    // library: the lookup then throws and the listener gets false. The method is
			    // static, so the receiver passed to invoke is ignored.
			    final Method getAdvertisingIdInfo = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient").getMethod("getAdvertisingIdInfo", Context.class);
			    if(getAdvertisingIdInfo == null) throw new NullPointerException();
			    final Object advertisingIdInfo = getAdvertisingIdInfo.invoke(getAdvertisingIdInfo, context);
			    if(advertisingIdInfo == null) throw new NullPointerException();
			    final Method getId = advertisingIdInfo.getClass().getMethod("getId");
			    final Method isLimitAdTrackingEnabledMethod = advertisingIdInfo.getClass().getMethod("isLimitAdTrackingEnabled");
	            if(getId              == null) throw new NullPointerException();
    	        if(isLimitAdTrackingEnabledMethod == null) throw new NullPointerException();
    	        advertisingId = (String)getId.invoke(advertisingIdInfo);
    	        isLimitAdTrackingEnabled = (Boolean)isLimitAdTrackingEnabledMethod.invoke(advertisingIdInfo);

		        CapDevice.getInstance().setIsLimitedAdvertisingTracking(isLimitAdTrackingEnabled);
                // With limit ad tracking on, the id is blanked before saving, so both the
                // in-memory id and the stored UUID become empty.
                if(isLimitAdTrackingEnabled)
                {
                    // ターゲティング無しの場合はIDを保持しない(仕様として提供してはいけない!)
                    advertisingId = "";
                }
                CapDevice.getInstance().setAdvertisingId(advertisingId);
                
                // loadUUID returns an empty string when nothing is stored, so a first nonempty id
                // is always written; an unchanged id is not rewritten.
                String before = CapSharedDataStore.loadUUID();
                if (!before.equals(advertisingId))
                {
                    CapSharedDataStore.storeUUID(advertisingId);
                }
                
                if (listener != null)
	            {
                    listener.onComplete(true);
	            }
			}
			catch(Exception e)
			{
		        // A failure in the reflective lookups leaves the advertising fields as they were.
		        if (listener != null) {
		            listener.onComplete(false);
		        }
			}
			finally
			{
				CapLogUtil.debugLog("CapDeviceUtil.loadAdvertisingId called and result advertisingId: " + advertisingId  + " isLAT :" + isLimitAdTrackingEnabled);
			}

		}}).start();
	}

}
