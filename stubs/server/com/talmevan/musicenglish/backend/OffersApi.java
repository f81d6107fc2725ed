/* Part of the backend replacement (see Backend.java). */
package com.talmevan.musicenglish.backend;

final class OffersApi {
    private OffersApi() {
    }

    static void register() {
    }
}
