/*
 * Robolectric tests of signing in with the Facebook button. They cover three cases: a new profile
 * that leads to a prefilled sign-up form, a known member who logs in with a password and is signed
 * in automatically on the next launch, and the failure shown when no Facebook account is set. Each
 * test sets an account on the Facebook Session, opens the login screen with openLogin and taps the
 * button found by its label. It then waits on the main looper for the fragment or dialog the app
 * shows.
 */
package com.dorrebex.hawthorncallit;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrebex.hawthorncallit.accounts.AccountStore;
import com.dorrebex.hawthorncallit.network.Connect;
import com.dorrebex.hawthorncallit.ui.accounts.HawksLoginActivity;
import com.dorrebex.hawthorncallit.ui.accounts.LoginWithEmailFragment;
import com.dorrebex.hawthorncallit.ui.accounts.SignUpWithEmailFragment;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class FacebookJobsTest extends AppTestBase {

    /**
     * The button is found by its visible label, searching the whole login container.
     */
    private static void connectWithFacebook(HawksLoginActivity login) {
        tapText(login.findViewById(R.id.container), "Connect with Facebook");
    }

    /**
     * Depth-first search that clicks the first TextView whose text equals the label exactly and
     * returns performClick's result. A match returning false lets the parent go on to its next
     * child.
     */
    private static boolean tapText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aNewFacebookAccountSignsUpPrefilledFromItsProfile() throws Exception {
        startServer();
        // Profile the test expects to lead to sign-up rather than login, since it waits for the
        // sign-up fragment.
        Session.setAccount(new GraphUser(new JSONObject(
                "{id: '10009', first_name: 'Ivy', last_name: 'Keller', email: 'ivy@club.example'}")));
        HawksLoginActivity login = openLogin();
        connectWithFacebook(login);
        idleUntil(() -> shownFragment(login) instanceof SignUpWithEmailFragment);
        View form = shownFragment(login).getView();
        assertEquals("Ivy", text(form, R.id.sign_up_first_name));
        // The last initial is the first letter of the profile's last name, "Keller" giving "K".
        assertEquals("K", text(form, R.id.sign_up_last_initial));
        assertEquals("ivy@club.example", text(form, R.id.sign_up_confirm_email));
        type(form, R.id.sign_up_password, "falcons");
        type(form, R.id.sign_up_security_answer, "Ablett");
        click(form, R.id.sign_up_with_email_sign_up_button);
        View terms = shownFragment(login).getView();
        // The accept checkbox is enabled only after the terms have loaded, so it is tapped only
        // then.
        idleUntil(() -> terms.findViewById(R.id.terms_and_conditions_accept_checkbox).isEnabled());
        terms.findViewById(R.id.terms_and_conditions_accept_checkbox).performClick();
        click(terms, R.id.terms_and_conditions_continue);
        // The login screen finishing marks a completed sign-up; the stored user then carries the
        // profile id.
        idleUntil(login::isFinishing);
        assertEquals("10009", Connect.getInstance().getAccountStore().getUser().facebookId);
    }

    @Test
    public void aKnownMemberLogsInWithThePasswordAndTheNextStartSignsInByItself() throws Exception {
        startServer();
        // Profile the test expects to match an existing member, since it waits for the login
        // fragment.
        Session.setAccount(new GraphUser(new JSONObject(
                "{id: '10002', first_name: 'Eve', last_name: 'F', email: 'eve@club.example'}")));
        HawksLoginActivity login = openLogin();
        connectWithFacebook(login);
        idleUntil(() -> shownFragment(login) instanceof LoginWithEmailFragment);
        View form = shownFragment(login).getView();
        // The email field is hidden because the email comes from the Facebook profile.
        assertEquals(View.GONE, form.findViewById(R.id.login_with_email_login_email).getVisibility());
        type(form, R.id.login_with_email_login_password, "hawk");
        click(form, R.id.login_with_email_login_button);
        // The first, wrong password must produce this exact dialog before the right one is tried
        // on the same form.
        idleUntil(() -> "Couldn't log in. The email or password is incorrect.".equals(dialogMessage()));
        type(form, R.id.login_with_email_login_password, "osprey");
        click(form, R.id.login_with_email_login_button);
        idleUntil(login::isFinishing);

        // After the restart only saved preferences remain, so the checks below read what the login
        // persisted.
        restartProcess();
        AccountStore store = Connect.getInstance().getAccountStore();
        assertEquals(true, store.haveSavedFacebookCredentials());
        HawksLoginActivity next = startActivity(HawksLoginActivity.class, null);
        // The login screen finishes with no tap at all, signing in from the saved Facebook
        // credentials.
        idleUntil(next::isFinishing);
        assertEquals("Eve", store.getUser().firstName);
    }

    @Test
    public void withNoFacebookAccountTheFailureShowsAndTheLoginButtonsReturn() throws Exception {
        // No Session account is set here, and tearDown cleared any from earlier tests.
        startServer();
        openLogin();
        // Turned before the tap, so the login screen is created again from its saved state.
        HawksLoginActivity login = Robolectric.buildActivity(HawksLoginActivity.class).setup().recreate().get();
        View controls = login.findViewById(R.id.login_fragment_login_controls);
        connectWithFacebook(login);
        // The controls hide as soon as the tap starts the attempt.
        assertEquals(View.GONE, controls.getVisibility());
        idleUntil(() -> "No Facebook account is signed in on this device.".equals(dialogMessage()));
        // After the failure dialog appears, the controls are shown again so the member can retry.
        assertEquals(View.VISIBLE, controls.getVisibility());
    }
}
