/*
 * Supplies the logout icon and the label Logout through the two BaseFragment methods it overrides,
 * and defines no view.
 */
package com.dorrebex.hawthorncallit.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dorrebex.hawthorncallit.R;

public class LogoutFragment extends BaseFragment {
	public LogoutFragment() {
	}
	
	@Override
	public Drawable imageDrawable(Context context) {
		return context.getResources().getDrawable(R.drawable.icon_logout);
	}
	
	@Override
	public String displayName() {
		return "Logout";
	}
}
