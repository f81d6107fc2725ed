/* Stand-in for the Facebook SDK 3.x (a sign-in service, not rebuilt): only the members StartActivity calls. */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
