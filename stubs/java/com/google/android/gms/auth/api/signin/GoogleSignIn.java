/* Stand-in for Google Play services (not available on this machine; see README): nobody is signed
 * in unless a test signs an account in; a sign-in result Intent may carry the status code it ended with. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static final String EXTRA_STATUS_CODE = "googleSignInStatusCode";

    static volatile GoogleSignInAccount sAccount;

    // Test hook: the signed-in account (null id: nobody).
    public static void setSignedInAccount(String id, String idToken, String email) {
        sAccount = id == null ? null : new GoogleSignInAccount(id, idToken, email);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = sAccount;
        int fallback = account == null ? GoogleSignInStatusCodes.SIGN_IN_CANCELLED : 0;
        int code = data == null ? GoogleSignInStatusCodes.SIGN_IN_CANCELLED : data.getIntExtra(EXTRA_STATUS_CODE, fallback);
        return code == 0 ? Task.forResult(account) : Task.<GoogleSignInAccount>forException(new ApiException(code));
    }
}
