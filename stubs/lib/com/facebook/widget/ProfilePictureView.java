/*
 * Stand-in for the Facebook SDK 3.x ProfilePictureView (a sign-in service, not rebuilt here): a
 * plain grey placeholder that keeps the profile id it is given and fetches no picture.
 */
package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class ProfilePictureView extends View {
    private String profileId;

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }
}
