/* Stand-in for Google Play services (not available on this machine; see README): the sign-in Intent,
 * silent sign-in (fails when nobody is signed in) and sign-out. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("idTokenClientId", options.idTokenClientId)
                .putExtra("serverAuthCodeClientId", options.serverAuthCodeClientId)
                .putExtra("email", options.email);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.sAccount;
        return account != null ? Task.forResult(account)
                : Task.<GoogleSignInAccount>forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_REQUIRED));
    }

    public Task<Void> signOut() {
        GoogleSignIn.sAccount = null;
        return Task.forResult(null);
    }
}
