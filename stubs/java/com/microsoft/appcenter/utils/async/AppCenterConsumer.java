/* Stand-in for App Center (not available on this machine; see README): a result callback. */
package com.microsoft.appcenter.utils.async;

public interface AppCenterConsumer<T> {
    void accept(T value);
}
