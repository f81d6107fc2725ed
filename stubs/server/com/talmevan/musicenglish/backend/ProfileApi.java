/* Part of the backend replacement (see Backend.java). */
package com.talmevan.musicenglish.backend;

final class ProfileApi {
    private ProfileApi() {
    }

    static void register() {
    }
}
