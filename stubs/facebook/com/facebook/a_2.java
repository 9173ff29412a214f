// Stand-in for the sign-in SDK's access token (the SDK is not rebuilt here; see README).
package com.facebook;

public class a_2 {

    private static a_2 current;

    private final String token;
    private final long expiresMillis;

    public a_2(String token, long expiresMillis) {
        this.token = token;
        this.expiresMillis = expiresMillis;
    }

    /** The current token: set when sign-in succeeds, cleared by logout. */
    public static a_2 g() {
        return current;
    }

    public static void setCurrent(a_2 token) {
        current = token;
    }

    public String o() {
        return token;
    }

    public boolean r() {
        return System.currentTimeMillis() >= expiresMillis;
    }
}
