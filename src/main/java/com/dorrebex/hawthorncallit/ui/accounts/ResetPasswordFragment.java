/*
 * Password reset screen where the user enters an email, a security answer and a new password typed
 * twice. resetPassword sends the email, new password and answer to the AccountStore. The email is
 * pre-filled from the store's current user when there is one. Continue is enabled only while all
 * four fields hold text, and validateFields checks again on tap, marking empty fields and alerting
 * on a mismatch. On success a confirmation alert is shown and the fragment pops itself off the
 * back stack.
 */
package com.dorrebex.hawthorncallit.ui.accounts;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorrebex.hawthorncallit.HawksApplication;
import com.dorrebex.hawthorncallit.R;
import com.dorrebex.hawthorncallit.accounts.AccountStore;
import com.dorrebex.hawthorncallit.accounts.User;
import com.dorrebex.hawthorncallit.network.CICallback;
import com.dorrebex.hawthorncallit.network.Connect;
import com.dorrebex.hawthorncallit.ui.Style;

public class ResetPasswordFragment extends Fragment {

	private EditText emailEditText;
	private EditText securityAnswerEditText;
	private EditText newPasswordEditText;
	private EditText confirmNewPasswordEditText;
	/**
	 * Read in onCreateView, so callers must set it before the fragment is added; at the default
	 * false the root's top margin is replaced by zero.
	 */
	public Boolean shouldShowTopMargin = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_reset_password, container, false);

		TextView headerLabel = (TextView) rootView.findViewById(R.id.forgot_password_header);
		headerLabel.setTypeface(Style.futuraBoldTypeface(getActivity()));

		// edit texts
		emailEditText = (EditText) rootView.findViewById(R.id.forgot_password_email_edit_text);
		securityAnswerEditText = (EditText) rootView.findViewById(R.id.forgot_password_security_answer_edit_text);
		newPasswordEditText = (EditText) rootView.findViewById(R.id.forgot_password_password_edit_text);
		confirmNewPasswordEditText = (EditText) rootView.findViewById(R.id.forgot_password_confirm_password_edit_text);

		// grab a copy of the user if we have one to pre-fill the email address
		User user = Connect.getInstance().getAccountStore().getUser();
		// With no current user the email field starts empty.
		if (user != null) {
			emailEditText.setText(user.email);
		}

		// continue button
		final Button continueButton = (Button) rootView.findViewById(R.id.forgot_password_continue_button);
		continueButton.setTypeface(Style.futuraBoldTypeface(getActivity()));
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetPassword();
			}
		});

		// prevent resetting until every field is filled
		TextWatcher fieldsWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Example: with all fields filled except the confirmation, Continue stays
				// disabled; the watcher never compares the two passwords, validateFields does.
				Boolean shouldEnable = (emailEditText.getText().toString().length() > 0 &&
				                        securityAnswerEditText.getText().toString().length() > 0 &&
				                        newPasswordEditText.getText().toString().length() > 0 &&
				                        confirmNewPasswordEditText.getText().toString().length() > 0);
				continueButton.setEnabled(shouldEnable);
			}
		};

		emailEditText.addTextChangedListener(fieldsWatcher);
		securityAnswerEditText.addTextChangedListener(fieldsWatcher);
		newPasswordEditText.addTextChangedListener(fieldsWatcher);
		confirmNewPasswordEditText.addTextChangedListener(fieldsWatcher);

		// New MATCH_PARENT params with a zero top margin override the layout params the root view
		// was inflated with.
		if (!shouldShowTopMargin) {
			// drop the top margin
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			params.topMargin = 0;
			rootView.setLayoutParams(params);
		}

		HawksApplication app = (HawksApplication) getActivity().getApplication();
		app.trackScreenName("Reset password");

		return rootView;
	}

	/**
	 * Checks every field rather than stopping at the first failure, so in one pass each empty
	 * field is marked and each filled one is reset to white.
	 */
	private Boolean validateFields() {
		final String email = emailEditText.getText().toString();
		final String newPassword = newPasswordEditText.getText().toString();
		final String confirmNewPassword = confirmNewPasswordEditText.getText().toString();
		final String securityAnswer = securityAnswerEditText.getText().toString();

		Boolean valid = true;

		if (email.length() == 0) {
			emailEditText.setBackgroundColor(getResources().getColor(R.color.form_error_background));
			valid = false;
		}
		else {
			emailEditText.setBackgroundColor(Color.WHITE);
		}

		if (newPassword.length() == 0) {
			newPasswordEditText.setBackgroundColor(getResources().getColor(R.color.form_error_background));
			valid = false;
		}
		else {
			newPasswordEditText.setBackgroundColor(Color.WHITE);
		}

		if (confirmNewPassword.length() == 0) {
			confirmNewPasswordEditText.setBackgroundColor(getResources().getColor(R.color.form_error_background));
			valid = false;
		}
		else {
			confirmNewPasswordEditText.setBackgroundColor(Color.WHITE);
		}

		// Runs whatever the emptiness: two empty passwords are equal and raise no alert, while
		// "abc" against "abd" does even if other fields are empty.
		if (!newPassword.equals(confirmNewPassword)) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setMessage("Password and confirm password do not match.").setCancelable(false).setPositiveButton("OK", null);
			AlertDialog alert = alertDialogBuilder.create();
			alert.show();
			valid = false;
		}

		if (securityAnswer.length() == 0) {
			securityAnswerEditText.setBackgroundColor(getResources().getColor(R.color.form_error_background));
			valid = false;
		}
		else {
			securityAnswerEditText.setBackgroundColor(Color.WHITE);
		}

		return valid;
	}

	private void resetPassword() {
		Boolean valid = validateFields();
		if (valid) {

			HawksApplication app = (HawksApplication) getActivity().getApplication();
			app.trackUserInterfaceAction("resetpassword", "");

			final String email = emailEditText.getText().toString();
			final String newPassword = newPasswordEditText.getText().toString();
			// The confirmation is not sent; validateFields has already required it to equal
			// newPassword.
			final String securityAnswer = securityAnswerEditText.getText().toString();

			final Fragment fragment = this;
			AccountStore store = Connect.getInstance().getAccountStore();
			store.resetPassword(email, newPassword, securityAnswer, new CICallback() {
				@Override
				public void onSuccess(Object result) {
					// The user may have pressed Back while the request was pending.
					if (fragment.getActivity() == null) { return; }
					new AlertDialog.Builder(fragment.getActivity()).setMessage("Your password has been reset.").setPositiveButton(android.R.string.ok, null).show();
					// The alert is tied to the activity, so it stays up after the pop takes the
					// user back to the previous screen, such as the email login screen that opened
					// this one.
					getActivity().getFragmentManager().popBackStack();
				}

				@Override
				public void onFailure(Throwable failure, String failureString) {
					if (fragment.getActivity() == null) { return; }
					// On failure the screen and its fields stay as they are, so the user can
					// correct them and tap Continue again.
					new AlertDialog.Builder(fragment.getActivity()).setMessage(getString(R.string.couldnt_reset_password) + " " + failureString).setPositiveButton(android.R.string.ok, null).show();
				}
			});
		}
	}

}
