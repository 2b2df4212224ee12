/*
 * Base activity for swipeable image galleries. A subclass overrides imageDrawables, and the pager
 * adapter builds one ImageFragment for each drawable. A row of small indicator views, one per
 * image, gives the selected page the on colour and every other page the off colour. The action bar
 * is hidden, and dismiss closes the screen only from the last page.
 */
package com.dorrebex.hawthorncallit.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dorrebex.hawthorncallit.R;

import java.util.ArrayList;

public class ImagePagerActivity extends Activity {

	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	ViewGroup indicatorContainer;
	ArrayList<View> indicatorViews = new ArrayList<View>();

	/**
	 * An empty list gives zero pages and no indicators.
	 */
	public ArrayList<Drawable> imageDrawables() {
		return new ArrayList<Drawable>();
	}

	/**
	 * Calls imageDrawables afresh each time, so every count and page request rebuilds the list.
	 */
	private Integer numberOfImages() {
		ArrayList<Drawable> drawables = imageDrawables();
		return drawables.size();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getActionBar().hide();
		setContentView(R.layout.activity_image_pager);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager(),
				this);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		indicatorContainer = (ViewGroup) findViewById(R.id.view_pager_indicator_container);

		for (int i = 0; i < numberOfImages(); ++i) {
			View indicatorView = new View(this);
			indicatorView.setBackgroundColor(i == 0 ? getResources().getColor(
					R.color.pager_indicator_on) : getResources().getColor(
					R.color.pager_indicator_off));

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					(int) getResources().getDimension(
							R.dimen.view_pager_indicator_width),
					(int) getResources().getDimension(
							R.dimen.view_pager_indicator_height));
			// Margins are in pixels: every bar after the first gets a 30-pixel left gap.
			lp.setMargins(i == 0 ? 0 : 30, 0, 0, 0);
			indicatorView.setLayoutParams(lp);

			indicatorContainer.addView(indicatorView);
			indicatorViews.add(indicatorView);
		}

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int page) {
				// Recolours all bars on each selection. indicatorViews holds one entry per image,
				// which matches this loop's bound.
				for (int i = 0; i < numberOfImages(); ++i) {
					View indicatorView = indicatorViews.get(i);
					indicatorView.setBackgroundColor(i == page ? getResources()
							.getColor(R.color.pager_indicator_on)
							: getResources().getColor(
									R.color.pager_indicator_off));
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	public void dismissFromHomeButton(View view) {
		finish();
	}

	public void dismiss(View view) {
		// With four images, only item 3 finishes the activity. With no images, the current item 0
		// never equals -1, so nothing happens.
		if (mViewPager.getCurrentItem() == numberOfImages() - 1) {
			finish();
		}
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		Context context;

		public SectionsPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			this.context = context;
		}

		@Override
		public Fragment getItem(int position) {
			ImageFragment frag = new ImageFragment();
			Drawable drawable = imageDrawables().get(position);
			frag.configureWithDrawable(drawable);
			return frag;
		}

		@Override
		public int getCount() {
			return numberOfImages();
		}
	}
}
