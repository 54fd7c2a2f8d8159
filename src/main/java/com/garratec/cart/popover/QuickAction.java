/*
 * Shows a store and product-attribute filter popover anchored to a view and reports the user's
 * choices through a CallbackNotifier. Callers construct it, then call initExpandableListView to
 * build the headers, the child lists and the adapter, and only then call show; the clear-all
 * button handler, show and the click listeners all use the lists and adapter created there. The
 * clear-all button and the child click handler update both the ChildFilter check flags and the
 * adapter's summary map, then refresh the adapter and send a "clear_all_filters" or
 * "filter_clicked" event. show measures the popover, picks a screen position above or below the
 * anchor, caps the list height to the space available, then places the arrow and picks an
 * animation before opening the window.
 */
package com.garratec.cart.popover;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.garratec.cart.models.ChildFilter;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.CallbackNotifier;
import com.berrycart.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {

	private View mRootView;
	private ImageView mArrowUp, mArrowDown;
	private LayoutInflater mInflater;
	private LinearLayout mFilterView;
	private ExpandableListView mScroller;

	private OnDismissListener mDismissListener;

	private List<ActionItem> actionItems = new ArrayList<ActionItem>();
	/**
	 * Read by onDismiss; show resets it to false before each display.
	 */
	private boolean mDidAction; // flag whether original item was clicked.
								// for action click listener
	private int rootWidth = 0;
	private Context context;

	/**
	 * HORIZONTAL or VERTICAL; decides which root layout the constructor inflates.
	 */
	private int mOrientation;

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	/**
	 * One of the ANIM_ constants; the default ANIM_AUTO picks the animation from where the anchor
	 * sits across the screen.
	 */
	private int mAnimStyle; // popup animation style.
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;

	/**
	 * May be null; every notify call below checks it first.
	 */
	private CallbackNotifier                       callback;
	/**
	 * Public so callers can show it; setRootViewId starts it hidden.
	 */
	public Button btnClearAllFilters;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Context
	 * @param orientation
	 *            Layout orientation, can be vartical or horizontal
	 */
	public QuickAction(Context context, CallbackNotifier callback, int orientation) {

		super(context);
		this.context = context;
		this.callback = callback;

		mOrientation = orientation;

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Any value other than HORIZONTAL falls back to the vertical layout.
		if (mOrientation == HORIZONTAL)
			setRootViewId(R.layout.popup_horizontal);
		else
			setRootViewId(R.layout.popup_vertical);

		mAnimStyle = ANIM_AUTO;
	}

	/**
	 * Constructor for default vertical layout
	 * 
	 * @param context
	 *            Context
	 */
	public QuickAction(Context context, CallbackNotifier callback) {

		this(context, callback, VERTICAL);
	}

	public ActionItem getActionItem(int index) {

		return actionItems.get(index);
	}

	/**
	 * Set root view.
	 * 
	 * @param id
	 *            Layout resource id
	 */
	public void setRootViewId(int id) {

		mRootView = mInflater.inflate(id, null);
		mFilterView = (LinearLayout) mRootView.findViewById(R.id.top_edge);

		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);

		btnClearAllFilters = (Button) mRootView.findViewById(R.id.btnClearAllFilters);
		btnClearAllFilters.setVisibility(View.GONE);
		btnClearAllFilters.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Unchecks every child in every group and collapses each group. The summary is
				// cleared for every group except position 2, so the zip code stays displayed after
				// a clear-all.
				for (int groupPosition = 0; groupPosition < listDataHeader.size(); groupPosition ++ ) {
					String headerTitle = listDataHeader.get(groupPosition);
					List<ChildFilter> listFilters = listDataChild.get(headerTitle); 
					if (listFilters != null && !listFilters.isEmpty()) {
						for (int childPosition = 0; childPosition < listFilters.size(); childPosition ++ ) {
							ChildFilter childFilter = listDataChild.get(headerTitle).get(childPosition);
							childFilter.setChecked(false);
						}
					}
					// The zip code group keeps its selected value
					if (groupPosition != 2) {
						listAdapter.listSelectedFilters.put(groupPosition, "");
					}
					mScroller.collapseGroup(groupPosition);
				}
				listAdapter.notifyDataSetChanged();
				if (callback != null) {
					// -1, -1 marks the event as not tied to a group or row.
					callback.notify("clear_all_filters", -1, -1);
				}
			}
		});

		mScroller = (ExpandableListView) mRootView.findViewById(R.id.scroller);
		mScroller.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
		mScroller.setClickable(true);
		mScroller.setTextFilterEnabled(true);

		// The popover takes about 91% of the screen width, for example 1080 / 1.1 = 981 pixels on
		// a 1080-pixel screen; show measures it with the same width.
		int filterViewWidth = (int) (mContext.getResources().getDisplayMetrics().widthPixels / 1.1);
		mFilterView.setLayoutParams(new RelativeLayout.LayoutParams(filterViewWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(mRootView, mFilterView);
	}

	/**
	 * Set animation style
	 * 
	 * @param mAnimStyle
	 *            animation style, default is set to ANIM_AUTO
	 */
	public void setAnimStyle(int mAnimStyle) {

		this.mAnimStyle = mAnimStyle;
	}

	/**
	 * Set listener on window dismissed.
	 */
	public void setOnDismissListener(QuickAction.OnDismissListener listener) {

		// QuickAction implements PopupWindow.OnDismissListener, so this call reaches the
		// window-level overload with itself; its onDismiss then forwards to the listener stored
		// here.
		setOnDismissListener(this);

		mDismissListener = listener;
	}
	
	public void setOnActionItemClickListener(QuickAction.OnActionItemClickListener listener) {
		
		// Ignore
	}
	
	/**
	 * Group title to children, filled by initExpandableListView and shared with the adapter, which
	 * reads the same map.
	 */
	private HashMap<String, List<ChildFilter>> 	listDataChild;
	private ArrayList<String> 					 listDataHeader;

	/**
	 * hideZipCOde drops the third header, so no zip code group or zip summary exists and the
	 * position-2 handling elsewhere never applies.
	 */
	public void initExpandableListView(ArrayList<ChildFilter> arrStores, boolean hideZipCOde) {

		listDataHeader = new ArrayList<String>();
		listDataChild  = new HashMap<String, List<ChildFilter>>();

		// Adding header data
		listDataHeader.add("Store");
		listDataHeader.add("Product Attributes");
		if (!hideZipCOde) {
			listDataHeader.add("Zip Code");
		}
		
		// Builds one child per tag label, with ids starting at 1 so that label index 0 gets id 1.
		List<ChildFilter> arrFilters = new ArrayList<ChildFilter>(arrTags.length);
		for (int index = 0; index < arrTags.length; index ++ ) {
			ChildFilter filter = new ChildFilter();
			filter.setId(index+1);
			filter.setStore_name(arrTags[index]); 
			arrFilters.add(filter);
		}
		
		// Only the first two headers get children; the zip code header stays without a list, so
		// its group shows no rows.
		listDataChild.put(listDataHeader.get(0), arrStores); // Header, Child data
		listDataChild.put(listDataHeader.get(1), arrFilters);

		// The adapter is built after the headers are added, because its constructor sizes the
		// summary map from the header list.
		listAdapter = new ExpandableListAdapter(context, listDataHeader, listDataChild);
		mScroller.setItemsCanFocus(true);
		mScroller.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

		// This listener will called, only if you want to do any action when any child is selected
		mScroller.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				
				// Reset all other filters
				String headerTitle = listDataHeader.get(groupPosition);
				ChildFilter rowValue = listDataChild.get(headerTitle).get(childPosition);
				// Store group acts as a single choice: all stores are unchecked, the clicked one
				// is checked, and its name becomes the summary.
				if (groupPosition == 0) { 
					for (int index = 0; index < listDataChild.get(headerTitle).size(); index ++ ) {
						listDataChild.get(headerTitle).get(index).setChecked(false);
					}
					listDataChild.get(headerTitle).get(childPosition).setChecked(true);
					listAdapter.listSelectedFilters.put(groupPosition, rowValue.getStore_name());
				} else if (groupPosition == 1) {
					// Attribute group acts as multiple choice: the click toggles the row, and the
					// summary is a comma-separated list of the checked labels.
					listDataChild.get(headerTitle).get(childPosition).setChecked(!listDataChild.get(headerTitle).get(childPosition).isChecked());
					// Trimmed on read because removing a first entry can leave a leading space.
					// For example, unchecking Organic in "Organic, Vegan" matches "Organic," and
					// leaves " Vegan", which the next click trims to "Vegan".
					String selectedFilters = listAdapter.listSelectedFilters.get(groupPosition).trim();
					boolean isChecked = rowValue.isChecked();
					if (isChecked) {
						if (TextUtils.isEmpty(selectedFilters)) {
							selectedFilters = rowValue.getStore_name();
						} else {
							selectedFilters = selectedFilters + ", " + rowValue.getStore_name();
						}
					} else {
						// Removes ", label" when the label is not first, for example "Organic,
						// Vegan" without Vegan becomes "Organic"; the last branch handles a label
						// standing alone.
						if (selectedFilters.contains(", " + rowValue.getStore_name())) {
							selectedFilters = selectedFilters.replace(", " + rowValue.getStore_name(), "");
						} else if (selectedFilters.contains(rowValue.getStore_name() + ",")) {
							selectedFilters = selectedFilters.replace(rowValue.getStore_name() + ",", "");
						} else {
							selectedFilters = selectedFilters.replace(rowValue.getStore_name(), "");
						}
					}
					AppUtils.printLog("", "selectedFilters : " + selectedFilters);
					listAdapter.listSelectedFilters.put(groupPosition, selectedFilters);
				}

				listAdapter.notifyDataSetChanged();
				if(callback != null) {
					callback.notify("filter_clicked", groupPosition, rowValue);
				}

				// Returning true marks the click as handled by this listener.
				return true;
			}
		});

		mScroller.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {

				// Expanding the zip code group collapses it at once and notifies the callback with
				// a null row, so that header acts as a button rather than an expandable list.
				mScroller.setSelectedGroup(groupPosition);
				switch (groupPosition) {
				case 2:
					mScroller.collapseGroup(groupPosition);
					if (callback != null) {
						callback.notify("filter_clicked", groupPosition, null);
					}
					break;

				default:
					break;
				}
			}
		});

		mScroller.setAdapter(listAdapter);
	}

	/**
	 * Show quickaction popup. Popup is automatically positioned, on top or bottom of anchor view.
	 */
	public void show(View anchor) {

		preShow();
		// listAdapter is created in initExpandableListView, so that call has to come before show.
		listAdapter.notifyDataSetChanged();

		int xPos, yPos, arrowPos;
		mDidAction = false;
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		// Measure root view with tag bubble on screen.
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int screenHeight = dm.heightPixels;
		int screenWidth = dm.widthPixels;

		// Measured at the exact width used in setRootViewId and at most the screen height, so the
		// measured height is the popover's natural height before any cap.
		mFilterView.measure(View.MeasureSpec.makeMeasureSpec((int) (screenWidth / 1.1), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));

		// Fallback x position when the popover would start off-screen
		int offset = (int) context.getResources().getDimension(R.dimen.top_bar_height);
		int mFilterViewHeight = mFilterView.getMeasuredHeight();
		// Only the first measurement is kept; later shows reuse that width.
		if (rootWidth == 0)
			rootWidth = mFilterView.getMeasuredWidth();

		// Calculate x-axis for locating filter popover
		if ((anchorRect.left + rootWidth) > screenWidth) {
			xPos = (anchorRect.left - (rootWidth - anchor.getWidth()));
			xPos = (xPos <= 0) ? offset : xPos;
			arrowPos = (anchorRect.centerX() - xPos);
		} else {
			// Otherwise the popover is centered on an anchor wider than itself, or starts at the
			// anchor's left edge; arrowPos is always measured from the popover's left edge.
			if (anchor.getWidth() > rootWidth) {
				xPos = (anchorRect.centerX() - (rootWidth / 2));
			} else {
				xPos = anchorRect.left;
			}
			arrowPos = anchorRect.centerX() - xPos;
		}

		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;
		// The popover goes on whichever side of the anchor has more vertical room; a tie places it
		// below.
		boolean onTop = dyTop > dyBottom;

		// Calculate y-axis for locating filter popover
		if (onTop) {
			// Setting upper limit for popover based on anchor view location
			if (mFilterViewHeight > dyTop) {
				// When it does not fit above, the popover is pinned near the top and the list
				// height is capped to the space above minus the anchor height. The cap is set on
				// the scroller's own layout params, so it stays in place for later shows.
				yPos = 15;
				ViewGroup.LayoutParams param = mScroller.getLayoutParams();
				param.height = (dyTop - anchor.getHeight());
			} else {
				yPos = anchorRect.top - mFilterViewHeight;
			}
		} else {
			yPos = anchorRect.bottom;
			// Setting bottom limit for popover based on anchor view location
			if (mFilterViewHeight > dyBottom) {
				ViewGroup.LayoutParams param = mScroller.getLayoutParams();
				// When it does not fit below, the list height is capped to the space under the
				// anchor.
				param.height = dyBottom;
			}
		}
		
		// Ignore if x-axis location is less than action bar height.
		if (xPos <= 0)
			xPos = offset;
		
		// Above the anchor, the down arrow points at it; below, the up arrow does.
		showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), arrowPos);
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	/**
	 * Set animation style
	 * 
	 * @param screenWidth
	 *            screen width
	 * @param requestedX
	 *            distance from left edge
	 * @param onTop
	 *            flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {

		// Here requestedX is the anchor's center in screen coordinates, and the arrow's half-width
		// is taken off.
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth() / 2;

		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FROM_RIGHT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;

		case ANIM_GROW_FROM_CENTER:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_REFLECT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
			break;

		case ANIM_AUTO:
			// With a 1080-pixel screen, positions up to 270 grow from the left, 271 to 809 from
			// the center, and 810 or more from the right. An mAnimStyle matching no case leaves
			// the window's animation unchanged.
			if (arrowPos <= screenWidth / 4) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
						: R.style.Animations_PopDownMenu_Center);
			} else {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			}

			break;
		}
	}

	/**
	 * Show arrow
	 * 
	 * @param whichArrow
	 *            arrow type resource id
	 * @param requestedX
	 *            distance from left screen
	 */
	private void showArrow(int whichArrow, int requestedX) {

		final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
		final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;

		// Both arrows are sized from mArrowUp, so they are expected to share a width.
		final int arrowWidth = mArrowUp.getMeasuredWidth();
		showArrow.setVisibility(View.VISIBLE);
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
		// The left margin centers the arrow on requestedX, which is the anchor's center relative
		// to the popover.
		param.leftMargin = requestedX - arrowWidth / 2;
		// INVISIBLE rather than GONE, so the hidden arrow still takes its place in the layout.
		hideArrow.setVisibility(View.INVISIBLE);
	}

	/**
	 * Called when the popup window is dismissed; forwards to the registered listener.
	 */
	@Override
	public void onDismiss() {

		// The registered listener is only told of a dismiss when mDidAction is false.
		if (!mDidAction && mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}

	public void hidePopup() {

		if (mWindow != null)
			mWindow.dismiss();
	}

	/**
	 * Listener for item click
	 * 
	 */
	public interface OnActionItemClickListener {

		public abstract void onItemClick(QuickAction source, int pos, int actionId);
	}

	/**
	 * Listener for window dismiss
	 * 
	 */
	public interface OnDismissListener {

		public abstract void onDismiss();
	}
	
	public  ExpandableListAdapter listAdapter;
	/**
	 * Labels for the attribute group, with the same order and count (12) as the adapter's tag
	 * icons; the label's index plus 1 becomes the filter id.
	 */
	private String[] arrTags = {"Organic", "Gluten-Free", "Non-GMO", "Vegan", "Dairy-Free", "Soy-Free", "Nut-Free", "Sprouted", "Rainforest Alliance Certified", "Kosher", "Fair Trade Certified", "B-Corp"};
}
