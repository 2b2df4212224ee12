/*
 * Home screen for the current game. It fetches the game list, picks the first game whose round
 * isn't finished, and shows the team names, the match date and a panel that depends on the game's
 * state. The network callbacks feed configureWithGame. That method hands the game to the child
 * banner and timer fragments and restarts a one-second timer. Each tick compares game.state() with
 * the state recorded when the timer started and reconfigures the screen on a change, so it moves
 * between states without a reload. reloadingGames prevents overlapping fetches, and
 * resultsShownGameId limits the results screen to one opening per game.
 */
package com.dorrebex.hawthorncallit.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorrebex.hawthorncallit.HawksApplication;
import com.dorrebex.hawthorncallit.R;
import com.dorrebex.hawthorncallit.model.Game;
import com.dorrebex.hawthorncallit.network.CICallback;
import com.dorrebex.hawthorncallit.network.Connect;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CountdownFragment extends BaseFragment implements CICallback {

	private Game game;
	private TextView callsGetReadyTextView;
	private TextView callsMakeYourCallTextView;
	private TextView callsClosedTextView;
	private TextView callsClosedMatchInPlayTextView;
	private TextView matchDateTextView, homeTeamTextView, awayTeamTextView;
	private Button updateCallButton, lastRoundButton;
	private View preQuestionView, callsClosedView;
	private TextView versionNumber;
	private CountdownTimerFragment countdownTimerFragment;
	private CountdownBannerFragment bannerFragment;
	/**
	 * Set before getGames and cleared in both callbacks; while it is true, reloadGames does
	 * nothing, so a second request cannot start while one is pending.
	 */
	private Boolean reloadingGames = false;
	private Timer timer;
	/**
	 * The state seen when the timer last started; a tick that finds game.state() different
	 * reconfigures the screen.
	 */
	private Game.State oldGameState;
	/**
	 * The game whose results this screen has already opened.
	 */
	private Integer resultsShownGameId;

	@Override
	public String displayName() {
		return "Countdown";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_countdown,
				container, false);
		
		// Leaderboard button
		Button leaderboardButton = (Button) rootView
				.findViewById(R.id.countdown_leaderboard_button);
		leaderboardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showLeaderboard();
			}
		});

		lastRoundButton = (Button) rootView
				.findViewById(R.id.countdown_last_round_button);
		lastRoundButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				loadAnswers();
			}
		});

		// Update game fields
		matchDateTextView = (TextView) rootView
				.findViewById(R.id.countdown_match_date);
		homeTeamTextView = (TextView) rootView
				.findViewById(R.id.countdown_home_team_text_view);
		awayTeamTextView = (TextView) rootView
				.findViewById(R.id.countdown_away_team_text_view);

		// Update your call button
		updateCallButton = (Button) rootView
				.findViewById(R.id.countdown_update_call_button);
		updateCallButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showQuestions();
			}
		});
		callsClosedView = rootView
				.findViewById(R.id.countdown_calls_closed_view);
		callsClosedTextView = (TextView) rootView
				.findViewById(R.id.countdown_calls_closed_text_view);
		callsClosedMatchInPlayTextView = (TextView) rootView
				.findViewById(R.id.countdown_calls_closed_match_in_play_text_view);

		preQuestionView = rootView
				.findViewById(R.id.countdown_calls_pre_questions_view);
		callsGetReadyTextView = (TextView) rootView
				.findViewById(R.id.countdown_calls_get_ready_text_view);
		callsMakeYourCallTextView = (TextView) rootView
				.findViewById(R.id.countdown_calls_make_your_call_text_view);

		Typeface boldTypeface = Style.futuraBoldTypeface(getActivity());
		Typeface normalTypeface = Style.futuraTypeface(getActivity());
		TextView vsTextView = (TextView) rootView
				.findViewById(R.id.countdown_vs_text_view);
		vsTextView.setTypeface(normalTypeface);
		homeTeamTextView.setTypeface(boldTypeface);
		awayTeamTextView.setTypeface(boldTypeface);
		updateCallButton.setTypeface(boldTypeface);
		callsClosedTextView.setTypeface(boldTypeface);
		callsClosedMatchInPlayTextView.setTypeface(boldTypeface);
		callsGetReadyTextView.setTypeface(boldTypeface);
		callsMakeYourCallTextView.setTypeface(boldTypeface);
		leaderboardButton.setTypeface(boldTypeface);
		lastRoundButton.setTypeface(boldTypeface);

		// The first load shows a spinner. onResume also calls reloadGames(false) after this, and
		// that call does nothing if this request is still pending.
		reloadGames(true);
		
		((HawksApplication)getActivity().getApplication()).trackScreenName("Home");
		return rootView;
	}

	/**
	 * Opens the previous round's answers; its button is enabled only when onSuccess finds a
	 * finished round in the list.
	 */
	private void loadAnswers() {
		homeActivity.showHomeButton();
		ResultsAnswersFragment fragment = new ResultsAnswersFragment();
		fragment.homeActivity = homeActivity;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.animator.fade_in,
				android.R.animator.fade_out);
		ft.replace(R.id.container, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		// New child fragments are created on every resume. configureWithGame reaches them through
		// these fields once the games load, and the banner fragment applies a game it receives
		// before its view exists when it resumes.
		loadBannerAndTimerFragments();
		// This starts only if a game was loaded earlier; otherwise configureWithGame starts the
		// timer after the fetch.
		startTimer();
		reloadGames(false);
	}

	/**
	 * replace drops the children added on the previous resume, so the fields point at the
	 * instances now in the containers. commit runs later, so their views may not exist yet when
	 * configureWithGame next runs.
	 */
	private void loadBannerAndTimerFragments() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		bannerFragment = new CountdownBannerFragment();
		ft.replace(R.id.countdown_banner_container, bannerFragment);

		countdownTimerFragment = new CountdownTimerFragment();
		ft.replace(R.id.countdown_timer_container, countdownTimerFragment);

		ft.commit();
	}

	private void reloadGames(Boolean showLoadingSpinner) {
		if (!reloadingGames) {
			if (showLoadingSpinner) {
				showSpinner("Loading games..");
			}
			reloadingGames = true;
			// The result comes back through onSuccess or onFailure, and both of them clear
			// reloadingGames.
			Connect.getInstance().getGames(true, this);
		}
	}

	public void showQuestions() {
		homeActivity.showHomeButton();
		QuestionsFragment fragment = new QuestionsFragment();
		fragment.homeActivity = homeActivity;
		// The questions screen gets the current game; the button that calls this is visible only
		// in the Open state.
		fragment.game = game;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.animator.fade_in,
				android.R.animator.fade_out);
		ft.replace(R.id.container, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	public void showLeaderboard() {
		homeActivity.showHomeButton();
		LeaderboardFragment fragment = new LeaderboardFragment();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.animator.fade_in,
				android.R.animator.fade_out);
		ft.replace(R.id.container, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	@SuppressLint("SimpleDateFormat")
	private void configureWithGame() {
		// The child fragments get the game, even when it is null, before any view here is changed.
		if (countdownTimerFragment != null) {
			countdownTimerFragment.configureWithGame(game);
		}
		if (bannerFragment != null) {
			bannerFragment.configureWithGame(game);
		}

		// All three panels are hidden first, so the state branches below show at most one of them;
		// the no-game view reuses the pre-question panel.
		updateCallButton.setVisibility(View.GONE);
		callsClosedView.setVisibility(View.GONE);
		preQuestionView.setVisibility(View.GONE);

		if (game != null) {
			homeTeamTextView.setText(game.homeTeam.toUpperCase(Locale
					.getDefault()));
			awayTeamTextView.setText(game.awayTeam.toUpperCase(Locale
					.getDefault()));

			SimpleDateFormat matchDayFormat = new SimpleDateFormat("E dd MMM");
			// In an English locale, a 7:30pm start gives the time part "7.30PM", which follows the
			// date and location.
			SimpleDateFormat matchTimeFormat = new SimpleDateFormat("h.mma");
			String matchDateText = matchDayFormat.format(game.matchStartDateTime) + ", "
					+ game.location + ", "
					+ matchTimeFormat.format(game.matchStartDateTime);
			matchDateTextView.setText(matchDateText);

			// Omit the minutes when the questions open on the hour
			SimpleDateFormat questionsStartFormat;
			// Minutes are read in the default time zone. For example, 7:00pm on a Saturday gives
			// "MAKE YOUR CALL, SAT 7PM", and 7:15pm gives "SAT 7:15PM".
			Integer minutes = game.questionsStartDateTime.getMinutes();
			if (minutes == 0) {
				questionsStartFormat = new SimpleDateFormat("E ha");
			} else {
				questionsStartFormat = new SimpleDateFormat("E h:mma");
			}

			String makeYourCallText = "Make your call, "
					+ questionsStartFormat.format(game.questionsStartDateTime);
			callsMakeYourCallTextView.setText(makeYourCallText.toUpperCase(Locale
					.getDefault()));

			if (game.state() == Game.State.Open) {
				updateCallButton.setVisibility(View.VISIBLE);
				// The label depends on whether this user has already answered.
				updateCallButton.setText(game.hasBeenAnswered() ? "Update your call"
						: "Make your call");
			} else if (game.state() == Game.State.Closed) {
				callsClosedView.setVisibility(View.VISIBLE);
			} else if (game.state() == Game.State.ResultsAvailable) {
				callsClosedView.setVisibility(View.VISIBLE);
				// ResultsActivity opens once per game, when a user is signed in; configuring
				// again in that state, as on each resume, leaves the user here.
				if (!game.gameId.equals(resultsShownGameId)) {
					// resultsShownGameId starts as null, so the first game to reach this state
					// always passes. The id is recorded even when showResults opens nothing
					// because no user is signed in.
					resultsShownGameId = game.gameId;
					showResults();
				}
			} else if (game.state() == Game.State.PreQuestions) {
				preQuestionView.setVisibility(View.VISIBLE);
			} else {
				// Any other state, such as RoundFinished, falls back to the no-game view, which
				// overwrites the team and date texts set just above.
				showNoGameView();
			}
		}
		// If no game is around then display no games screen
		else {
			showNoGameView();
		}
		// Restarting records the current state in oldGameState, so the tick that led here does not
		// fire again for the same change. With no game, the timer is only stopped and none runs.
		startTimer();
	}

	private void showNoGameView() {
		preQuestionView.setVisibility(View.VISIBLE);
		homeTeamTextView.setText("Falcons");
		awayTeamTextView.setText("TBA");
		matchDateTextView.setText("");
		callsMakeYourCallTextView.setText("Make your call next season");
	}

	/**
	 * The first tick runs at once and then one runs every second on the Timer's own thread;
	 * timerMethod hands each tick to the UI thread.
	 */
	public void startTimer() {
		stopTimer();
		if (game != null) {
			oldGameState = game.state();

			// set a new Timer
			timer = new Timer();

			// schedule the timer to run immediately, then every 1000ms
			timer.schedule(new TimerTask() {
				public void run() {
					timerMethod();
				}
			}, 0, 1000);
		}
	}

	/**
	 * A cancelled Timer cannot be scheduled again, so startTimer always builds a new one.
	 */
	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void timerMethod() {
		if (getActivity() != null) {
			// Timer callbacks run off the UI thread, so the check is posted to the UI thread; when
			// the fragment is detached, the tick is dropped.
			getActivity().runOnUiThread(Timer_Tick);
		}
	}

	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			// An unchanged state makes the tick do nothing; a changed state rebuilds the whole
			// screen, and configureWithGame restarts the timer.
			if (game.state() != oldGameState) { // e.g. pre-questions to open;
												// the view needs reconfiguring
				configureWithGame();
			}
		}
	};

	private void showResults() {
		// Nothing opens without a signed-in user; the activity starts for a result with request
		// code 0.
		if (Connect.getInstance().getAccountStore().getUser() != null) {
			Intent intent = new Intent(getActivity(), ResultsActivity.class);

			startActivityForResult(intent, 0);
		}
	}

	@Override
	public void onSuccess(Object games) {

		// The flag and the spinner are reset before the detach check, so a later resume can load
		// again even if this response is dropped.
		reloadingGames = false;
		hideSpinner();
		// A response that arrives after the fragment left its activity is dropped, so no timer starts.
		if (getActivity() == null) { return; }
		// game and the last-round button are reset before the scan, so a null or empty list leaves
		// no game and a disabled button, and configureWithGame shows the no-game view.
		game = null;
		lastRoundEnabled(false);
		if(games != null){
	        // Process games response and display games
	        ArrayList<Game> gameList = (ArrayList<Game>) games;
	        // Store the first game whose round isn't finished
	        for (Game avaliableGame : gameList) {
	        	Log.d("Jordan", "Game round: "+avaliableGame.state());
	        	// List order decides the game. For example, [RoundFinished, Open, PreQuestions]
	        	// picks the Open game, and the second loop enables the last-round button.
	        	if(avaliableGame.state() != Game.State.RoundFinished) {
		        	game = avaliableGame;
	        		break;
	        	}
	        }
	        for (Game avaliableGame : gameList) {
	        	if(avaliableGame.state() == Game.State.RoundFinished){
	        		lastRoundEnabled(true);
	        		break;
	        	}
	        } 

		}
		configureWithGame();
	}

	private void lastRoundEnabled(boolean enabled) {
		// Enabled means white text and disabled means grey; the update is skipped when detached
		// because getResources needs an attached activity.
		if(getActivity() != null){
	        if(enabled){
	        	lastRoundButton.setEnabled(enabled);
	        	lastRoundButton.setTextColor(getResources().getColor(R.color.white));
	        }else{
	        	lastRoundButton.setEnabled(enabled);
	        	lastRoundButton.setTextColor(909091);
	        	lastRoundButton.setTextColor(getResources().getColor(R.color.button_text_grey));
	        } 
		}
		
	}

	@Override
	public void onFailure(Throwable error, String errorMessage) {
		// This is the same reset as in onSuccess; the flag is cleared first so that Retry can
		// start a new request.
		reloadingGames = false;
		hideSpinner();
		if (getActivity() == null) { return; }

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());
		alertDialogBuilder
				.setMessage(getString(R.string.couldnt_load_games) + " "
						+ errorMessage)
				.setCancelable(false)
				.setPositiveButton("Retry",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Retry shows the spinner again and sends the request again
								// through the reloadingGames check.
								reloadGames(true);
							}
						})
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
