/*
 * Builds one game round from a server JSON object. It parses the three timestamps and turns each
 * entry of the questions array into a typed question through the question factory. The timestamps
 * drive state(), which picks a phase by checking the current time against them in order. Answered
 * and viewed flags are not kept on the game but in the shared account store reached through the
 * Connect singleton, keyed by gameId, so state() and the mark methods depend on that store.
 */
package com.dorrebex.hawthorncallit.model;

import com.dorrebex.hawthorncallit.network.Connect;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Game {

    /**
     * The pattern requires a numeric zone offset after the seconds; text that does not match makes
     * the constructor throw ParseException.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    public Integer gameId;
    public Integer round;
    public String name;
    public String location;
    public String homeTeam;
    public String awayTeam;
    public String externalLink;
    public Date questionsStartDateTime;
    public Date matchStartDateTime;
    public Date resultsDateTime;
    public ArrayList<Question> questions;

    public Game() {
    }

    public Game(JSONObject response) throws JSONException, ParseException {
        this.gameId = response.getInt("id");
        this.round = response.getInt("round");
        this.name = response.getString("name");
        this.location = response.getString("location");
        this.homeTeam = response.getString("homeTeam");
        this.awayTeam = response.getString("awayTeam");
        this.externalLink = response.getString("externalLink");

        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);

        // The JSON key gameStartDateTime feeds questionsStartDateTime, the moment questions open.
        this.questionsStartDateTime = dateFormat.parse(response.getString("gameStartDateTime"));
        this.matchStartDateTime = dateFormat.parse(response.getString("matchStartDateTime"));
        this.resultsDateTime = dateFormat.parse(response.getString("resultsDateTime"));

        this.questions = new ArrayList<Question>();
        JSONArray questionsObjects = response.getJSONArray("questions");
        for(int i=0;i<questionsObjects.length();i++) {
            JSONObject obj = questionsObjects.getJSONObject(i);
            Question q = Question.questionWithObject(obj);
            this.questions.add(q);
        }
    }

    /**
     * The first matching bound wins: before questions open is PreQuestions, before the match
     * starts is Open, and before results is Closed. After results the game is ResultsAvailable
     * only if it was answered and not yet viewed, otherwise RoundFinished. At exactly
     * resultsDateTime, after() is false, so it falls to RoundFinished.
     */
    public State state() {

        // This is the order that it must be done in. Care must be taken to ensure that old
        // games are not in the opened state.

        Date today = new Date();

        if (today.before(questionsStartDateTime)) {
            return State.PreQuestions;
        }
        else if (today.before(matchStartDateTime)) {
            return State.Open;
        }
        else if (today.before(resultsDateTime)) {
            return State.Closed;
        }
        else if (today.after(resultsDateTime) && this.hasBeenAnswered() && !this.haveAnswersBeenViewed()) {
            return State.ResultsAvailable;
        }
        else {
            return State.RoundFinished;
        }
    }

    /**
     * Looks only at the first question's answer; the list must not be empty, or get(0) throws.
     */
    public Boolean hasAnswers() {
        Question firstQuestion = this.questions.get(0);
        if (firstQuestion.userAnswerValue() != null) {
            return true;
        }
        return false;
    }

    public Integer numberOfCorrectAnswers() {
        Integer count = 0;
        for (int i=0; i<this.questions.size(); i++) {
            Question q = this.questions.get(i);
            if (q.isCorrect()) {
                count ++;
            }
        }
        return count;
    }

    /**
     * Averages the absolute distance between user and correct answers over questions whose exact
     * class is ValueQuestion, using integer division: differences of 3 and 4 give 7 / 2 = 3. Both
     * answers must be set, since the Integer values are unboxed.
     */
    public Integer marginScore() {
        ArrayList<ValueQuestion> valueQuestions = new ArrayList<ValueQuestion>();
        for (Question q : this.questions) {
            if (q.getClass().equals(ValueQuestion.class)) {
                valueQuestions.add((ValueQuestion)q);
            }
        }

        Integer sum = 0;
        for(ValueQuestion q : valueQuestions) {
            sum += Math.abs(q.userAnswer - q.correctAnswer);
        }

        // A game without value questions has a margin of 0.
        return valueQuestions.isEmpty() ? 0 : (sum / valueQuestions.size());
    }

    public void markAsAnswered() {
        Connect.getInstance().getAccountStore().addAnsweredGameId(this.gameId);
    }

    public Boolean hasBeenAnswered() {
        return Connect.getInstance().getAccountStore().hasGameIdBeenAnswered(this.gameId);
    }

    public void markAnswersViewed() {
        Connect.getInstance().getAccountStore().addAnswersViewedGameId(this.gameId);
    }

    public Boolean haveAnswersBeenViewed() {
        return Connect.getInstance().getAccountStore().haveGameIdAnswersBeenViewed(this.gameId);
    }

    public enum State {
        PreQuestions,
        Open, // Match not commenced
        Closed, // Match commenced/finished
        ResultsAvailable,
        RoundFinished;
    }
}
