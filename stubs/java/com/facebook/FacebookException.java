/* Stand-in for Facebook login (not available on this machine; see README): a login error. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
