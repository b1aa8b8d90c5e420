/*
 * Static bridge that runs sign-in through the Google Sign-In, LINE and Facebook SDKs for one
 * Activity and reports each outcome to native code through native methods. setup must run first:
 * it stores the activity, sets a per-provider enabled flag, builds the Google client and registers
 * the Facebook callback once. LINE also needs setLINEChannelID to build its API client. Each login
 * call either answers at once from a cached session or opens a sign-in screen. That screen's
 * result comes back through onActivityResult, which the host Activity must forward. All state
 * lives in static fields shared by every call.
 */
package com.elbeza.loginsupport;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineFriendshipStatus;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class CLSLoginManager {

    // region Google
    public static final int REQUEST_CODE_GOOGLE = 9001;
    /**
     * Built once by setup when Google is enabled; the Google methods only touch it behind
     * _isGoogleEnabled.
     */
    private static GoogleSignInClient _googleSignInClient;
    /**
     * The enabled flags are only ever set to true, by setup; nothing here clears them, so a later
     * setup with fewer types leaves earlier providers enabled.
     */
    private static boolean _isGoogleEnabled;
    // endregion

    // region LINE
    public static final int REQUEST_CODE_LINE = 9101;
    /**
     * Built by setLINEChannelID; every LINE call except onActivityResult also requires it
     * non-null, so they report "not enabled" until a channel ID is set.
     */
    private static LineApiClient _lineApiClient;
    /**
     * Passed to the LINE login intent; set together with _lineApiClient.
     */
    private static String _lineChannelID;
    private static boolean _isLINEEnabled;
    // endregion

    // region Facebook
    private static CallbackManager _fbCallbackManager;
    private static boolean _isFacebookEnabled;
    // endregion

    // region Kakao
    private static boolean _isKakaoEnabled;
    // endregion

    // region Main
    private static Activity _activity;
    // endregion

    // region Life Cycle
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to Facebook's callback manager before the request-code checks. Its
        // outcome reaches native code through the callback registered in setup and never affects
        // the return value.
        if (_isFacebookEnabled) {
            _fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        boolean result = false;
        // Returns true only when LINE or Google consumed the result. A LINE result that is not
        // RESULT_OK, such as the user backing out, is reported as CANCEL.
        if (_isLINEEnabled && requestCode == REQUEST_CODE_LINE) {
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK intent carries a LineLoginResult. Success sends the profile user ID
                // and access token string; failure sends the response code name and error message.
                LineLoginResult loginResult = LineLoginApi.getLoginResultFromIntent(data);
                if (loginResult.isSuccess()) {
                    final String userID = loginResult.getLineProfile().getUserId();
                    final String accessToken = loginResult.getLineCredential().getAccessToken().getTokenString();
                    nativeFinishLoginWithIDAndToken("", "", userID, accessToken);
                } else {
                    nativeFinishLoginWithIDAndToken(loginResult.getResponseCode().toString(), loginResult.getErrorData().getMessage(), "", "");
                }
            } else {
                nativeFinishLoginWithIDAndToken(LineApiResponseCode.CANCEL.toString(), "", "", "");
            }
            result = true;
        } else if (_isGoogleEnabled && requestCode == REQUEST_CODE_GOOGLE) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException for a failed sign-in; a null account and any
                // status other than cancel both end in finishAuth(null).
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {
                    finishAuth(account);
                } else {
                    finishAuth(null);
                }
            } catch (ApiException e) {
                // A cancel goes to the generic callback as code "0" with GOOGLE_CANCELED, while
                // other Google outcomes use nativeFinishLoginGoogle, so native code must listen on
                // both.
                if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    final String errorCode = "0";
                    final String errorMessage = "GOOGLE_CANCELED";
                    nativeFinishLoginWithIDAndToken(errorCode, errorMessage, "", "");
                } else {
                    finishAuth(null);
                }
            }

            // Any Google result counts as consumed, including failures.
            result = true;
        }
        return result;
    }

    /**
     * Callback shared by all providers. Success passes empty error strings plus user ID and token;
     * failure passes an error code, sometimes a message, and empty ID and token. Example: a
     * Facebook cancel sends ("FACEBOOK_CANCELED", "", "", "").
     */
    private static native void nativeFinishLoginWithIDAndToken(final String errorCode, final String errorMessage, final String userID, final String accessToken);

    /**
     * Produces the lowercase hex MD5 of a string, used for the Google account email.
     */
    private static class MD5Hash {
        public static String create(String str) {
            byte[] bytesOfMessage = str.getBytes();
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                // Returns an empty string when MD5 is unavailable, which finishAuth then sends as
                // the email hash.
                return "";
            }
            byte[] thedigest = md.digest(bytesOfMessage);
            // Signum 1 reads the digest as unsigned, so the hex has no minus sign. toString(16)
            // drops leading zeros, so the loop pads back to 32 characters (16 bytes × 2). Example:
            // a digest starting 0x0a yields 31 characters and gets one "0" prepended.
            BigInteger bigInt = new BigInteger(1, thedigest);
            String hashtext = bigInt.toString(16);
            while (hashtext.length() < 32) {
                hashtext = "0" + hashtext;
            }
            return hashtext;
        }
    }

    /**
     * Google-only success or failure callback, with the ID token and email hash added after the
     * user ID.
     */
    private static native void nativeFinishLoginGoogle(final String errorCode, final String errorMessage, final String userID, final String idToken, final String emailHash);
    // endregion

    // region Setup
    public static void setup(Activity activity, List<CLSLoginParameter.LoginType> _types) {
        // Kept for later SDK calls and startActivityForResult; every other method assumes setup
        // has already run.
        _activity = activity;

        // Try Google Login
        if (_types.contains(CLSLoginParameter.google)) {
            _isGoogleEnabled = true;
            // Built only on the first setup that enables Google, so later setups with another
            // activity keep the client from the first.
            if (_googleSignInClient == null) {
                // The client ID comes from a string resource looked up by name in the app's
                // package; if it is missing, getIdentifier returns 0 and getString then throws.
                int id = _activity.getResources().getIdentifier("google_oauth2_clientid", "string", _activity.getPackageName());
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(_activity.getString(id))
                        .requestServerAuthCode(_activity.getString(id))
                        .requestEmail()
                        .build();
                _googleSignInClient = GoogleSignIn.getClient(_activity, gso);
            }
        }

        // Try LINE Login
        if (_types.contains(CLSLoginParameter.line)) {
            // LINE only sets the flag here; its client waits for setLINEChannelID.
            _isLINEEnabled = true;
        }

        // Try facebook Login
        if (_types.contains(CLSLoginParameter.facebook)) {
            _isFacebookEnabled = true;
            // Registered once on the shared LoginManager; every later Facebook login result, from
            // any call, arrives through this callback.
            if (_fbCallbackManager == null) {
                _fbCallbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(_fbCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        nativeFinishLoginWithIDAndToken("", "", loginResult.getAccessToken().getUserId(), loginResult.getAccessToken().getToken());
                    }

                    @Override
                    public void onCancel() {
                        nativeFinishLoginWithIDAndToken("FACEBOOK_CANCELED", "", "", "");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        exception.printStackTrace();
                        // The exception details are only printed; native code gets just the code.
                        nativeFinishLoginWithIDAndToken("FACEBOOK_AUTHORIZATION_ERROR", "", "", "");
                    }
                });
            }
        }

        // Try KAKAO Login
        if (_types.contains(CLSLoginParameter.kakao)) {
            _isKakaoEnabled = true;
        }
    }
    // endregion

    // region LINE
    public static void setLINEChannelID(String channelID) {
        // An empty ID returns without logging, leaving any earlier client in place.
        if (channelID.isEmpty()) {
            return;
        }

        // Must follow a setup that enabled LINE; otherwise the client stays null and every later
        // LINE call reports not enabled.
        if (_isLINEEnabled) {
            _lineChannelID = channelID;
            // Calling again replaces both the client and the stored channel ID.
            _lineApiClient = new LineApiClientBuilder(_activity, channelID)
                    .apiBaseUri(Uri.parse("https://api.line.me/"))
                    .build();
        } else {
            Log.d("ElbezaLoginSupport", "LINE IS NOT ENABLED.");
        }
    }

    /**
     * Makes a blocking profile request; true only when the stored credentials get a successful
     * answer. A missing client logs the same "not enabled" message as a disabled provider.
     */
    public static boolean isAuthorizedLINE() {
        if (_isLINEEnabled && _lineApiClient != null) {
            LineApiResponse<LineProfile> profileResponse = _lineApiClient.getProfile();
            return profileResponse.isSuccess();
        } else {
            Log.d("ElbezaLoginSupport", "LINE IS NOT ENABLED.");
            return false;
        }
    }

    /**
     * With bForce true the LINE login screen always opens. Otherwise an existing authorization is
     * reused without UI and reported at once, while a new login reports later via
     * onActivityResult.
     */
    public static void loginToLINE(boolean bForce) {
        if (_isLINEEnabled && _lineApiClient != null) {
            if (bForce || !isAuthorizedLINE()) {
                // Requests only the PROFILE scope with the normal bot prompt.
                Intent loginIntent = LineLoginApi.getLoginIntent(
                        _activity.getApplicationContext(),
                        _lineChannelID,
                        new LineAuthenticationParams.Builder()
                                .scopes(Arrays.asList(Scope.PROFILE))
                                .botPrompt(LineAuthenticationParams.BotPrompt.normal)
                                .build());

                _activity.startActivityForResult(loginIntent, REQUEST_CODE_LINE);
            } else {
                // Makes two more blocking requests; the first that fails is reported as the error.
                LineApiResponse<LineProfile> profileResponse = _lineApiClient.getProfile();
                LineApiResponse<LineAccessToken> tokenResponse = _lineApiClient.getCurrentAccessToken();
                // Picks profileResponse when it failed, else tokenResponse; if the picked one
                // succeeded, both did. Example: profile OK and token failed reports the token's
                // code and message.
                LineApiResponse<?> failed = profileResponse.isSuccess() ? tokenResponse : profileResponse;
                if (failed.isSuccess()) {
                    nativeFinishLoginWithIDAndToken("", "", profileResponse.getResponseData().getUserId(), tokenResponse.getResponseData().getTokenString());
                } else {
                    nativeFinishLoginWithIDAndToken(failed.getResponseCode().toString(), failed.getErrorData().getMessage(), "", "");
                }
            }
        } else {
            Log.d("ElbezaLoginSupport", "LINE IS NOT ENABLED.");
            nativeFinishLoginWithIDAndToken("LINE_NOT_ENABLED", "", "", "");
        }
    }

    /**
     * Blocking logout whose success flag is passed straight to native code.
     */
    public static void logoutToLINE() {
        if (_isLINEEnabled && _lineApiClient != null) {
            LineApiResponse<?> logoutResponse = _lineApiClient.logout();
            nativeFinishLogoutToLINE(logoutResponse.isSuccess());
        } else {
            Log.d("ElbezaLoginSupport", "LINE IS NOT ENABLED.");
            nativeFinishLogoutToLINE(false);
        }
    }

    private static native void nativeFinishLogoutToLINE(boolean logoutSuccess);

    /**
     * Reports a friend only when the request succeeds and the response says so; any failure reads
     * as not a friend.
     */
    public static void checkFriendShipStatusLINE() {
        if (_isLINEEnabled && _lineApiClient != null) {
            LineApiResponse<LineFriendshipStatus> r = _lineApiClient.getFriendshipStatus();
            nativeFinishCheckFriendShipLINE(r.isSuccess() && r.getResponseData().isFriend());
        } else {
            Log.d("ElbezaLoginSupport", "LINE IS NOT ENABLED.");
            nativeFinishCheckFriendShipLINE(false);
        }
    }

    private static native void nativeFinishCheckFriendShipLINE(boolean isFriend);
    // endregion

    // region Google
    public static boolean isAuthorizedGoogle() {
        // Reads the account cached by Google Sign-In, with no network request.
        if(_isGoogleEnabled) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(_activity);
            return account != null;
        }else{
            Log.d("ElbezaLoginSupport", "GOOGLE IS NOT ENABLED.");
            return false;
        }
    }

    /**
     * A null account means failure: code "0", message GOOGLE_NOT_SUPPORT, and empty ID, token and
     * hash. Success sends the Google account ID, ID token and MD5 hex of the email.
     */
    private static void finishAuth(GoogleSignInAccount account) {
        if (account != null) {
            String emailHash = MD5Hash.create(account.getEmail());
            nativeFinishLoginGoogle("", "", account.getId(), account.getIdToken(), emailHash);
        } else {
            nativeFinishLoginGoogle("0", "GOOGLE_NOT_SUPPORT", "", "", "");
        }
    }

    public static void loginToGoogle() {
        if(_isGoogleEnabled) {
            // A cached user goes through silentSignIn, whose result arrives on the listener later.
            // Others get the interactive screen, whose result returns through onActivityResult
            // with REQUEST_CODE_GOOGLE.
            if (isAuthorizedGoogle()) {
                _googleSignInClient.silentSignIn()
                        .addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                            @Override
                            public void onComplete(Task<GoogleSignInAccount> task) {
                                try {
                                    GoogleSignInAccount account = task.getResult(ApiException.class);
                                    finishAuth(account);
                                } catch (ApiException e) {
                                    Log.w("ElbezaLoginSupport", "Google sign in failed at silientSignIn", e);
                                    finishAuth(null);
                                }
                            }
                        });
            } else {
                Intent signInIntent = _googleSignInClient.getSignInIntent();
                _activity.startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE);
            }
        }else{
            Log.d("ElbezaLoginSupport", "GOOGLE IS NOT ENABLED.");
            // Reported through the generic callback, not the Google one.
            nativeFinishLoginWithIDAndToken("GOOGLE_NOT_ENABLED", "", "", "");
        }
    }

    public static void logoutToGoogle() {
        if(_isGoogleEnabled) {
            // The returned Task is ignored and nothing is reported to native code.
            _googleSignInClient.signOut();
        }else{
            Log.d("ElbezaLoginSupport", "GOOGLE IS NOT ENABLED.");
        }
    }
    // endregion

    // region FaceBook
    public static void loginToFacebook() {
        if(_isFacebookEnabled) {
            // A valid cached token is sent at once, with no UI.
            if (isAuthorizedFacebook()) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                nativeFinishLoginWithIDAndToken("", "", accessToken.getUserId(), accessToken.getToken());
            } else {
                AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
                // An expired token triggers reauthorization, and anything else a fresh
                // public_profile login. Either outcome arrives through the callback registered in
                // setup.
                if (currentAccessToken != null && currentAccessToken.isExpired()) {
                    LoginManager.getInstance().reauthorizeDataAccess(_activity);
                } else {
                    LoginManager.getInstance().logInWithReadPermissions(_activity, Arrays.asList("public_profile"));
                }
            }
        }else{
            Log.d("ElbezaLoginSupport", "FACEBOOK IS NOT ENABLED.");
            nativeFinishLoginWithIDAndToken("FACEBOOK_NOT_ENABLED", "", "", "");
        }
    }

    public static void logoutToFacebook() {
        if(_isFacebookEnabled) {
            // Logout is not reported to native code.
            LoginManager.getInstance().logOut();
        }else{
            Log.d("ElbezaLoginSupport", "FACEBOOK IS NOT ENABLED.");
        }
    }

    public static boolean isAuthorizedFacebook() {
        if(_isFacebookEnabled) {
            AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
            // Authorized means a token exists and has not expired.
            return currentAccessToken != null && !currentAccessToken.isExpired();
        }else{
            Log.d("ElbezaLoginSupport", "FACEBOOK IS NOT ENABLED.");
            return false;
        }
    }
    // endregion
}
