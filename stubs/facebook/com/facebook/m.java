// Stand-in for the sign-in SDK's start-up (the SDK is not rebuilt here; see README).
package com.facebook;

import android.content.Context;

public final class m {

    private static Context applicationContext;

    public static void u(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** Fails as the SDK does when it is used before start-up. */
    public static void checkStarted() {
        if (applicationContext == null) throw new i("The SDK has not been started");
    }
}
