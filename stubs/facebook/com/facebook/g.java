// Stand-in for the sign-in SDK's callback (the SDK is not rebuilt here; see README).
package com.facebook;

public interface g<T> {

    /** Cancelled. */
    void a();

    /** Failed. */
    void b(i error);

    /** Succeeded. */
    void c(T result);
}
