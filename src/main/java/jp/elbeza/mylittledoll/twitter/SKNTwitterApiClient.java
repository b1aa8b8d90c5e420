/*
 * Twitter API client bound to one session that exposes the custom status service, with Retrofit
 * building its implementation through the inherited getService.
 */
package jp.elbeza.mylittledoll.twitter;

import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.TwitterApiClient;

public class SKNTwitterApiClient extends TwitterApiClient {
    public SKNTwitterApiClient(Session session) {
        super( session );
    }

    public SKNStatusesService getfalStatusesService() {
        return getService( SKNStatusesService.class );
    }
}
