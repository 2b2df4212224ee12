/*
 * Stand-in for the Facebook SDK 3.x Request (a sign-in service, not rebuilt here): the "me"
 * request answers with the stand-in's account while the session is open, else with an error.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        // Replies on the main looper with no Graph call, where the SDK sends a network request
        // first.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = Session.account();
                if (session == null || !session.isOpened() || user == null) {
                    callback.onCompleted(null, new Response(new FacebookRequestError("The Facebook session is not open.")));
                } else {
                    callback.onCompleted(user, new Response(null));
                }
            }
        });
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }
}
