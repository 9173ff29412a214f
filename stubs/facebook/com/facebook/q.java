// Stand-in for the sign-in SDK's Graph request (the SDK is not rebuilt here; see README).
// It serves the one request the app makes, DELETE me/permissions, on the device itself.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class q {

    public interface e {
        void a(t response);
    }

    private final a_2 token;
    private final String path;
    private final u method;
    private final e callback;

    public q(a_2 token, String path, Bundle parameters, u method, e callback) {
        this.token = token;
        this.path = path;
        this.method = method;
        this.callback = callback;
    }

    /** Runs the request and hands its response to the callback. */
    public void i() {
        m.checkStarted();
        t response;
        if (token == null || token != a_2.g() || token.r()) {
            response = new t(new i("Invalid access token"), null);
        } else if (method == u.DELETE && "me/permissions".equals(path)) {
            try {
                response = new t(null, new JSONObject().put("success", true));
            } catch (JSONException ex) {
                response = new t(new i(ex.getMessage()), null);
            }
        } else {
            response = new t(new i("Unsupported request " + method + " " + path), null);
        }
        if (callback != null) callback.a(response);
    }
}
