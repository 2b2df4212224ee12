/*
 * Shared base for the app's Robolectric tests. It starts the club server with a season, signs
 * members in through the app's account store, and drives activities, views and dialogs. Most
 * helpers pump the main looper because server answers and UI updates arrive there; idleUntil is
 * the polling loop the others build on. After each test, tearDown stops the server and signs out
 * both the account store and the Facebook session, so the next test starts signed out.
 */
package com.dorrebex.hawthorncallit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrebex.hawthorncallit.network.CICallback;
import com.dorrebex.hawthorncallit.network.Connect;
import com.dorrebex.hawthorncallit.ui.accounts.HawksLoginActivity;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import clubserver.ClubServer;

/** Runs the app against the server stand-in, started per test with the season the test gives. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Set only by startServer and left null when a test never starts one, which tearDown checks
     * before stopping it.
     */
    protected ClubServer server;

    protected void startServer(JSONObject season) throws Exception {
        server = ClubServer.start(season);
    }

    /**
     * Default season read from the server's own season file, used by tests that need no particular
     * games.
     */
    protected void startServer() throws Exception {
        startServer(ClubServer.readSeason(ClubServer.SEASON_FILE));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Runs even when no server was started, so a sign-in saved by one test cannot carry into
        // the next.
        Connect.getInstance().getAccountStore().signOut();
        // Clears any Facebook account a test set on the session.
        Session.setAccount(null);
    }

    /** Runs the main looper until the condition holds, as network answers arrive on it. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline measured in wall-clock time, since the server answers on real
        // threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" once the deadline has passed and the condition is still
            // false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to post their answers before the next idle.
            Thread.sleep(10);
        }
        // One final idle runs any tasks posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void signIn(String email, String password) throws InterruptedException {
        // One-element array so the anonymous callback can store into it; success stores the user
        // and failure stores the message, and either ends the wait.
        final Object[] result = new Object[1];
        Connect.getInstance().getAccountStore().signIn(email, password, new CICallback() {
            public void onSuccess(Object user) { result[0] = user; }
            public void onFailure(Throwable t, String message) { result[0] = message; }
        });
        // The test does not check which callback ran, only that one has answered.
        idleUntil(() -> result[0] != null);
    }

    /** Starts the app signed out and follows it to the login screen's buttons. */
    protected static HawksLoginActivity openLogin() throws Exception {
        startHome();
        HawksLoginActivity login = null;
        // Drains every queued start intent, since How it works may be queued ahead of the login
        // screen, and builds the login activity from the login intent it finds.
        for (android.content.Intent intent; (intent = nextStartedActivity()) != null; ) {
            if (intent.getComponent().getClassName().equals(HawksLoginActivity.class.getName())) {
                login = startActivity(HawksLoginActivity.class, intent);
            }
        }
        // If no login intent was queued, login stays null and this line throws
        // NullPointerException.
        View controls = login.findViewById(R.id.login_fragment_login_controls);
        idleUntil(() -> controls.getVisibility() == View.VISIBLE);
        return login;
    }

    /** As a new process would: the app's in-memory state is gone, the saved preferences stay. */
    protected static void restartProcess() throws Exception {
        // Reflection reaches Connect's private static _instance field and sets it to null; the
        // application's onCreate then runs again as at process start.
        Field instance = Connect.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ((HawksApplication) RuntimeEnvironment.getApplication()).onCreate();
    }

    /** Starts the launcher; a signed-in member who has seen How it works lands on the countdown. */
    protected static HomeActivity startHome() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    protected static Intent nextStartedActivity() {
        // Pops the oldest start intent recorded by the shadow application, or null when none
        // remains.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static <T extends Activity> T startActivity(Class<T> type, Intent intent) {
        // Builds the activity with the given intent, which may be null, and runs it through
        // create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static Fragment shownFragment(Activity activity) {
        // Whatever fragment currently sits in the container, or null when there is none.
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        // performClick runs the listener even on a disabled view, so this check is what makes a
        // click on a disabled button fail the test.
        assertTrue("enabled", root.findViewById(id).isEnabled());
        root.findViewById(id).performClick();
        // Runs the tasks the click posted, such as fragment changes or dialog updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown yet; otherwise the message of the latest dialog,
        // which must be an AlertDialog or the cast throws.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }
}
