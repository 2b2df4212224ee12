/*
 * Supplies the prizes icon and label to BaseFragment and shows a WebView that loads an HTML page
 * bundled with the app.
 */
package com.dorrebex.hawthorncallit.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorrebex.hawthorncallit.R;

public class PrizesFragment extends BaseFragment {

    public PrizesFragment() {
    }

    @Override
    public Drawable imageDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.icon_prizes);
    }

    @Override
    public String displayName() {
        return "Prizes";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container,
                false);
        WebView webView = (WebView) rootView.findViewById(R.id.webview_fragment_webview);
        webView.loadUrl("file:///android_asset/prizes.html");
        return rootView;
    }
}
