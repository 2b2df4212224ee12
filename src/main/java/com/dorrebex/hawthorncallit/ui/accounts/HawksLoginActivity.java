/*
 * Runs the sign-in screen, where a LoginFragment first tries saved email or Facebook credentials
 * and otherwise shows its buttons, which lead to the email sign-up or email login fragments or
 * into the Facebook flow. connectWithFacebookTapped opens a Facebook SDK session.
 * SessionStatusCallback, registered only between onStart and onStop, reacts to an opened session
 * by calling doFacebookSignIn. That method asks the AccountStore whether the Facebook user already
 * has an account and swaps in the matching fragment. Swapped-in fragments go on the back stack
 * with the action bar shown, and onBackPressed hides the bar again when the last entry is popped.
 */
package com.dorrebex.hawthorncallit.ui.accounts;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrebex.hawthorncallit.HawksApplication;
import com.dorrebex.hawthorncallit.R;
import com.dorrebex.hawthorncallit.accounts.AccountStore;
import com.dorrebex.hawthorncallit.accounts.FacebookSignInCallback;
import com.dorrebex.hawthorncallit.accounts.User;
import com.dorrebex.hawthorncallit.network.CICallback;
import com.dorrebex.hawthorncallit.network.Connect;
import com.dorrebex.hawthorncallit.ui.BaseActivity;
import com.dorrebex.hawthorncallit.ui.BaseFragment;
import com.dorrebex.hawthorncallit.ui.Style;
import com.facebook.Session;
import com.facebook.SessionState;

public class HawksLoginActivity extends BaseActivity {

	/**
	 * The login fragment in the container; the Facebook flow and its callbacks toggle its
	 * controls, so it must be set before any of them run.
	 */
	private LoginFragment fragment;

	/**
	 * A single instance, so the object that onStart adds is the same one onStop removes.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView adds content; the overlay lets
		// the bar sit over the layout instead of pushing it down.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		ActionBar actionBar = getActionBar();

		// custom action bar for fancy details
		actionBar.hide();
		// The bar starts hidden on this screen and is shown only by transitionToFragment; the
		// stock title, logo and home items are off so only the custom layout shows.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar);
		TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title_text_view);
		titleView.setTypeface(Style.futuraBoldTypeface(this));

		setContentView(R.layout.activity_login);

		Button hamburgerButton = (Button) actionBar.getCustomView().findViewById(R.id.actionbar_hamburger_button);
		hamburgerButton.setVisibility(View.GONE);

		Button backButton = (Button) actionBar.getCustomView().findViewById(R.id.actionbar_back_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		// On recreation the framework restores the fragment itself, so adding it again would stack
		// a duplicate. In that case the field takes the restored fragment, found by its tag.
		if (savedInstanceState == null) {
			// Add the fragment on initial activity setup
			fragment = new LoginFragment();
			getFragmentManager()
					.beginTransaction()
					.add(R.id.container, fragment, "login")
					.commit();
		}
		else {
			fragment = (LoginFragment) getFragmentManager().findFragmentByTag("login");
		}

		HawksApplication app = (HawksApplication) getApplication();
		app.trackScreenName("Login");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Status changes reach the callback only while the activity is started; onStop removes it
		// again.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.addCallback(statusCallback);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(statusCallback);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the active Facebook session in the bundle so a login in progress can survive
		// recreation.
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For the Facebook SDKs -- get the active session, if any, and pass on the request result
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

	/**
	 * The buttons give way to the progress bar until the status callback signs in or restores them
	 * on error. A fresh session, neither opened nor closed, is opened for read with the callback;
	 * an opened or closed one goes to openActiveSession with login UI allowed.
	 */
	public void connectWithFacebookTapped(View view) {
		fragment.hideLoginControls();

		Session session = Session.getActiveSession();
		if (session == null) {
			session = new Session(this);
		}
		Session.setActiveSession(session);

		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
		}
		else {
			Session.openActiveSession(this, true, statusCallback);
		}
	}

	/**
	 * Replace plus addToBackStack lets Back pop to the previous screen, and the shown bar offers
	 * the custom back button; the parameter hides the fragment field, which stays unchanged.
	 */
	private void transitionToFragment(Fragment fragment) {
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.replace(R.id.container, fragment);
		trans.addToBackStack(null);
		trans.commit();

		ActionBar actionBar = getActionBar();
		actionBar.show();
	}

	@Override
	public void onBackPressed() {
		// Size 1 means this pop lands on the login fragment, so the bar is hidden first; with an
		// empty stack Back leaves login by finishing the application's homeActivity as well as
		// this activity.
		Integer size = getFragmentManager().getBackStackEntryCount();
		if (size != 0) {
			if (size == 1) {
				ActionBar actionBar = getActionBar();
				actionBar.hide();
			}

			getFragmentManager().popBackStack();
		}
		else {
			HawksApplication app = (HawksApplication) getApplication();
			app.homeActivity.finish();
			finish();
		}
	}

	public void doFacebookSignIn() {
		HawksApplication app = (HawksApplication) getApplication();
		app.trackUserInterfaceAction("login", "facebook");

		AccountStore store = Connect.getInstance().getAccountStore();
		store.signInViaFacebook(this, new FacebookSignInCallback() {
			@Override
			public void onSuccess(User facebookUser, Boolean isExistingUser) {
				// No account yet: sign-up gets the Facebook user. Existing account: the email
				// login screen gets only the Facebook id, so it hides the email field and asks for
				// the password alone.
				if (!isExistingUser) {
					SignUpWithEmailFragment fragment = new SignUpWithEmailFragment();
					fragment.user = facebookUser;
					transitionToFragment(fragment);
				}
				else {
					LoginWithEmailFragment fragment = new LoginWithEmailFragment();
					fragment.facebookId = facebookUser.facebookId;
					transitionToFragment(fragment);
				}
			}

			@Override
			public void onFailure(String str) {
				// Restores the buttons; e.g. str "timeout" shows the couldnt_login_facebook text
				// followed by " (timeout)".
				fragment.loginControlsViewGroup.setVisibility(View.VISIBLE);
				fragment.loginProgressBar.setVisibility(View.GONE);

				String loginError = getString(R.string.couldnt_login_facebook) + " (" + str + ")";
				showMessage(loginError);
			}
		});
	}

	public void signUpWithEmailTapped(View view) {
		SignUpWithEmailFragment fragment = new SignUpWithEmailFragment();
		transitionToFragment(fragment);
	}

	/**
	 * No facebookId is set, so this screen requires both email and password.
	 */
	public void loginWithEmailTapped(View view) {
		LoginWithEmailFragment fragment = new LoginWithEmailFragment();
		transitionToFragment(fragment);
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Errors bring the buttons back; sign-in starts only in the exact OPENED state, so any
			// other opened state triggers no second sign-in.
			if (exception != null) {
				showMessage(exception.getLocalizedMessage());
				fragment.showLoginControls();
			}
			else if (session.isOpened()) {
				if (session.getState() == SessionState.OPENED) {
					doFacebookSignIn();
				}
			}
		}
	}

	/**
	 * Entry screen in the container; showLoginControls and hideLoginControls swap the controls
	 * group and the progress bar.
	 */
	public static class LoginFragment extends BaseFragment {

		private ViewGroup loginControlsViewGroup;
		private ProgressBar loginProgressBar;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                         Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_login, container, false);

			// Style some of our text to be Futuratastic
			TextView orLabel = (TextView) rootView.findViewById(R.id.login_fragment_or_label);
			Button signUpWithEmailButton = (Button) rootView.findViewById(R.id.login_fragment_sign_up_button);
			Button loginButton = (Button) rootView.findViewById(R.id.login_fragment_login_button);

			loginControlsViewGroup = (ViewGroup) rootView.findViewById(R.id.login_fragment_login_controls);
			loginProgressBar = (ProgressBar) rootView.findViewById(R.id.login_fragment_progress_bar);

			Typeface boldTypeface = Style.futuraBoldTypeface(getActivity());
			signUpWithEmailButton.setTypeface(boldTypeface);
			loginButton.setTypeface(boldTypeface);
			orLabel.setTypeface(boldTypeface);

			// Saved email credentials take precedence over saved Facebook ones; success on either
			// finishes the activity without showing the buttons.
			AccountStore store = Connect.getInstance().getAccountStore();
			if (store.haveSavedEmailCredentials()) {
				loginWithSavedEmailCredentials();
			}
			else if (store.haveSavedFacebookCredentials()) {
				loginWithSavedFacebookCredentials();
			}
			else {
				showLoginControls();
			}

			return rootView;
		}

		public void showLoginControls() {
			loginControlsViewGroup.setVisibility(View.VISIBLE);
			loginProgressBar.setVisibility(View.GONE);
		}

		public void hideLoginControls() {
			loginControlsViewGroup.setVisibility(View.GONE);
			loginProgressBar.setVisibility(View.VISIBLE);
		}

		/**
		 * On failure the store's error text follows the couldnt_login string, and the buttons come
		 * back for a manual sign-in.
		 */
		public void loginWithSavedEmailCredentials() {
			AccountStore store = Connect.getInstance().getAccountStore();
			store.signInWithSavedEmailCredentials(new CICallback() {
				@Override
				public void onSuccess(Object o) {
					getActivity().finish();
				}

				@Override
				public void onFailure(Throwable failure, String failureString) {
					showMessage(getString(R.string.couldnt_login) + " " + failureString);
					showLoginControls();
				}
			});
		}

		/**
		 * Same handling as the email variant, using credentials saved from an earlier Facebook
		 * sign-in.
		 */
		public void loginWithSavedFacebookCredentials() {
			AccountStore store = Connect.getInstance().getAccountStore();
			store.signInWithSavedFacebookCredentials(new CICallback() {
				@Override
				public void onSuccess(Object o) {
					getActivity().finish();
				}

				@Override
				public void onFailure(Throwable failure, String failureString) {
					showMessage(getString(R.string.couldnt_login) + " " + failureString);
					showLoginControls();
				}
			});
		}

	}

}
