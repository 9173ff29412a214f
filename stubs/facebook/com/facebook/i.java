// Stand-in for the sign-in SDK's exception (the SDK is not rebuilt here; see README).
package com.facebook;

public class i extends RuntimeException {

    public i(String message) {
        super(message);
    }
}
