/* Stand-in for the LINE SDK (not available on this machine; see README): response codes. */
package com.linecorp.linesdk;

/**
 * Lacks the network, server and authentication-agent error codes of the LINE SDK.
 */
public enum LineApiResponseCode {
    SUCCESS, CANCEL, INTERNAL_ERROR
}
