/*
 * Binds each survey answer to a row with its text and a CustomCheckBox whose drawable matches the
 * list's choice mode. The mode is fixed at construction, so every row in one adapter uses the same
 * drawable.
 */
package com.garratec.cart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garratec.cart.custom.views.CustomCheckBox;
import com.garratec.cart.models.AdAction;
import com.berrycart.R;

import java.util.ArrayList;

public class SurveyQuizListAdapter extends ArrayAdapter<AdAction.SurveyAnswer> {

	private Context context;
	private ArrayList<AdAction.SurveyAnswer> objects;
	/**
	 * Compared against ListView.CHOICE_MODE_SINGLE; any other value, including none or multiple,
	 * selects the multiple-choice drawable.
	 */
	private int choiceMode;

	public SurveyQuizListAdapter(Context context, int resource,
			ArrayList<AdAction.SurveyAnswer> objects, int choiceMode) {
		super(context, resource, objects);

		this.context = context;
		this.objects = objects;
		this.choiceMode = choiceMode;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {

			convertView = inflator
					.inflate(R.layout.survey_quiz_row_layout, parent, false);
		}

		final AdAction.SurveyAnswer model = objects.get(position);

		TextView answerTextView = (TextView) convertView
				.findViewById(R.id.answerTextView);

		answerTextView.setText(model.answer);

		CustomCheckBox checkedImageView = (CustomCheckBox) convertView
				.findViewById(R.id.checkedImageView);

		// The drawable is set on every bind, so recycled rows always match the adapter's mode.
		if (choiceMode == ListView.CHOICE_MODE_SINGLE) {
			checkedImageView.setButtonDrawable(R.drawable.single_choice_button);
		} else {
			checkedImageView
					.setButtonDrawable(R.drawable.multiple_choice_button);
		}
		return convertView;
	}
}
