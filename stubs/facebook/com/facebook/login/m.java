// Stand-in for the sign-in SDK's login manager (the SDK is not rebuilt here; see README).
// The sign-in screen is another app's: it is started with SIGN_IN and answers RESULT_OK with
// the token's text in the extra EXTRA_TOKEN, or RESULT_CANCELED.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.a_2;
import com.facebook.e;
import com.facebook.g;
import com.facebook.i;

import java.util.ArrayList;
import java.util.Collection;

public class m {

    public static final String SIGN_IN = "com.facebook.login.SIGN_IN";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final int REQUEST_CODE = 64206;
    /** How long a token given by the sign-in screen lasts. */
    public static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000L;

    private static final m instance = new m();

    public static m e() {
        return instance;
    }

    /** Registers the callback for the sign-in screen's result with the callback manager. */
    public void n(e callbackManager, final g<o> callback) {
        callbackManager.register(REQUEST_CODE, new e.ResultHandler() {
            @Override
            public void handle(int resultCode, Intent data) {
                String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
                if (resultCode == Activity.RESULT_OK && token != null && !token.isEmpty()) {
                    a_2 accessToken = new a_2(token, System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
                    a_2.setCurrent(accessToken);
                    callback.c(new o(accessToken));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.a();
                } else {
                    callback.b(new i("Sign-in failed"));
                }
            }
        });
    }

    /** Opens the sign-in screen. */
    public void i(Activity activity, Collection<String> permissions) {
        com.facebook.m.checkStarted();
        Intent intent = new Intent(SIGN_IN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Logs out: the current token is gone. */
    public void j() {
        a_2.setCurrent(null);
    }
}
