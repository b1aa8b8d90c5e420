/*
 * Persists SDK data in a SharedPreferences file chosen by app id, through typed store and load
 * overloads, key removal, and helpers for specific keys. String and string-set values are
 * AES-encrypted on store and decrypted on load, falling back to the raw text when the crypto step
 * fails; numbers and booleans are stored as they are. Every read and write takes the same lock,
 * and errors are swallowed: store and remove log and return, and loads return the default. Quest
 * actions and the request queue are turned into JSON through Jackson wrapper classes and stored as
 * encrypted strings.
 */
package jp.elbeza.cap.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.elbeza.cap.internal.misc.CapFileUtil;
import jp.elbeza.cap.internal.misc.CapLogUtil;
import jp.elbeza.cap.internal.network.CapRequestContext;
import jp.elbeza.cap.internal.quest.CapQuestAction;
import jp.elbeza.cap.internal.security.CapAes128CryptUtil;

/**
 * 端末単位ごとアプリ単位のデータ永続化ハンドラクラス
 * <p>
 * このクラスはSDK内部のFacadeクラスとして動作し、各クラスからは
 * SharedPrefrenceに関するコアロジックが組み込まれているクラスとなります。
 */
public class CapSharedDataStore 
{
	/**
	 * The same key is used for encryption in store and for decryption in load. If it changed,
	 * existing strings would fail to decrypt and load would return the stored ciphertext.
	 */
	private static final String STORAGEDATA_SECURE_KEY = "REPLACE_ME_16CHR";
	
	/**
	 * Monitor shared by every store, remove and load method, so within the process each preference
	 * read or edit-and-apply runs one at a time.
	 */
	private static final String sSyncObject = "";
		
	public static SharedPreferences getSharedPreferences()
	{
		try
		{
			// The file name is the prefix plus the app id; for example, app id 123 gives
			// "jp.elbeza.cap.123", so each app id keeps separate data. Any exception, such as a
			// missing client or activity, yields null, which every caller turns into its failure
			// path.
			int appid = CapClient.getInstance().getConfig().getAppid();
			return CapClient.getInstance().getActivity().getApplicationContext().getSharedPreferences("jp.elbeza.cap." + appid, Context.MODE_PRIVATE);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}		
	}
	
	/**
	 * immidiatly save to SharedPrefernce by key and val. supported type is Integer, Long, Float, Boolean, String and Set<String>.
	 * @param key save data with this key.
	 * @param val save data.
	 */
	@SuppressWarnings("unchecked")
	public static void store(final String key ,final Object val )
	{
		synchronized(sSyncObject)
		{
			try
			{
				SharedPreferences pref = CapSharedDataStore.getSharedPreferences();
				// A null preferences object goes to the catch, so nothing is written and only a
				// failure log remains.
				if(pref == null) throw new Exception();
				
				SharedPreferences.Editor editor = pref.edit();
				
				// The type is chosen from the runtime class. A null val or any other type, such as
				// a Double or a List, reaches the final else and throws, so nothing is saved.
				if(val instanceof Integer)
				{
					editor.putInt(key, (Integer)val);
				}
				else if(val instanceof Long )
				{
					editor.putLong(key, (Long)val);
				}
				else if(val instanceof Float )
				{
					editor.putFloat(key, (Float)val);
				}
				else if(val instanceof Boolean )
				{
					editor.putBoolean(key, (Boolean)val);
				}
				else if(val instanceof String )
				{
					// 文字列データは暗号化して保存
					String encryptedVal = (String)val;
					// If encryption fails, the plain text is stored. A later string load then
					// fails to decrypt it and returns it unchanged, so the value still comes back
					// intact.
					try {
						encryptedVal = CapAes128CryptUtil.encryptAes(STORAGEDATA_SECURE_KEY, (String)val);
					} catch (Exception e) {
						CapLogUtil.debugLog("CapSharedDataStore.store fail to encrypted with key:" + key + ", val: " + val);
					}
					
					editor.putString(key, encryptedVal );
				}
				else if(val instanceof Set )
				{
					// Each element is encrypted separately. An element that is not a String makes
					// the loop's cast throw, and the outer catch drops the whole write.
					Set<String> encryptedData = new HashSet<String>();

					// 文字列データは暗号化して保存
					for (String encriptTarget : (Set<String>)val)
					{
						try {
							encriptTarget = CapAes128CryptUtil.encryptAes(STORAGEDATA_SECURE_KEY, encriptTarget);
						} catch (Exception e) {
							CapLogUtil.debugLog("CapSharedDataStore.store fail to encrypted with key:" + key + ", val: " + encriptTarget);
						}
						encryptedData.add(encriptTarget);
					}
					
					editor.putStringSet(key, encryptedData );
				}
				else
				{
					throw new Exception();
				}
				
				// apply updates the in-memory preferences at once and writes to disk in the
				// background, so a disk failure cannot be seen here.
				editor.apply();
				
				CapLogUtil.debugLog( "CapSharedDataStore.store called with key:" + key + ", val: " + val);
			}
			catch( Exception e )
			{
				CapLogUtil.debugLog( "CapSharedDataStore.store called but fail with key:" + key + ", val: " + val);
				e.printStackTrace();
			}
		}
	}
	
	public static void remove(final String key)
	{
		synchronized(sSyncObject) {
			try
			{
				SharedPreferences pref = CapSharedDataStore.getSharedPreferences();
				if(pref == null) throw new Exception();
				
				SharedPreferences.Editor editor = pref.edit();

				editor.remove(key);
				
				editor.apply();
				
				CapLogUtil.debugLog("CapSharedDataStore.remove called get with key:"+ key);
			}
			catch(Exception e)
			{
				CapLogUtil.debugLog("CapSharedDataStore.remove called but fail with key:"+ key);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * All keys are removed through one editor and a single apply. The log lists the keys handled,
	 * with a trailing comma (for example "a,b,"). A null collection throws and is caught.
	 */
	public static void remove(final Collection<String> keys)
	{
		synchronized(sSyncObject) {
			StringBuilder keysBuff = new StringBuilder();
			try
			{
				SharedPreferences pref = CapSharedDataStore.getSharedPreferences();
				if(pref == null) throw new Exception();
				
				SharedPreferences.Editor editor = pref.edit();

				for (String key : keys) {
					editor.remove(key);
					keysBuff.append(key).append(",");
				}
				
				editor.apply();
				CapLogUtil.debugLog("CapSharedDataStore.remove called get with keys:"+ keysBuff.toString());
			}
			catch(Exception e)
			{
				CapLogUtil.debugLog("CapSharedDataStore.remove called but fail with keys:"+ keysBuff.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * load from SharedPrefernce by key. if can't load with key, return as defaultVal.
	 * @param key load data with this key.
	 * @param defaultVal return this as defaultVal if load data is null or can't find with key.
	 * @return loaded data.
	 */
	public static Boolean load( final String key, Boolean defaultVal)
	{
		// Starts as the default so that any failure below returns it.
		Boolean value = defaultVal;
		
		synchronized(sSyncObject)
		{
			try
			{
				SharedPreferences pref = CapSharedDataStore.getSharedPreferences();
				if(pref == null) throw new Exception();
				
				// A value stored under this key with another type makes the getter throw
				// ClassCastException, and the default is returned. A null default fails on
				// unboxing and returns null. The Integer, Long and Float overloads behave the same
				// way.
				value = pref.getBoolean(key, defaultVal);
				
				CapLogUtil.debugLog("CapSharedDataStore.load called get with key:"+ key + ", val: " + value);
			}
			catch(Exception e)
			{
				CapLogUtil.debugLog("CapSharedDataStore.load called but fail with key:"+ key);
				e.printStackTrace();
			}
		}
		
		return value;	
	}
	
	/**
	 * load from SharedPrefernce by key. if can't load with key, return as defaultVal.
	 * @param key load data with this key.
	 * @param defaultVal return this as defaultVal if load data is null or can't find with key.
	 * @return loaded data.
	 */
	public static Integer load( final String key, Integer defaultVal)
	{
		Integer value = defaultVal;
		
		synchronized(sSyncObject) 
		{
			try
			{	
				SharedPreferences pref = CapSharedDataStore.getSharedPreferences();
				if(pref == null) throw new Exception();
				
				value = pref.getInt(key, defaultVal);
				
				CapLogUtil.debugLog("CapSharedDataStore.load called with key:"+ key + ", val: " + value);
			}
			catch(Exception e)
			{
				CapLogUtil.debugLog("CapSharedDataStore.load called but fail with key:"+ key);
				e.printStackTrace();
			}
		}
		
		return value;
	}
	
	/**
	 * load from SharedPrefernce by key. if can't load with key, return as defaultVal.
	 * @param key load data with this key.
	 * @param defaultVal return this as defaultVal if load data is null or can't find with key.
	 * @return loaded data.
	 */
	public static Long load( final String key, Long defaultVal)
	{
		Long value = defaultVal;
		
		synchronized(sSyncObject)
		{
			try
			{
				SharedPreferences pref = CapSharedDataStore.getSharedPreferences();
				if(pref == null) throw new Exception();
				
				value = pref.getLong(key, defaultVal);
				
				CapLogUtil.debugLog("CapSharedDataStore.load called with key:"+ key + ", val: " + value);
			}
			catch(Exception e)
			{
				CapLogUtil.debugLog("CapSharedDataStore.load called but fail with key:"+ key);
				e.printStackTrace();
			}
		}
		
		return value;
	}
	
	/**
	 * load from SharedPrefernce by key. if can't load with key, return as defaultVal.
	 * @param key load data with this key.
	 * @param defaultVal return this as defaultVal if load data is null or can't find with key.
	 * @return loaded data.
	 */
	public static String load( final String key, String defaultVal)
	{
		String value = defaultVal;
		String encryptedVal = "";

		synchronized(sSyncObject)
		{
			try
			{
				SharedPreferences pref = CapSharedDataStore.getSharedPreferences();
				if(pref == null) throw new Exception();
	
				// A missing key yields defaultVal, which then goes through decryption like stored
				// data. Example: with default "x", decryption fails and "x" is returned. A null or
				// empty default gives "" rather than null, because value is reset to "" before the
				// check.
				encryptedVal = pref.getString(key, defaultVal);
				value = "";

				if (! TextUtils.isEmpty(encryptedVal))
				{
					// 保存値は暗号化されているため復号化する
					String decryptedVal = "";
					try {
						decryptedVal = CapAes128CryptUtil.decryptAes(STORAGEDATA_SECURE_KEY, encryptedVal);
					} catch (Exception e) {
						CapLogUtil.debugLog("CapSharedDataStore.load fail to decrypted with key:" + key  + ", val: " + encryptedVal);
						// Values that are not encrypted are returned as stored.
						decryptedVal = encryptedVal; // 復号化に失敗する場合は平文扱い.
					}
					
					value = decryptedVal;
				}
				
				// Reading the debug flag goes through CapClient. If that throws, the catch below
				// replaces the value already loaded with defaultVal.
				if (CapClient.getInstance().getConfig().isDebug())
				{
					CapLogUtil.debugLog("CapSharedDataStore.load called with key:"+ key + ", val: " + value + ", encryptedVal: " + encryptedVal);
				}
			}
			catch(Exception e)
			{
				CapLogUtil.debugLog("CapSharedDataStore.load called but fail with key:"+ key);
				e.printStackTrace();
				value = defaultVal;
			}
		}
		
		return value;
	}
	
	public static Set<String> load( final String key, Set<String> defaultVal)
	{
		Set<String> value = defaultVal;
		Set<String> encryptedVal = defaultVal;
		
		synchronized(sSyncObject)
		{
			try
			{
				SharedPreferences pref = CapSharedDataStore.getSharedPreferences();
				if(pref == null) throw new Exception();
					
				// The default set is also passed through decryption when the key is missing, and a
				// null default makes the loop throw, so null is returned. Each element that fails
				// to decrypt is kept as stored. The result is a new HashSet, not the preferences'
				// own set.
				encryptedVal = pref.getStringSet(key, defaultVal);
				
				value = new HashSet<String>();

				// 保存値は暗号化されているため復号化する
				for (String decriptTarget : encryptedVal)
				{
					try {
						decriptTarget = CapAes128CryptUtil.decryptAes(STORAGEDATA_SECURE_KEY, decriptTarget);
					} catch (Exception e) {
						CapLogUtil.debugLog("CapSharedDataStore.load fail to decrypted with key:" + key + ", val: " + decriptTarget);
					}
					
					value.add(decriptTarget);
				}
				
				CapLogUtil.debugLog("CapSharedDataStore.load called with key:"+ key + ", val: " + encryptedVal);
			}
			catch(Exception e)
			{
				CapLogUtil.debugLog("CapSharedDataStore.load called but fail with key:"+ key);
				e.printStackTrace();
				value = defaultVal;
			}
		}
		
		return value;
	}
	
	public static Float load( final String key, Float defaultVal)
	{
		// for Float type.
		Float value = defaultVal;
		
		synchronized(sSyncObject)
		{
			try
			{
				SharedPreferences pref = CapSharedDataStore.getSharedPreferences();
				if(pref == null) throw new Exception();
				
				value = pref.getFloat(key, defaultVal);
				
				CapLogUtil.debugLog("CapSharedDataStore.load called with key:"+ key + ", val: " + value);
			}
			catch(Exception e)
			{
				CapLogUtil.debugLog("CapSharedDataStore.load called but fail with key:"+ key);
				e.printStackTrace();
			}
		}
		
		return value;
	}

	public static Map<String, ?> loadAll()
	{
		Map<String, ?> all = null;
		
		synchronized(sSyncObject) 
		{
			try
			{	
				CapLogUtil.debugLog("CapSharedDataStore.loadAll");
				SharedPreferences pref = CapSharedDataStore.getSharedPreferences();
				if(pref == null) throw new Exception();
				
				// Values come back raw, so strings and sets are still encrypted. The result is
				// null when the preferences cannot be opened.
				all = pref.getAll();
			}
			catch(Exception e)
			{
				CapLogUtil.debugLog("CapSharedDataStore.loadAll called but fail");
				e.printStackTrace();
			}
		}
		
		return all;
	}
	
	/**
	 * 端末と広告識別子に一意なユーザID
	 * @return
	 */
	public static String loadUUID()
	{
        return load(CapDefineKeys.UserDataStoreKeys.UUID, "");
	}
	
	public static void storeUUID(String storeValue)
	{
        store(CapDefineKeys.UserDataStoreKeys.UUID, storeValue);
	}

    /**
     * 端末フィンガープリントID
     * @return
     */
    public static String loadFingerprintId()
    {
        return load(CapDefineKeys.UserDataStoreKeys.FPRINT, "");
    }

    public static void storeFingerprintId(String storeValue)
    {
        store(CapDefineKeys.UserDataStoreKeys.FPRINT, storeValue);
    }
	
	/**
	 * CAPユーザID
	 * @return
	 */
	public static String loadUser()
	{
        return load(CapDefineKeys.UserDataStoreKeys.USER, "");
	}
	
	public static void storeUser(String storeValue)
	{
        store(CapDefineKeys.UserDataStoreKeys.USER, storeValue);
	}

	/**
	 * 初回起動時のタイムスタンプを保持
	 * @return
	 */
	public static Long loadInstalled()
	{
        // 0 means no install timestamp is stored; CapDevice treats only values above 0 as
        // installed.
        return load(CapDefineKeys.UserDataStoreKeys.INSTALLED, Long.valueOf(0));
	}
	
	public static void storeInstalled(long storeValue)
	{
        store(CapDefineKeys.UserDataStoreKeys.INSTALLED, storeValue);
	}

	/**
	 * クエストの達成回数等をリセットする間隔を保持
	 * @return
	 */
	public static Long loadResetIntervalMSecs()
	{
        // 0 when nothing is stored, which differs from CapServiceStatus's one-day default.
        return load(CapDefineKeys.UserDataStoreKeys.RESETINTERVAL, Long.valueOf(0));
	}
	
	public static void storeResetIntervalMSecs(long storeValue)
	{
        store(CapDefineKeys.UserDataStoreKeys.RESETINTERVAL, storeValue);
	}
	
	/**
	 * Wraps the map so the JSON is an object with a "questactions" field. Unknown fields in stored
	 * JSON are ignored when reading.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class QuestActionDataWrapper implements Serializable 
	{
		public Map<String, CapQuestAction> questactions;
	}
	
	/**
	 * クエストの達成状況を保持
	 * @return Map<String, CapQuestAction>
	 */
	public static Map<String, CapQuestAction> loadQuestActionData()
	{
		try
		{
            String json = load(CapDefineKeys.UserDataStoreKeys.QUESTACTIONDATA, "");
            // An empty or missing value, JSON that fails to parse, or a null field all lead to a
            // new empty HashMap, so callers never receive null.
            if (!TextUtils.isEmpty(json))
            {
                QuestActionDataWrapper wrapper = (new ObjectMapper()).readValue(json, QuestActionDataWrapper.class);
                if (wrapper != null && wrapper.questactions != null) {
                    return wrapper.questactions;
                }
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return new HashMap<String, CapQuestAction>();
	}
	
	public static void storeQuestActionData(Map<String, CapQuestAction> ary)
	{
		try
		{
			QuestActionDataWrapper wrapper = new QuestActionDataWrapper();
			wrapper.questactions = ary;
			// If serialization throws, nothing is stored and the previous value stays. Otherwise
			// the JSON goes through the String store and is encrypted.
			String json = (new ObjectMapper()).writeValueAsString(wrapper);
            store(CapDefineKeys.UserDataStoreKeys.QUESTACTIONDATA, json);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Same wrapping as for quest actions, with the list under a "contextlist" field.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class RequestContextWrapper implements Serializable 
	{
		public List<CapRequestContext> contextlist;
	}
	
	/**
	 * リクエストの待ち行列を保持
	 * @return List<CapRequestContext>
	 */
	public static List<CapRequestContext> loadRequestWaitingQueues()
	{
		try
		{
            String json = load(CapDefineKeys.UserDataStoreKeys.REQUESTWAITINGQUEUE, "");
            // Every failure case returns a new empty ArrayList, as for quest actions.
            if (!TextUtils.isEmpty(json))
            {
                RequestContextWrapper wrapper = (new ObjectMapper()).readValue(json, RequestContextWrapper.class);
                if (wrapper != null && wrapper.contextlist != null) {
                    return wrapper.contextlist;
                }
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return new ArrayList<CapRequestContext>();
	}
	
	public static void storeRequestWaitingQueues(List<CapRequestContext> ary)
	{
		try
		{
			RequestContextWrapper wrapper = new RequestContextWrapper();
			wrapper.contextlist = ary;
			String json = (new ObjectMapper()).writeValueAsString(wrapper);
            store(CapDefineKeys.UserDataStoreKeys.REQUESTWAITINGQUEUE, json);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the install, user, quest and queue keys only when the ".capsdk" directory under the
	 * app's files directory is not found. The UUID, fingerprint and reset interval are kept. A
	 * null context or empty path returns without removing anything.
	 */
	public static void checkFirstStartupAndCleanCaches(Context context)
	{
		if (context == null) return;
		
		try {
			String filesParentPath = context.getFilesDir().getAbsolutePath();
			if (TextUtils.isEmpty(filesParentPath)) return;

			String sdkFilesPath = filesParentPath + "/.capsdk";
			if (CapFileUtil.isExistDirectory(new File(sdkFilesPath), true)) {
				return; // キャッシュファイルが残っている場合はリセットを行わない.
			}
			
			List<String> removeTargets = new ArrayList<String>();
			removeTargets.add(CapDefineKeys.UserDataStoreKeys.INSTALLED);
			removeTargets.add(CapDefineKeys.UserDataStoreKeys.USER);
			removeTargets.add(CapDefineKeys.UserDataStoreKeys.QUESTACTIONDATA);
			removeTargets.add(CapDefineKeys.UserDataStoreKeys.REQUESTWAITINGQUEUE);
			CapSharedDataStore.remove(removeTargets);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the startup check, this runs unconditionally and clears the reset interval but keeps
	 * INSTALLED, UUID and fingerprint. The install event therefore stays tracked after a user
	 * reset.
	 */
	public static void clearUserCaches() {
		try {
			List<String> removeTargets = new ArrayList<String>();
			removeTargets.add(CapDefineKeys.UserDataStoreKeys.USER);
			removeTargets.add(CapDefineKeys.UserDataStoreKeys.QUESTACTIONDATA);
			removeTargets.add(CapDefineKeys.UserDataStoreKeys.REQUESTWAITINGQUEUE);
			removeTargets.add(CapDefineKeys.UserDataStoreKeys.RESETINTERVAL);
			CapSharedDataStore.remove(removeTargets);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
