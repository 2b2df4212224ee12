/*
 * Lets the user answer a game's questions and submit them. onCreateView builds the views, embeds a
 * countdown fragment and fetches the user's saved answers. configureWithGame then fills the labels
 * and list and starts a one-second timer whose tick closes the screen once the game is no longer
 * open. The list adapter writes answers into the game's questions and calls didUpdateAnswer, which
 * enables the Call It button only when every question has an answer; a successful submit also
 * closes the screen.
 */
package com.dorrebex.hawthorncallit.ui;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrebex.hawthorncallit.HawksApplication;
import com.dorrebex.hawthorncallit.R;
import com.dorrebex.hawthorncallit.model.Game;
import com.dorrebex.hawthorncallit.model.Question;
import com.dorrebex.hawthorncallit.network.CICallback;
import com.dorrebex.hawthorncallit.network.Connect;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class QuestionsFragment extends BaseFragment implements View.OnClickListener, CICallback, QuestionsFragmentListAdapter.QuestionsFragmentListAdapterCallbacks {

	private TextView matchTimeTextView;
    private TextView homeTeamTextView;
    private TextView vsTextView;
    private TextView awayTeamTextView;
    private ListView listView;
    private Button callItButton;
    
    private CountdownTimerFragment countdownTimerFragment;
    private Timer timer;
    
    /**
     * Must be set by whoever opens this fragment before its view is created, since loadGameAnswers
     * sends it to the server and falls back to it on failure.
     */
    public Game game;
    
    private Game.State oldGameState;
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_questions, container, false);
        
        TextView headerTextView = (TextView) rootView.findViewById(R.id.questions_header_text_view);
        
        this.homeTeamTextView = (TextView) rootView.findViewById(R.id.questions_home_team_text_view);
        this.vsTextView = (TextView) rootView.findViewById(R.id.questions_vs_text_view);
        this.awayTeamTextView = (TextView) rootView.findViewById(R.id.questions_away_team_text_view);
        
        this.matchTimeTextView = (TextView) rootView.findViewById(R.id.questions_match_date);
        
        Typeface boldTypeface = Style.futuraBoldTypeface(getActivity());
        Typeface normalTypeface = Style.futuraTypeface(getActivity());
        
        headerTextView.setTypeface(boldTypeface);
        this.homeTeamTextView.setTypeface(boldTypeface);
        this.vsTextView.setTypeface(normalTypeface);
        this.awayTeamTextView.setTypeface(boldTypeface);
        
        // Kept in a field so configureWithGame can pass each new game to the countdown.
        this.countdownTimerFragment = new CountdownTimerFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.questions_timer_container, countdownTimerFragment);
        ft.commit();
        
        this.listView = (ListView)rootView.findViewById(R.id.questions_list_view);
    	
        callItButton = (Button) rootView.findViewById(R.id.questions_call_it_button);
        callItButton.setOnClickListener(this);
        callItButton.setTypeface(boldTypeface);
        
        this.loadGameAnswers();
        
        HawksApplication app = (HawksApplication)getActivity().getApplication();
        app.trackScreenName("Questions");
        
        return rootView;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if (timer != null) {
    		timer.cancel();
    		timer = null;
    	}
    }
    
    /**
     * On success the returned game, carrying the user's saved answers, replaces the field through
     * configureWithGame; on failure the game already held is shown, so the questions still appear
     * without saved answers.
     */
    public void loadGameAnswers() {
    	this.showSpinner("Loading...");
    	
    	Connect connect = Connect.getInstance();
    	connect.getUserAnswersForGame(this.game, new CICallback() {
			
			@Override
			public void onSuccess(Object object) {
				hideSpinner();
				Game newGame = (Game)object;
				configureWithGame(newGame);
			}
			
			@Override
			public void onFailure(Throwable t, String message) {
				hideSpinner();
				configureWithGame(game);
			}
		});
    }
    
    @SuppressLint("SimpleDateFormat") public void configureWithGame(Game game) {
    	// A null game leaves the screen as it was, the spinner included; a screen the user has
    	// left is not configured, so no timer starts after onDestroy.
    	if (game == null || getActivity() == null) { return; }
    	
    	this.hideSpinner();
    	this.game = game;
    	
    	this.countdownTimerFragment.configureWithGame(game);
    	
    	// Each call cancels the previous timer and schedules a new one.
    	this.setupTimer();
    	
    	this.homeTeamTextView.setText(game.homeTeam.toUpperCase(Locale.getDefault()));
    	this.awayTeamTextView.setText(game.awayTeam.toUpperCase(Locale.getDefault()));
    	
    	SimpleDateFormat matchTimeFormat = new SimpleDateFormat("E dd MMMM");
    	// Example: 19:40 formats as "7.40PM".
    	SimpleDateFormat matchDateTimeFormat = new SimpleDateFormat("h.mma");
    	String matchDateTimeLabelText = matchTimeFormat.format(game.matchStartDateTime) + ", " + game.location + ", " + matchDateTimeFormat.format(game.matchStartDateTime);
    	this.matchTimeTextView.setText(matchDateTimeLabelText);
    	
    	// A new adapter is made for each configuration and given this fragment as its callback
    	// target, so answer changes reach didUpdateAnswer.
    	QuestionsFragmentListAdapter adapter = new QuestionsFragmentListAdapter(getActivity(), game.questions, this);
        listView.setAdapter(adapter);
        setListViewHeightBasedOnChildren(listView);
        
        updateCallItButton();
    }
    
    /**
     * Scans every question; an empty question list leaves the flag true, so the button is enabled
     * with nothing to answer.
     */
    private void updateCallItButton() {
    	Boolean allQuestionsAnswered = true;
    	for (Question question : game.questions) {
    		if (question.userAnswerValue() == null) {
    			allQuestionsAnswered = false;
    		}
    	}
    	callItButton.setEnabled(allQuestionsAnswered);
    }
    
    /**
     * The Timer runs its task on its own background thread, first at once and then every 1000 ms;
     * with no game nothing is scheduled.
     */
    public void setupTimer() {
    	if (this.game == null) { return; }
    	if (timer != null) { timer.cancel(); }
    	
    	timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerMethod();
            }
        }, 0, 1000);
    }
    
    /**
     * Runs on the timer thread, so the tick is posted to the UI thread, where the fragment manager
     * may be used; once the fragment is detached from its activity the tick is dropped.
     */
    private void timerMethod() {
    	if (getActivity() == null) { return; }
        getActivity().runOnUiThread(Timer_Tick);
    }
    
    private Runnable Timer_Tick = new Runnable() {
        public void run() {
        	if (game.state() != oldGameState) {
        		// Once the game leaves the open state, the screen is popped off the back stack and
        		// the timer is stopped; clearing the field also tells onSuccess that the screen is
        		// already gone.
        		if (game.state() != Game.State.Open) {
	            	getFragmentManager().popBackStack();
	            	timer.cancel();
	            	timer = null;
        		}
        	}
        }
    };

	/**
	 * A game already answered is tracked as an update and any other game as a new submission; the
	 * result comes back to this fragment's onSuccess or onFailure.
	 */
	@Override
	public void onClick(View view) {
		this.showSpinner();
		
		HawksApplication app = (HawksApplication)getActivity().getApplication();
		if (this.game.hasBeenAnswered()) {
			app.trackUserInterfaceAction("submit", "update");
		} else {
			app.trackUserInterfaceAction("submit", "new");
		}
		app.trackUserInterfaceAction("login", "facebook");
		
		Connect.getInstance().submitAnswersForGame(game, this);
	}

	@Override
	public void onSuccess(Object object) {
		// Marking the game answered makes the next submit count as an update.
		this.game.markAsAnswered();
		Connect.getInstance().refreshAlarmsForGames();
		this.hideSpinner();
		// No timer means the screen has already closed: the tick saw the game leave the open
		// state, or the user left and onDestroy ran.
		if (this.timer == null) { return; }
		this.timer.cancel();
		this.timer = null;
		getFragmentManager().popBackStack();
	}

	@Override
	public void onFailure(Throwable t, String message) {
		// getString needs an attached fragment, so a failure that arrives after the user left is
		// ignored; the server's message is appended to the local text.
		if (getActivity() == null) { return; }
		this.showMessage(this.getString(R.string.couldnt_submit_your_answer) + " " + message);
	}

	@Override
	public void didUpdateAnswer() {
		this.updateCallItButton();	
	}
}
