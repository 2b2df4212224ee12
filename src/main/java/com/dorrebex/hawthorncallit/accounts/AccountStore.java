/*
 * Holds the signed-in user and calls the account endpoints through the Connect singleton: email
 * sign-in, Facebook sign-in, member lookup, sign-up and password reset. A successful sign-in saves
 * its credentials so the signInWithSaved methods can replay them later. signOut wipes the
 * credentials, both game-ID sets, the user, the Facebook session and Connect's caches. Credentials
 * and the tutorial flag go through ObscuredSharedPreferences over a private named file. The
 * answered and answers-viewed game IDs live as string sets in the default shared preferences.
 * Network results reach the caller only through the callbacks passed in.
 */
package com.dorrebex.hawthorncallit.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Image;
import android.preference.PreferenceManager;

import com.dorrebex.hawthorncallit.network.CICallback;
import com.dorrebex.hawthorncallit.network.Connect;
import com.dorrebex.hawthorncallit.network.ObscuredSharedPreferences;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountStore {
    /**
     * Set by a parsed response from signIn, signInWithFacebookId or signUp, and nulled by signOut;
     * it is null until one of those succeeds.
     */
    private User user;

    private static final String PREFERENCE_EMAIL = "PREFERENCE_EMAIL";
    /**
     * The same key holds the password for both email and Facebook credentials, so saving or
     * clearing either kind rewrites or removes this one entry.
     */
    private static final String PREFERENCE_PASSWORD = "PREFERENCE_PASSWORD";
    /**
     * Private file wrapped by ObscuredSharedPreferences for credentials and the tutorial flag; the
     * game-ID sets are not stored here.
     */
    private static final String PREFERENCES_FILE_NAME = "com.hawks.callit.preferences";
    private static final String PREFERENCE_TUTORIAL_SCREEN  = "PREFERENCE_TUTORIAL_SCREEN";

    private static final String PREFERENCE_FACEBOOK_ID = "PREFERENCE_FACEBOOK_ID";

    /**
     * Each put uses its own editor and commit, and each commit writes synchronously on the calling
     * thread.
     */
    private void saveEmailCredentials(String email, String password) {
        Context context = Connect.getInstance().applicationContext;
        SharedPreferences encryptedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE));
        encryptedPreferences.edit().putString(PREFERENCE_EMAIL, email).commit();
        encryptedPreferences.edit().putString(PREFERENCE_PASSWORD, password).commit();
    }

    private void clearEmailCredentials() {
        Context context = Connect.getInstance().applicationContext;
        SharedPreferences encryptedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE));
        encryptedPreferences.edit().remove(PREFERENCE_EMAIL).commit();
        encryptedPreferences.edit().remove(PREFERENCE_PASSWORD).commit();
    }

    /**
     * Only the email entry is checked. A missing key yields the empty default and so false,
     * whatever the password entry holds.
     */
    public Boolean haveSavedEmailCredentials() {
        Context context = Connect.getInstance().applicationContext;
        SharedPreferences encryptedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE));
        String email = encryptedPreferences.getString(PREFERENCE_EMAIL, "");
        return !email.isEmpty();
    }

    /**
     * Because the password key is shared, this replaces any password that saveEmailCredentials
     * stored.
     */
    private void saveFacebookCredentials(String facebookId, String password) {
        Context context = Connect.getInstance().applicationContext;
        SharedPreferences encryptedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE));
        encryptedPreferences.edit().putString(PREFERENCE_FACEBOOK_ID, facebookId).commit();
        encryptedPreferences.edit().putString(PREFERENCE_PASSWORD, password).commit();
    }

    /**
     * This also removes a password saved with email credentials, since the key is shared; the
     * email entry itself stays.
     */
    private void clearFacebookCredentials() {
        Context context = Connect.getInstance().applicationContext;
        SharedPreferences encryptedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE));
        encryptedPreferences.edit().remove(PREFERENCE_FACEBOOK_ID).commit();
        encryptedPreferences.edit().remove(PREFERENCE_PASSWORD).commit();
    }

    /**
     * Same rule as haveSavedEmailCredentials, keyed on the Facebook ID instead of the email.
     */
    public Boolean haveSavedFacebookCredentials() {
        Context context = Connect.getInstance().applicationContext;
        SharedPreferences encryptedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE));
        String facebookId = encryptedPreferences.getString(PREFERENCE_FACEBOOK_ID, "");
        return !facebookId.isEmpty();
    }

    public User getUser() {
        return user;
    }

    /**
     * If nothing is saved, empty strings are still posted and the server's answer goes to
     * callback; haveSavedEmailCredentials tells whether an email is stored.
     */
    public void signInWithSavedEmailCredentials(final CICallback callback) {
        Context context = Connect.getInstance().applicationContext;
        SharedPreferences encryptedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE));
        String email = encryptedPreferences.getString(PREFERENCE_EMAIL, "");
        String password = encryptedPreferences.getString(PREFERENCE_PASSWORD, "");

        signIn(email, password, callback);
    }

    /**
     * Same replay as the email form. Missing entries are sent as empty strings.
     */
    public void signInWithSavedFacebookCredentials(final CICallback callback) {
        Context context = Connect.getInstance().applicationContext;
        SharedPreferences encryptedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE));
        String facebookId = encryptedPreferences.getString(PREFERENCE_FACEBOOK_ID, "");
        String password = encryptedPreferences.getString(PREFERENCE_PASSWORD, "");
        signInWithFacebookId(facebookId, password, callback);
    }

    public void signIn(final String email, final String password, final CICallback callback) {
        // Local reference through which the anonymous handler sets this store's user.
        AccountStore store = this;

        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);

        // The callback runs on the async handler's thread. A 4xx answer or an unparseable body
        // clears the saved email credentials; offline or on a server error (5xx) they are kept.
        Connect.getInstance().post("umbraco/api/account/signin", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Credentials are written before the body is parsed. If User construction then
                    // throws, the catch removes them again, so a bad body leaves nothing saved.
                    saveEmailCredentials(email, password);
                    User user = new User(response);
                    store.user = user;
                    callback.onSuccess(user);
                }
                catch (JSONException e) {
                    clearEmailCredentials();
                    callback.onFailure(e, "Invalid server response.");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Integer division groups statuses by hundreds: 401 / 100 = 4 clears, 503 / 100 =
                // 5 keeps, and 0 with no response keeps.
                if (statusCode / 100 == 4) { clearEmailCredentials(); }
                // A failure with a JSON body is passed to Connect.handleFailure together with the
                // callback.
                Connect.getInstance().handleFailure(throwable, errorResponse, callback);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                if (statusCode / 100 == 4) { clearEmailCredentials(); }
                // A non-JSON body is not inspected; the throwable's localized message becomes the
                // reason.
                callback.onFailure(throwable, throwable.getLocalizedMessage());
            }
        });
    }

    /**
     * Same flow as signIn against the facebooksignin endpoint, using the Facebook ID in place of
     * the email. Credentials are saved before parsing and removed if parsing fails or the status
     * is 4xx, so 404 / 100 = 4 clears them.
     */
    public void signInWithFacebookId(final String facebookId, final String password, final CICallback callback) {
        AccountStore store = this;

        RequestParams params = new RequestParams();
        params.put("facebookId", facebookId);
        params.put("password", password);

        Connect.getInstance().post("umbraco/api/account/facebooksignin", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    saveFacebookCredentials(facebookId, password);
                    User user = new User(response);
                    store.user = user;
                    callback.onSuccess(user);
                }
                catch (JSONException e) {
                    clearFacebookCredentials();
                    callback.onFailure(e, "Invalid server response.");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (statusCode / 100 == 4) { clearFacebookCredentials(); }
                Connect.getInstance().handleFailure(throwable, errorResponse, callback);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                if (statusCode / 100 == 4) { clearFacebookCredentials(); }
                callback.onFailure(throwable, throwable.getLocalizedMessage());
            }
        });
    }

    /**
     * Requests the active Session's user from the Graph API and turns the answer into an unsaved
     * User. Nothing is posted to the sign-in endpoints here. The callback gets the User plus the
     * existing-member flag from checkIfExistingFacebookUser.
     */
    public void signInViaFacebook(Activity activity, final FacebookSignInCallback callback) {
        Session session = Session.getActiveSession();

        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser facebookUser, Response response) {
                FacebookRequestError error = response.getError();
                // A Graph error ends the flow with only its message, and no member lookup is made.
                if (error != null) {
                    callback.onFailure(error.getErrorMessage());
                    return;
                }

                User user = new User();
                user.facebookId = facebookUser.getId();
                user.firstName = facebookUser.getFirstName();
                // Only the first character of the last name is kept, so "Lee" becomes "L".
                user.lastInitial = facebookUser.getLastName().substring(0, 1);
                user.email = (String)facebookUser.getProperty("email");

                // The active session's token is read again here and passed to the member lookup.
                checkIfExistingFacebookUser(user, Session.getActiveSession().getAccessToken(), callback);
            }
        });

        request.executeAsync();
    }

    /**
     * Maps the lookup result onto the callback. Any success status means a member exists (true).
     * HTTP 400 means none exists for this token (false). Any other failure, including no response,
     * reports a connection message.
     */
    private void checkIfExistingFacebookUser(final User user, String token, final FacebookSignInCallback callback) {
        Connect.getInstance().get("umbraco/api/account/GetMemberByFacebook?token=" + token, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                callback.onSuccess(user, true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                // For example, 400 gives onSuccess(user, false), while 500 or 0 gives onFailure
                // with e's localized message.
                if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST)
                    callback.onSuccess(user, false);
                else
                    callback.onFailure("Couldn't connect to the server. (" + e.getLocalizedMessage() + ")");
            }

            // Same mapping for the failure variant whose body arrives as a String.
            public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST)
                    callback.onSuccess(user, false);
                else
                    callback.onFailure("Couldn't connect to the server. (" + e.getLocalizedMessage() + ")");
            }
        });
    }

    /**
     * Posts the new member's fields. phoneNumber and facebookId are sent only when non-null, and
     * lastInitial goes out under the lastName key, matching how User reads it back.
     */
    public void signUp(final User userToCreate, final String password, final String securityAnswer,
                       final Image profileImage, final CICallback callback)
    {
        AccountStore store = this;

        RequestParams params = new RequestParams();
        params.put("email", userToCreate.email);
        params.put("firstName", userToCreate.firstName);
        params.put("lastName", userToCreate.lastInitial);
        if (userToCreate.phoneNumber != null)
            params.put("phoneNumber", userToCreate.phoneNumber);
        params.put("email", userToCreate.email);
        if (userToCreate.facebookId != null)
            params.put("facebookId", userToCreate.facebookId);
        params.put("password", password);
        params.put("securityAnswer", securityAnswer);

        Connect.getInstance().post("umbraco/api/account/signup", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    User user = new User(response);
                    // The created User becomes the current user, but the callback receives null.
                    // No credentials are saved, so the signInWithSaved methods have nothing new to
                    // replay.
                    store.user = user;
                    callback.onSuccess(null);
                }
                catch (JSONException e) {
                    callback.onFailure(e, "Invalid server response.");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Unlike signIn, no credentials are cleared on failure here, since signUp saved
                // none.
                Connect.getInstance().handleFailure(throwable, errorResponse, callback);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                callback.onFailure(throwable, throwable.getLocalizedMessage());
            }
        });
    }

    /**
     * Clears every saved credential, both game-ID sets and the in-memory user, then the Facebook
     * token and Connect's caches. The tutorial flag is left set. The session null check lets this
     * run when no Facebook session exists.
     */
    public void signOut() {
        clearEmailCredentials();
        clearFacebookCredentials();
        clearAnsweredGameIds();
        clearAnswersViewedGameIds();

        user = null;

        if (Session.getActiveSession() != null)
            Session.getActiveSession().closeAndClearTokenInformation();

        Connect.getInstance().clearCaches();
    }

    /**
     * Sends the reset together with the security answer. The response body is ignored and
     * onSuccess gets null. Saved credentials and the current user stay unchanged, so a previously
     * saved password remains stored.
     */
    public void resetPassword(String email, String newPassword, String securityAnswer, final CICallback callback) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", newPassword);
        params.put("securityAnswer", securityAnswer);

        Connect.getInstance().post("umbraco/api/account/resetpassword", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Connect.getInstance().handleFailure(throwable, errorResponse, callback);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                callback.onFailure(throwable, throwable.getLocalizedMessage());
            }
        });
    }


    /**
     * Key of a string set in the default shared preferences, not the obscured file. IDs are stored
     * in their decimal string form.
     */
    private static final String PREFERENCE_ANSWERED_GAME_IDS = "PREFERENCE_ANSWERED_GAME_IDS";
    /**
     * gameId must be non-null because toString is called on it. Adding 7 to {"3"} stores
     * {"3","7"}, and adding 3 again leaves {"3"} as it was, since it is a set.
     */
    public void addAnsweredGameId(Integer gameId) {
        Context context = Connect.getInstance().applicationContext;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Copy the stored set; the instance returned by getStringSet must not be modified
        Set<String> gameIds = new HashSet<String>(preferences.getStringSet(PREFERENCE_ANSWERED_GAME_IDS, new HashSet<String>()));
        gameIds.add(gameId.toString());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(PREFERENCE_ANSWERED_GAME_IDS, gameIds);
        editor.commit();
    }
    public Boolean hasGameIdBeenAnswered(Integer gameId) {
        Context context = Connect.getInstance().applicationContext;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The returned set is only read, so no copy is needed. A missing key yields the empty
        // default and so false.
        Set<String> gameIds = preferences.getStringSet(PREFERENCE_ANSWERED_GAME_IDS, new HashSet<String>());
        for (String anId : gameIds) {
            // Matching is by string form, so 42 is looked up as "42".
            if (anId.equals(gameId.toString()))
                return true;
        }
        return false;
    }
    public void clearAnsweredGameIds() {
        Context context = Connect.getInstance().applicationContext;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // A null set removes the key, so later reads fall back to the empty default.
        editor.putStringSet(PREFERENCE_ANSWERED_GAME_IDS, null);
        editor.commit();
    }

    /**
     * Separate key using the same storage pattern as the answered-game set.
     */
    private static final String PREFERENCE_ANSWERS_VIEWED_GAME_IDS = "PREFERENCE_ANSWERS_VIEWED_GAME_IDS";
    /**
     * Copy, add and write back as in addAnsweredGameId; gameId must be non-null.
     */
    public void addAnswersViewedGameId(Integer gameId) {
        Context context = Connect.getInstance().applicationContext;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Copy the stored set; the instance returned by getStringSet must not be modified
        Set<String> gameIds = new HashSet<String>(preferences.getStringSet(PREFERENCE_ANSWERS_VIEWED_GAME_IDS, new HashSet<String>()));
        gameIds.add(gameId.toString());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(PREFERENCE_ANSWERS_VIEWED_GAME_IDS, gameIds);
        editor.commit();
    }
    /**
     * A string-form lookup like hasGameIdBeenAnswered; it returns false when the key is absent.
     */
    public Boolean haveGameIdAnswersBeenViewed(Integer gameId) {
        Context context = Connect.getInstance().applicationContext;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> gameIds = preferences.getStringSet(PREFERENCE_ANSWERS_VIEWED_GAME_IDS, new HashSet<String>());
        for (String anId : gameIds) {
            if (anId.equals(gameId.toString()))
                return true;
        }
        return false;
    }
    public void clearAnswersViewedGameIds() {
        Context context = Connect.getInstance().applicationContext;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Null removes the key, as in clearAnsweredGameIds.
        editor.putStringSet(PREFERENCE_ANSWERS_VIEWED_GAME_IDS, null);
        editor.commit();
    }

    /**
     * Stored in the obscured file, which signOut does not clear, so the flag survives signing out.
     */
    public void setHasSeenTutorialScreen() {
        Context context = Connect.getInstance().applicationContext;
        SharedPreferences encryptedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE));
        encryptedPreferences.edit().putBoolean(PREFERENCE_TUTORIAL_SCREEN, true).commit();
    }

    /**
     * Returns false until setHasSeenTutorialScreen has run.
     */
    public Boolean hasSeenTutorialScreen() {
        Context context = Connect.getInstance().applicationContext;
        SharedPreferences encryptedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE));
        return encryptedPreferences.getBoolean(PREFERENCE_TUTORIAL_SCREEN, false);
    }
}
