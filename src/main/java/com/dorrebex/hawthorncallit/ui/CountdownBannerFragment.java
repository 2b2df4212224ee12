package com.dorrebex.hawthorncallit.ui;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.dorrebex.hawthorncallit.R;
import com.dorrebex.hawthorncallit.model.Game;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Alternates two banners every 4 seconds while the game's state calls for rotation, reconfiguring
 * when the state changes.
 */
public class CountdownBannerFragment extends Fragment {

	private ViewGroup bannerOne, bannerTwo;
	private TextView  textViewOne, textViewTwo;
	Game game;
	private Timer timer;
	Game.State oldGameState;
	/**
	 * Makes the first tick, which fires immediately, skip the swap so the initial banner stays for
	 * a full period.
	 */
	private Boolean isFirstRun =true;
	/**
	 * Flipped before each animation, so it names the banner that becomes visible when the
	 * animation ends.
	 */
	Boolean showingFirstBanner = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_countdown_banner, container, false);
		
		bannerOne = (ViewGroup)rootView.findViewById(R.id.fragment_countdown_banner_one);
		bannerTwo = (ViewGroup)rootView.findViewById(R.id.fragment_countdown_banner_two);

		textViewOne = (TextView)bannerOne.findViewById(R.id.fragment_countdown_banner_text_view);
		textViewTwo = (TextView)bannerTwo.findViewById(R.id.fragment_countdown_banner_text_view);

		Typeface typeface = Style.futuraBoldTypeface(getActivity());
		textViewOne.setTypeface(typeface);
		textViewTwo.setTypeface(typeface);
		
		return rootView;
	}
	
	@Override
	public void onDestroy(){
	    super.onDestroy();
	    // Timer threads outlive the fragment unless cancelled, so every exit point stops it.
	    stopTimer();
	}

	@Override
	public void onPause(){
	    super.onPause();
	    stopTimer();
	}
	
	@Override
	public void onResume(){
	    super.onResume();
	    // Resetting means the first tick after resuming only checks state instead of swapping at
	    // once.
	    isFirstRun=true;
	    startTimer();
	    if(game != null){
	    	configureWithGame(game);
	    }
	}

	public void configureWithGame(final Game game){
		this.game = game;
		// Stops any running timer before deciding again whether this game rotates; a non-rotating
		// game leaves it stopped.
		stopTimer();
		// textViewOne is null until onCreateView runs, so a game given earlier is only stored and
		// applied in onResume.
		if(game != null && textViewOne != null){
			Activity activity = getActivity();
			CountdownBannerConfiguration.configureBanner(activity, bannerOne, bannerTwo,  game);
			
			if(CountdownBannerConfiguration.bannerShouldRotate(game)){
				startTimer();
			}
		}
	}
		
	private Runnable Timer_Tick = new Runnable() {
	    public void run() {
	    	// A tick queued before the fragment left its activity still runs, so it is skipped here.
	    	if(getActivity() == null) return;
	 
	    	// configureWithGame restarts the timer, which records the new state, so this fires
	    	// once per change. The new banner then stays a full period, as after a resume.
	    	if(game.state() != oldGameState){ // e.g. pre-questions to open; the banner needs reconfiguring
	    		configureWithGame(game);
	    		isFirstRun=true;
	    		return;
	    	}
	    	if(isFirstRun){
	    		isFirstRun=false;
	    	}else{
		    	showingFirstBanner = !showingFirstBanner;
				
		    	Animation outAnimation = AnimationUtils.loadAnimation(getActivity(), R.animator.banner_slide_down);
				outAnimation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) { }

					@Override
					public void onAnimationRepeat(Animation arg0) { }

					@Override
					public void onAnimationEnd(Animation arg0) {
						// Visibility is only switched when the outgoing slide finishes so both
						// banners stay shown during the animation.
						bannerOne.setVisibility(showingFirstBanner ? View.VISIBLE : View.INVISIBLE);
						bannerTwo.setVisibility(!showingFirstBanner ? View.VISIBLE : View.INVISIBLE);
					}
				});
				
				Animation outAndResetAnimation = AnimationUtils.loadAnimation(getActivity(), R.animator.banner_slide_down_and_reset);

				// The banner being hidden runs the listening slide-down, the one being revealed
				// runs the reset variant.
				if(showingFirstBanner){
					bannerOne.startAnimation(outAnimation);
					bannerTwo.startAnimation(outAndResetAnimation);
				}else{
					bannerOne.startAnimation(outAndResetAnimation);
					bannerTwo.startAnimation(outAnimation);
				}
	    	}
	    }
	};

	public void startTimer(){
		stopTimer();
		// Without a game there is nothing to compare states against, so no timer is started.
		if(game != null){
			oldGameState = game.state();
			//set a new Timer
			timer = new Timer(); 

			//schedule the timer to run immediately, then every 4000ms
			timer.schedule(new TimerTask() {
				public void run() {
					timerMethod();
				}
			}, 0, 4000);
		}
	}
	
	public void stopTimer(){
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}
	
	private void timerMethod()
	{
	    if (getActivity() != null){
		    // TimerTask runs on a background thread; views may only be touched on the UI thread.
		    // Skipped when detached to avoid a null activity; Timer_Tick checks again when it runs.
		    getActivity().runOnUiThread(Timer_Tick);
	    }
	}
	
}
