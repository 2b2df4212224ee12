/*
 * Stand-in for the Facebook SDK 3.x Session (a sign-in service, not rebuilt here). No network and
 * no login screen: opening succeeds only for the account handed to setAccount, by a test or a run,
 * and otherwise fails with an error. The account's access token is its Facebook id, which is what
 * the club's server takes.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private static Session activeSession;
    private static GraphUser account;

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public Session(Context context) {
    }

    /** The stand-in's own call: the Facebook account signed in on this device, or null for none. */
    public static void setAccount(GraphUser user) {
        account = user;
    }

    static GraphUser account() {
        return account;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * allowLoginUI is ignored: this stub always opens, whereas the SDK returns null when it is
     * false and no token is cached.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        // Nothing to keep: the stand-in's session lives in memory only.
    }

    public void openForRead(OpenRequest request) {
        if (request.callback != null) {
            addCallback(request.callback);
        }
        Exception exception = null;
        if (account != null) {
            state = SessionState.OPENED;
            accessToken = account.getId();
        } else {
            state = SessionState.CLOSED_LOGIN_FAILED;
            exception = new Exception("No Facebook account is signed in on this device.");
        }
        final Exception error = exception;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
                    callback.call(Session.this, state, error);
                }
            }
        });
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The stand-in shows no login screen, so no result comes back to it.
    }

    public void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Callbacks are not told of this close, unlike the SDK, which reports state changes.
     */
    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        accessToken = null;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
