/*
 * Shows terms fetched through Connect and creates the account once they are accepted. onCreateView
 * starts the fetch behind a progress dialog. On success the HTML loads into the web view and the
 * accept checkbox is enabled; on failure an alert is shown and the back stack is popped. Continue
 * runs termsAndConditionsAccepted, which sends the caller-set user, password and security answer
 * to the account store's sign-up and finishes the activity on success.
 */
package com.dorrebex.hawthorncallit.ui.accounts;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.dorrebex.hawthorncallit.HawksApplication;
import com.dorrebex.hawthorncallit.R;
import com.dorrebex.hawthorncallit.accounts.AccountStore;
import com.dorrebex.hawthorncallit.accounts.User;
import com.dorrebex.hawthorncallit.network.CICallback;
import com.dorrebex.hawthorncallit.network.Connect;
import com.dorrebex.hawthorncallit.ui.Style;

public class TermsAndConditionsFragment extends Fragment {

	/**
	 * The caller sets this, together with securityAnswer and user, before the fragment is shown;
	 * they are read only when sign-up is sent.
	 */
	public String password;
	public String securityAnswer;
	public User user;

	public TermsAndConditionsFragment() {
	}

	public String displayName() {
		return "Terms & Conditions";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_terms_and_conditions, container, false);

		final Button continueButton = (Button) rootView
				.findViewById(R.id.terms_and_conditions_continue);
		continueButton.setTypeface(Style.futuraBoldTypeface(getActivity()));
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TermsAndConditionsFragment.this.termsAndConditionsAccepted();
			}
		});
		final CheckBox checkbox = (CheckBox) rootView
				.findViewById(R.id.terms_and_conditions_accept_checkbox);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton checkbox,
					boolean isChecked) {
				// Continue is enabled exactly while the box is checked, and the box itself is
				// enabled only in the success callback once the terms have loaded.
				continueButton.setEnabled(isChecked);
			}
		});

		final ProgressDialog progress = new ProgressDialog(getActivity());
		progress.setTitle("Loading Terms & Conditions...");
		progress.show();
		final WebView webView = (WebView) rootView
				.findViewById(R.id.terms_and_conditions_web_view);
		// The context is captured now because getActivity() may return null by the time the fetch
		// callback runs.
		final Context context = getActivity();
		Connect.getInstance().getTermsAndConditions(new CICallback() {
			@Override
			public void onSuccess(Object result) {
				progress.dismiss();
				webView.getSettings().setDefaultTextEncodingName("utf-8");
				// The content type and encoding are both given as utf-8, matching the web view's
				// default encoding set just above.
				webView.loadData((String) result, "text/html; charset=utf-8",
						"utf-8");
				checkbox.setEnabled(true);
			}
			@Override
			public void onFailure(Throwable error, String text) {
				progress.dismiss();
				// The user may have pressed Back before the terms failed to load.
				if (getActivity() == null) { return; }
				new AlertDialog.Builder(context).setMessage(
						getString(R.string.couldnt_load_terms_and_condtion)
								+ " " + text).setPositiveButton(
						android.R.string.ok, null).show();
				// Popping the back stack returns to the sign-up form, which added this fragment to
				// the back stack.
				TermsAndConditionsFragment.this.getActivity().getFragmentManager().popBackStack();
			}
		});

		((HawksApplication) getActivity().getApplication()).trackScreenName("Terms and conditions");
		return rootView;
	}

	private void termsAndConditionsAccepted() {
		final ProgressDialog progress = new ProgressDialog(getActivity());
		progress.setTitle("Logging in...");
		progress.show();

		((HawksApplication) getActivity().getApplication()).trackUserInterfaceAction("signup", "");

		final TermsAndConditionsFragment fragment = this;
		AccountStore accountStore = Connect.getInstance().getAccountStore();
		accountStore.signUp(user, password, securityAnswer, null,
				new CICallback() {
					@Override
					public void onSuccess(Object result) {
						// A screen turned while the sign-up was pending has no activity.
						if (fragment.getActivity() == null) { return; }
						progress.dismiss();
						Toast.makeText(getActivity(), "Signed up!",
								Toast.LENGTH_SHORT).show();
						// Finishing the activity closes the whole sign-up flow, including the form
						// that sits beneath this fragment on the back stack.
						fragment.getActivity().finish();
					}

					@Override
					public void onFailure(Throwable error, String text) {
						if (fragment.getActivity() == null) { return; }
						progress.dismiss();
						// The failure alert leaves this screen in place, so the box stays checked
						// and Continue can be pressed again.
						new AlertDialog.Builder(fragment.getActivity())
								.setMessage(
										getString(R.string.couldnt_signup)
												+ " " + text).setPositiveButton(
										android.R.string.ok, null).show();
					}
				});
	}
}
