package jp.elbeza.cap.internal.network;

import com.fasterxml.jackson.annotation.JsonIgnoreType;

/**
 * Called on the main thread once the request of the context got its reply or failed. Jackson
 * skips this type, so a context carrying a listener still goes through the persisted queue.
 */
@JsonIgnoreType
public interface CapHttpResponseListener {
    /**
     * Status 0 with null data in the context means the connection failed.
     */
    void onResponse(CapRequestContext context);
}
