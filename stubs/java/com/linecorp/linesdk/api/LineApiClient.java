/* Stand-in for the LINE SDK (not available on this machine; see README): the API client; every
 * call fails (no access token) unless a test signed a user in. No network. */
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineFriendshipStatus;
import com.linecorp.linesdk.LineProfile;

public class LineApiClient {
    private static volatile LineProfile sProfile;
    private static volatile LineAccessToken sToken;
    private static volatile boolean sFriend;

    // Test hook: the signed-in user, its token and friendship (null userId: nobody).
    public static void setSignedIn(String userId, String accessToken, boolean isFriend) {
        sProfile = userId == null ? null : new LineProfile(userId);
        sToken = userId == null ? null : new LineAccessToken(accessToken);
        sFriend = isFriend;
    }

    public LineApiResponse<LineProfile> getProfile() {
        return answer(sProfile);
    }

    public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
        return answer(sToken);
    }

    public LineApiResponse<LineFriendshipStatus> getFriendshipStatus() {
        return answer(sToken == null ? null : new LineFriendshipStatus(sFriend));
    }

    public LineApiResponse<?> logout() {
        LineApiResponse<?> response = answer(sToken);
        setSignedIn(null, null, false);
        return response;
    }

    private static <T> LineApiResponse<T> answer(T data) {
        return data != null ? LineApiResponse.createAsSuccess(data)
                : LineApiResponse.<T>createAsError(LineApiResponseCode.INTERNAL_ERROR, new LineApiError("access token is null"));
    }
}
