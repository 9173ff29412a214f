// Stand-in for the sign-in SDK's callback manager (the SDK is not rebuilt here; see README).
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class e {

    public static class a_2 {
        public static e a() {
            return new e();
        }
    }

    /** What a registered request code does with the screen's result. */
    public interface ResultHandler {
        void handle(int resultCode, Intent data);
    }

    private final Map<Integer, ResultHandler> handlers = new HashMap<>();

    public void register(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    /** Hands a screen's result to the callback registered for its request code. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = handlers.get(requestCode);
        if (handler == null) return false;
        handler.handle(resultCode, data);
        return true;
    }
}
