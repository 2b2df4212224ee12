/*
 * Receives the Facebook sign-in result: the User with an existing-member flag, or a failure
 * reason.
 */
package com.dorrebex.hawthorncallit.accounts;

public interface FacebookSignInCallback {
    public void onSuccess(User user, Boolean isExistingUser);
    public void onFailure(String reason);
}
