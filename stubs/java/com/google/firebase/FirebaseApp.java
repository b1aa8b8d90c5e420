/* Stand-in for Firebase (not available on this machine; see README): the default app, keeping the app context. */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static volatile FirebaseApp sInstance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /**
     * Replaces any earlier app; Firebase returns the existing default.
     */
    public static FirebaseApp initializeApp(Context context) {
        sInstance = new FirebaseApp(context.getApplicationContext());
        return sInstance;
    }

    public static FirebaseApp getInstance() {
        FirebaseApp app = sInstance;
        if (app == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        return app;
    }

    public Context getApplicationContext() {
        return context;
    }
}
