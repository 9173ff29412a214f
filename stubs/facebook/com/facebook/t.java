// Stand-in for the sign-in SDK's Graph response (the SDK is not rebuilt here; see README).
package com.facebook;

import org.json.JSONObject;

public class t {

    private final i error;
    private final JSONObject answer;

    public t(i error, JSONObject answer) {
        this.error = error;
        this.answer = answer;
    }

    /** The error, null when there is none. */
    public i g() {
        return error;
    }

    public JSONObject h() {
        return answer;
    }
}
