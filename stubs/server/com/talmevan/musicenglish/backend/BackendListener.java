/* Part of the backend replacement: brings the server up before the tests (or the start command) run, outside Robolectric's sandbox. */
package com.talmevan.musicenglish.backend;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class BackendListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        Backend.start();
    }
}
