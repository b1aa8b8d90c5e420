/* Stand-in for Google Play services (not available on this machine; see README): a result that
 * completes once; listeners run on the completing thread, at once if already complete. */
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.setResult(result);
        return task;
    }

    public static <T> Task<T> forException(Exception e) {
        Task<T> task = new Task<>();
        task.setException(e);
        return task;
    }

    public void setResult(T result) {
        finish(result, null);
    }

    public void setException(Exception e) {
        finish(null, e);
    }

    private void finish(T r, Exception e) {
        List<OnCompleteListener<T>> waiting;
        synchronized (this) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            result = r;
            exception = e;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<T> l : waiting) l.onComplete(this);
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        listener.onComplete(this);
        return this;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized T getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        Exception e = getException();
        if (exceptionType.isInstance(e)) throw exceptionType.cast(e);
        return getResult();
    }
}
