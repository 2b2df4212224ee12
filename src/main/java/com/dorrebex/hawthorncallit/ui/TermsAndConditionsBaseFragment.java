package com.dorrebex.hawthorncallit.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorrebex.hawthorncallit.HawksApplication;
import com.dorrebex.hawthorncallit.R;
import com.dorrebex.hawthorncallit.network.CICallback;
import com.dorrebex.hawthorncallit.network.Connect;

/**
 * Drawer screen showing the Terms & Conditions loaded from the server.
 */
public class TermsAndConditionsBaseFragment extends BaseFragment {

    @Override
    public String displayName() {
        return "Terms & Conditions";
    }

    @Override
    public Drawable imageDrawable(Context context) {
        return context.getResources().getDrawable(android.R.drawable.ic_menu_info_details);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        final WebView webView = (WebView) rootView.findViewById(R.id.webview_fragment_webview);

        showSpinner("Loading Terms & Conditions...");
        Connect.getInstance().getTermsAndConditions(new CICallback() {
            @Override
            public void onSuccess(Object result) {
                hideSpinner();
                webView.loadData((String) result, "text/html; charset=utf-8", "utf-8");
            }

            @Override
            public void onFailure(Throwable error, String text) {
                if (getActivity() == null) { return; }
                showMessage(getString(R.string.couldnt_load_terms_and_condtion) + " " + text);
            }
        });

        ((HawksApplication) getActivity().getApplication()).trackScreenName("Terms and conditions");
        return rootView;
    }
}
