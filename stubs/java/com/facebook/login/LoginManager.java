/* Stand-in for Facebook login (not available on this machine; see README): starts the login screen for
 * a result; a cancelled result is a cancel, an OK one a success only if a valid current token exists. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static final int REQUEST_CODE = 0xface;
    private static final LoginManager sInstance = new LoginManager();

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        // Reads the current token and ignores data, unlike Facebook, which takes the token from
        // the result Intent.
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (token != null && !token.isExpired()) {
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onError(new FacebookException("Login failed: no access token"));
            }
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent("com.facebook.LOGIN")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }

    public void reauthorizeDataAccess(Activity activity) {
        activity.startActivityForResult(new Intent("com.facebook.REAUTHORIZE"), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
