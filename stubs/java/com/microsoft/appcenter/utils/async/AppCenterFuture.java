/* Stand-in for App Center (not available on this machine; see README): a completed result handed to consumers. */
package com.microsoft.appcenter.utils.async;

public class AppCenterFuture<T> {
    private final T value;

    public AppCenterFuture(T value) {
        this.value = value;
    }

    public void thenAccept(AppCenterConsumer<T> consumer) {
        // Runs at once here; App Center calls back on the UI thread.
        consumer.accept(value);
    }
}
