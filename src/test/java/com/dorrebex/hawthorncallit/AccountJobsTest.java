package com.dorrebex.hawthorncallit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dorrebex.hawthorncallit.accounts.AccountStore;
import com.dorrebex.hawthorncallit.accounts.User;
import com.dorrebex.hawthorncallit.network.Connect;
import com.dorrebex.hawthorncallit.ui.ProfileFragment;
import com.dorrebex.hawthorncallit.ui.accounts.HawksLoginActivity;
import com.dorrebex.hawthorncallit.ui.accounts.LoginWithEmailFragment;
import com.dorrebex.hawthorncallit.ui.accounts.ResetPasswordFragment;
import com.dorrebex.hawthorncallit.ui.accounts.SignUpWithEmailFragment;
import com.dorrebex.hawthorncallit.ui.accounts.TermsAndConditionsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends AppTestBase {

    private View logInWithEmail(HawksLoginActivity login, String email, String password) throws Exception {
        click(login.findViewById(R.id.container), R.id.login_fragment_login_button);
        View form = ((LoginWithEmailFragment) shownFragment(login)).getView();
        type(form, R.id.login_with_email_login_email, email);
        type(form, R.id.login_with_email_login_password, password);
        click(form, R.id.login_with_email_login_button);
        return form;
    }

    @Test
    public void signUpWithEmailChecksTheFieldsThenAcceptsTheTermsAndSignsIn() throws Exception {
        startServer();
        HawksLoginActivity login = openLogin();
        click(login.findViewById(R.id.container), R.id.login_fragment_sign_up_button);
        View form = ((SignUpWithEmailFragment) shownFragment(login)).getView();
        type(form, R.id.sign_up_first_name, "Gus");
        type(form, R.id.sign_up_last_initial, "Hart");
        type(form, R.id.sign_up_email, "gus@club.example");
        type(form, R.id.sign_up_confirm_email, "gus@club.exampel");
        type(form, R.id.sign_up_password, "abc");
        type(form, R.id.sign_up_security_answer, "Dunstall");
        click(form, R.id.sign_up_with_email_sign_up_button);
        assertEquals("Please complete all fields.", ShadowToast.getTextOfLatestToast());
        assertTrue(shownFragment(login) instanceof SignUpWithEmailFragment);

        type(form, R.id.sign_up_confirm_email, "gus@club.example");
        type(form, R.id.sign_up_password, "abcd");
        click(form, R.id.sign_up_with_email_sign_up_button);
        View terms = ((TermsAndConditionsFragment) shownFragment(login)).getView();
        CheckBox accept = (CheckBox) terms.findViewById(R.id.terms_and_conditions_accept_checkbox);
        idleUntil(accept::isEnabled);
        WebView webView = (WebView) terms.findViewById(R.id.terms_and_conditions_web_view);
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("Call It Terms &amp; Conditions"));
        assertFalse(terms.findViewById(R.id.terms_and_conditions_continue).isEnabled());
        accept.performClick();
        click(terms, R.id.terms_and_conditions_continue);
        idleUntil(login::isFinishing);
        User user = Connect.getInstance().getAccountStore().getUser();
        assertEquals("gus@club.example", user.email);
        assertEquals("H", user.lastInitial);
    }

    @Test
    public void logInWithEmailShowsTheServersMessageThenSignsInAndTheNextStartSignsInByItself() throws Exception {
        startServer();
        HawksLoginActivity login = openLogin();
        View form = logInWithEmail(login, "ann@club.example", "wrong");
        idleUntil(() -> "Couldn't log in. The email or password is incorrect.".equals(dialogMessage()));

        type(form, R.id.login_with_email_login_password, "kestrel");
        click(form, R.id.login_with_email_login_button);
        idleUntil(login::isFinishing);
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.hawks.callit.preferences", Context.MODE_PRIVATE).getAll().toString();
        assertTrue(stored.contains("PREFERENCE_EMAIL"));
        assertFalse(stored.contains("ann@club.example") || stored.contains("kestrel"));

        restartProcess();
        assertNull(Connect.getInstance().getAccountStore().getUser());
        HawksLoginActivity next = startActivity(HawksLoginActivity.class, null);
        idleUntil(next::isFinishing);
        assertEquals("Ann", Connect.getInstance().getAccountStore().getUser().firstName);

        // Started offline, the saved sign-in is kept and used once the server is back.
        server.stop();
        restartProcess();
        View controls = startActivity(HawksLoginActivity.class, null).findViewById(R.id.login_fragment_login_controls);
        idleUntil(() -> controls.getVisibility() == View.VISIBLE);
        startServer();
        restartProcess();
        HawksLoginActivity online = startActivity(HawksLoginActivity.class, null);
        idleUntil(online::isFinishing);

        // Turned while the sign-in is pending, the member is still signed in.
        Connect.getInstance().getAccountStore().signOut();
        ActivityController<HawksLoginActivity> turning = Robolectric.buildActivity(HawksLoginActivity.class).setup();
        logInWithEmail(turning.get(), "ann@club.example", "kestrel");
        turning.recreate();
        idleUntil(() -> Connect.getInstance().getAccountStore().getUser() != null);
    }

    @Test
    public void forgotPasswordResetsWithTheSecurityAnswerAndTheNewPasswordLogsIn() throws Exception {
        startServer();
        HawksLoginActivity login = openLogin();
        click(login.findViewById(R.id.container), R.id.login_fragment_login_button);
        click(shownFragment(login).getView(), R.id.login_with_email_forgot_password_button);
        View reset = ((ResetPasswordFragment) shownFragment(login)).getView();
        type(reset, R.id.forgot_password_email_edit_text, "ann@club.example");
        type(reset, R.id.forgot_password_security_answer_edit_text, "Jones");
        type(reset, R.id.forgot_password_password_edit_text, "merlin");
        type(reset, R.id.forgot_password_confirm_password_edit_text, "merlin");
        click(reset, R.id.forgot_password_continue_button);
        idleUntil(() -> "Couldn't reset your password. The security answer is incorrect.".equals(dialogMessage()));
        // Back before the server answers: the answer arrives after the screen has gone.
        click(reset, R.id.forgot_password_continue_button);
        login.onBackPressed();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        click(shownFragment(login).getView(), R.id.login_with_email_forgot_password_button);
        reset = shownFragment(login).getView();
        type(reset, R.id.forgot_password_email_edit_text, "ann@club.example");
        type(reset, R.id.forgot_password_password_edit_text, "merlin");
        type(reset, R.id.forgot_password_confirm_password_edit_text, "merlin");
        type(reset, R.id.forgot_password_security_answer_edit_text, " smith ");
        click(reset, R.id.forgot_password_continue_button);
        idleUntil(() -> "Your password has been reset.".equals(dialogMessage()));
        View form = ((LoginWithEmailFragment) shownFragment(login)).getView();
        type(form, R.id.login_with_email_login_email, "ann@club.example");
        type(form, R.id.login_with_email_login_password, "merlin");
        click(form, R.id.login_with_email_login_button);
        idleUntil(login::isFinishing);
    }

    private static void selectDrawerItem(HomeActivity home, int position) {
        ListView drawer = (ListView) home.findViewById(R.id.navigation_drawer_list);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        home.getFragmentManager().executePendingTransactions();
    }

    @Test
    public void profileShowsTheMemberAndTermsShowTheServersTermsFromTheDrawer() throws Exception {
        startServer();
        signIn("ann@club.example", "kestrel");
        HomeActivity home = startHome();
        selectDrawerItem(home, 4);
        View profile = ((ProfileFragment) shownFragment(home)).getView();
        assertEquals("Ann B", text(profile, R.id.fragment_profile_full_name));
        assertEquals("ann@club.example", text(profile, R.id.fragment_profile_email));
        assertEquals(View.VISIBLE, home.getActionBar().getCustomView().findViewById(R.id.actionbar_back_button).getVisibility());
        click(profile, R.id.fragment_profile_reset_password_button);
        home.getFragmentManager().executePendingTransactions();
        assertEquals("ann@club.example", text(shownFragment(home).getView(), R.id.forgot_password_email_edit_text));

        selectDrawerItem(home, 5);
        WebView webView = (WebView) shownFragment(home).getView().findViewById(R.id.webview_fragment_webview);
        idleUntil(() -> shadowOf(webView).getLastLoadData() != null);
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("Calls close when the match starts."));
    }

    @Test
    public void logoutClearsTheSavedSignInAndShowsTheLoginScreen() throws Exception {
        startServer();
        signIn("ann@club.example", "kestrel");
        HomeActivity home = startHome();
        AccountStore store = Connect.getInstance().getAccountStore();
        assertTrue(store.haveSavedEmailCredentials());
        while (nextStartedActivity() != null) { }

        selectDrawerItem(home, 6);
        assertNull(store.getUser());
        assertFalse(store.haveSavedEmailCredentials());
        assertEquals(HawksLoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
