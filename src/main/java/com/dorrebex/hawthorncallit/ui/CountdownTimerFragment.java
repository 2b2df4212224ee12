/*
 * Shows a live countdown of days, hours, minutes and seconds until the current game's match start.
 * A java.util.Timer fires every second on its own thread and passes each tick to the UI thread
 * through the host activity, where Timer_Tick works out the time left and writes four zero-padded
 * fields. configureWithGame swaps in a new game and restarts the timer. With no game, or once the
 * start time has passed, the fields are set to 00. The timer is cancelled when the fragment is
 * destroyed.
 */
package com.dorrebex.hawthorncallit.ui;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrebex.hawthorncallit.R;
import com.dorrebex.hawthorncallit.model.Game;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CountdownTimerFragment extends Fragment {
	public Date startDate;
	public Game game;
	private TextView daysTextView;
	private TextView hoursTextView;
	private TextView minutesTextView;
	private TextView secondsTextView;
	private Timer timer;

	/**
	 * Runs on the UI thread, so it may touch the text views. It reads game without a null check
	 * because setupTimer only starts ticks when game is non-null.
	 */
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			Date now = new Date();
			long millis = game.matchStartDateTime.getTime() - now.getTime();
			
			// A start time that has already passed makes millis negative, so the fields are zeroed
			// instead of showing negative parts.
			if (millis < 0) {
				resetTimerTextViews();
			}
			else {
				// Each unit is the remainder after the larger units are taken out: 93,784,000 ms
				// left gives 1 day, 2 hours, 3 minutes and 4 seconds. Days are not capped, and
				// %02d only pads to at least two digits, so 120 days prints as 120.
				int seconds = (int) ((millis / 1000) % 60);
				int minutes = (int) ((millis / (1000*60)) % 60);
				int hours = (int) ((millis / (1000*60*60)) % 24);
				int days = (int) (millis / (1000*60*60*24));
				daysTextView.setText(String.format("%02d", days));
				hoursTextView.setText(String.format("%02d", hours));
				minutesTextView.setText(String.format("%02d", minutes));
				secondsTextView.setText(String.format("%02d", seconds));
			}
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.countdown_timer_layout,
				container, false);

		Typeface normalTypeface = Style.futuraTypeface(getActivity());
		Typeface boldTypeface = Style.futuraBoldTypeface(getActivity());

		daysTextView = (TextView) rootView
				.findViewById(R.id.countdown_days_textview);
		TextView daysLabelTextView = (TextView) rootView
				.findViewById(R.id.countdown_days_label_textview);

		daysTextView.setTypeface(normalTypeface);
		daysLabelTextView.setTypeface(boldTypeface);

		hoursTextView = (TextView) rootView
				.findViewById(R.id.countdown_hours_textview);
		TextView hoursLabelTextView = (TextView) rootView
				.findViewById(R.id.countdown_hours_label_textview);

		hoursTextView.setTypeface(normalTypeface);
		hoursLabelTextView.setTypeface(boldTypeface);

		minutesTextView = (TextView) rootView
				.findViewById(R.id.countdown_minutes_textview);
		TextView minutesLabelTextView = (TextView) rootView
				.findViewById(R.id.countdown_minutes_label_textview);

		minutesTextView.setTypeface(normalTypeface);
		minutesLabelTextView.setTypeface(boldTypeface);

		secondsTextView = (TextView) rootView
				.findViewById(R.id.countdown_seconds_textview);
		TextView secondsLabelTextView = (TextView) rootView
				.findViewById(R.id.countdown_seconds_label_textview);

		secondsTextView.setTypeface(normalTypeface);
		secondsLabelTextView.setTypeface(boldTypeface);

		setupTimer();
		configureWithGame(game);

		return rootView;
	}

	public void configureWithGame(Game newGame) {
		if (newGame != null) {
			
			// Ticks for the previous game stop before the new game is stored.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}

			game = newGame;
			setupTimer();
		}
	}
	
	public void resetTimerTextViews() {
		// The views exist only after onCreateView, so before that this does nothing. Checking the
		// days view stands for all four, since they are assigned together.
		if (daysTextView != null) {
			daysTextView.setText("00");
			hoursTextView.setText("00");
			minutesTextView.setText("00");
			secondsTextView.setText("00");
		}
	}

	/**
	 * Ticks start at once and repeat every 1000 ms on a background thread. Any earlier timer is
	 * cancelled first.
	 */
	public void setupTimer() {
		if (timer != null) {
			timer.cancel();
		}
		if (game == null) {
			resetTimerTextViews();
		}
		else {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timerMethod();
				}

			}, 0, 1000);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@SuppressWarnings("unused")
	private void timerMethod() {
		// Once the fragment is detached, getActivity is null, so background ticks are dropped
		// instead of posted.
		if (getActivity() != null) {
			this.getActivity().runOnUiThread(Timer_Tick);
		}
	}
}
