/*
 * Binds each UserHistory entry to a row with its description and its creation date, reformatted
 * from a stored date-time to a date alone.
 */
package com.garratec.cart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garratec.cart.models.UserHistory;
import com.berrycart.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class UserHistoryListAdapter extends ArrayAdapter<UserHistory> {

	private Context context;
	private ArrayList<UserHistory> objects;

	public UserHistoryListAdapter(Context context, int resource,
			ArrayList<UserHistory> objects) {
		super(context, resource, objects);

		this.context = context;
		this.objects = objects;

	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {

			convertView = inflator.inflate(R.layout.user_history_row_layout,
					parent, false);
		}

		final UserHistory model = objects.get(position);

		TextView descTextView = (TextView) convertView
				.findViewById(R.id.descriptionTextView);
		descTextView.setText(model.getDescription());

		TextView dateTextView = (TextView) convertView
				.findViewById(R.id.dateTextView);

		// Starting empty means that a creation value which fails to parse leaves the date text
		// blank after the exception is logged. This also clears a recycled row's old date.
		String date = "";
		try {

			// The input pattern includes a time, and the output keeps only year, month and day, so
			// the time is dropped.
			SimpleDateFormat input = new SimpleDateFormat(
					"yyyy-MM-dd hh:mm:ss", Locale.getDefault());
			Date fromDate = input.parse(model.getCreated());

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());

			date = formatter.format(fromDate);

		} catch (Exception e) {
			e.printStackTrace();
		}

		dateTextView.setText(date);
		return convertView;
	}
}
