/*
 * Supplies the how-it-works icon and the label How it works through the two BaseFragment methods
 * it overrides, and defines no view.
 */
package com.dorrebex.hawthorncallit.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dorrebex.hawthorncallit.R;

public class ImagePagerFragment extends BaseFragment {
	public ImagePagerFragment() {
	}

	@Override
	public Drawable imageDrawable(Context context) {
		return context.getResources().getDrawable(R.drawable.icon_how_it_works);
	}

	@Override
	public String displayName() {
		return "How it works";
	}
}
