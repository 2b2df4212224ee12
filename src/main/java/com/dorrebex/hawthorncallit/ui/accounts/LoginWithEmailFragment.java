/*
 * Email login screen, opened either plainly or with a facebookId set by the caller before it is
 * shown. With a facebookId the email field is hidden, the login button depends only on the
 * password, and login goes through signInWithFacebookId. Otherwise email and password are both
 * required and passed to signIn. Both paths show a modal progress dialog, finish the hosting
 * activity on success and show an alert with the store's error text on failure. Forgot password
 * swaps in ResetPasswordFragment on the back stack.
 */
package com.dorrebex.hawthorncallit.ui.accounts;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrebex.hawthorncallit.HawksApplication;
import com.dorrebex.hawthorncallit.R;
import com.dorrebex.hawthorncallit.accounts.AccountStore;
import com.dorrebex.hawthorncallit.network.CICallback;
import com.dorrebex.hawthorncallit.network.Connect;
import com.dorrebex.hawthorncallit.ui.Style;

public class LoginWithEmailFragment extends Fragment {

	private EditText emailEditText;
	private EditText passwordEditText;

	/**
	 * Must be assigned before the view is created, since onCreateView reads it to hide the email
	 * field; the watcher and doLogin read it again on each use.
	 */
	public String facebookId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_login_with_email, container, false);

		TextView headerTextView = (TextView) rootView.findViewById(R.id.login_with_email_header);
		headerTextView.setTypeface(Style.futuraBoldTypeface(getActivity()));

		// registered style fields
		emailEditText = (EditText) rootView.findViewById(R.id.login_with_email_login_email);
		passwordEditText = (EditText) rootView.findViewById(R.id.login_with_email_login_password);

		// login button
		final Button loginButton = (Button) rootView.findViewById(R.id.login_with_email_login_button);
		loginButton.setTypeface(Style.futuraBoldTypeface(getActivity()));
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doLogin();
			}
		});

		// prevent logging in until the required email/password fields are filled
		TextWatcher fieldsWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				Boolean shouldEnable = false;
				Boolean hasFacebookId = (facebookId != null);
				if (hasFacebookId) {
					shouldEnable = (passwordEditText.getText().toString().length() > 0);
				}
				else {
					shouldEnable = (emailEditText.getText().toString().length() > 0 && passwordEditText.getText().toString().length() > 0);
				}
				loginButton.setEnabled(shouldEnable);
			}
		};

		emailEditText.addTextChangedListener(fieldsWatcher);
		passwordEditText.addTextChangedListener(fieldsWatcher);

		Button forgotPasswordButton = (Button) rootView.findViewById(R.id.login_with_email_forgot_password_button);
		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				forgotPassword();
			}
		});

		if (facebookId != null) {
			emailEditText.setVisibility(View.GONE);
		}

		HawksApplication app = (HawksApplication) getActivity().getApplication();
		app.trackScreenName("Login with email");

		return rootView;
	}

	/**
	 * Returns true when the fields are valid. Each empty field gets the error background and its own
	 * toast, and each filled field is reset to white.
	 */
	private Boolean validateFields() {
		final String email = emailEditText.getText().toString();
		final String password = passwordEditText.getText().toString();

		Boolean valid = true;

		// A Facebook-linked login never needs an email, so an empty email field then stays white
		// and raises no toast.
		if (email.length() == 0 && facebookId == null) {
			Toast.makeText(getActivity(), "Please enter an email address.", Toast.LENGTH_SHORT).show();
			emailEditText.setBackgroundColor(getResources().getColor(R.color.form_error_background));
			valid = false;
		}
		else {
			emailEditText.setBackgroundColor(Color.WHITE);
		}

		if (password.length() == 0) {
			Toast.makeText(getActivity(), "Please enter a password.", Toast.LENGTH_SHORT).show();
			passwordEditText.setBackgroundColor(getResources().getColor(R.color.form_error_background));
			valid = false;
		}
		else {
			passwordEditText.setBackgroundColor(Color.WHITE);
		}

		return valid;
	}

	private void doLogin() {
		Boolean valid = validateFields();
		if (valid) {
			// Validation passed; a facebookId routes to the Facebook-linked sign-in instead of the
			// email one.
			if (facebookId != null) {
				doFacebookLogin();
			}
			else {
				HawksApplication app = (HawksApplication) getActivity().getApplication();
				app.trackUserInterfaceAction("login", "email");

				// all good -- log them in
				final String email = emailEditText.getText().toString();
				final String password = passwordEditText.getText().toString();

				// Not cancelable, so no second sign-in can start while this one is pending; both
				// callbacks dismiss it.
				final ProgressDialog progressDialog = new ProgressDialog(getActivity());
				progressDialog.setTitle("Logging in...");
				progressDialog.setCancelable(false);
				progressDialog.show();

				// Lets the callbacks ask the fragment itself for its current activity once the
				// request completes.
				final Fragment fragment = this;

				AccountStore store = Connect.getInstance().getAccountStore();
				store.signIn(email, password, new CICallback() {
					@Override
					public void onSuccess(Object o) {
						// A screen turned while the sign-in was pending has no activity, and its
						// dialog went with the old window.
						if (fragment.getActivity() == null) { return; }
						progressDialog.dismiss();

						// display something to show that we're logged in now -- whatever, who cares.
						Toast.makeText(getActivity(), "Logged in!", Toast.LENGTH_SHORT).show();
						// Finishing closes the whole login activity, including every fragment on
						// its back stack.
						fragment.getActivity().finish();
					}

					@Override
					public void onFailure(Throwable failure, String failureString) {
						if (fragment.getActivity() == null) { return; }
						progressDialog.dismiss();
						// A null listener on OK just closes the alert; the fields keep their text
						// so the user can retry.
						new AlertDialog.Builder(fragment.getActivity()).setMessage(getString(R.string.couldnt_login) + " " + failureString).setPositiveButton(android.R.string.ok, null).show();
					}
				});
			}
		}
	}

	/**
	 * Hides the keyboard from both fields, then sends the Facebook id with the typed password; the
	 * callbacks behave like the email path.
	 */
	private void doFacebookLogin() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

		final String password = passwordEditText.getText().toString();
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("Logging in...");
		progressDialog.setCancelable(false);
		progressDialog.show();

		final Fragment fragment = this;

		AccountStore store = Connect.getInstance().getAccountStore();

		store.signInWithFacebookId(facebookId, password, new CICallback() {
			@Override
			public void onSuccess(Object o) {
				if (fragment.getActivity() == null) { return; }
				progressDialog.dismiss();

				// display something to show that we're logged in now -- whatever, who cares.
				Toast.makeText(getActivity(), "Logged in!", Toast.LENGTH_SHORT).show();
				fragment.getActivity().finish();
			}

			@Override
			public void onFailure(Throwable failure, String failureString) {
				if (fragment.getActivity() == null) { return; }
				progressDialog.dismiss();
				new AlertDialog.Builder(fragment.getActivity()).setMessage(getString(R.string.couldnt_login) + " " + failureString).setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	/**
	 * The flag is set before the reset fragment builds its view, and the back stack entry lets the
	 * reset screen's pop on success return here.
	 */
	private void forgotPassword() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		ResetPasswordFragment fragment = new ResetPasswordFragment();
		fragment.shouldShowTopMargin = true;
		transaction.replace(R.id.container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

}
