/* Stand-in for the LINE SDK (not available on this machine; see README): builds the API client. */
package com.linecorp.linesdk.api;

import android.content.Context;
import android.net.Uri;

public class LineApiClientBuilder {
    public LineApiClientBuilder(Context context, String channelId) {
    }

    public LineApiClientBuilder apiBaseUri(Uri apiBaseUri) {
        // The URI is ignored here; the LINE SDK sends its API calls to it.
        return this;
    }

    public LineApiClient build() {
        return new LineApiClient();
    }
}
