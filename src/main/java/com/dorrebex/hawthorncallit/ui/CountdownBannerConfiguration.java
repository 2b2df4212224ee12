/*
 * Fills the two banner slots for a game according to its state. Both slots are reset first, with
 * listeners cleared and arrows hidden. One branch then sets the texts and attaches a listener that
 * opens a web page and records a tracking action. bannerShouldRotate groups the states the same
 * way, so a caller knows whether alternating between the two slots makes sense.
 */
package com.dorrebex.hawthorncallit.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrebex.hawthorncallit.HawksApplication;
import com.dorrebex.hawthorncallit.R;
import com.dorrebex.hawthorncallit.model.Game;

public class CountdownBannerConfiguration {

	public static void configureBanner(final Activity activity, ViewGroup bannerOne, ViewGroup bannerTwo, final Game game) {

		TextView textViewOne = (TextView) bannerOne.findViewById(R.id.fragment_countdown_banner_text_view);
		TextView textViewTwo = (TextView) bannerTwo.findViewById(R.id.fragment_countdown_banner_text_view);
		ImageView arrowOne = (ImageView) bannerOne.findViewById(R.id.fragment_countdown_banner_arrow);
		ImageView arrowTwo = (ImageView) bannerTwo.findViewById(R.id.fragment_countdown_banner_arrow);

		// The same views are configured again on each state change, so listeners and arrows from
		// an earlier state are cleared before the branch below sets only the ones it needs.
		bannerOne.setOnClickListener(null);
		bannerTwo.setOnClickListener(null);
		textViewOne.setOnClickListener(null);
		textViewTwo.setOnClickListener(null);

		arrowOne.setVisibility(View.GONE);
		arrowTwo.setVisibility(View.GONE);

		Game.State state = game.state();
		// Before and during the question window the second slot links to the game's externalLink,
		// which is read when the tap happens, not when the listener is made.
		if (state == Game.State.PreQuestions || state == Game.State.Open) {
			// Top Display: "THE COUNTDOWN IS ON"
			// Bottom Display: "BUY TICKETS", on click to the game's external link

			textViewOne.setText("THE COUNTDOWN IS ON");
			textViewTwo.setText("BUY TICKETS");
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = game.externalLink;
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					activity.startActivity(i);
					((HawksApplication)activity.getApplication()).trackUserInterfaceAction("banner", "buytickets");
				}
			};
			// The listener is set on both the container and its text view, so a tap on the text is
			// handled as well as a tap on the rest of the slot.
			bannerTwo.setOnClickListener(listener);
			textViewTwo.setOnClickListener(listener);
			arrowTwo.setVisibility(View.VISIBLE);
		} else if (state == Game.State.Closed || state == Game.State.ResultsAvailable) {
			// Top Display: "MATCH IN PLAY"
			// Bottom Display: "FOLLOW THE MATCH LIVE", on click to the live page
			textViewOne.setText("MATCH IN PLAY");
			textViewTwo.setText("FOLLOW THE MATCH LIVE");
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = "http://club.example/live";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					activity.startActivity(i);
					((HawksApplication)activity.getApplication()).trackUserInterfaceAction("banner", "watchlive");
				}
			};
			bannerTwo.setOnClickListener(listener);
			textViewTwo.setOnClickListener(listener);
			arrowTwo.setVisibility(View.VISIBLE);
		} else {
			// Top Display: club website
			textViewOne.setText("CLUB.EXAMPLE");
			// Every other state, RoundFinished included, fills only the first slot and leaves the
			// second slot's text as it was; bannerShouldRotate returns false for these states.
			arrowOne.setVisibility(View.VISIBLE);

			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = "http://club.example";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					activity.startActivity(i);
					((HawksApplication)activity.getApplication()).trackUserInterfaceAction("banner", "website");
				}
			};

			bannerOne.setOnClickListener(listener);
			textViewOne.setOnClickListener(listener);
		}
	}

	/**
	 * Matches the branches of configureBanner: it is true for the four states that fill both slots
	 * and false otherwise, so the banner only alternates when the second slot has content.
	 */
	public static Boolean bannerShouldRotate(Game game) {
		Game.State state = game.state();
		if (state == Game.State.PreQuestions || state == Game.State.Open) {
			return true;
		} else if (state == Game.State.Closed || state == Game.State.ResultsAvailable) {
			return true;
		} else {
			return false;
		}
	}
}
