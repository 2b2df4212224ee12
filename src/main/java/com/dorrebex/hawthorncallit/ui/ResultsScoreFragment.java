/*
 * Plays a timed results sequence for a finished game. After startSequence stores the game, each
 * step runs its animation and then fires a completion callback that starts the next step. The
 * steps go from the sliding header, through the correct-count labels bursting away one by one up
 * to the player's count, to the goal banner, the points image and a margin score that counts up.
 * The game, the views bound in onCreateView, the media player and the timer are shared by every
 * step, so onCreateView must run before startSequence. A share button builds a message from the
 * same correct-answer count and opens a chooser.
 */
package com.dorrebex.hawthorncallit.ui;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrebex.hawthorncallit.R;
import com.dorrebex.hawthorncallit.model.Game;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ResultsScoreFragment extends BaseFragment {
	
	/**
	 * Set by startSequence and read by the steps that pick labels, images, sounds and the margin
	 * target, and by the share button, so it must be set before either runs.
	 */
	private Game game;

	private TextView youCalledTextView;
	private TextView zeroCorrectTextView;
	private TextView oneCorrectTextView;
	private TextView twoCorrectTextView;
	private TextView threeCorrectTextView;
	private TextView goalTextView;
	private ImageView pointsImageView;
	private TextView marginTextView;
	private Button tellYourFriendsButton;
	/**
	 * Non-null only while the margin count-up runs; stopMarginTimer cancels and clears it.
	 */
	private Timer marginTimer;
	/**
	 * Last margin value shown; each tick raises it by one until it passes the game's margin score.
	 */
	private Integer currentMarginNumber = 0;
	/**
	 * Holds at most one sound; each new sound releases the previous player first.
	 */
	private MediaPlayer mediaPlayer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_results_score, container, false);
		youCalledTextView = (TextView) rootView.findViewById(R.id.fragment_results_you_called_text_view);
		zeroCorrectTextView = (TextView) rootView.findViewById(R.id.fragment_results_zero_correct_text_view);
		oneCorrectTextView = (TextView) rootView.findViewById(R.id.fragment_results_one_correct_text_view);
		twoCorrectTextView = (TextView) rootView.findViewById(R.id.fragment_results_two_correct_text_view);
		threeCorrectTextView = (TextView) rootView.findViewById(R.id.fragment_results_three_correct_text_view);
		goalTextView = (TextView) rootView.findViewById(R.id.fragment_results_goal_text_view);
		pointsImageView = (ImageView) rootView.findViewById(R.id.fragment_results_goal_image_view);
		marginTextView = (TextView) rootView.findViewById(R.id.fragment_results_margin_score_text_view);
		
		Typeface boldTypeface = Style.futuraBoldTypeface(getActivity());
		youCalledTextView.setTypeface(boldTypeface);
		zeroCorrectTextView.setTypeface(boldTypeface);
		oneCorrectTextView.setTypeface(boldTypeface);
		twoCorrectTextView.setTypeface(boldTypeface);
		threeCorrectTextView.setTypeface(boldTypeface);
		goalTextView.setTypeface(boldTypeface);
		marginTextView.setTypeface(boldTypeface);
		
		tellYourFriendsButton = (Button) rootView.findViewById(R.id.fragment_results_tell_your_freinds_button);
		tellYourFriendsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tellYourFriends();
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cancelling the timer here stops ticks from arriving after the fragment is gone, and the
		// sound player is released. Any animations already in progress are not cancelled.
		stopMarginTimer();
		releaseMediaPlayer();
	}
	
	/**
	 * Entry point of the sequence: it stores the game and starts the first step. Each later step
	 * is started only by the one before it, so nothing further is scheduled at this point.
	 */
	public void startSequence(Game game) {
		this.game = game;
		slideInYouCalled();
	}
	
	
	
	/**
	 * Each no-argument step fixes the chain's order: it wraps the next step in a completion and
	 * passes it to the overload that runs the animation.
	 */
	private void slideInYouCalled() {
		slideInYouCalled(new AnimationCompletion() {
			@Override
			public void onAnimationCompletion() {
				fadeInZeroCorrect();
			}
		});
	}
	
	private void slideInYouCalled(final AnimationCompletion completion) {
		// Reads the screen width so the header can start fully off screen to the left.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		youCalledTextView.setAlpha(1);
		
		// Overshoots its rest spot, then settles. On a 1080-pixel-wide screen it slides from -1080
		// to 108 (integer division) in 400 ms, then from 108 back to 0 in 50 ms.
		ObjectAnimator transferXIn = ObjectAnimator.ofFloat(youCalledTextView, "x", -size.x, size.x / 10);
		transferXIn.setDuration(400);
		
		ObjectAnimator transferXOut = ObjectAnimator.ofFloat(youCalledTextView, "x", size.x / 10, 0f);
		transferXOut.setDuration(50);
		
		// The completion is attached to the second animator only, so the next step waits for the
		// settle-back to finish.
		transferXOut.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) { }
			@Override
			public void onAnimationRepeat(Animator animation) { }
			@Override
			public void onAnimationEnd(Animator animation) {
				completion.onAnimationCompletion();
			}
			@Override
			public void onAnimationCancel(Animator animation) { }
		});
		
		AnimatorSet animatorSet = new AnimatorSet();
		// before() makes the set run the two moves one after the other rather than together.
		animatorSet.play(transferXIn).before(transferXOut);
		animatorSet.start();
	}
	
	private void fadeInZeroCorrect() {
		fadeInZeroCorrect(new AnimationCompletion() {
			@Override
			public void onAnimationCompletion() {
				animateCorrectTextViews();
			}
		});
	}
	
	private void fadeInZeroCorrect(final AnimationCompletion completion) {
		// Fades the zero label in after a 200 ms pause; the next step begins only once it is fully
		// shown.
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(zeroCorrectTextView, "alpha", 0f, 1f);
		fadeIn.setDuration(400);
		fadeIn.setStartDelay(200);
		fadeIn.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) { }
			@Override
			public void onAnimationRepeat(Animator animation) { }
			@Override
			public void onAnimationEnd(Animator animation) {
				completion.onAnimationCompletion();
			}
			@Override
			public void onAnimationCancel(Animator animation) { }
		});
		fadeIn.start();
	}
	
	private void animateCorrectTextViews() {
		animateCorrectTextViews(new AnimationCompletion() {
			@Override
			public void onAnimationCompletion() {
				animateGoalBanner();
			}
		});
	}
	
	private void animateCorrectTextViews(final AnimationCompletion completion) {
		ArrayList<TextView> allTextViews = new ArrayList<TextView>();
		allTextViews.add(zeroCorrectTextView);
		allTextViews.add(oneCorrectTextView);
		allTextViews.add(twoCorrectTextView);
		allTextViews.add(threeCorrectTextView);
		// Keeps the labels from zero up to the correct count. With 2 correct, subList(0, 3) holds
		// the zero, one and two labels; with 0 correct it holds only the zero label, which ends
		// the bursts at once. The sub-list is a view over the list built here, so removals in
		// explodeTextViews change only this local list.
		List<TextView> relevantTextViews = allTextViews.subList(0, game.numberOfCorrectAnswers() + 1);
		
		explodeTextViews(relevantTextViews, new AnimationCompletion() {
			@Override
			public void onAnimationCompletion() {
				// The kick sound plays once the last label is reached, before the goal banner
				// step.
				playKickSound();
				completion.onAnimationCompletion();
			}
		});
	}
	
	// Explodes the text views one after another, revealing the next each time, until only the last one is left.
	private void explodeTextViews(final List<TextView> textViews, final AnimationCompletion completion) {
		// The sequence stops here once the user has left the screen, as the steps after it need
		// the activity.
		if (getActivity() == null) { return; }
		// Base case: the remaining label shows the player's count, so it is made visible and the
		// chain goes on.
		if (textViews.size() == 1) {
			if (completion != null) {
				TextView lastTextView = textViews.get(0);
				lastTextView.setVisibility(View.VISIBLE);
				completion.onAnimationCompletion();
			}
		}
		else {
			// Takes the head off the list so each recursive call sees one fewer label, and the new
			// head is revealed as the old one bursts. With 2 correct, zero bursts and shows one;
			// 500 ms later one bursts and shows two; 500 ms after that the base case is reached.
			TextView textViewToExplode = textViews.get(0);
			textViews.remove(0);
			TextView textViewToFadeIn = textViews.size() == 0 ? null : textViews.get(0);
			scaleAndFadeTextView(textViewToExplode, textViewToFadeIn, new AnimationCompletion() {
				@Override
				public void onAnimationCompletion() {
					// The Handler is made on the thread running this callback, so the next burst
					// is posted back to that same looper after the pause.
					Handler handler = new Handler();
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							explodeTextViews(textViews, completion);
						}
					};
					handler.postDelayed(runnable, 500);
				}
			});
		}
	}
	
	/**
	 * Grows the label to 2.5 times its size while fading it out, all three changes over 200 ms.
	 * The next label is made visible as the burst starts, so the two overlap.
	 */
	private void scaleAndFadeTextView(final TextView textViewToExplode, final TextView textViewToFadeIn, final AnimationCompletion completion) {
		Float explodeScale = 2.5f;
		Long explodeDuration = 200L;
		
		// Single-value ofFloat animates from the view's current scale to the target.
		ObjectAnimator scaleInX = ObjectAnimator.ofFloat(textViewToExplode, "scaleX", explodeScale);
		scaleInX.setDuration(explodeDuration);
		ObjectAnimator scaleInY = ObjectAnimator.ofFloat(textViewToExplode, "scaleY", explodeScale);
		scaleInY.setDuration(explodeDuration);
		ObjectAnimator scaleOutAlpha = ObjectAnimator.ofFloat(textViewToExplode, "alpha", 0f);
		scaleOutAlpha.setDuration(explodeDuration);
		
		AnimatorSet scaleSet = new AnimatorSet();
		scaleSet.playTogether(scaleInX, scaleInY, scaleOutAlpha);
		scaleSet.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (textViewToFadeIn != null) {
					textViewToFadeIn.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onAnimationRepeat(Animator animation) { }
			@Override
			public void onAnimationEnd(Animator animation) {
				if (completion != null) {
					completion.onAnimationCompletion();
				}
			}
			@Override
			public void onAnimationCancel(Animator animation) { }
		});
		scaleSet.start();
	}
	
	private void animateGoalBanner() {
		animateGoalBanner(new AnimationCompletion() {
			@Override
			public void onAnimationCompletion() {
				animatePointsBanner();
			}
		});
	}
	
	private void animateGoalBanner(final AnimationCompletion completion) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		// The label text follows the correct count: 1, 2 and 3 each pick their own string, and 0
		// or any other value falls to the default.
		Integer numberOfPoints = game.numberOfCorrectAnswers();
		switch (numberOfPoints) {
			case 1:	goalTextView.setText(getResources().getString(R.string.nice));					break;
			case 2: goalTextView.setText(getResources().getString(R.string.great_call));			break;
			case 3: goalTextView.setText(getResources().getString(R.string.goal_x_two));			break;
			default: goalTextView.setText(getResources().getString(R.string.bad_luck));		 break;
		}
		
		// A zero-duration alpha change shows the banner at once while it slides in from the left
		// edge over 400 ms.
		ObjectAnimator showAnimation = ObjectAnimator.ofFloat(goalTextView, "alpha", 1f);
		showAnimation.setDuration(0);
		
		ObjectAnimator slideInAnimation = ObjectAnimator.ofFloat(goalTextView, "x", -size.x, 0f);
		slideInAnimation.setDuration(400);
		
		// The one-, two- and three-correct labels fade out as the banner arrives; the zero label
		// is not among them.
		ObjectAnimator hideOneCorrectAnimation = ObjectAnimator.ofFloat(oneCorrectTextView, "alpha", 0f);
		ObjectAnimator hideTwoCorrectAnimation = ObjectAnimator.ofFloat(twoCorrectTextView, "alpha", 0f);
		ObjectAnimator hideThreeCorrectAnimation = ObjectAnimator.ofFloat(threeCorrectTextView, "alpha", 0f);
		
		AnimatorSet animatorSet = new AnimatorSet();
		// The 500 ms start delay leaves a pause after the kick sound before the banner moves.
		animatorSet.setStartDelay(500);
		animatorSet.playTogether(showAnimation, slideInAnimation, hideOneCorrectAnimation, hideTwoCorrectAnimation, hideThreeCorrectAnimation);
		animatorSet.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) { }
			@Override
			public void onAnimationRepeat(Animator animation) { }
			@Override
			public void onAnimationEnd(Animator animation) {
				// Stops the sequence once the user has left the screen, like explodeTextViews.
				if (getActivity() == null) { return; }
				// playCheerSound decides by correct count whether to cheer; then the points step
				// starts.
				playCheerSound();
				completion.onAnimationCompletion();
			}
			@Override
			public void onAnimationCancel(Animator animation) { }
		});
		animatorSet.start();
	}
	
	private void animatePointsBanner() {
		animatePointsBanner(new AnimationCompletion() {
			@Override
			public void onAnimationCompletion() {
				animateMarginScore();
			}
		});
	}
	
	private void animatePointsBanner(final AnimationCompletion completion) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		// Uses the same cases as the goal banner: three correct shows the six-point image, and 0
		// or any unlisted count shows zero points.
		Integer numberOfCorrectAnswers = game.numberOfCorrectAnswers();
		switch (numberOfCorrectAnswers) {
			case 1:	pointsImageView.setImageDrawable(getResources().getDrawable(R.drawable.one_point));			break;
			case 2: pointsImageView.setImageDrawable(getResources().getDrawable(R.drawable.two_points));			break;
			case 3: pointsImageView.setImageDrawable(getResources().getDrawable(R.drawable.six_points));			break;
			default: pointsImageView.setImageDrawable(getResources().getDrawable(R.drawable.zero_points));			break;
		}
		
		ObjectAnimator showAnimation = ObjectAnimator.ofFloat(pointsImageView, "alpha", 1f);
		showAnimation.setDuration(0);
		
		ObjectAnimator slideInAnimation = ObjectAnimator.ofFloat(pointsImageView, "x", -size.x, 0f);
		slideInAnimation.setDuration(400);
		
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setStartDelay(500);
		animatorSet.playTogether(showAnimation, slideInAnimation);
		animatorSet.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) { }
			@Override
			public void onAnimationRepeat(Animator animation) { }
			@Override
			public void onAnimationEnd(Animator animation) {
				completion.onAnimationCompletion();
			}
			@Override
			public void onAnimationCancel(Animator animation) { }
		});
		animatorSet.start();
	}
	
	private void animateMarginScore() {
		// Last step of the chain: it fades the margin label in after a one-second pause, then
		// starts the count-up, and passes no completion on.
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(marginTextView, "alpha", 1f);
		fadeIn.setDuration(500);
		fadeIn.setStartDelay(1000);
		fadeIn.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) { }
			@Override
			public void onAnimationRepeat(Animator animation) { }
			@Override
			public void onAnimationEnd(Animator animation) {
				countUpMarginScore();
			}
			@Override
			public void onAnimationCancel(Animator animation) { }
		});
		fadeIn.start();
	}
	
	private void countUpMarginScore() {
		if (getActivity() != null) {
			// Shows 0 before the first tick, which raises it to 1.
			marginTextView.setText(getResources().getString(R.string.margin_score) + " " + "0");
			marginTimer = new Timer();
			// Ticks start at once and repeat every 45 ms on the timer's own thread, so each tick
			// is forwarded to the UI thread before it touches views.
			marginTimer.schedule(new TimerTask() {
				public void run() {
					timerMethod();
				}
			}, 0, 45);
		}
	}
	
	private void timerMethod() {
		// Hands the tick from the timer thread to the UI thread, because views may be changed only
		// there.
		getActivity().runOnUiThread(Timer_Tick);
	}
	
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			
			currentMarginNumber++;
			// With a margin score of 3, the ticks show 1, 2 and 3, and the fourth tick (4 > 3)
			// stops the timer, so the count-up lasts about score times 45 ms. A score of 0 or less
			// stops it on the first tick.
			if (currentMarginNumber <= game.marginScore()) {
				marginTextView.setText(getResources().getString(R.string.margin_score) + " " + currentMarginNumber);
			}
			else {
				stopMarginTimer();
			}
		}
	};
	
	/**
	 * Clearing the field after cancel makes repeat calls, such as the one in onDestroy, do
	 * nothing.
	 */
	private void stopMarginTimer() {
		if (marginTimer != null) {
			marginTimer.cancel();
			marginTimer = null;
		}
	}
	
	/**
	 * Releases any earlier player first so only one sound holds a player at a time.
	 */
	private void playKickSound() {
		releaseMediaPlayer();
		mediaPlayer = MediaPlayer.create(getActivity(), R.raw.ball_kick);
		mediaPlayer.start();
	}
	
	private void playCheerSound() {
		// Only 2 or more correct answers cheer; otherwise the kick sound's player is left as it
		// is.
		if (game.numberOfCorrectAnswers() >= 2) {
			releaseMediaPlayer();
			mediaPlayer = MediaPlayer.create(getActivity(), R.raw.cheer);
			mediaPlayer.start();
		}
	}
	
	/**
	 * Releasing and then nulling lets this be called any number of times.
	 */
	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	private void tellYourFriends() {
		String shareUrl = "http://www.club.example/callit";
		Integer numberOfCorrectAnswers = game.numberOfCorrectAnswers();
		// Fewer than 3 correct gives a counted message, with "call" singular only for exactly 1 (0
		// and 2 read "calls"); 3 or more gives a fixed goal message. Both end with the share link.
		String sharingText =
				numberOfCorrectAnswers < 3 ?
				"I made " + numberOfCorrectAnswers + " call" + (numberOfCorrectAnswers == 1 ? "" : "s") + " " + getString(R.string.made_a_call) + " " + shareUrl :
				"I made the right call this week and scored a GOAL! What's your call for the next Falcons match? Download the Falcons CALL IT app: " + shareUrl;
		
		// ACTION_SEND with a plain-text type lets the chooser list any app that accepts shared
		// text, with the subject and text passed as extras.
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Falcons CALL IT");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharingText);
		startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
	}
	
	/**
	 * Callback that each step takes and fires once its animation ends; chaining these fixes the
	 * order of the whole sequence.
	 */
	public interface AnimationCompletion {
		public void onAnimationCompletion();
	}
}
