/*
 * Shows deals as full-screen pages in a swipeable pager. onCreate reads the start position and the
 * from_my_deals flag from the launching intent, then sizes the adapter from one of two deal lists
 * held by AppUtils. The adapter's getItem builds each page from that same list. The More button
 * takes the deal of the visible page and opens DealDetailActivity with it, and the back button
 * closes the screen. A Flurry session runs from onStart to onStop.
 */
package com.garratec.cart.activities.deals;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratec.cart.fragments.AdsPageFragment;
import com.garratec.cart.utils.AppUtils;
import com.berrycart.BaseFragmentActivity;
import com.berrycart.R;
import com.flurry.android.FlurryAgent;

/**
 *
 * This Class shows the Deals, Appearing in Full Screen Adapter
 * User will be able to Slide through the Deals
 */

public class DealsActivity extends BaseFragmentActivity implements View.OnClickListener {
    private ViewPager mAdsPager;
    private AdsPagerAdapter mAdsPagerAdapter;
    private Fragment mCurrentFragment;
    /**
     * Static, so the value is shared by all instances. It is written only when an intent carries
     * the extra, so a launch without it keeps the last value set.
     */
    private static boolean isFromMyDeals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deals);
        // A missing extra opens the first page, position 0.
        int position = getIntent().getIntExtra("deal_item_position", 0);
        if (getIntent().hasExtra("from_my_deals")) {
            isFromMyDeals = getIntent().getBooleanExtra("from_my_deals", false);
        }
        mAdsPager = (ViewPager) findViewById(R.id.ads_pager);
        // The support ViewPager raises any limit below 1 to 1, so the neighbouring pages are still
        // kept.
        mAdsPager.setOffscreenPageLimit(0);
        // The page count must come from the same list that getItem reads, or get(position) would
        // run past its end. For example, 5 deals give pages 0 to 4.
        if (isFromMyDeals)
            mAdsPagerAdapter = new AdsPagerAdapter(DealsActivity.this, getSupportFragmentManager(), AppUtils.getInstance(getApplicationContext()).arrMyDeals.size());
        else
            mAdsPagerAdapter = new AdsPagerAdapter(DealsActivity.this, getSupportFragmentManager(), AppUtils.getInstance(getApplicationContext()).arrDeals.size());
        mAdsPager.setAdapter(mAdsPagerAdapter);
        // ViewPager clamps an out-of-range position to the last page.
        mAdsPager.setCurrentItem(position, true);

        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(getString(R.string.title_activity_deals));
        titleTextView.setVisibility(View.GONE);

        Button topButton = (Button) findViewById(R.id.topButton);
        topButton.setVisibility(View.GONE);

        LinearLayout backButton = (LinearLayout) findViewById(R.id.backButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        Button moreButton = (Button) findViewById(R.id.right_button);
        moreButton.setText(getString(R.string.action_more));
        moreButton.setVisibility(View.VISIBLE);
        moreButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start a Flurry analytics session
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backButton:
                onTopButtonClicked(v);
                break;
            case R.id.right_button:
                mCurrentFragment = getCurrentFragment();
                // Nothing happens until the visible page holds a loaded deal.
                if (mCurrentFragment != null && ((AdsPageFragment) mCurrentFragment).dealDetail != null) {
                    AppUtils.logFlurryEvent(DealDetailActivity.class.getCanonicalName(), ((AdsPageFragment) mCurrentFragment).dealDetail.getAd_id(), "Ad Detail Loaded");
                    Intent intent = new Intent(DealsActivity.this, DealDetailActivity.class);
                    intent.putExtra("deal_item_position", ((AdsPageFragment) mCurrentFragment).mSelectedDealPosition);
                    intent.putExtra("deal_item_extra", ((AdsPageFragment) mCurrentFragment).dealDetail);
                    // Passes the flag on so the detail screen reads the same list.
                    intent.putExtra("from_my_deals", isFromMyDeals);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * The page shown at the current index, as the pager holds it.
     */
    private Fragment getCurrentFragment() {

        int currentPosition = mAdsPager.getCurrentItem();
        // instantiateItem returns the fragment already held for this position if there is one, and
        // otherwise builds it through getItem.
        return (Fragment) mAdsPagerAdapter.instantiateItem(mAdsPager, currentPosition);

    }

    /**
     * This Adapter used for Sliding between the Ads
     */
    public class AdsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The count is fixed when the adapter is built, so later changes to the list do not change
         * the number of pages.
         */
        private final int mSize;
        private Context mContext;

        public AdsPagerAdapter(Context context, FragmentManager fm, int size) {
            super(fm);
            this.mSize = size;
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            // This also overwrites the activity's mCurrentFragment with whichever page was built
            // last. onClick reloads the field from the pager before it uses it.
            if (isFromMyDeals)
                mCurrentFragment = AdsPageFragment.newInstance(mContext, position, isFromMyDeals, AppUtils.getInstance(mContext).arrMyDeals.get(position));
            else
                mCurrentFragment = AdsPageFragment.newInstance(mContext, position, isFromMyDeals, AppUtils.getInstance(mContext).arrDeals.get(position));
            return mCurrentFragment;
        }
    }

    public void onTopButtonClicked (View v) {
        // Ending the activity returns the user to the previous screen.
        finish();
    }

}
