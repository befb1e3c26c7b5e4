package android.security;

import android.app.ActivityThread;
import android.content.Context;

/**
 * Stand-in for the platform's KeyStore.getApplicationContext(), which the SDK 35 framework
 * here no longer has: it returns the current application.
 */
public class KeyStore {
    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
