/*
 * Defines the login providers CLSLoginManager.setup accepts, with lowercase static aliases for
 * each enum value.
 */
package com.elbeza.loginsupport;

public class CLSLoginParameter {
    public enum LoginType {
        GOOGLE,
        LINE,
        FACEBOOK,
        KAKAO
    }

    public static final LoginType google = LoginType.GOOGLE;
    public static final LoginType line = LoginType.LINE;
    public static final LoginType facebook = LoginType.FACEBOOK;
    public static final LoginType kakao = LoginType.KAKAO;
}
