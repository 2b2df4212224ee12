/*
 * Builds one list row per question and picks the layout by the question's exact class: yes and no
 * buttons for a BooleanQuestion, a slider with step buttons for a ValueQuestion, and plain text
 * for any other. Each control writes its answer straight into the Question object in the list the
 * caller passed in, so the caller's game holds the answers without a separate save. Yes and no
 * taps also call back so the caller can recheck its state. getView inflates a new row on each call
 * and does not reuse convertView.
 */
package com.dorrebex.hawthorncallit.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dorrebex.hawthorncallit.R;
import com.dorrebex.hawthorncallit.model.BooleanQuestion;
import com.dorrebex.hawthorncallit.model.Question;
import com.dorrebex.hawthorncallit.model.ValueQuestion;

import java.util.ArrayList;

public class QuestionsFragmentListAdapter extends ArrayAdapter<Question> {
	private final Context context;
	/**
	 * The same list handed to the superclass; getView reads rows from it by position.
	 */
	private final ArrayList<Question> questions;
	private QuestionsFragmentListAdapterCallbacks callbacks;

	public QuestionsFragmentListAdapter(Context context, ArrayList<Question> questionsArray, QuestionsFragmentListAdapterCallbacks callbacks) {
		super(context, R.layout.question_item_layout, questionsArray);
		this.context = context;
		this.questions = questionsArray;
		this.callbacks = callbacks;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View rowView = null;
		
		Question question = questions.get(position);
		
		// getClass().equals matches the exact class only, so a subclass of either question type
		// falls through to the plain layout.
		if (question.getClass().equals(BooleanQuestion.class)) {
			
			final BooleanQuestion booleanQuestion = (BooleanQuestion)question;
			
			rowView = inflater.inflate(R.layout.question_item_boolean_layout, parent, false);
			
			final Button noToggleButton = (Button) rowView.findViewById(R.id.question_item_boolean_layout_no_button);
			final Button yesToggleButton = (Button) rowView.findViewById(R.id.question_item_boolean_layout_yes_button);
			
			TextView popularPickNoTextView = (TextView) rowView.findViewById(R.id.question_popular_pick_no);
			TextView popularPickYesTextView = (TextView) rowView.findViewById(R.id.question_popular_pick_yes);
			
			final Drawable activeBackground = this.context.getResources().getDrawable(R.drawable.gold_button_background_active);
			final Drawable inactiveBackground = this.context.getResources().getDrawable(R.drawable.gold_button_background_inactive);
			
			// Percentages appear only when they were supplied; a value of 62 shows as "62%".
			if (question.popularPickNo != null) {
				popularPickNoTextView.setText(question.popularPickNo + "%");
			}
			if (question.popularPickYes != null) {
				popularPickYesTextView.setText(question.popularPickYes + "%");
			}
			
			// With no answer yet, neither button is given a background here, so both keep the
			// layout's default.
			if (booleanQuestion.userAnswer != null) {
				if (booleanQuestion.userAnswer) {
					noToggleButton.setBackgroundDrawable(inactiveBackground);
					yesToggleButton.setBackgroundDrawable(activeBackground);
				} else {
					noToggleButton.setBackgroundDrawable(activeBackground);
					yesToggleButton.setBackgroundDrawable(inactiveBackground);
				}
			}
		
			noToggleButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tap updates the model and swaps the two backgrounds in place instead of
					// rebuilding the row, then tells the callback so the submit button can be
					// rechecked.
					booleanQuestion.userAnswer = false;
					noToggleButton.setBackgroundDrawable(activeBackground);
					yesToggleButton.setBackgroundDrawable(inactiveBackground);
					callbacks.didUpdateAnswer();
				}
			});
			
			yesToggleButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					booleanQuestion.userAnswer = true;
					noToggleButton.setBackgroundDrawable(inactiveBackground);
					yesToggleButton.setBackgroundDrawable(activeBackground);
					callbacks.didUpdateAnswer();
				}
			});
			
			noToggleButton.setTypeface(Style.futuraBoldTypeface(this.context));
			yesToggleButton.setTypeface(Style.futuraBoldTypeface(this.context));
			
		} else if (question.getClass().equals(ValueQuestion.class)) {
			
			final ValueQuestion valueQuestion = (ValueQuestion)question;
			
			rowView = inflater.inflate(R.layout.question_item_value_layout, parent, false);
			
			final TextView valueTextView = (TextView) rowView.findViewById(R.id.question_item_value_layout_value_text_view);
			ViewGroup sliderContainer = (ViewGroup) rowView.findViewById(R.id.question_item_value_layout_slider_container);
			
			// The slider is built in code over the question's minimum to maximum and placed in the
			// layout's container.
			final StartPointSeekBar<Integer> slider = new StartPointSeekBar<Integer>(valueQuestion.minimum, valueQuestion.maximum, context);
			
			sliderContainer.addView(slider);
			
			// An unanswered question puts the slider at the normalised start and shows "0", but
			// userAnswer stays null until the slider moves.
			if (valueQuestion.userAnswer == null) {
				slider.setNormalizedValue(0d);
				valueTextView.setText("0");
			} else {
				slider.setNormalizedValue(valueQuestion.normalisedUserAnswerValue());
				valueTextView.setText(valueQuestion.userAnswer.toString());
			}
			
			slider.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener<Integer>() {
				
				@Override
				public void onOnSeekBarValueChange(StartPointSeekBar<?> bar, Integer value) {
					// Each slider change stores the new value in the question and echoes it in the
					// label.
					valueQuestion.userAnswer = value;
					valueTextView.setText(valueQuestion.userAnswer.toString());
				}
			});
			
			Button increaseButton = (Button) rowView.findViewById(R.id.question_item_value_layout_increase_value_button);
			increaseButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Compared by value, as Integer objects above 127 are distinct instances.
					// userAnswer is unboxed below, so a null answer throws on tap.
					if (!valueQuestion.userAnswer.equals(valueQuestion.maximum)) {
						// Steps up by one and stops at the maximum; with a maximum of 10, an
						// answer of 9 becomes 10 and further taps do nothing. The slider is moved
						// as well, so the label, the slider and the question agree.
						valueQuestion.userAnswer = valueQuestion.userAnswer + 1;
						valueTextView.setText(valueQuestion.userAnswer.toString());
						slider.setNormalizedValue(valueQuestion.normalisedUserAnswerValue());
					}
				}
			});
			
			Button decreaseButton = (Button) rowView.findViewById(R.id.question_item_value_layout_decrease_value_button);
			decreaseButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Mirrors the increase button, stepping down by one and stopping at the
					// minimum.
					if (!valueQuestion.userAnswer.equals(valueQuestion.minimum)) {
						valueQuestion.userAnswer = valueQuestion.userAnswer - 1;
						valueTextView.setText(valueQuestion.userAnswer.toString());
						slider.setNormalizedValue(valueQuestion.normalisedUserAnswerValue());
					}
				}
			});
			
		} else {
			rowView = inflater.inflate(R.layout.question_item_layout, parent, false);
		}
		
		// Each of the three row layouts must contain this text view, since the result is used
		// without a null check.
		TextView textView = (TextView) rowView.findViewById(R.id.question_item_layout_text);
		textView.setText(question.text);
		
		return rowView;
	}
	
	/**
	 * Implemented by the questions screen, which rechecks whether all questions are answered.
	 */
	public interface QuestionsFragmentListAdapterCallbacks {
		public void didUpdateAnswer();
	}
}
