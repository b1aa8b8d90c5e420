/*
 * When Google Play services reports that the instance ID token was refreshed, logs the event and
 * starts RegistrationIntentService so that service handles the new token.
 */
package jp.elbeza.mylittledoll;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyLittleDollInstanceIDService extends InstanceIDListenerService
{
    private static final String TAG = MyLittleDollInstanceIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh()
    {
        Log.d( TAG, "Token Refreshed" );
        Intent intent = new Intent( this, RegistrationIntentService.class );
        startService( intent );
    }
}
