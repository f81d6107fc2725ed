/* Part of the backend replacement (see Backend.java). */
package com.talmevan.musicenglish.backend;

final class WordsApi {
    private WordsApi() {
    }

    static void register() {
    }
}
