/*
 * Retrofit interface describing the Twitter status update endpoint as a form-encoded POST, where
 * each parameter becomes one form field and the response arrives asynchronously as a Tweet through
 * the Twitter SDK callback.
 */
package jp.elbeza.mylittledoll.twitter;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.models.Tweet;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

// Service for updating the status
public interface SKNStatusesService {
    /**
     * Boxed parameter types let callers pass null for optional fields, and Retrofit leaves null
     * fields out of the form.
     */
    @FormUrlEncoded
    @POST( "/1.1/statuses/update.json" )
    void update(
            @Field( "status" ) String status,
            @Field( "in_reply_to_status_id" ) Long inReplyToStatusId,
            @Field( "possibly_sensitive" ) Boolean possiblySensitive,
            @Field( "lat" ) Double latitude,
            @Field( "long" ) Double longitude,
            @Field( "place_id" ) String placeId,
            @Field( "display_cooridnates" ) Boolean displayCoordinates,
            @Field( "trim_user" ) Boolean trimUser,
            @Field( "media_ids" ) String mediaIds,
            Callback<Tweet> cb );
}
