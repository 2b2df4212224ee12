/*
 * Base question type parsed from JSON, with a static factory that reads the type field. The
 * factory builds a BooleanQuestion for Boolean, a ValueQuestion for Value, or a plain Question for
 * anything else. The plain type ignores answers, reports none and is never correct; subclasses
 * override these hooks.
 */
package com.dorrebex.hawthorncallit.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Question {

    public Integer id;
    public String text;
    public Integer popularPickNo;
    public Integer popularPickYes;

    public Question() {
    }

    public Question(JSONObject response) throws JSONException {
        this.id = response.getInt("id");
        this.text = response.getString("text");

        // The popular pick percentages are optional and stay null when their keys are absent.
        if (response.has("popularPickFalsePercentage")) {
            this.popularPickNo = response.getInt("popularPickFalsePercentage");
        }
        if (response.has("popularPickTruePercentage")) {
            this.popularPickYes = response.getInt("popularPickTruePercentage");
        }
    }

    public static Question questionWithObject(JSONObject object) throws JSONException {
        String type = object.getString("type");
        if (type.equals("Boolean")) {
            return new BooleanQuestion(object);
        } else if (type.equals("Value")) {
            return new ValueQuestion(object);
        }
        return new Question(object);
    }

    public void configureWithUserAnswer(Object userAnswer) {
        return;
    }

    public void configureWithCorrectAnswer(Object correctAnswer) {
        return;
    }

    public Object userAnswerValue() {
        return null;
    }

    public Boolean isCorrect() {
        return false;
    }

}
