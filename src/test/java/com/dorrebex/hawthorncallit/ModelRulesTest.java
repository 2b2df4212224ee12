/*
 * Checks the app's model rules through their public calls: how a game's state follows its schedule
 * and the member's own calls, how scores are counted, how questions are parsed by type, how
 * strictly server JSON is read, and which banners a game shows. The game helper builds each
 * schedule as whole minutes from now, so every state can be reached on any run. QUESTIONS is
 * shared by the scoring test, whose call and answer arrays must follow its order. Most
 * expectations are traced as worked numbers next to the assertions.
 */
package com.dorrebex.hawthorncallit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.dorrebex.hawthorncallit.accounts.User;
import com.dorrebex.hawthorncallit.model.BooleanQuestion;
import com.dorrebex.hawthorncallit.model.Game;
import com.dorrebex.hawthorncallit.model.Leaderboard;
import com.dorrebex.hawthorncallit.model.Question;
import com.dorrebex.hawthorncallit.model.ValueQuestion;
import com.dorrebex.hawthorncallit.ui.CountdownBannerConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The text and nextStartedActivity helpers used in the banner test are not defined here, so they
 * come from AppTestBase.
 */
public class ModelRulesTest extends AppTestBase {

    /**
     * The Z pattern writes and reads numeric offsets such as +1000 or +0000. The same format
     * builds the schedule strings and parses the expected instant in the JSON test.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

    /** A game whose schedule is minutes from now, with the questions given. */
    private static Game game(int questionsOpen, int matchStart, int results, String questions) throws Exception {
        // Negative minutes put a time in the past. For example, game(-10, 20, 30, ...) opens
        // questions ten minutes ago, starts the match in twenty and gives results in thirty.
        long now = new Date().getTime();
        // The questions text is spliced in as it stands, so it must be a valid JSON array literal.
        // The lenient unquoted keys are accepted by org.json.
        return new Game(new JSONObject("{id: 7, round: 7, name: 'Round 7', location: 'Oval', homeTeam: 'Falcons',"
                + " awayTeam: 'Rovers', externalLink: 'http://club.example/tickets/7', questions: " + questions + "}")
                .put("gameStartDateTime", FORMAT.format(new Date(now + questionsOpen * 60000L)))
                .put("matchStartDateTime", FORMAT.format(new Date(now + matchStart * 60000L)))
                .put("resultsDateTime", FORMAT.format(new Date(now + results * 60000L))));
    }

    /**
     * Three yes/no questions come first, then two number questions with a range of 0 to 100.
     */
    private static final String QUESTIONS = "[{id: 1, text: 'a', type: 'Boolean'}, {id: 2, text: 'b', type: 'Boolean'},"
            + " {id: 3, text: 'c', type: 'Boolean'}, {id: 4, text: 'd', type: 'Value', minimum: 0, maximum: 100},"
            + " {id: 5, text: 'e', type: 'Value', minimum: 0, maximum: 100}]";

    @Test
    public void gameStateFollowsTheScheduleAndTheMembersCalls() throws Exception {
        // Traced against now: questions open in the future give PreQuestions; opened but before
        // the match gives Open; after the match but before results gives Closed; after results
        // gives RoundFinished.
        assertEquals(Game.State.PreQuestions, game(10, 20, 30, "[]").state());
        assertEquals(Game.State.Open, game(-10, 20, 30, "[]").state());
        assertEquals(Game.State.Closed, game(-20, -10, 30, "[]").state());
        Game finished = game(-30, -20, -10, "[]");
        assertEquals(Game.State.RoundFinished, finished.state());
        // The member's own actions are expected to move a finished round to ResultsAvailable, and
        // viewing the answers is expected to return it to RoundFinished.
        finished.markAsAnswered();
        assertEquals(Game.State.ResultsAvailable, finished.state());
        finished.markAnswersViewed();
        assertEquals(Game.State.RoundFinished, finished.state());
    }

    @Test
    public void scoresCountCorrectYesNoCallsAndAverageTheMarginsInWholeNumbers() throws Exception {
        Game game = game(-30, -20, -10, QUESTIONS);
        // Yes/no: true against true is right, false against true is wrong, true against true is
        // right, so 2 correct. Margins: |10-14| = 4 and |21-18| = 3, an average of 3.5. The
        // expected 3 drops the half.
        Object[] calls = {true, false, true, 10, 21};
        Object[] answers = {true, true, true, 14, 18};
        for (int i = 0; i < calls.length; i++) {
            game.questions.get(i).configureWithUserAnswer(calls[i]);
            game.questions.get(i).configureWithCorrectAnswer(answers[i]);
        }
        assertEquals(Integer.valueOf(2), game.numberOfCorrectAnswers());
        assertEquals(Integer.valueOf(3), game.marginScore());
        // A game without number questions scores a margin of 0.
        assertEquals(Integer.valueOf(0), game(-30, -20, -10, "[{id: 1, text: 'a', type: 'Boolean'}]").marginScore());
    }

    @Test
    public void questionsParseByTypeWithOptionalPopularPicks() throws Exception {
        // The true percentage is expected in popularPickYes. No user answer has been set yet, so
        // the yes/no value is expected to be null.
        Question yesNo = Question.questionWithObject(new JSONObject(
                "{id: 1, text: 'Win?', type: 'Boolean', popularPickTruePercentage: 70, popularPickFalsePercentage: 30}"));
        assertTrue(yesNo instanceof BooleanQuestion);
        assertEquals(Integer.valueOf(70), yesNo.popularPickYes);
        assertNull(yesNo.userAnswerValue());

        ValueQuestion number = (ValueQuestion) Question.questionWithObject(new JSONObject(
                "{id: 2, text: 'Margin?', type: 'Value', minimum: 10, maximum: 60}"));
        assertNull(number.popularPickYes);
        // Unlike a yes/no question, a number question's user answer is expected to start at 0.
        assertEquals(0, number.userAnswerValue());
        number.configureWithUserAnswer(30);
        // (30 - 10) / (60 - 10) = 20 / 50 = 0.4, so the answer is placed within the question's
        // minimum to maximum range.
        assertEquals(0.4, number.normalisedUserAnswerValue(), 1e-9);

        // The lowercase 'boolean' is expected to match neither subtype, which yields a plain
        // Question that never counts as correct.
        Question other = Question.questionWithObject(new JSONObject("{id: 3, text: 'Note', type: 'boolean'}"));
        assertEquals(Question.class, other.getClass());
        assertFalse(other.isCorrect());
        try {
            Question.questionWithObject(new JSONObject("{id: 4, text: 'Margin?', type: 'Value', minimum: 10}"));
            fail("a number question needs its maximum");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void serverJsonNeedsEveryKeyAndTimesWithAnOffset() throws Exception {
        // This member object is expected to be rejected, so User needs at least one key beyond
        // these five.
        JSONObject member = new JSONObject("{memberId: '1', email: 'a@b.example', facebookId: '', firstName: 'A', lastName: 'B'}");
        JSONObject row = new JSONObject("{position: 1, name: 'A B', totalPoints: 6, averageMargin: 4, facebookId: ''}");
        // The second board lacks totalPlayers. The third has a leaders row with no keys, so each
        // leader row is checked as strictly as currentUser.
        String[] broken = {
                member.toString(),
                new JSONObject().put("currentUser", row).put("leaders", new JSONArray().put(row)).toString(),
                new JSONObject().put("currentUser", row).put("totalPlayers", 1).put("leaders", new JSONArray().put(new JSONObject())).toString()};
        for (int i = 0; i < broken.length; i++) {
            try {
                if (i == 0) {
                    new User(new JSONObject(broken[i]));
                } else {
                    new Leaderboard(new JSONObject(broken[i]));
                }
                fail("missing key accepted: " + broken[i]);
            } catch (JSONException expected) {
            }
        }
        // An empty leaders array is accepted. The integer averageMargin of the row is expected to
        // be read back as the double 4.0.
        Leaderboard board = new Leaderboard(new JSONObject().put("currentUser", row).put("totalPlayers", 1).put("leaders", new JSONArray()));
        assertEquals(4.0, board.currentUser.averageMargin, 0);

        // The first two times carry a numeric offset, but resultsDateTime ends in the letter Z.
        // The test expects a ParseException from that letter.
        JSONObject game = new JSONObject("{id: 1, round: 1, name: 'R', location: 'L', homeTeam: 'H', awayTeam: 'A',"
                + " externalLink: '', gameStartDateTime: '2014-03-01T19:40:00+1000', matchStartDateTime: '2014-03-02T19:40:00+1000',"
                + " resultsDateTime: '2014-03-03T19:40:00Z', questions: []}");
        try {
            new Game(game);
            fail("a time ending in Z has no offset");
        } catch (ParseException expected) {
        }
        // put changes the same object and returns it, so only resultsDateTime is replaced. 19:40
        // at +1000 is 09:40 at +0000, which is the instant expected for questionsStartDateTime.
        assertEquals(FORMAT.parse("2014-03-01T09:40:00+0000"), new Game(game.put("resultsDateTime", "2014-03-03T19:40:00+1000")).questionsStartDateTime);
    }

    @Test
    public void bannersRotateWhileTheRoundIsOnAndLinkByState() throws Exception {
        // A started Robolectric activity supplies the inflater and the context that
        // configureBanner uses to start a link.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup banners = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.fragment_countdown_banner, null);
        ViewGroup one = (ViewGroup) banners.findViewById(R.id.fragment_countdown_banner_one);
        ViewGroup two = (ViewGroup) banners.findViewById(R.id.fragment_countdown_banner_two);

        // The match started ten minutes ago and results are thirty minutes away. That round is
        // expected to rotate, with the second banner inviting live follow-up and showing its
        // arrow.
        Game closed = game(-20, -10, 30, "[]");
        assertTrue(CountdownBannerConfiguration.bannerShouldRotate(closed));
        CountdownBannerConfiguration.configureBanner(activity, one, two, closed);
        assertEquals("FOLLOW THE MATCH LIVE", text(two, R.id.fragment_countdown_banner_text_view));
        assertEquals(View.VISIBLE, two.findViewById(R.id.fragment_countdown_banner_arrow).getVisibility());

        // Once results are in, rotation is expected to stop. The first banner is expected to show
        // the host of externalLink in capitals, and a click on it is expected to open only the
        // scheme and host, without the /tickets/7 path.
        Game finished = game(-30, -20, -10, "[]");
        assertFalse(CountdownBannerConfiguration.bannerShouldRotate(finished));
        CountdownBannerConfiguration.configureBanner(activity, one, two, finished);
        assertEquals("CLUB.EXAMPLE", text(one, R.id.fragment_countdown_banner_text_view));
        assertEquals(View.VISIBLE, one.findViewById(R.id.fragment_countdown_banner_arrow).getVisibility());
        assertEquals(View.GONE, two.findViewById(R.id.fragment_countdown_banner_arrow).getVisibility());
        // performClick returns false when the view has no click listener, so the second banner is
        // expected to be left without one.
        assertFalse(two.performClick());
        one.performClick();
        assertEquals("http://club.example", nextStartedActivity().getDataString());
    }
}
