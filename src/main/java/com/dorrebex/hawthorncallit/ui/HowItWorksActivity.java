/*
 * Feeds five how-it-works images to the shared image pager, then logs a screen view named How it
 * Works once the base activity has built the pager.
 */
package com.dorrebex.hawthorncallit.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.dorrebex.hawthorncallit.HawksApplication;
import com.dorrebex.hawthorncallit.R;

import java.util.ArrayList;

public class HowItWorksActivity extends ImagePagerActivity {
	@Override
	public ArrayList<Drawable> imageDrawables() {
		// A new list is built on every call, and the base pager calls this for the page count and
		// for each page.
		ArrayList<Drawable> drawables = new ArrayList<Drawable>();
		drawables.add(getResources().getDrawable(R.drawable.how_it_works_1));
		// Image 5 is listed second, so it becomes the second page.
		drawables.add(getResources().getDrawable(R.drawable.how_it_works_5));
		drawables.add(getResources().getDrawable(R.drawable.how_it_works_2));
		drawables.add(getResources().getDrawable(R.drawable.how_it_works_3));
		drawables.add(getResources().getDrawable(R.drawable.how_it_works_4));
		return drawables;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HawksApplication application = (HawksApplication) getApplication();
        application.trackScreenName("How it Works");
    }
}
