/*
 * Binds each GiftCard to a row with its name, a price range and a thumbnail loaded by the shared
 * ImageLoader. Views are looked up on every call and each field is written on every path, so
 * recycled rows are fully overwritten.
 */
package com.garratec.cart.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garratec.cart.models.GiftCard;
import com.berrycart.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GiftCardsListAdapter extends ArrayAdapter<GiftCard> {

	private Context context;
	private ArrayList<GiftCard> objects;

	public GiftCardsListAdapter(Context context, int resource,
			ArrayList<GiftCard> objects) {
		super(context, resource, objects);

		this.context = context;
		this.objects = objects;

	}

	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {

			convertView = inflator.inflate(R.layout.gift_cards_row_layout,
					parent, false);
		}

		final GiftCard model = objects.get(position);
		TextView titleTextView = (TextView) convertView
				.findViewById(R.id.titleTextView);
		TextView offerValueTextView = (TextView) convertView
				.findViewById(R.id.offerValueTextView);

		ImageView thumbImageView = (ImageView) convertView
				.findViewById(R.id.thumbImageView);

		titleTextView.setText(model.getName());

		// A null price array counts as length zero, which falls to the empty-text branch below.
		int length = model.getPrices() != null ? model.getPrices().length : 0;

		if (model.getPrices() != null && length != 0) {

			// One price shows alone, as "$25". With more, the first and last entries are shown, so
			// prices 10, 25, 50 give "$10 - $50" and middle entries are skipped.
			if (length == 1) {
				offerValueTextView.setText("$" + model.getPrices()[0]);
			} else {

				offerValueTextView.setText("$" + model.getPrices()[0] + " - "
						+ "$" + model.getPrices()[length - 1]);
			}
		} else {
			// Blanking the text keeps a recycled row from showing another card's range.
			offerValueTextView.setText("");
		}

		// An empty URL loads nothing: the image is cleared and a load still running for the row is
		// cancelled, so a recycled row does not keep, or still receive, another card's image.
		if (!TextUtils.isEmpty(model.getImage_url())) {
			ImageLoader.getInstance()
					.displayImage(model.getImage_url(), thumbImageView);
		} else {
			ImageLoader.getInstance().cancelDisplayTask(thumbImageView);
			thumbImageView.setImageDrawable(null);
		}

		return convertView;
	}
}
