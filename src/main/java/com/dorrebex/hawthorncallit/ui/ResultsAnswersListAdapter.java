/*
 * Builds one list row per question, showing its text, the user's answer and, once a correct answer
 * is set, how the user's answer compares. getView inflates a fresh row on every call and then
 * branches on the question's exact runtime class. BooleanQuestion rows show a tick or a cross, and
 * ValueQuestion rows show the correct number instead.
 */
package com.dorrebex.hawthorncallit.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrebex.hawthorncallit.R;
import com.dorrebex.hawthorncallit.model.BooleanQuestion;
import com.dorrebex.hawthorncallit.model.Question;
import com.dorrebex.hawthorncallit.model.ValueQuestion;

import java.util.ArrayList;

public class ResultsAnswersListAdapter extends ArrayAdapter<Question> {

    private final Context context;

    /**
     * This is the same list handed to the superclass; getView reads questions from it by position.
     */
    private final ArrayList<Question> questions;

    public ResultsAnswersListAdapter(Context context, ArrayList<Question> questions) {
        super(context, R.layout.question_answer_item_layout, questions);
        this.context = context;
        this.questions = questions;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so every row that scrolls into view is inflated anew; the
        // SuppressLint annotation silences the lint warning about this.
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // grab the question in question
        Question question = this.questions.get(position);

        // inflate the view
        View rowView = inflater.inflate(R.layout.question_answer_item_layout, parent, false);

        // get ALL the views
        TextView questionTextView = (TextView) rowView.findViewById(R.id.question_answer_item_layout_question_text);
        questionTextView.setText(question.text);

        TextView answerTextView = (TextView) rowView.findViewById(R.id.question_answer_item_layout_answer_text);
        TextView valueTextView = (TextView) rowView.findViewById(R.id.question_answer_item_layout_answer_number);
        ImageView tickImageView = (ImageView) rowView.findViewById(R.id.question_answer_item_layout_answer_tick);
        ImageView crossImageView = (ImageView) rowView.findViewById(R.id.question_answer_item_layout_answer_cross);

        // configure the score view based on whether this is a boolean or value question
        if (question.getClass().equals(BooleanQuestion.class)) {

            // cast question as a boolean question
            BooleanQuestion booleanQuestion = (BooleanQuestion)question;

            // set the text
            String answerText = "You answered " + (booleanQuestion.userAnswer == true ? "YES" : "NO");
            answerTextView.setText(answerText);

            // hide the value
            valueTextView.setVisibility(View.GONE);

            // hide or show tick and cross
            if (booleanQuestion.correctAnswer == null) {
                tickImageView.setVisibility(View.GONE);
                crossImageView.setVisibility(View.GONE);
            } else {
                // The two conditions are complements, so exactly one of the tick and the cross is
                // shown.
                tickImageView.setVisibility(booleanQuestion.userAnswer == booleanQuestion.correctAnswer ? View.VISIBLE : View.GONE);
                crossImageView.setVisibility(booleanQuestion.userAnswer != booleanQuestion.correctAnswer ? View.VISIBLE : View.GONE);
            }

        } else if (question.getClass().equals(ValueQuestion.class)) {

            // cast question as a value question
            ValueQuestion valueQuestion = (ValueQuestion)question;

            // set the text
            String answerText = "You predicted " + valueQuestion.userAnswer.toString();
            answerTextView.setText(answerText);

            // hide the ticks and crosses
            tickImageView.setVisibility(View.GONE);
            crossImageView.setVisibility(View.GONE);

            // hide or show value
            if (valueQuestion.correctAnswer == null) {
                valueTextView.setVisibility(View.GONE);
            } else {
                valueTextView.setVisibility(View.VISIBLE);
                valueTextView.setText(valueQuestion.correctAnswer.toString());
            }
        }

        return rowView;
    }

}
