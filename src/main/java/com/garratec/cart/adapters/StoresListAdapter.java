/*
 * Binds each StoreModel to a row showing the store name and, depending on a flag fixed at
 * construction, either its rebate count or its full address. With isWhereToBuyView true the
 * address is visible and the count hidden; with it false the reverse holds.
 */
package com.garratec.cart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garratec.cart.models.StoreModel;
import com.berrycart.R;

import java.util.ArrayList;

public class StoresListAdapter extends ArrayAdapter<StoreModel> {

	private Context context;
	private ArrayList<StoreModel> objects;
	private boolean isWhereToBuyView;

	public StoresListAdapter(Context context, int resource,
			ArrayList<StoreModel> objects, boolean isWhereToBuyView) {
		super(context, resource, objects);

		this.context = context;
		this.objects = objects;
		this.isWhereToBuyView = isWhereToBuyView;

	}

	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {

			convertView = inflator.inflate(R.layout.stores_row_layout, parent,
					false);
		}

		StoreModel model = objects.get(position);

		TextView titleTextView = (TextView) convertView
				.findViewById(R.id.titleTextView);
		TextView adsCountTextView = (TextView) convertView
				.findViewById(R.id.adsCountTextView);
		adsCountTextView.setVisibility(isWhereToBuyView ? View.GONE
				: View.VISIBLE);

		titleTextView.setText(model.getStore_name());

		// Counts of one or less take the singular, so 0 and 1 give "0 rebate" and "1 rebate" while
		// 3 gives "3 rebates". The text is set even when the view is hidden.
		if (model.getAd_count() <= 1) {

			adsCountTextView.setText(model.getAd_count() + " rebate");
		} else {

			adsCountTextView.setText(model.getAd_count() + " rebates");
		}

		TextView addressTextView = (TextView) convertView
				.findViewById(R.id.addressTextView);
		// Parts are joined with commas in the order address, city, state, zip.
		addressTextView.setText(model.getAddress() + ", " + model.getCity()
				+ ", " + model.getState() + ", " + model.getZip());
		addressTextView.setVisibility(isWhereToBuyView ? View.VISIBLE
				: View.GONE);

		return convertView;
	}
}
