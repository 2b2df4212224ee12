/*
 * Stand-in for the Facebook SDK 3.x (a sign-in service, not rebuilt here): a Graph request's
 * outcome.
 */
package com.facebook;

public class Response {
    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
