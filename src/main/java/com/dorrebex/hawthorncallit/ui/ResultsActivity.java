/*
 * Shows the results of the current game on a two-page pager (a score page and an answers page),
 * with indicator bars, buttons that flip between the pages, and a leaderboard overlay. Data
 * arrives through three chained requests: the current game, then the answers for it, then the
 * user's own answers. Each request replaces the game field with the returned object before
 * starting the next one. Any failure shows a dialog whose Retry restarts the chain. When all three
 * requests succeed, the game is marked viewed and handed to both pages through the pager adapter.
 */
package com.dorrebex.hawthorncallit.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorrebex.hawthorncallit.HawksApplication;
import com.dorrebex.hawthorncallit.R;
import com.dorrebex.hawthorncallit.model.Game;
import com.dorrebex.hawthorncallit.network.CICallback;
import com.dorrebex.hawthorncallit.network.Connect;

import java.util.ArrayList;

public class ResultsActivity extends BaseActivity {

	private ResultSectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private ViewGroup indicatorContainer;
    /**
     * Holds the indicator bars in page order, so index i is lit when page i is selected.
     */
    private ArrayList<View> indicatorViews = new ArrayList<View>();
    private Button leaderboardButton;
    private Button scoreButton;
    private Button answersButton;
    private Game game;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_results);
		
		setTitle("");
		
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
        // Setting only DISPLAY_SHOW_CUSTOM replaces all other display flags, so the bar shows just
        // the custom view.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.results_actionbar);
        
		mSectionsPagerAdapter = new ResultSectionsPagerAdapter(this.getFragmentManager(), this);
        
        mViewPager = (ViewPager) findViewById(R.id.results_pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        
        indicatorContainer = (ViewGroup) findViewById(R.id.results_view_pager_indicator_container);
        
        // Makes one bar per page, matching the adapter's count of 2; the first starts lit because
        // the pager opens on page 0, and the second sits 30 pixels to its right.
        for (int i = 0; i < 2; ++i) {
        	View v = new View(this);
        	v.setBackgroundColor(i == 0 ? this.getResources().getColor(R.color.pager_indicator_on) : this.getResources().getColor(R.color.pager_indicator_off));
        	LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
        			(int) this.getResources().getDimension(R.dimen.view_pager_indicator_width),
        			(int) this.getResources().getDimension(R.dimen.view_pager_indicator_height));
        	l.setMargins(i == 0 ? 0 : 30, 0, 0, 0);
        	v.setLayoutParams(l);
        	indicatorContainer.addView(v);
        	indicatorViews.add(v);
        }
        
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageSelected(int position) {
				
				for (int i = 0; i < 2; ++i) {
		        	View v = indicatorViews.get(i);
		        	v.setBackgroundColor(i == position ? ResultsActivity.this.getResources().getColor(R.color.pager_indicator_on) : ResultsActivity.this.getResources().getColor(R.color.pager_indicator_off));
		        }
				
				// Only the button for the other page is shown: on page 0 the answers button, which
				// moves to page 1, and on page 1 the score button, which moves to page 0. The
				// listener fires only on a change, so the visibility on opening comes from the
				// layout.
				answersButton.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
				scoreButton.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
			}
		});
        
        leaderboardButton = (Button)findViewById(R.id.results_view_leaderboard_button);
        leaderboardButton.setTypeface(Style.futuraBoldTypeface(this));
        leaderboardButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLeaderboard();
			}
		});
        scoreButton = (Button)findViewById(R.id.results_score_button);
        scoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(0);
			}
		});
        answersButton = (Button)findViewById(R.id.results_answers_button);
        answersButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(1);
			}
		});
        
        // Loading starts only after the views and the pager adapter are set up, since the loaded
        // game is handed to that adapter.
        this.loadData();
        
        HawksApplication application = (HawksApplication)this.getApplication();
        application.trackScreenName("Results");
	}
	
	private void loadData() {
		// The spinner stays up across all three requests and is hidden only once the last one
		// succeeds.
		this.showSpinner("Loading results...");
		Connect.getInstance().getCurrentGame(false, new CICallback() {
			
			@Override
			public void onSuccess(Object object) {
				game = (Game)object;
				loadAnswers();
			}
			
			@Override
			public void onFailure(Throwable t, String message) {
				configureWithError(message);
			}
		});
	}
	
	private void loadAnswers() {
		Connect.getInstance().getAnswersForGame(game, new CICallback() {
			
			@Override
			public void onSuccess(Object object) {
				game = (Game)object;
				loadUserAnswers();
			}
			
			@Override
			public void onFailure(Throwable t, String message) {
				configureWithError(message);
			}
		});
	}
	
	private void loadUserAnswers() {
		Connect.getInstance().getUserAnswersForGame(game, new CICallback() {
			
			@Override
			public void onSuccess(Object object) {
				game = (Game)object;
				didLoadAllData();
			}
			
			@Override
			public void onFailure(Throwable t, String message) {
				configureWithError(message);
			}
		});
	}
	
	private void didLoadAllData() {
		this.hideSpinner();
		// The user left, or the screen was turned, while loading: this instance has nothing to show.
		if (isFinishing() || isDestroyed()) { return; }
		this.game.markAnswersViewed();
		mSectionsPagerAdapter.startSequence(this.game);
	}
	
	private void configureWithError(String message) {
		if (isFinishing() || isDestroyed()) { return; }
		// show the reason, and let the user retry or close the screen
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// The dialog is not cancelable, so neither Back nor a touch outside can dismiss it without
		// a choice.
		alertDialogBuilder
			.setTitle(getString(R.string.couldnt_load_games))
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("Retry",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// Retry restarts from the current-game request, not from the step that failed.
					loadData();
				}
			})
		  .setNegativeButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
				finish();
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}
	
	/**
	 * Holds both page fragments itself so startSequence can reach them directly; getItem returns
	 * the same instances each time, and after the screen is turned instantiateItem takes the
	 * pages that the pager restored.
	 */
	public class ResultSectionsPagerAdapter extends FragmentPagerAdapter {

		Context context;
		
		ResultsScoreFragment resultsScoreFragment;
		ResultsAnswersFragment resultsAnswersFragment;

		public ResultSectionsPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			
			this.context = context;
			
			resultsScoreFragment = new ResultsScoreFragment();
			resultsAnswersFragment = new ResultsAnswersFragment();
			resultsAnswersFragment.haveGameInfo = true;
		}

		@Override
		public Fragment getItem(int position) {
			// Position 0 is the score page; any other position gives the answers page.
			return position == 0 ? resultsScoreFragment : resultsAnswersFragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object page = super.instantiateItem(container, position);
			if (position == 0) {
				resultsScoreFragment = (ResultsScoreFragment) page;
			} else {
				resultsAnswersFragment = (ResultsAnswersFragment) page;
			}
			return page;
		}

		@Override
		public int getCount() {
			// Must agree with the two indicator bars built in onCreate and the fixed loops over
			// them.
			return 2;
		}

		/**
		 * The answers page gets the game before the score page starts its sequence.
		 */
		public void startSequence(Game game) {
			this.resultsAnswersFragment.configureWithGame(game);
			this.resultsScoreFragment.startSequence(game);
		}
	}
	
	/**
	 * Hides both page buttons while keeping their space in the layout, then fades the leaderboard
	 * in over the results container without adding it to the back stack; showDoneButton is set
	 * before the fragment is added.
	 */
	private void showLeaderboard() {
		this.scoreButton.setVisibility(View.INVISIBLE);
		this.answersButton.setVisibility(View.INVISIBLE);
		
		FragmentManager fm = this.getFragmentManager();
		LeaderboardFragment leaderboardFragment = new LeaderboardFragment();
		leaderboardFragment.showDoneButton = true;
		
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
		ft.add(R.id.activity_results_container, leaderboardFragment);
		ft.commit();
	}
}
