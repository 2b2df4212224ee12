/*
 * Numeric question answered within a minimum to maximum range; the user answer starts at 0 rather
 * than null, and isCorrect always returns false.
 */
package com.dorrebex.hawthorncallit.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ValueQuestion extends Question {

    public Integer userAnswer;
    public Integer correctAnswer;
    public Integer minimum;
    public Integer maximum;

    public ValueQuestion(JSONObject response) throws JSONException {
        super(response);
        this.minimum = response.getInt("minimum");
        this.maximum = response.getInt("maximum");
        this.userAnswer = 0;
    }

    public void configureWithUserAnswer(Object userAnswer) {
        this.userAnswer = (Integer)userAnswer;
    }

    public void configureWithCorrectAnswer(Object correctAnswer) {
        this.correctAnswer = (Integer)correctAnswer;
    }

    public Object userAnswerValue() {
        return this.userAnswer;
    }

    /**
     * Maps the answer onto 0 to 1 within the range: with minimum 0, maximum 200 and answer 50 it
     * gives 50 / 200 = 0.25.
     */
    public Double normalisedUserAnswerValue() {
        return (this.userAnswer.doubleValue() - this.minimum.doubleValue()) / (this.maximum.doubleValue() - this.minimum.doubleValue());
    }

    public Boolean isCorrect() {
        return false;
    }
}
