/* Stand-in for the LINE SDK (not available on this machine; see README): the login Intent and its
 * result: success with the signed-in user, else the code the result Intent carries (CANCEL if none). */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;

import java.util.ArrayList;

public class LineLoginApi {
    public static final String EXTRA_RESPONSE_CODE = "lineResponseCode";

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : params.scopes) scopes.add(scope.getCode());
        // This is an implicit action Intent, unlike the LINE SDK's, which opens the SDK's own
        // login activity.
        return new Intent("com.linecorp.linesdk.auth.LOGIN").putExtra("channelId", channelId)
                .putStringArrayListExtra("scopes", scopes).putExtra("botPrompt", String.valueOf(params.botPrompt));
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        if (data == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, null, new LineApiError("Callback intent is null"));
        }
        // The LINE SDK unparcels its result from the Intent; this stub reads a code string
        // instead.
        String code = data.getStringExtra(EXTRA_RESPONSE_CODE);
        LineApiClient client = new LineApiClient();
        LineApiResponse<LineProfile> profile = client.getProfile();
        if (code == null && profile.isSuccess()) {
            return new LineLoginResult(LineApiResponseCode.SUCCESS, profile.getResponseData(),
                    new LineCredential(client.getCurrentAccessToken().getResponseData()), null);
        }
        LineApiResponseCode failure = code == null ? LineApiResponseCode.CANCEL : LineApiResponseCode.valueOf(code);
        return new LineLoginResult(failure, null, null, new LineApiError("Login ended with " + failure));
    }
}
