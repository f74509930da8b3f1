package com.jalbeza.app.firelock.helpers;

import android.app.KeyguardManager;
import android.content.Context;
import android.view.ViewConfiguration;

/**
 * Answers questions about the device's own lock screen and navigation keys.
 */
public class LockscreenUtil {

    private static LockscreenUtil instance;
    private final KeyguardManager keyguardManager;

    private LockscreenUtil(Context context) {
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    public static synchronized LockscreenUtil getInstance(Context context) {
        if (instance == null) {
            instance = new LockscreenUtil(context.getApplicationContext());
        }
        return instance;
    }

    /** Whether the system's own keyguard is locked. */
    public boolean isStandardKeyguardState() {
        return keyguardManager.isKeyguardLocked();
    }

    /** Whether the device has on-screen navigation keys rather than hardware ones. */
    public boolean isSoftKeyAvail(Context context) {
        // The system reports a permanent menu key exactly when it has no navigation bar
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }
}
