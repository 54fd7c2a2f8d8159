package com.garratec.cart.activities.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garratec.cart.fragments.BaseSliderFragmentActivity;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.utils.AppUtils;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Shows the user's referral code and shares an invitation carrying it. A side menu screen (row
 * "Invite Friends $2 Bonus"); opened from a deal ("from_my_deals" and "deal_item_extra" extras)
 * it names the deal in the invitation and its top button goes back to the deal.
 */
public class InviteFriendsActivity extends BaseSliderFragmentActivity {

    private TextView referralCodeTextView;
    private boolean mFromDeal;
    private DealDetail dealDetail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);

        // The menu itself is placed by BaseSliderFragmentActivity.
        setSlidingActionBarEnabled(true);
        AppUtils.mSlidingMenu = getSlidingMenu();

        ((TextView) findViewById(R.id.titleTextView)).setText(getString(R.string.title_activity_invite_friends));
        referralCodeTextView = (TextView) findViewById(R.id.referralCodeTextView);

        // The deal screens put both extras; the menu puts none.
        mFromDeal = getIntent().hasExtra("from_my_deals");
        dealDetail = (DealDetail) getIntent().getSerializableExtra("deal_item_extra");
        if (mFromDeal) {
            findViewById(R.id.topButton).setVisibility(View.GONE);
            findViewById(R.id.backButton).setVisibility(View.VISIBLE);
        }

        Tracker tracker = ((TheApp) getApplication()).getDefaultTracker();
        tracker.setScreenName(InviteFriendsActivity.class.getCanonicalName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onResume() {
        // BaseSliderFragmentActivity reloads AppUtils.mCurrentUser here.
        super.onResume();
        referralCodeTextView.setText(AppUtils.mCurrentUser.getMy_referral_id());
    }

    public void onTopButtonClicked(View v) {
        if (mFromDeal) {
            finish();
        } else {
            getSlidingMenu().showMenu(true);
        }
    }

    public void onInviteClicked(View v) {
        String referralCode = AppUtils.mCurrentUser.getMy_referral_id();
        String message = dealDetail != null
                ? getString(R.string.invite_deal_message, dealDetail.getTitle(), referralCode)
                : getString(R.string.invite_message, referralCode);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(intent, getString(R.string.invite_chooser_title)));
    }
}
