// Stand-in for the sign-in SDK's HTTP methods (the SDK is not rebuilt here; see README).
package com.facebook;

public enum u {
    GET, POST, DELETE
}
