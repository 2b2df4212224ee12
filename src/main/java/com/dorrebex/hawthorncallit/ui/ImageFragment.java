/*
 * Shows one drawable in an ImageView. The drawable may arrive before or after the view exists.
 */
package com.dorrebex.hawthorncallit.ui;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorrebex.hawthorncallit.R;

public class ImageFragment extends Fragment {
	private ImageView imageView;
	private Drawable drawable;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_image_view_layout, container, false);
		imageView = (ImageView) rootView.findViewById(R.id.fragment_image_view_image_view);
		if (drawable != null) {
			imageView.setImageDrawable(drawable);			
		}
		return rootView;
	}
	
	/**
	 * Stores the drawable for onCreateView and, if the view is already built, shows it at once.
	 * Either call order ends with the image shown.
	 */
	public void configureWithDrawable(Drawable drawable) {
		this.drawable = drawable;
		if (imageView != null) {
			imageView.setImageDrawable(drawable);
		}
	}
}
