/*
 * Binds each DealOffers entry to a coupon row showing its type, store, text, dollar amount and
 * date range. Email requests go back to the owning screen through a DataNotifier supplied at
 * construction, which is called with the key "email_link" and the tapped offer.
 */
package com.garratec.cart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratec.cart.models.DealDetail;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.R;

import java.util.ArrayList;

public class DealsOffersListAdapter extends ArrayAdapter<DealDetail.DealOffers> {

	private Context context;
	private ArrayList<DealDetail.DealOffers> objects;
	private DataNotifier notifier;

	public DealsOffersListAdapter(Context context, int resource,
			ArrayList<DealDetail.DealOffers> objects, DataNotifier notifier) {
		super(context, resource, objects);

		this.context = context;
		this.objects = objects;
		this.notifier = notifier;
	}

	/**
	 * Rows are recycled, so all text and the email layout's visibility are set again on every
	 * call.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {

			convertView = inflator.inflate(R.layout.deal_coupons_row_layout,
					parent, false);
		}

		final DealDetail.DealOffers model = objects.get(position);

		TextView dealTypeTextView = (TextView) convertView
				.findViewById(R.id.offer_type_text);
		TextView storeNameTextView = (TextView) convertView
				.findViewById(R.id.store_name_text);
		TextView offerTextTextView = (TextView) convertView
				.findViewById(R.id.offer_title_text);
		TextView offerValueTextView = (TextView) convertView
				.findViewById(R.id.offer_value_text);
		TextView dateTextView = (TextView) convertView
				.findViewById(R.id.offer_validity_text);

		LinearLayout emailLayout = (LinearLayout) convertView
				.findViewById(R.id.emailLinkLayout);
		emailLayout.setVisibility(model.show_link ? View.VISIBLE : View.GONE);

		Button emailBtn = (Button) convertView.findViewById(R.id.btn_email_link);

		dealTypeTextView.setText(model.deal_type);
		storeNameTextView.setText(model.store_name);
		offerTextTextView.setText(model.text);

		// The amount is shown after a literal dollar sign with no formatting, so an amount of 5
		// shows "$5".
		offerValueTextView.setText("$" + model.amount);
		dateTextView.setText(model.date_range);

		// A new listener replaces the old one on each bind, so a reused row's button reports the
		// offer now shown, not the one the row was first built for.
		emailBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				notifier.notify("email_link", model);
			}
		});

		return convertView;
	}
}
