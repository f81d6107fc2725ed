/* Stand-in for the Facebook SDK 3.x (a sign-in service, not rebuilt): only the members StartActivity calls. */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Opening a session signs in without a login screen (the callbacks come on the main thread, as after a login) and keeps no token. */
public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }
    }

    private static Session activeSession;
    private SessionState state = SessionState.CREATED;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Always null here, unlike the SDK, which rebuilds the session saved in the bundle.
     */
    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
        return null;
    }

    public static void saveSession(Session session, Bundle bundle) {
    }

    /**
     * Opens at once whatever allowLoginUI is; the SDK returns null when no cached token exists and
     * login UI is not allowed.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session();
        setActiveSession(session);
        session.open(callback);
        return session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public void openForPublish(OpenRequest openRequest) {
        open(openRequest.callback);
    }

    public void addCallback(StatusCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Always false; the SDK completes a pending login here.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void open(StatusCallback callback) {
        if (callback != null) addCallback(callback);
        state = SessionState.OPENED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (StatusCallback c : new ArrayList<StatusCallback>(callbacks)) c.call(Session.this, state, null);
            }
        });
    }
}
