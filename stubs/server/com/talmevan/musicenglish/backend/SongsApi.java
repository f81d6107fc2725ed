/* Part of the backend replacement (see Backend.java). */
package com.talmevan.musicenglish.backend;

final class SongsApi {
    private SongsApi() {
    }

    static void register() {
    }
}
