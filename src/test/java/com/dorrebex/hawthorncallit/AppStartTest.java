/*
 * Robolectric tests of the launcher screen: the first launch while signed out, the navigation
 * drawer, and the home screen coming back to the front many times. Each test starts the club
 * server from the default season file through AppTestBase and builds HomeActivity. It then checks
 * the activities the app asked to start, the fragment in the container and the views shown. Server
 * answers land on the main looper, so checks on loaded text wait in idleUntil instead of asserting
 * at once.
 */
package com.dorrebex.hawthorncallit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ImageView;

import com.dorrebex.hawthorncallit.ui.CountdownFragment;
import com.dorrebex.hawthorncallit.ui.HowItWorksActivity;
import com.dorrebex.hawthorncallit.ui.accounts.HawksLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AppStartTest extends AppTestBase {

    /**
     * Start intents queue in order, so How it works must be popped before the login screen. On the
     * second launch only the login intent is queued and the final null proves nothing else was,
     * which is how the test shows How it works appears once.
     */
    @Test
    public void firstStartSignedOutShowsHowItWorksOnceAndTheLoginScreen() throws Exception {
        startServer();
        HomeActivity home = startHome();
        assertEquals(HowItWorksActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(HawksLoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // Robolectric only records start intents, so the login activity is built here by hand to
        // inspect its buttons.
        HawksLoginActivity login = startActivity(HawksLoginActivity.class, null);
        View loginView = login.findViewById(R.id.container);
        // The login controls become visible only after work posted to the main looper has run,
        // hence the wait.
        idleUntil(() -> loginView.findViewById(R.id.login_fragment_login_controls).getVisibility() == View.VISIBLE);
        assertEquals("Sign up with email", text(loginView, R.id.login_fragment_sign_up_button));

        // Finishing and relaunching in the same application keeps the state saved by the first
        // launch, which is what suppresses How it works the second time.
        home.finish();
        startHome();
        assertEquals(HawksLoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertNull(nextStartedActivity());
    }

    /**
     * With the server up but nobody signed in, the home screen still shows the countdown fragment
     * in its container.
     */
    @Test
    public void hamburgerOpensTheDrawerOfSevenItemsWithNamesAndIcons() throws Exception {
        startServer();
        HomeActivity home = startHome();
        assertTrue(shownFragment(home) instanceof CountdownFragment);
        ListView drawer = (ListView) home.findViewById(R.id.navigation_drawer_list);
        // The drawer is not shown until the action bar's custom hamburger button is clicked.
        assertFalse(drawer.isShown());
        home.getActionBar().getCustomView().findViewById(R.id.actionbar_hamburger_button).performClick();
        assertEquals(View.VISIBLE, drawer.getVisibility());

        String[] names = {"Leaderboard", "Last Round Scores", "How it works", "Prizes", "Profile",
                "Terms & Conditions", "Logout"};
        // The adapter must hold exactly the seven names in this order, because row i is checked
        // against names[i].
        assertEquals(names.length, drawer.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            // A null convertView makes the adapter inflate a fresh row each time, so each row is
            // checked on its own.
            View row = drawer.getAdapter().getView(i, null, drawer);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.navigation_item_layout_text_view)).getText());
            assertNotNull(((ImageView) row.findViewById(R.id.navigation_item_layout_image_view)).getDrawable());
        }
    }

    /**
     * Cycles HomeActivity through pause, stop, restart, start and resume twenty times, then checks
     * that timer threads have not piled up.
     */
    @Test
    public void homeComesBackToTheFrontTwentyTimesWithoutCrashing() throws Exception {
        startServer();
        signIn("ann@club.example", "kestrel");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        View screen = controller.get().findViewById(R.id.container);
        // A filled home team name means the games have loaded and the countdown is running before
        // the baseline is taken.
        idleUntil(() -> text(screen, R.id.countdown_home_team_text_view).length() > 0);
        // Baseline of timer threads already alive, so only threads added by the loop are counted.
        long timersBefore = liveTimerThreads();
        for (int i = 0; i < 20; i++) {
            // One full trip to the background and back per iteration.
            controller.pause().stop().restart().start().resume();
            for (int j = 0; j < 3; j++) {
                // The short sleeps let background threads post work, which each idle then runs on
                // the main looper.
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Each return replaces the countdown's timer fragment; the replaced ones stop their timers.
        Thread.sleep(100);
        // If every return left its timer running the count would rise by about twenty; fewer than
        // five new threads allows for timers still shutting down.
        assertTrue(liveTimerThreads() - timersBefore < 5);
    }

    /**
     * java.util.Timer names its threads "Timer-" followed by a number when no name is given, so
     * this counts those threads across the whole JVM.
     */
    private static long liveTimerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }
}
