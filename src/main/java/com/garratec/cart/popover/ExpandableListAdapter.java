/*
 * Backs the filter popover's expandable list with groups titled by header strings and children
 * looked up in a map keyed by those titles. Each group row shows its title plus a summary line
 * taken from listSelectedFilters, and QuickAction edits that summary map directly when filters are
 * clicked or cleared. Group 0 shows stores with their distance and a radio-style check mark, group
 * 1 shows attribute tags with a tag icon and a checkbox-style mark, and group 2, when present, has
 * no children and only shows the zip code summary. Check state lives on each ChildFilter, not in
 * the adapter.
 */
package com.garratec.cart.popover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garratec.cart.models.ChildFilter;
import com.garratec.cart.utils.AppUtils;
import com.berrycart.R;

import java.util.HashMap;
import java.util.List;

@SuppressLint("InflateParams")
public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context 								mContext;
	private List<String> 							_listDataHeader; 							// header titles
	private HashMap<String, List<ChildFilter>> 		_listDataChild;
	/**
	 * Summary text per group position, shown under the group title; QuickAction writes into it and
	 * then calls notifyDataSetChanged.
	 */
	public HashMap<Integer, String> 				listSelectedFilters;

	public ExpandableListAdapter(Context mContext, List<String> _listDataHeader, HashMap<String, List<ChildFilter>> _listDataChild) {

		this.mContext       	= mContext;
		this._listDataHeader 	= _listDataHeader;
		this._listDataChild 	= _listDataChild;
		listSelectedFilters		= new HashMap<Integer, String>();
		// Gives every header an entry so getGroupView never reads a missing key. Position 2 is
		// seeded with the zip code held by the AppUtils singleton; with only two headers, no zip
		// entry is created.
		for (int i = 0; i < _listDataHeader.size(); i++) {
			if (i == 2) { 
				listSelectedFilters.put(i, AppUtils.getInstance(this.mContext.getApplicationContext()).mZipCode);
			} else {
				listSelectedFilters.put(i, "");
			}
		}
	}

	@Override
	public Object getGroup(int groupPosition) {

		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {

		return this._listDataHeader.size();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		String headerTitle = (String) getGroup(groupPosition);
		// Inflates a row only when no recycled view is supplied; every field below is set again on
		// each call so a reused row never shows an older group's text.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_group, null);
		}
		TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
		lblListHeader.setText(headerTitle);

		String selectedFilters = listSelectedFilters.get(groupPosition);
		TextView lblSelectedFilter = (TextView) convertView.findViewById(R.id.lblSelectedFilter);
		// With a summary the title keeps one line and the summary adds a second; without one the
		// title alone takes at least two lines, so the row stays at least two lines tall either
		// way.
		lblSelectedFilter.setVisibility(TextUtils.isEmpty(selectedFilters) ? View.GONE : View.VISIBLE);
		lblSelectedFilter.setText(selectedFilters);
		lblListHeader.setMinLines(TextUtils.isEmpty(selectedFilters) ? 2 : 1);

		return convertView;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {

		// Children are found by the group's title, so the group must have a list in
		// _listDataChild; the zip code group has none.
		return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		final ChildFilter childObject = (ChildFilter) getChild(groupPosition, childPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.popup_action_item_vertical, null);
		}
		ImageView tagImage = (ImageView) convertView.findViewById(R.id.tagImage);
		// Hidden by default and shown again only for group 1, so a recycled attribute row does not
		// keep its icon when reused for a store.
		tagImage.setVisibility(View.GONE);

		TextView storeName = (TextView) convertView.findViewById(R.id.storeTextView);
		storeName.setText(childObject.getStore_name());
		// Row views are made non-clickable and non-focusable so touches reach the list's child
		// click listener set in QuickAction.
		storeName.setClickable(false);
		storeName.setFocusable(false);

		CheckedTextView tvStoreDistance = (CheckedTextView) convertView.findViewById(R.id.checkedTextView);
		if (groupPosition == 0) { 
			// For example, a distance of 1.234 is shown as "1.23 mi  ".
			tvStoreDistance.setText(String.format("%.2f mi  ", childObject.getDistance()));
			tvStoreDistance.setCheckMarkDrawable(R.drawable.radio_button_selector);
		} else if (groupPosition == 1) {
			tvStoreDistance.setText("");
			tvStoreDistance.setCheckMarkDrawable(R.drawable.tag_filter_checkmark_selector);
			// Picks the icon by child position, so arrTagImages must stay in the same order and
			// length as the tag labels QuickAction builds group 1 from.
			tagImage.setImageResource(arrTagImages[childPosition]);
			tagImage.setVisibility(View.VISIBLE);
		}
		tvStoreDistance.setClickable(false);
		tvStoreDistance.setFocusable(false);
		// Check state comes from the model, so the view reflects whatever the click handlers last
		// set on the ChildFilter.
		tvStoreDistance.setChecked(childObject.isChecked());

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		if(_listDataChild == null || _listDataChild.isEmpty())
			return 0;

		// Returns 0 for a header with no child list, which keeps the zip code group from ever
		// expanding into rows.
		return this._listDataChild.get(this._listDataHeader.get(groupPosition)) == null ? 0 : this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
	}

	@Override
	public boolean areAllItemsEnabled() {

		return true;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {

		// Ids are plain positions, so they change if lists change; hasStableIds reports false to
		// match.
		return childPosition;
	}

	@Override
	public long getGroupId(int groupPosition) {

		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {

		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return true;
	}

	/**
	 * Twelve tag drawables, one per attribute label, indexed by child position in group 1.
	 */
	private int[] arrTagImages  = {R.drawable.tag_organic, R.drawable.tag_gluten_free, R.drawable.tag_nongmo, R.drawable.tag_vegan, R.drawable.tag_nodairy, R.drawable.tag_nosoy, R.drawable.tag_nut_free, R.drawable.tag_sprouted, R.drawable.tag_rainforest, R.drawable.tag_kosher, R.drawable.tag_fair_trade, R.drawable.tag_bcorp};

}
