/*
 * Stand-in for the Facebook SDK 3.x ProfilePictureView (a sign-in service, not rebuilt here): a
 * plain grey placeholder that fetches no picture for the profile id it is given.
 */
package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class ProfilePictureView extends View {
    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setProfileId(String profileId) {
        // No picture is fetched: the placeholder stays as it is.
    }
}
