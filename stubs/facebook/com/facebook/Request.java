/* Stand-in for the Facebook SDK 3.x (a sign-in service, not rebuilt): only the members StartActivity calls. */
package com.facebook;

import android.os.Bundle;

/** A Graph request; the stand-in accepts a post from an open session and refuses one from any other. */
public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.callback = callback;
    }

    Response executeAndWait() {
        return new Response(session.isOpened() ? null : new FacebookRequestError("Session is not open"));
    }
}
