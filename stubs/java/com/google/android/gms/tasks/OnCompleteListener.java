/* Stand-in for Google Play services (not available on this machine; see README): task completion callback. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
