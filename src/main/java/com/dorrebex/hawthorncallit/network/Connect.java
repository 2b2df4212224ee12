/*
 * Wraps a single shared asynchronous HTTP client that talks to a CMS backend and a separate
 * submission API, turning JSON responses into model objects delivered through CICallback.
 * getInstance lazily builds the one instance with its client and account store, and
 * member-specific calls read that store's user. Games and the leaderboard are cached on the
 * instance until clearCaches or a forced refresh. A fetched game list also reschedules alarms
 * using applicationContext, a public field callers assign. Answer fetches mutate the passed Game's
 * questions in place and hand the same object back.
 */
package com.dorrebex.hawthorncallit.network;

import android.content.Context;

import com.dorrebex.hawthorncallit.accounts.AccountStore;
import com.dorrebex.hawthorncallit.model.Game;
import com.dorrebex.hawthorncallit.model.Leaderboard;
import com.dorrebex.hawthorncallit.model.Question;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Connect {

    /**
     * The CMS and API base URLs can be overridden with the callit.cms.url and callit.api.url
     * system properties; otherwise the production values apply. The PRODUCTION_ constants they
     * read are declared further down, but as compile-time constant strings their values are
     * already in place.
     */
    public static final String APPLICATION_ID = Connect.PRODUCTION_APPLICATION_ID;
    public static final String BASE_API_URL_CMS = System.getProperty("callit.cms.url", Connect.PRODUCTION_BASE_API_URL_CMS);
    public static final String BASE_API_URL_API = System.getProperty("callit.api.url", Connect.PRODUCTION_BASE_API_URL_API);

    public static final String TEST_BASE_API_URL_CMS = "http://staging-admin.quizapp.example/";
    public static final String TEST_BASE_API_URL_API = "http://staging-api.quizapp.example/api/";
    public static final String TEST_APPLICATION_ID = "YOUR_TEST_APPLICATION_ID";

    public static final String PRODUCTION_BASE_API_URL_CMS = "https://cms.quizapp.example/";
    public static final String PRODUCTION_BASE_API_URL_API = "https://api.quizapp.example/api/";
    public static final String PRODUCTION_APPLICATION_ID = "YOUR_APPLICATION_ID";

    /**
     * Created on the first getInstance call and never replaced afterwards, since only getInstance
     * assigns it.
     */
    private static Connect _instance;
    private AsyncHttpClient client;
    private Leaderboard cachedLeaderboard;
    private ArrayList<Game> cachedGames;
    private AccountStore mAccountStore;

    public Context applicationContext;

    public static Connect getInstance(){
        if(_instance == null) {
            _instance = new Connect();
            _instance.client = new AsyncHttpClient();
            // The timeout is in milliseconds, so 60000 allows one minute.
            _instance.client.setTimeout(60000);
            _instance.mAccountStore = new AccountStore();
        }
        return _instance;
    }

    public AccountStore getAccountStore() {
        return this.mAccountStore;
    }

    /**
     * get and post prefix relative paths with the CMS base URL; post passes null as the Android
     * context.
     */
    public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(null, getAbsoluteUrl(url), params, responseHandler);
    }

    private String getAbsoluteUrl(String relativeUrl) {
        return BASE_API_URL_CMS + relativeUrl;
    }

    /**
     * Drops both caches so the next getGames or getLeaderboard call fetches again even without
     * forceRefresh.
     */
    public void clearCaches() {
        this.cachedGames = null;
        this.cachedLeaderboard = null;
    }

    /**
     * Serves the cached list straight away when one exists and no refresh is forced. Otherwise it
     * fetches, parses, sorts and caches the games and reschedules alarms before reporting success.
     * A cache hit calls back synchronously on the caller's thread.
     */
    public void getGames(Boolean forceRefresh, final CICallback callback) {
        final Connect connect = this;

        if (this.cachedGames != null && !forceRefresh) {
            callback.onSuccess(this.cachedGames);
        }
        else {

            client.get(getAbsoluteUrl("umbraco/api/game/getgames"), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // An empty array reports success with null instead of an empty list and leaves
                    // the cache untouched; getCurrentGame relies on that null.
                    if (response.length() <= 0) {
                        callback.onSuccess(null);
                        return;
                    }

                    ArrayList<Game> games = new ArrayList<Game>();
                    for (int i = 0; i < response.length(); i++) {
                        // The first game that fails to parse aborts the whole list with a failure,
                        // and nothing is cached.
                        try {
                            games.add(new Game(response.getJSONObject(i)));

                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure(e, "Invalid server response");
                            return;
                        } catch (ParseException e) {
                            e.printStackTrace();
                            callback.onFailure(e, "Invalid server response");
                            return;
                        }
                    }

                    // Sort the games by round number
                    Collections.sort(games, new Comparator<Game>() {
                        @Override
                        public int compare(Game g1, Game g2) {
                            // Ascending by round, so rounds 3, 1, 2 arrive as 1, 2, 3; equal
                            // rounds keep their server order because Collections.sort is stable.
                            return g1.round.compareTo(g2.round);
                        }
                    });

                    // Stored before alarms and the callback run, so any getGames call made from
                    // them finds the cache.
                    connect.cachedGames = games;

                    // Now refresh the alarms
                    HWAlarmManager.refreshAlarmsForGames(applicationContext, games);

                    callback.onSuccess(games);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    handleFailure(throwable, errorResponse, callback);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // This overload handles a non-JSON error body; the throwable's message becomes
                    // the error text.
                    callback.onFailure(t, t.getLocalizedMessage());
                }
            });
        }
    }

    /**
     * Uses the cached list when present, so alarms are rebuilt from the last fetched games without
     * a request; failures are silently dropped.
     */
    public void refreshAlarmsForGames() {
        this.getGames(false, new CICallback() {
            @Override
            public void onSuccess(Object obj) {
                // A null list from an empty response cancels every alarm and sets none.
                ArrayList<Game> games = (ArrayList<Game>) obj;
                HWAlarmManager.refreshAlarmsForGames(applicationContext, games);
            }

            @Override
            public void onFailure(Throwable throwable, String errorText) {

            }
        });
    }

    /**
     * Returns the earliest-round game that is not RoundFinished, since getGames sorts by round; if
     * every game is finished it falls back to the first, lowest-round game. With round 1 finished,
     * round 2 open and round 3 pre-questions, round 2 is chosen.
     */
    public void getCurrentGame(Boolean forceRefresh, final CICallback callback) {
        getGames(forceRefresh, new CICallback() {
            @Override
            public void onSuccess(Object obj) {
                ArrayList<Game> games = (ArrayList<Game>) obj;
                // An empty games array arrives as null: there is no current game.
                if (games == null) {
                    callback.onFailure(null, "No games found.");
                    return;
                }
                Game foundGame = null;
                for(Game g : games) {
                    if (g.state() != Game.State.RoundFinished) {
                        foundGame = g;
                        break;
                    }
                }
                if (foundGame == null) {
                    // The list is never empty here, since an empty array arrives as null.
                    foundGame = games.get(0);
                }
                callback.onSuccess(foundGame);
            }

            @Override
            public void onFailure(Throwable throwable, String errorText) {
                callback.onFailure(throwable, errorText);
            }

            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                callback.onFailure(t, t.getLocalizedMessage());
            }
        });
    }

    /**
     * Fills in the user's own answers on the given game's questions and returns that same game. It
     * requires getUser() to return a user.
     */
    public void getUserAnswersForGame(final Game game, final CICallback callback) {
        String memberId = this.getAccountStore().getUser().memberId;
        String gameId = game.gameId.toString();

        RequestParams params = new RequestParams();
        params.put("gameId", gameId);
        params.put("memberId", memberId);
        this.get("umbraco/api/game/GetSubmissionAnswer", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                for(int i=0; i < game.questions.size(); i++) {
                    // Response keys are one-based by list position: the question at index 0 reads
                    // q1Submission, whatever its id.
                    Integer questionId = i+1;

                    String key = "q"+questionId+"Submission";

                    // There could either be a null value or no value if the user
                    // didn't answer the question.
                    if (response.has(key)) {

                        Question q = game.questions.get(i);
                        // Null and absent keys both leave the question's existing answer in place.
                        if (!response.isNull(key)) {

                            try {
                                Object userAnswer = response.get(key);
                                q.configureWithUserAnswer(userAnswer);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }

                callback.onSuccess(game);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A 400 status reports the literal text 400 as the error message instead of the
                // server's errorMessage.
                if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    callback.onFailure(throwable, "400");
                }
                else {
                    handleFailure(throwable, errorResponse, callback);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                callback.onFailure(t, t.getLocalizedMessage());
            }
        });
    }

    /**
     * Uses the same position-based scheme as user answers, reading q1Answer, q2Answer and so on
     * into each question's correct answer. Null or missing keys leave it unchanged, and parse
     * errors are only logged, still reporting success.
     */
    public void getAnswersForGame(final Game game, final CICallback callback) {
        String gameId = game.gameId.toString();

        RequestParams params = new RequestParams();
        params.put("gameId", gameId);
        this.get("umbraco/api/game/GetGameAnswers", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                for(int i=0; i < game.questions.size(); i++) {
                    Integer questionId = i+1;

                    String key = "q"+questionId+"Answer";
                    if (response.has(key) && !response.isNull(key)) {
                        Question q = game.questions.get(i);

                        try {
                            Object correctAnswer = response.get(key);
                            q.configureWithCorrectAnswer(correctAnswer);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                callback.onSuccess(game);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handleFailure(throwable, errorResponse, callback);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                callback.onFailure(t, t.getLocalizedMessage());
            }
        });
    }

    /**
     * Wraps the content string in a minimal HTML document, so the success value is an HTML string;
     * a missing content key reports a failure.
     */
    public void getTermsAndConditions(final CICallback callback) {
        client.get(getAbsoluteUrl("umbraco/api/ContentItems/GetTermsAndConditions"), new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    callback.onSuccess("<html><body>" + response.getString("content") +"</body></html>");
                } catch (JSONException e) {
                    callback.onFailure(e, "Invalid server response.");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handleFailure(throwable, errorResponse, callback);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                callback.onFailure(t, t.getLocalizedMessage());
            }
        });
    }

    /**
     * Follows the same cache rule as getGames. Without a logged-in user it fails with Not logged
     * in before any request. The member id is appended directly to the query string, not through
     * RequestParams.
     */
    public void getLeaderboard(Boolean forceRefresh, final CICallback callback) {
        final Connect connect = this;

        if (this.cachedLeaderboard != null && !forceRefresh) {
            callback.onSuccess(this.cachedLeaderboard);
        }
        else {

            if (this.getAccountStore().getUser() == null) {
                callback.onFailure(null, "Not logged in.");
                return;
            }

            String memberId = this.getAccountStore().getUser().memberId;
            client.get(getAbsoluteUrl("umbraco/api/leaderboard/GetLeaderboard?memberId="+memberId), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        Leaderboard lb = new Leaderboard(response);
                        // Only a fully parsed leaderboard replaces the cache.
                        connect.cachedLeaderboard = lb;
                        callback.onSuccess(lb);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFailure(e, "Invalid server response");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    handleFailure(throwable, errorResponse, callback);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    callback.onFailure(t, t.getLocalizedMessage());
                }
            });
        }
    }

    /**
     * Posts to the API base URL rather than the CMS one, with one q parameter per question
     * numbered from 1 by position. Validation stops at the first question with no answer and sends
     * nothing. A ValueQuestion always passes since it starts at 0, while a plain Question always
     * fails since it reports null.
     */
    public void submitAnswersForGame(Game game, final CICallback callback) {
        RequestParams params = new RequestParams();
        params.add("memberId", this.getAccountStore().getUser().memberId);
        params.add("gameId",game.gameId.toString());
        params.add("ApplicationId", APPLICATION_ID);

        for (Question q : game.questions) {
            if (q.userAnswerValue() == null) {
                callback.onFailure(null, "Please answer all questions");
               return;
            }

            // indexOf returns the first equal element; with the default object equality this is
            // the question's own position, so keys run q1, q2 and so on.
            int position = game.questions.indexOf(q);
            String key = "q"+(position +1);
            params.add(key, q.userAnswerValue().toString());
        }

        client.post(BASE_API_URL_API + "Submission/SubmitAnswer", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The response body is ignored; success carries null.
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handleFailure(throwable, errorResponse, callback);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                callback.onFailure(t, t.getLocalizedMessage());
            }
        });
    }

    /**
     * Uses the server's errorMessage field when the error body has one, else the generic Invalid
     * server response. text; the throwable is passed through unchanged.
     */
    public void handleFailure(Throwable t, JSONObject errorResponse, CICallback callback) {

        String errorMessage = "Invalid server response.";

        if (errorResponse != null) {
            try {
                errorMessage = errorResponse.getString("errorMessage");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        callback.onFailure(t, errorMessage);
    }

}
