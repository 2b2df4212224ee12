/*
 * Feeds four prize images, in order, to the shared image pager, then logs a screen view named
 * Prizes once the base activity has built the pager.
 */
package com.dorrebex.hawthorncallit.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.dorrebex.hawthorncallit.HawksApplication;
import com.dorrebex.hawthorncallit.R;

import java.util.ArrayList;

public class PrizesActivity extends ImagePagerActivity {
	@Override
	public ArrayList<Drawable> imageDrawables() {
		// A new list is built on every call, since the base pager calls this for the page count
		// and for each page.
		ArrayList<Drawable> drawables = new ArrayList<Drawable>();
		drawables.add(getResources().getDrawable(R.drawable.prizes_1));
		drawables.add(getResources().getDrawable(R.drawable.prizes_2));
		drawables.add(getResources().getDrawable(R.drawable.prizes_3));
		drawables.add(getResources().getDrawable(R.drawable.prizes_4));
		return drawables;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HawksApplication application = (HawksApplication) getApplication();
        application.trackScreenName("Prizes");
    }
}
