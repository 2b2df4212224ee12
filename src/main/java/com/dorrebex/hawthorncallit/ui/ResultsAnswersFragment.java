/*
 * Shows the questions of the first game whose round has finished, each with the user's answer,
 * fetched through a chain of three network calls. loadData asks Connect for the games and picks
 * that game; loadAnswers and then loadUserAnswers each replace the game field with the Game their
 * callback returns; didLoadAllData then hides the spinner and passes the game to
 * configureWithGame. The game field is shared by the callbacks and the view code.
 * configureWithGame fills the list at once only while the fragment is visible, and onCreateView
 * fills it from any game stored earlier. Failures end in one of two dialogs whose OK button
 * returns to the home screen.
 */
package com.dorrebex.hawthorncallit.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrebex.hawthorncallit.R;
import com.dorrebex.hawthorncallit.model.Game;
import com.dorrebex.hawthorncallit.model.Question;
import com.dorrebex.hawthorncallit.network.CICallback;
import com.dorrebex.hawthorncallit.network.Connect;

import java.util.ArrayList;

public class ResultsAnswersFragment extends BaseFragment {

    // data
    private Game game = null;
    /**
     * Public flag read only in onViewCreated: while it is false, every view creation starts a
     * fresh loadData, and nothing in this class sets it.
     */
    public Boolean haveGameInfo = false;

    // views
    private ListView listView;

    /**
     * BaseFragment
     */

    @Override
    public String displayName() {
        return "Last Round Scores";
    }

    @Override
    public Drawable imageDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.icon_last_round);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading starts after onCreateView has assigned listView, which configureWithQuestions
        // writes to when the results arrive.
        if (!haveGameInfo) {
            this.loadData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_results_answers, container, false);

        // fonts
        TextView headerTextView = (TextView) rootView.findViewById(R.id.fragment_results_answers_header);

        // container view(s)
        this.listView = (ListView)rootView.findViewById(R.id.fragment_results_answers_list);

        // typeface
        Typeface boldTypeface = Style.futuraBoldTypeface(this.getActivity());

        // configure fonts
        headerTextView.setTypeface(boldTypeface);

        // The fragment is not visible yet during onCreateView, so a game given earlier fills the
        // list here.
        if (this.game != null) {
            this.configureWithQuestions(this.game.questions);
        }

        return rootView;
    }

    /**
     * ResultsAnswersFragment
     */

    public void configureWithGame(Game game) {
        this.game = game;
        // When the fragment is not visible, the game is only stored, and onCreateView applies it
        // the next time the view is built.
        if (this.isVisible()) {
            this.configureWithQuestions(this.game.questions);
        }
    }

    public void configureWithQuestions(ArrayList<Question> questions) {
        // A null list leaves the current adapter in place; otherwise each call swaps in a new
        // adapter rather than updating the old one.
        if (questions != null) {
            this.listView.setAdapter(new ResultsAnswersListAdapter(this.getActivity(), questions));
        }
    }

    public void loadData() {

        // The spinner stays up until didLoadAllData or one of the error dialogs calls hideSpinner.
        this.showSpinner("Loading results...");

        // load the games and pick the first one whose round has finished
        Connect.getInstance().getGames(false, new CICallback() {

            @Override
            public void onSuccess(Object object) {
                if (object != null) {
                    // The callback hands over a plain Object, so this cast relies on getGames
                    // delivering a list of Game.
                    ArrayList<Game> games = (ArrayList)object;

                    // Clearing game before the search means an earlier load's game is not kept: if
                    // no game is in RoundFinished, game stays null and the last_round_result
                    // message is shown.
                    game = null;
                    for(Game prevGame:games) {
                        if (prevGame.state() == Game.State.RoundFinished){
                            game = prevGame;
                            break;
                        }
                    }

                    if (game != null) {
                        loadAnswers();
                    } else {
                        // Guards getString, which needs the fragment attached, as the null-object
                        // branch below does.
                        if (getActivity() != null) {
                            configureWithErrorMsg(getString(R.string.last_round_result));
                        }
                    }
                } else if (getActivity() != null) {
                    configureWithErrorMsg(getString(R.string.no_answer_msg));
                }
            }

            @Override
            public void onFailure(Throwable arg0, String errorMessage) {
                // No detach check is needed here because configureWithError hides the spinner and
                // then returns early when the activity is gone.
                configureWithError(errorMessage);
            }
        });
    }

    private void loadAnswers() {

        // load the game's answers
        Connect.getInstance().getAnswersForGame(this.game, new CICallback() {

            @Override
            public void onSuccess(Object object) {
                // loadUserAnswers sends this returned Game, not the one picked in loadData.
                game = (Game)object;

                loadUserAnswers();
            }

            @Override
            public void onFailure(Throwable arg0, String errorMessage) {
                configureWithError(errorMessage);
            }
        });
    }

    private void loadUserAnswers() {

        Connect.getInstance().getUserAnswersForGame(this.game, new CICallback() {

            @Override
            public void onSuccess(Object object) {
                game = (Game)object;

                didLoadAllData();
            }

            @Override
            public void onFailure(Throwable arg0, String errorMessage) {
                if (getActivity() == null) { return; }
                // A failure message of exactly "400" is taken to mean the user has no answers, and
                // it gets the dialog without Retry; any other message gets the Retry dialog. The
                // detach check comes first because getString needs an attached fragment.
                if (errorMessage.equals("400")) {
                    configureWithErrorMsg(getString(R.string.no_answer_msg));
                } else {

                    configureWithError(errorMessage);
                }
            }
        });
    }

    private void didLoadAllData() {

        this.hideSpinner();

        // If the fragment is not visible at this point, the list is filled later in onCreateView
        // from the stored game.
        this.configureWithGame(game);
    }

    /**
     * This dialog has no Retry, and setCancelable(false) keeps back and outside touches from
     * dismissing it. It does not check getActivity itself, and every caller checks before calling.
     */
    private void configureWithErrorMsg(String errorMessage) {

        this.hideSpinner();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getActivity());

        // set title
        alertDialogBuilder.setTitle(this.getString(R.string.no_answers_title))
                .setMessage(errorMessage)
                .setCancelable(false)
                .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();

                        if (homeActivity != null) {
                            homeActivity.transitionToHome();
                        }
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    private void configureWithError(String errorMessage) {

        this.hideSpinner();
        // A failure that arrives after the user left has no screen to show it on.
        if (getActivity() == null) { return; }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getActivity());

        // set title
        alertDialogBuilder.setTitle(this.getString(R.string.couldnt_load_games))
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry reruns the whole chain from loadData, which shows the spinner
                        // again and refetches the games.
                        loadData();
                    }
                })
                .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();

                        if (homeActivity != null) {
                            homeActivity.transitionToHome();
                        }
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
}
