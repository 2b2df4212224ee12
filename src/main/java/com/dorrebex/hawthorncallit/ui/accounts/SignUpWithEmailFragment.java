/*
 * Collects sign-up details from an email form, then hands them to the terms screen. onCreateView
 * binds the fields, prefills from any preset user, and enables the sign-up button only while the
 * required fields are non-empty. A click runs doSignUp. It re-checks the fields through
 * validateFields, copies them into the user, and replaces this fragment with a
 * TermsAndConditionsFragment that carries the user, password and security answer.
 */
package com.dorrebex.hawthorncallit.ui.accounts;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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
import com.dorrebex.hawthorncallit.accounts.User;
import com.dorrebex.hawthorncallit.ui.Style;

public class SignUpWithEmailFragment extends Fragment {

	private EditText firstNameEditText;
	private EditText lastInitialEditText;
	private EditText phoneNumberEditText;
	private EditText emailEditText;
	private EditText confirmEmailEditText;
	private EditText passwordEditText;
	private EditText securityAnswerEditText;

	/**
	 * If assigned before the view is created, its first name, last initial and email prefill the
	 * form; doSignUp creates a new User when none was set and overwrites these fields either way.
	 */
	public User user;
	
	public SignUpWithEmailFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_sign_up_with_email,
				container, false);
		final TextView createAccountHeaderTextView = (TextView) rootView
				.findViewById(R.id.sign_up_create_account_header);
		createAccountHeaderTextView.setTypeface(Style
				.futuraBoldTypeface(getActivity()));

		firstNameEditText = (EditText) rootView
				.findViewById(R.id.sign_up_first_name);
		lastInitialEditText = (EditText) rootView
				.findViewById(R.id.sign_up_last_initial);
		phoneNumberEditText = (EditText) rootView
				.findViewById(R.id.sign_up_phone_number);
		emailEditText = (EditText) rootView.findViewById(R.id.sign_up_email);
		confirmEmailEditText = (EditText) rootView
				.findViewById(R.id.sign_up_confirm_email);
		passwordEditText = (EditText) rootView
				.findViewById(R.id.sign_up_password);
		securityAnswerEditText = (EditText) rootView
				.findViewById(R.id.sign_up_security_answer);
		final Button signUpButton = (Button) rootView
				.findViewById(R.id.sign_up_with_email_sign_up_button);
		signUpButton.setTypeface(Style.futuraBoldTypeface(getActivity()));
		signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SignUpWithEmailFragment.this.doSignUp();
			}
		});

		//setup initial values for fields
		if (user != null) {
			// The email goes into both email boxes so the confirmation already matches. The text
			// watcher is attached further down, so this prefill does not by itself re-evaluate the
			// button's enabled state.
			firstNameEditText.setText(user.firstName);
			lastInitialEditText.setText(user.lastInitial);
			emailEditText.setText(user.email);
			confirmEmailEditText.setText(user.email);
		}

		//Disable button unless all fields are not null/blank
		//TODO add extra validation here?
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String firstName = firstNameEditText.getText().toString();
				String lastInitial = lastInitialEditText.getText().toString();
				String email = emailEditText.getText().toString();
				String emailConfirm = confirmEmailEditText.getText().toString();
				String password = passwordEditText.getText().toString();
				String securityAnswer = securityAnswerEditText.getText()
						.toString();
				// The phone number is not part of this condition, so it may stay empty. Only
				// emptiness is checked here, so a one-character password enables the button and is
				// then rejected by validateFields.
				Boolean enabled = firstName.length() != 0
						&& lastInitial.length() != 0 && email.length() != 0
						&& emailConfirm.length() != 0
						&& password.length() != 0
						&& securityAnswer.length() != 0;
				signUpButton.setEnabled(enabled);
			}
		};
		// One watcher is shared by all seven fields and re-reads every field on each edit, so any
		// change updates the button from the whole form.
		firstNameEditText.addTextChangedListener(textWatcher);
		lastInitialEditText.addTextChangedListener(textWatcher);
		phoneNumberEditText.addTextChangedListener(textWatcher);
		emailEditText.addTextChangedListener(textWatcher);
		confirmEmailEditText.addTextChangedListener(textWatcher);
		passwordEditText.addTextChangedListener(textWatcher);
		securityAnswerEditText.addTextChangedListener(textWatcher);

		((HawksApplication) getActivity().getApplication()).trackScreenName("Sign up with email");
		return rootView;
	}

	/**
	 * Checks each required field, paints failures with the form error background and resets
	 * passing fields to white, then returns false if any check failed. Every check runs, so all
	 * bad fields are marked at once rather than only the first.
	 */
	private Boolean validateFields() {
		String firstName = firstNameEditText.getText().toString();
		String lastInitial = lastInitialEditText.getText().toString();
		String email = emailEditText.getText().toString();
		String emailConfirm = confirmEmailEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		String securityAnswer = securityAnswerEditText.getText().toString();
		Boolean valid = true;

		if (firstName.length() == 0) {
			firstNameEditText.setBackgroundColor(getResources().getColor(
					R.color.form_error_background));
			valid = false;
		} else {
			firstNameEditText.setBackgroundColor(Color.WHITE);
		}

		if (lastInitial.length() == 0) {
			lastInitialEditText.setBackgroundColor(getResources().getColor(
					R.color.form_error_background));
			valid = false;
		} else {
			lastInitialEditText.setBackgroundColor(Color.WHITE);
		}

		if (email.length() == 0) {
			emailEditText.setBackgroundColor(getResources().getColor(
					R.color.form_error_background));
			valid = false;
		} else {
			emailEditText.setBackgroundColor(Color.WHITE);
		}

		if (emailConfirm.length() == 0) {
			confirmEmailEditText.setBackgroundColor(getResources().getColor(
					R.color.form_error_background));
			valid = false;
		} else {
			confirmEmailEditText.setBackgroundColor(Color.WHITE);
		}

		if (!email.equals(emailConfirm) || emailConfirm.length() == 0) {
			confirmEmailEditText.setBackgroundColor(getResources().getColor(
					R.color.form_error_background));
			valid = false;
		} else {
			confirmEmailEditText.setBackgroundColor(Color.WHITE);
		}

		// The password needs at least 4 characters, which is stricter than the button's non-empty
		// rule. On failure this shows its own toast, and doSignUp then adds "Please complete all
		// fields."
		if (password.length() < 4) {
			Toast.makeText(getActivity(),
					"Please enter a password of at least 4 characters.",
					Toast.LENGTH_SHORT).show();
			passwordEditText.setBackgroundColor(getResources().getColor(
					R.color.form_error_background));
			valid = false;
		} else {
			passwordEditText.setBackgroundColor(Color.WHITE);
		}

		if (securityAnswer.length() == 0) {
			securityAnswerEditText.setBackgroundColor(getResources().getColor(
					R.color.form_error_background));
			valid = false;
		} else {
			securityAnswerEditText.setBackgroundColor(Color.WHITE);
		}

		return valid;
	}

	/**
	 * Runs on the sign-up click. If validation fails it shows a toast and returns; otherwise it
	 * hides the keyboard, fills the user and moves to the terms screen. No account is created at
	 * this step.
	 */
	private void doSignUp() {
		Boolean validated = validateFields();
		if (!validated) {
			Toast.makeText(getActivity(), "Please complete all fields.",
					Toast.LENGTH_SHORT).show();
			return;
		}
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

		if (user == null) {
			user = new User();
		}
		user.firstName = firstNameEditText.getText().toString();
		// Validation has already ensured at least one character, so substring(0, 1) does not
		// throw; a longer entry such as "Smith" is stored as "S".
		user.lastInitial = lastInitialEditText.getText().toString().substring(
				0, 1);
		user.email = emailEditText.getText().toString();
		user.phoneNumber = phoneNumberEditText.getText().toString();
		
		// The password and security answer are not stored on the user; they reach the terms
		// fragment only as its own fields.
		String password = passwordEditText.getText().toString();

		// Show the terms and conditions
		TermsAndConditionsFragment fragment = new TermsAndConditionsFragment();
		fragment.user = this.user;
		fragment.password = password;
		fragment.securityAnswer = securityAnswerEditText.getText().toString();
		FragmentManager fragmentManager = this.getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.container, fragment);
		// Adding to the back stack lets Back, or the terms screen's load-failure path, return to
		// this filled-in form.
		transaction.addToBackStack(null);
		transaction.commit();
	}
}
