/*
 * Wraps the Braze SDK behind static calls so the rest of the app can set the current user, user
 * attributes, push subscription state, and custom or purchase events. onApplicationCreated must
 * run before setup, which configures Braze against the stored Application and records the API key.
 * The user, attribute, push-type and event methods do nothing while that key is null. Push
 * subscription state is mirrored in the app's private SharedPreferences, so Braze is updated only
 * when the value changes. Event properties come from a flat JSON object whose text and numeric
 * fields are copied into BrazeProperties.
 */
package jp.elbeza.mylittledoll;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.braze.Braze;
import com.braze.BrazeActivityLifecycleCallbackListener;
import com.braze.configuration.BrazeConfig;
import com.braze.enums.NotificationSubscriptionType;
import com.braze.models.outgoing.BrazeProperties;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.math.BigDecimal;

public class BrazeBridge {

    private static final String TAG = "BrazeBridge";

    private static Activity _activity = null;
    /**
     * Used by every Braze call and by the preference reads; it stays null until
     * onApplicationCreated runs.
     */
    private static Application _app = null;

    private static String _brazeApiKey = null;

    private static final String BRAZE_PUSH_STATUS_KEY = "BrazeAttribute_PushAdvertise";

    public static void onApplicationCreated(Application app) {
        _app = app;
    }

    public static void setActivity(Activity activity) {
        _activity = activity;
        // Registers the in-app message manager with this activity so in-app messages can be shown
        // on top of it.
        BrazeInAppMessageManager.getInstance().registerInAppMessageManager(_activity);
    }

    public static boolean isAvailable() {
        return (_brazeApiKey != null);
    }

    /**
     * A null key leaves the bridge unavailable, and every key-checked method stays a no-op.
     */
    public static void setup(final String braze_api_key) {
        if (braze_api_key == null) return;

        try {
            _brazeApiKey = braze_api_key;
            // The session timeout is in seconds: 30 * 60 = 1800, which is thirty minutes.
            BrazeConfig brazeConfig =
                    new BrazeConfig.Builder()
                            .setApiKey(_brazeApiKey)
                            .setCustomEndpoint("sdk.iad-05.braze.com")
                            .setIsFirebaseCloudMessagingRegistrationEnabled(true)
                            .setFirebaseCloudMessagingSenderIdKey("YOUR_FCM_SENDER_ID")
                            .setHandlePushDeepLinksAutomatically(true)
                            .setSessionTimeout(30 * 60)
                            .build();
            Braze.configure(_app, brazeConfig);
            // Lifecycle callbacks let Braze follow activity starts and stops for session tracking
            // and in-app message display.
            _app.registerActivityLifecycleCallbacks(new BrazeActivityLifecycleCallbackListener());
        } catch (Exception ex) {
        }
    }

    public static void setUserID(final String user_id) {
        if (_brazeApiKey == null) return;
        try {
            Braze.getInstance(_app).changeUser(user_id);

            // Enabled maps to 1 and disabled to 0, matching the values setPushNotificationType
            // stores.
            int v = NotificationManagerCompat.from(_app).areNotificationsEnabled() ? 1 : 0;
            // commit writes synchronously, so the removal is done before setPushNotificationType
            // reads the preference on the next line.
            _app.getSharedPreferences(_app.getPackageName(), Context.MODE_PRIVATE).edit().remove(BRAZE_PUSH_STATUS_KEY).commit();
            setPushNotificationType(v);

        } catch (Exception ex) {
        }
    }

    public static void setStringUserAttribute(final String key, final String str) {
        if (_brazeApiKey == null) return;

        try {
            Braze.getInstance(_app).getCurrentUser().setCustomUserAttribute(key, str);
        } catch (Exception ex) {
        }
    }

    public static void setIntUserAttribute(final String key, final int value) {
        if (_brazeApiKey == null) return;

        try {
            Braze.getInstance(_app).getCurrentUser().setCustomUserAttribute(key, value);
        } catch (Exception ex) {
        }
    }

    public static void setDoubleUserAttribute(final String key, final double value) {
        if (_brazeApiKey == null) return;

        try {
            Braze.getInstance(_app).getCurrentUser().setCustomUserAttribute(key, value);
        } catch (Exception ex) {
        }
    }

    /**
     * time_in_sec is seconds since the Unix epoch, not milliseconds.
     */
    public static void setDateUserAttribute(final String key, final long time_in_sec) {
        if (_brazeApiKey == null) return;

        try {
            Braze.getInstance(_app).getCurrentUser().setCustomUserAttributeToSecondsFromEpoch(key, time_in_sec);
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the app's notification switch and forwards it as 1 or 0. Unlike the other calls, it
     * uses _app before any key check, so onApplicationCreated must already have run.
     */
    public static void checkPushNotificationTypeFromNotificationManager(){
        int v = NotificationManagerCompat.from(_app).areNotificationsEnabled() ? 1 : 0;
        BrazeBridge.setPushNotificationType(v);
    }

    public static void setPushNotificationType(final int result) {
        if (_brazeApiKey == null) return;

        try {
            int currentValue;
            final SharedPreferences prefs = _app.getSharedPreferences(_app.getPackageName(),
                    Context.MODE_PRIVATE);
            // -1 is the default when nothing is stored and never equals 0 or 1, so the first call
            // after install always reaches Braze.
            currentValue = prefs.getInt(BRAZE_PUSH_STATUS_KEY, -1);
            // Braze is updated only when the stored value changes. setUserID clears the stored value
            // first, so a new user is always sent the current setting.
            if (currentValue == result) {
                // value is not updated
                return;
            }

            final SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(BRAZE_PUSH_STATUS_KEY, result);
            editor.commit();

            // Only 0 unsubscribes; any other value, such as 2, is stored and sent as SUBSCRIBED.
            if(result==0) {
                Braze.getInstance(_app)
                        .getCurrentUser()
                        .setPushNotificationSubscriptionType(NotificationSubscriptionType.UNSUBSCRIBED);
            }else{
                Braze.getInstance(_app)
                        .getCurrentUser()
                        .setPushNotificationSubscriptionType(NotificationSubscriptionType.SUBSCRIBED);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * A null jsonStr logs the event with no properties. Otherwise the JSON must be a flat object:
     * for {"level":3,"name":"a","ok":true}, level is added as a long and name as a string, and ok
     * is skipped because a boolean is neither text nor a number.
     */
    public static void setCustomEvent(String eventName, String jsonStr) {
        if (_brazeApiKey == null) return;

        try {
            if (jsonStr == null) {
                Braze.getInstance(_app).logCustomEvent(eventName);
                return;
            }

            BrazeProperties properties = new BrazeProperties();

            // ensure json format
            JsonParser jp = new JsonFactory().createParser(jsonStr);
            // A top-level array or scalar drops the event entirely, rather than sending it without
            // properties.
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                Log.e(TAG, "unsupported json:" + jsonStr);
                return;
            }

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken();
                if (jp.hasTextCharacters()) {
                    properties.addProperty(fieldName, jp.getValueAsString());
                } else {
                    // Integers too large for a long report BIG_INTEGER and match neither branch
                    // below, so they are dropped like booleans and nulls.
                    JsonParser.NumberType numType = jp.getCurrentToken().isNumeric() ? jp.getNumberType() : null;
                    if (numType == null)
                        continue;

                    if (numType == JsonParser.NumberType.INT || numType == JsonParser.NumberType.LONG) {
                        properties.addProperty(fieldName, jp.getValueAsLong());
                    } else if (numType == JsonParser.NumberType.FLOAT
                            || numType == JsonParser.NumberType.DOUBLE) {

                        properties.addProperty(fieldName, jp.getValueAsDouble());
                    }
                }
            }

            jp.close();

            Braze.getInstance(_app).logCustomEvent(eventName, properties);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Properties are parsed the same way as in setCustomEvent.
     */
    public static void setPurchaseEvent(String productId, String price_cur_code, double price,
                                        int quantity, String jsonStr) {
        if (_brazeApiKey == null) return;

        try {
            if (jsonStr == null) {
                // BigDecimal.valueOf uses the double's shortest decimal string, so 1.1 is sent as
                // 1.1 rather than its long binary expansion.
                Braze.getInstance(_app).logPurchase(productId, "USD", BigDecimal.valueOf(price),
                        quantity);
                return;
            }

            BrazeProperties properties = new BrazeProperties();

            // ensure json format
            JsonParser jp = new JsonFactory().createParser(jsonStr);
            // Non-object JSON is logged and no purchase is recorded at all.
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                Log.e(TAG, "unsupported json:" + jsonStr);
                return;
            }

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken();
                if (jp.hasTextCharacters()) {
                    properties.addProperty(fieldName, jp.getValueAsString());
                } else {
                    JsonParser.NumberType numType = jp.getCurrentToken().isNumeric() ? jp.getNumberType() : null;
                    if (numType == null)
                        continue;

                    if (numType == JsonParser.NumberType.INT || numType == JsonParser.NumberType.LONG) {
                        properties.addProperty(fieldName, jp.getValueAsLong());
                    } else if (numType == JsonParser.NumberType.FLOAT
                            || numType == JsonParser.NumberType.DOUBLE) {

                        properties.addProperty(fieldName, jp.getValueAsDouble());
                    }
                }
            }

            jp.close();

            Braze.getInstance(_app).logPurchase(productId, "USD", BigDecimal.valueOf(price),
                    quantity, properties);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
