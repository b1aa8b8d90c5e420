/* Stand-in for Facebook login (not available on this machine; see README): the access token; there is
 * no current token unless a test sets one. */
package com.facebook;

import java.util.Date;

public class AccessToken {
    private static volatile AccessToken sCurrent;

    private final String token;
    private final String userId;
    private final Date expirationTime;

    public AccessToken(String token, String userId, Date expirationTime) {
        this.token = token;
        this.userId = userId;
        this.expirationTime = expirationTime;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return new Date().after(expirationTime);
    }
}
