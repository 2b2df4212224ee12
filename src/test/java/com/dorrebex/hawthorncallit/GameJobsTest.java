/*
 * Robolectric tests of the game flow against seasons built in code. They cover the home countdown
 * by game state, making and updating a call, the leaderboard, the last round's answers, the
 * results sequence, the paged How it works and Prizes screens, and the alarms set from loaded
 * games. The game and season methods build the JSON the club server is started with. Times are
 * minutes from the server's start, so negative values put an event in the past. startSignedIn
 * chains server start, sign-in and home launch, and waits for the countdown before a test touches
 * the screen.
 */
package com.dorrebex.hawthorncallit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrebex.hawthorncallit.model.BooleanQuestion;
import com.dorrebex.hawthorncallit.model.ValueQuestion;
import com.dorrebex.hawthorncallit.network.AlarmReceiver;
import com.dorrebex.hawthorncallit.network.CICallback;
import com.dorrebex.hawthorncallit.network.Connect;
import com.dorrebex.hawthorncallit.ui.HowItWorksActivity;
import com.dorrebex.hawthorncallit.ui.LeaderboardFragment;
import com.dorrebex.hawthorncallit.ui.PrizesActivity;
import com.dorrebex.hawthorncallit.ui.QuestionsFragment;
import com.dorrebex.hawthorncallit.ui.ResultsActivity;
import com.dorrebex.hawthorncallit.ui.ResultsAnswersFragment;
import com.dorrebex.hawthorncallit.ui.StartPointSeekBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

public class GameJobsTest extends AppTestBase {

    /** A game whose times are minutes from the server's start, with three yes/no calls and a margin. */
    static JSONObject game(int id, int questionsOpen, int matchStart, int results) throws Exception {
        // Question ids are id * 10 + q, so game 2 has questions 21 to 24; the fourth is a Value
        // question limited to 0 to 200.
        JSONArray questions = new JSONArray();
        for (int q = 1; q <= 3; q++) {
            questions.put(new JSONObject().put("id", id * 10 + q).put("text", "Yes or no " + q + "?").put("type", "Boolean"));
        }
        questions.put(new JSONObject().put("id", id * 10 + 4).put("text", "Margin?").put("type", "Value")
                .put("minimum", 0).put("maximum", 200));
        // The id is a string while round is a number; the correct answers are true, false, true
        // and a margin of 24 for every game built here.
        return new JSONObject().put("id", String.valueOf(id)).put("round", id).put("name", "Round " + id)
                .put("location", "Oval " + id).put("homeTeam", "Falcons").put("awayTeam", "Team " + id)
                .put("externalLink", "http://club.example/tickets/" + id).put("questionsOpen", questionsOpen)
                .put("matchStart", matchStart).put("results", results).put("questions", questions)
                .put("answers", new JSONArray("[true, false, true, 24]"));
    }

    /** Ann, with the given calls by game id (e.g. {"1": [...]}), and Cal, who called game 1. */
    static JSONObject season(String annCalls, JSONObject... games) throws Exception {
        // annCalls is spliced into JSON text, so it must be an object literal keyed by game id.
        // The second member's call on game 1 gets the second yes/no wrong and is 16 away from the
        // margin of 24.
        JSONArray members = new JSONArray()
                .put(new JSONObject("{email: 'ann@club.example', password: 'kestrel', securityAnswer: 'Smith',"
                        + " firstName: 'Ann', lastName: 'B', calls: " + annCalls + "}"))
                .put(new JSONObject("{email: 'cal@club.example', password: 'harrier', securityAnswer: 'Jones',"
                        + " firstName: 'Cal', lastName: 'D', calls: {'1': [true, true, true, 40]}}"));
        // Games keep the order they are passed in.
        return new JSONObject().put("games", new JSONArray(java.util.Arrays.asList(games))).put("members", members);
    }

    private HomeActivity startSignedIn(JSONObject season, String email, String password) throws Exception {
        startServer(season);
        signIn(email, password);
        HomeActivity home = startHome();
        // A non-empty home team name means the games have loaded.
        idleUntil(() -> text(home.findViewById(R.id.container), R.id.countdown_home_team_text_view).length() > 0);
        return home;
    }

    @Test
    public void homeShowsTheCurrentGameByStateAndItsBannerLink() throws Exception {
        // Each row gives questionsOpen, matchStart and results in minutes; panels[i] is the one
        // panel expected for times[i]. Row 0 has questions opening in an hour, so the
        // pre-questions view is expected. Row 1 has questions open for an hour and the match in
        // two hours, so the call button is expected. Row 2 has the match an hour ago and results
        // in an hour, so the calls-closed view is expected.
        int[][] times = {{60, 120, 180}, {-60, 120, 180}, {-120, -60, 60}};
        int[] panels = {R.id.countdown_calls_pre_questions_view, R.id.countdown_update_call_button, R.id.countdown_calls_closed_view};
        for (int i = 0; i < times.length; i++) {
            HomeActivity home = startSignedIn(season("{}", game(1, times[i][0], times[i][1], times[i][2])), "ann@club.example", "kestrel");
            View screen = home.findViewById(R.id.container);
            // The away team "Team 1" is shown upper-cased.
            assertEquals("TEAM 1", text(screen, R.id.countdown_away_team_text_view));
            // The match date line carries the location between commas.
            assertTrue(text(screen, R.id.countdown_match_date).contains(", Oval 1, "));
            for (int panel : panels) {
                // Exactly one panel may be visible, and it must be the expected one.
                assertEquals(panel == panels[i], screen.findViewById(panel).getVisibility() == View.VISIBLE);
            }
            if (i == 1) {
                assertEquals("Make your call", text(screen, R.id.countdown_update_call_button));
                // The match is 120 minutes away, so the hours field is at least 1 however long the
                // test has run.
                assertTrue(Integer.parseInt(text(screen, R.id.countdown_hours_textview)) >= 1);
                View bannerTwo = screen.findViewById(R.id.fragment_countdown_banner_two);
                assertEquals("BUY TICKETS", text(bannerTwo, R.id.fragment_countdown_banner_text_view));
                // Empties the start queue so the next intent popped is the one the banner opens.
                while (nextStartedActivity() != null) { }
                bannerTwo.performClick();
                // The banner opens the game's externalLink as the intent data.
                assertEquals("http://club.example/tickets/1", nextStartedActivity().getDataString());
            }
            if (i == 2) {
                // Once the match has started, the seconds field reads "00".
                assertEquals("00", text(screen, R.id.countdown_seconds_textview));
            }
            // Cleanup inside the loop, because each row starts its own server and tearDown runs
            // only once the test ends.
            home.finish();
            server.stop();
            Connect.getInstance().getAccountStore().signOut();
        }

        HomeActivity home = startSignedIn(season("{}"), "ann@club.example", "kestrel");
        View screen = home.findViewById(R.id.container);
        // A season with no games shows "TBA" for the away team.
        assertEquals("TBA", text(screen, R.id.countdown_away_team_text_view));
        assertEquals("Make your call next season", text(screen, R.id.countdown_calls_make_your_call_text_view));
        // The results screen, started again when the season has no games, says so.
        startActivity(ResultsActivity.class, null);
        idleUntil(() -> "No games found.".equals(dialogMessage()));
        // Stops the server so the next launch fails to load the games.
        server.stop();

        HomeActivity failed = startHome();
        idleUntil(() -> dialogMessage() != null && dialogMessage().startsWith("Couldn't load the games."));
        // Restarted before the retry, so the reload finds a game.
        startServer(season("{}", game(1, -60, 120, 180)));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing the dialog's positive button is followed by the screen showing the new server's
        // game.
        idleUntil(() -> text(failed.findViewById(R.id.container), R.id.countdown_away_team_text_view).equals("TEAM 1"));
    }

    /** Lays a question row out on a 400 px wide screen, so its slider can be dragged. */
    private static View row(ListView list, int position) {
        // A null convertView gives a freshly inflated row.
        View row = list.getAdapter().getView(position, null, list);
        // The row is laid out exactly 400 px wide with whatever height it needs; without a real
        // width the seek bar could not map a touch position to a value.
        row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 400, row.getMeasuredHeight());
        return row;
    }

    @Test
    public void makeYourCallSubmitsTheAnswersWhichComeBackOnTheNextVisit() throws Exception {
        HomeActivity home = startSignedIn(season("{}", game(1, -60, 120, 180)), "ann@club.example", "kestrel");
        click(home.findViewById(R.id.container), R.id.countdown_update_call_button);
        // Runs the fragment transaction queued by the click at once, so shownFragment returns the
        // questions fragment.
        home.getFragmentManager().executePendingTransactions();
        QuestionsFragment questions = (QuestionsFragment) shownFragment(home);
        ListView list = (ListView) questions.getView().findViewById(R.id.questions_list_view);
        // The adapter is set only once the questions have loaded.
        idleUntil(() -> list.getAdapter() != null);
        View callIt = questions.getView().findViewById(R.id.questions_call_it_button);

        click(row(list, 0), R.id.question_item_boolean_layout_yes_button);
        click(row(list, 1), R.id.question_item_boolean_layout_no_button);
        // Two of the three yes/no answers leave the button disabled; the third enables it without
        // the margin slider being touched.
        assertFalse(callIt.isEnabled());
        click(row(list, 2), R.id.question_item_boolean_layout_yes_button);
        assertTrue(callIt.isEnabled());

        View value = row(list, 3);
        ViewGroup slider = (ViewGroup) value.findViewById(R.id.question_item_value_layout_slider_container);
        StartPointSeekBar<?> bar = (StartPointSeekBar<?>) slider.getChildAt(0);
        // ACTION_DOWN at 50 px past the right end of the bar clamps to the maximum of 200.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() + 50, 10, 0));
        assertEquals("200", text(value, R.id.question_item_value_layout_value_text_view));
        // Increasing at the maximum stays at 200, and one decrease then gives 199.
        click(value, R.id.question_item_value_layout_increase_value_button);
        assertEquals("200", text(value, R.id.question_item_value_layout_value_text_view));
        click(value, R.id.question_item_value_layout_decrease_value_button);
        assertEquals("199", text(value, R.id.question_item_value_layout_value_text_view));

        click(questions.getView(), R.id.questions_call_it_button);
        View screen = home.findViewById(R.id.container);
        // The null check is needed until the countdown is back; the button then reads "Update your
        // call" because a call has been saved.
        idleUntil(() -> screen.findViewById(R.id.countdown_update_call_button) != null
                && text(screen, R.id.countdown_update_call_button).equals("Update your call"));

        click(screen, R.id.countdown_update_call_button);
        home.getFragmentManager().executePendingTransactions();
        QuestionsFragment again = (QuestionsFragment) shownFragment(home);
        // Reopening loads the saved call, with margin 199 and the second answer false, as
        // submitted above.
        idleUntil(() -> ((ValueQuestion) again.game.questions.get(3)).userAnswer == 199);
        assertEquals(Boolean.FALSE, ((BooleanQuestion) again.game.questions.get(1)).userAnswer);
    }

    @Test
    public void leaderboardRanksTheLeadersAndTheMembersOwnRowFromHomeAndDrawer() throws Exception {
        // Game 1 finished 100 minutes ago and game 2 is open. The first member's game 1 call
        // matches all three yes/no answers and is 4 away from the margin of 24.
        HomeActivity home = startSignedIn(season("{'1': [true, false, true, 20]}", game(1, -300, -200, -100), game(2, -60, 120, 180)),
                "cal@club.example", "harrier");
        // Pass 0 opens the leaderboard from the home button and pass 1 from drawer row 0.
        for (int way = 0; way < 2; way++) {
            if (way == 0) {
                click(home.findViewById(R.id.container), R.id.countdown_leaderboard_button);
            } else {
                ListView drawer = (ListView) home.findViewById(R.id.navigation_drawer_list);
                drawer.performItemClick(null, 0, 0);
            }
            home.getFragmentManager().executePendingTransactions();
            ListView list = (ListView) ((LeaderboardFragment) shownFragment(home)).getView().findViewById(R.id.fragment_leaderboard_list_view);
            idleUntil(() -> list.getAdapter() != null);
            // Three rows: two leaders followed by the signed-in member's own row.
            assertEquals(3, list.getAdapter().getCount());
            View first = list.getAdapter().getView(0, null, list);
            assertEquals("Ann B", text(first, R.id.leaderboard_item_name));
            assertEquals("6pts", text(first, R.id.leaderboard_item_points));
            assertEquals("(4)", text(first, R.id.leaderboard_item_percentage));
            View own = list.getAdapter().getView(2, null, list);
            // The signed-in member is second of the two who called.
            assertEquals("You're #2\nof 2", text(own, R.id.leaderboard_item_name));
            // The member's own row, reused for the first leader, takes the dark row's colours again.
            TextView reused = (TextView) list.getAdapter().getView(0, own, list).findViewById(R.id.leaderboard_item_name);
            assertEquals(home.getResources().getColor(R.color.hawthorn_light_gold), reused.getCurrentTextColor());
            // Returns to the countdown before the next pass.
            home.transitionToHome();
        }
        server.stop();
        Connect.getInstance().getAccountStore().signOut();

        HomeActivity early = startSignedIn(season("{}", game(2, -60, 120, 180)), "cal@club.example", "harrier");
        click(early.findViewById(R.id.container), R.id.countdown_leaderboard_button);
        // With only the unfinished game 2, there are no results yet and the leaderboard shows this
        // dialog instead.
        idleUntil(() -> "Leaderboard results will be released after the first match.".equals(dialogMessage()));
    }

    @Test
    public void lastRoundShowsTicksCrossesAndNumbersOrNoAnswers() throws Exception {
        HomeActivity home = startSignedIn(season("{}", game(1, -300, -200, -100), game(2, -60, 120, 180)), "cal@club.example", "harrier");
        View screen = home.findViewById(R.id.container);
        // The last round button is enabled only once the games have loaded.
        idleUntil(() -> screen.findViewById(R.id.countdown_last_round_button).isEnabled());
        click(screen, R.id.countdown_last_round_button);
        home.getFragmentManager().executePendingTransactions();
        ListView list = (ListView) ((ResultsAnswersFragment) shownFragment(home)).getView().findViewById(R.id.fragment_results_answers_list);
        idleUntil(() -> list.getAdapter() != null);
        // Row 1 is the second question: a yes against the answer false gives a cross and no tick,
        // while row 0's yes matches true and shows a tick.
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("You answered YES", text(second, R.id.question_answer_item_layout_answer_text));
        assertEquals(View.GONE, second.findViewById(R.id.question_answer_item_layout_answer_tick).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.question_answer_item_layout_answer_cross).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.question_answer_item_layout_answer_tick).getVisibility());
        View margin = list.getAdapter().getView(3, null, list);
        // The margin row shows the member's call of 40 next to the real margin of 24.
        assertEquals("You predicted 40", text(margin, R.id.question_answer_item_layout_answer_text));
        assertEquals("24", text(margin, R.id.question_answer_item_layout_answer_number));
        home.finish();
        Connect.getInstance().getAccountStore().signOut();

        // The first member made no calls in this season, so the last round has none to show.
        signIn("ann@club.example", "kestrel");
        HomeActivity annHome = startHome();
        View annScreen = annHome.findViewById(R.id.container);
        idleUntil(() -> annScreen.findViewById(R.id.countdown_last_round_button).isEnabled());
        click(annScreen, R.id.countdown_last_round_button);
        idleUntil(() -> "You didn't make a call last round.".equals(dialogMessage()));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the dialog with the negative button leaves the back stack empty, so no answers
        // fragment was pushed.
        assertEquals(0, annHome.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void resultsPlayTheScoreSequenceShareAndShowTheLeaderboard() throws Exception {
        // Both games' results came in a minute ago.
        startServer(season("{'1': [true, false, true, 20], '2': [true, false, true, 20]}", game(1, -300, -200, -1), game(2, -300, -200, -1)));
        signIn("ann@club.example", "kestrel");
        // Marks both games answered so that home, with results in, is expected to queue a
        // ResultsActivity intent.
        Connect.getInstance().getAccountStore().addAnsweredGameId(1);
        Connect.getInstance().getAccountStore().addAnsweredGameId(2);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Intent intent = null;
        // Polls for up to ten seconds, idling and draining queued intents, and keeps a
        // ResultsActivity intent once one appears; idleUntil(() -> true) only runs one idle.
        for (long end = System.currentTimeMillis() + 10000; intent == null && System.currentTimeMillis() < end; ) {
            idleUntil(() -> true);
            for (Intent next; (next = nextStartedActivity()) != null; ) {
                intent = next.getComponent().getClassName().equals(ResultsActivity.class.getName()) ? next : intent;
            }
        }
        // Home comes back to the front before the round is viewed, and does not open the results again.
        home.pause().stop().restart().start().resume();
        // Thirty rounds of idling and short sleeps give any late load time to queue a second
        // results intent before the queue is checked.
        for (int i = 0; i < 30; i++) {
            idleUntil(() -> true);
            Thread.sleep(10);
        }
        for (Intent next; (next = nextStartedActivity()) != null; ) {
            assertFalse(next.getComponent().getClassName().equals(ResultsActivity.class.getName()));
        }
        // Every sound reports a 200 ms duration and no preparation delay, so the sequence is not
        // held up by playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ResultsActivity results = startActivity(ResultsActivity.class, intent);
        View screen = results.findViewById(R.id.activity_results_container);
        // Advances the looper clock 100 ms at a time, within fifteen seconds of wall time, until
        // the margin score reaches its final text.
        for (long end = System.currentTimeMillis() + 15000; !text(screen, R.id.fragment_results_margin_score_text_view).equals("MARGIN SCORE 4"); ) {
            assertTrue("sequence ended", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals("GOAL!", text(screen, R.id.fragment_results_goal_text_view));
        ImageView points = (ImageView) screen.findViewById(R.id.fragment_results_goal_image_view);
        assertEquals(R.drawable.six_points, shadowOf(points.getDrawable()).getCreatedFromResId());
        // Playing the sequence marks game 1's answers as viewed.
        assertTrue(Connect.getInstance().getAccountStore().haveGameIdAnswersBeenViewed(1));

        click(screen, R.id.fragment_results_tell_your_freinds_button);
        // The share goes through a chooser, which wraps the actual send intent in EXTRA_INTENT.
        Intent share = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I made the right call this week and scored a GOAL!"));

        click(screen, R.id.results_view_leaderboard_button);
        results.getFragmentManager().executePendingTransactions();
        View done = screen.findViewById(R.id.fragment_leaderboard_done_button);
        // The done button shows when the leaderboard opens from the results screen, and tapping it
        // finishes that screen.
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        assertTrue(results.isFinishing());

        // Turned while loading, the screen plays round 2 on its new pages; leaving mid-sequence stops it.
        ActivityController<ResultsActivity> turned = Robolectric.buildActivity(ResultsActivity.class, intent).setup().recreate();
        View youCalled = turned.get().findViewById(R.id.fragment_results_you_called_text_view);
        // The "you called" text fading in to full opacity shows the sequence running on the
        // rebuilt pages.
        idleUntil(() -> youCalled.getAlpha() == 1);
        // After destruction, 100 steps of 100 ms run every step the sequence still had posted, and
        // the test passes only if none of them throws.
        turned.pause().stop().destroy();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void howItWorksAndPrizesPageWithIndicatorsAndCloseOnTheLastPage() throws Exception {
        HomeActivity home = startSignedIn(season("{}", game(1, -60, 120, 180)), "ann@club.example", "kestrel");
        // Empties the start queue so the next intent popped is the drawer's.
        while (nextStartedActivity() != null) { }
        ListView drawer = (ListView) home.findViewById(R.id.navigation_drawer_list);
        // Drawer row 2 is How it works and row 3 is Prizes, matching the drawer order.
        drawer.performItemClick(null, 2, 2);
        HowItWorksActivity howItWorks = startActivity(HowItWorksActivity.class, nextStartedActivity());
        ViewPager pager = (ViewPager) howItWorks.findViewById(R.id.pager);
        ViewGroup indicators = (ViewGroup) howItWorks.findViewById(R.id.view_pager_indicator_container);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, indicators.getChildCount());
        // The first indicator starts in the "on" colour.
        int on = howItWorks.getResources().getColor(R.color.pager_indicator_on);
        assertEquals(on, ((android.graphics.drawable.ColorDrawable) indicators.getChildAt(0).getBackground()).getColor());
        // Tapping pages while the first page is current does not close the screen.
        tapPages(pager);
        assertFalse(howItWorks.isFinishing());
        // After moving to the last page, indicator 4 turns on and indicator 0 turns off, and
        // tapping then closes.
        pager.setCurrentItem(4);
        assertEquals(on, ((android.graphics.drawable.ColorDrawable) indicators.getChildAt(4).getBackground()).getColor());
        assertTrue(((android.graphics.drawable.ColorDrawable) indicators.getChildAt(0).getBackground()).getColor() != on);
        tapPages(pager);
        assertTrue(howItWorks.isFinishing());

        drawer.performItemClick(null, 3, 3);
        PrizesActivity prizes = startActivity(PrizesActivity.class, nextStartedActivity());
        assertEquals(4, ((ViewPager) prizes.findViewById(R.id.pager)).getAdapter().getCount());
        // A null view is passed, and the screen finishes.
        prizes.dismissFromHomeButton(null);
        assertTrue(prizes.isFinishing());
    }

    /** Taps the image of every page the pager holds. */
    private static void tapPages(ViewPager pager) {
        // Measuring and laying out the pager at 480 by 800 gives it page views to tap; the assert
        // fails if it added none.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 800);
        assertTrue(pager.getChildCount() > 0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertNotNull(((ImageView) pager.getChildAt(i)).getDrawable());
            pager.getChildAt(i).performClick();
        }
    }

    @Test
    public void loadedGamesSetTheAlarmsAndAnAlarmPostsItsNotification() throws Exception {
        // Game 1's questions are open and game 2's open in an hour; the first member has answered
        // game 1.
        startServer(season("{}", game(1, -60, 120, 180), game(2, 60, 240, 300)));
        signIn("ann@club.example", "kestrel");
        Connect.getInstance().getAccountStore().addAnsweredGameId(1);
        Context context = RuntimeEnvironment.getApplication();
        startHome();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Two alarms are expected: game 1's results alarm and game 2's questions-open alarm.
        // Refreshing again must leave two, not add more.
        idleUntil(() -> alarms.getScheduledAlarms().size() == 2);
        Connect.getInstance().refreshAlarmsForGames();
        assertEquals(2, alarms.getScheduledAlarms().size());

        java.util.Map<String, ShadowAlarmManager.ScheduledAlarm> byMessage = new java.util.HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Keys each alarm by the message extra of the intent saved in its PendingIntent; two
            // alarms with the same message would overwrite each other.
            byMessage.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra("message"), alarm);
        }
        assertTrue(byMessage.containsKey("Scores have been tallied! View your round 1 score"));
        ShadowAlarmManager.ScheduledAlarm opens = byMessage.get("Make your call! Questions are now open");
        Connect.getInstance().getGames(false, new CICallback() {
            public void onSuccess(Object games) {
                // Index 1 is game 2, whose question opening time must equal the alarm's trigger
                // time.
                assertEquals(((List<com.dorrebex.hawthorncallit.model.Game>) games).get(1).questionsStartDateTime.getTime(), opens.triggerAtTime);
            }
            public void onFailure(Throwable t, String message) { }
        });

        // Fires the receiver directly with the alarm's saved intent instead of waiting for the
        // alarm.
        new AlarmReceiver().onReceive(context, shadowOf(opens.operation).getSavedIntent());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Make your call! Questions are now open", shadowOf(notification).getContentText());
        // The notification opens HomeActivity.
        assertEquals(HomeActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A round whose scores are already in gets no results alarm, which would go off at once.
        server.stop();
        // The only game has results 100 minutes in the past and questions long closed.
        startServer(season("{}", game(1, -300, -200, -100)));
        Connect.getInstance().getGames(true, new CICallback() {
            public void onSuccess(Object games) { }
            public void onFailure(Throwable t, String message) { }
        });
        // After the reload with the flag set to true, every alarm is expected to be cleared, since
        // the only game has nothing left to announce.
        idleUntil(() -> alarms.getScheduledAlarms().isEmpty());
    }
}
