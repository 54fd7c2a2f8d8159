/*
 * Lists DealDetail ads by title, marks each ad whose barcode was matched with a check image, and
 * can reorder its list so matched ads come first. The list field is public and is the same list
 * the rows read from, so sorting it changes what the next getView calls show.
 */
package com.garratec.cart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garratec.cart.models.DealDetail;
import com.berrycart.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ScanBarcodeAdsListAdapter extends ArrayAdapter<DealDetail> {

	private Context context;
	public ArrayList<DealDetail> objects;

	public ScanBarcodeAdsListAdapter(Context context, int resource,
			ArrayList<DealDetail> objects) {
		super(context, resource, objects);

		this.context = context;
		this.objects = objects;

	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {

			convertView = inflator.inflate(R.layout.barcode_ads_row_layout,
					parent, false);
		}

		DealDetail model = objects.get(position);

		TextView titleTextView = (TextView) convertView
				.findViewById(R.id.titleTextView);

		titleTextView.setText(model.getTitle());

		ImageView checkImageView = (ImageView) convertView
				.findViewById(R.id.checkImageView);
		checkImageView.setVisibility(model.isBarcodeMatched ? View.VISIBLE
				: View.GONE);

		return convertView;
	}

	/**
	 * Collections.sort is stable, so ads keep their relative order within the matched and
	 * unmatched groups.
	 */
	public void sortObjects() {

		Collections.sort(objects, new AdComparator());
	}

	/**
	 * Orders only by the match flag: matched before unmatched gives -1, the reverse gives 1, and
	 * two ads with the same flag compare equal.
	 */
	public class AdComparator implements Comparator<DealDetail> {

		@Override
		public int compare(DealDetail dealDetail1, DealDetail dealDetail2) {

			boolean isBarcodeMatched1 = dealDetail1.isBarcodeMatched;
			boolean isBarcodeMatched2 = dealDetail2.isBarcodeMatched;

			if (isBarcodeMatched1 && !isBarcodeMatched2) {
				return -1;
			}
			if (!isBarcodeMatched1 && isBarcodeMatched2) {
				return 1;
			}
			return 0;
		}

	}
}
