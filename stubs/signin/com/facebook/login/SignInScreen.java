// Stand-in for the sign-in service's screen (the service is not rebuilt here; see README): it
// answers the login request that the SDK started, as the SDK's own screen hands on the outcome.
package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import java.util.Date;

public final class SignInScreen {

    /** How long a token given by the screen lasts. */
    private static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000L;

    /** The screen's answer to started when the user signs in and the service gives token. */
    public static Intent signedIn(Intent started, String token) {
        LoginClient.Request request = started.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        // The token also serves as the user id, and every requested permission counts as granted;
        // a real sign-in gets both from the service.
        AccessToken accessToken = new AccessToken(token, request.getApplicationId(), token, request.getPermissions(), null,
                AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS), null, null);
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, accessToken));
    }
}
