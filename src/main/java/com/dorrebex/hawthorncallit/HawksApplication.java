package com.dorrebex.hawthorncallit;

import android.app.Application;
import android.util.Log;

import com.dorrebex.hawthorncallit.network.Connect;

/**
 * Hands the application context to Connect and logs screen views and user actions.
 */
public class HawksApplication extends Application {
    private static final String TAG = "CallIt";

    public HomeActivity homeActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        Connect.getInstance().applicationContext = this;
    }

    public void trackScreenName(String screenName) {
        Log.i(TAG, "Screen: " + screenName);
    }

    public void trackUserInterfaceAction(String category, String action) {
        Log.i(TAG, "Action: " + category + " " + action);
    }
}
