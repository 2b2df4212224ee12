/*
 * Holds a yes/no question's user and correct answers. Both are set after construction through the
 * untyped configure methods, which cast their argument to Boolean.
 */
package com.dorrebex.hawthorncallit.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BooleanQuestion extends Question {

    public Boolean userAnswer;
    public Boolean correctAnswer;

    public BooleanQuestion(JSONObject response) throws JSONException {
        super(response);
    }

    public void configureWithUserAnswer(Object userAnswer) {
        this.userAnswer = (Boolean)userAnswer;
    }

    public void configureWithCorrectAnswer(Object correctAnswer) {
        this.correctAnswer = (Boolean)correctAnswer;
    }

    public Object userAnswerValue() {
        return this.userAnswer;
    }

    /**
     * Compares the two references with ==, so two null answers also count as correct.
     */
    public Boolean isCorrect() {
        if (this.userAnswer == this.correctAnswer) {
            return true;
        }
        return false;
    }
}
