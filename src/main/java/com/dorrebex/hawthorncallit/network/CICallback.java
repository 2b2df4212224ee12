/*
 * Result callback for the asynchronous requests: one success value, or a throwable with a message.
 */
package com.dorrebex.hawthorncallit.network;

public interface CICallback {
    void onSuccess(Object obj);
    void onFailure(Throwable throwable, String errorText);
}
