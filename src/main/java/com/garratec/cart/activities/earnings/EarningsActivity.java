/*
 * Shows the user's earned and pending cash with a history list, and leads on to PayPal transfer,
 * purchase verification and gift cards. On the first resume with a network, onResume starts a
 * profile request and a history request, both with this activity as the DataNotifier. notify then
 * either fills the cash labels through setCashText or replaces the adapter's rows and resizes the
 * list to fit them. The two action buttons stay unclickable and the progress bars stay visible
 * until setCashText runs. The loaded flag makes later resumes show the stored user's cash at once
 * and refetch only the history.
 */
package com.garratec.cart.activities.earnings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garratec.cart.adapters.UserHistoryListAdapter;
import com.garratec.cart.fragments.BaseSliderFragmentActivity;
import com.garratec.cart.fragments.BehindFragment;
import com.garratec.cart.managers.EarningsManager;
import com.garratec.cart.managers.ProfileManager;
import com.garratec.cart.models.UserHistory;
import com.garratec.cart.scanner.ScanBarcodeActivity;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Locale;

public class EarningsActivity extends BaseSliderFragmentActivity implements DataNotifier {
    private TextView mEarnedValueTextView;
    private TextView mPendingValueTextView;
    private ProgressBar mEarnedProgressBar;
    private ProgressBar mPendingProgressBar;
    private TextView mHistoryTextView;
    private Button mTransferToPaypalButton;
    private Button mVerifyPurchasesButton;

    private ListView historyListView;
    private UserHistoryListAdapter adapter;
    private ArrayList<UserHistory> arrHistory;

    /**
     * Set when the first profile and history requests are sent, not when they finish, so a resume
     * while they are still pending takes the else branch in onResume.
     */
    private boolean loaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earning);

        loaded = false;

        // Puts the menu fragment into the sliding menu container and stores the sliding menu in
        // the static AppUtils field.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_menu, new BehindFragment()).commit();
        setSlidingActionBarEnabled(true);
        AppUtils.mSlidingMenu = getSlidingMenu();

        ((TextView) findViewById(R.id.titleTextView)).setText(getString(R.string.title_activity_earnings));

        mEarnedProgressBar = (ProgressBar) findViewById(R.id.earnedProgressBar);
        mPendingProgressBar = (ProgressBar) findViewById(R.id.pendingProgressBar);

        mHistoryTextView = (TextView) findViewById(R.id.historyTextView);
        mHistoryTextView.setVisibility(View.VISIBLE);
        mEarnedValueTextView = (TextView) findViewById(R.id.earnedValueTextView);
        mPendingValueTextView = (TextView) findViewById(R.id.pendingValueTextView);

        mTransferToPaypalButton = (Button) findViewById(R.id.transfer_to_paypal_button);
        mVerifyPurchasesButton = (Button) findViewById(R.id.verify_purchase_button);

        // Both buttons stay unclickable until setCashText has shown the cash values.
        mTransferToPaypalButton.setClickable(false);
        mVerifyPurchasesButton.setClickable(false);

        arrHistory = new ArrayList<>();
        historyListView = (ListView) findViewById(R.id.historyListView);
        historyListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lets ancestor views keep intercepting touches on the list; returning false
                // leaves the event to the ListView's own handling.
                v.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // The adapter starts on the empty arrHistory list; notify later clears and refills it.
        adapter = new UserHistoryListAdapter(this, R.layout.user_history_row_layout, arrHistory);
        historyListView.setItemsCanFocus(false);
        historyListView.setAdapter(adapter);

        AppUtils.logFlurryEvent(EarningsActivity.class.getCanonicalName(), "onCreate", "Earning page loaded");
        Tracker tracker = ((TheApp) getApplication()).getDefaultTracker();
        tracker.setScreenName(EarningsActivity.class.getCanonicalName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!loaded) {
            // Offline, no request is sent and loaded stays false, so the next resume tries again.
            if (AppUtils.isNetworkAvailable(this)) {
                loaded = true;
                mEarnedProgressBar.setVisibility(View.VISIBLE);
                mPendingProgressBar.setVisibility(View.VISIBLE);
                mTransferToPaypalButton.setClickable(false);
                mVerifyPurchasesButton.setClickable(false);

                // Both managers get this activity as the notifier; notify handles the user info
                // and history result types.
                new ProfileManager(this, this).getUserProfile();
                new EarningsManager(this, this).getUserHistory();
            } else {
                AppUtils.showNetworkDialog(this);
            }
        } else {
            // Later resumes show the cash already held in AppUtils.mCurrentUser and refresh only
            // the history, without checking the network.
            setCashText();
            new EarningsManager(this, this).getUserHistory();
        }
    }

    /**
     * Writes both amounts in US format with two decimals, so 7.5 becomes "$7.50", and keeps the
     * raw numbers as view tags. The labels are shown, the buttons enabled and the progress bars
     * hidden even when there is no current user; the labels then keep their previous text.
     */
    private void setCashText() {
        AppUtils.getInstance(getApplicationContext()).getCurrentUser();
        mEarnedValueTextView = (TextView) findViewById(R.id.earnedValueTextView);
        mPendingValueTextView = (TextView) findViewById(R.id.pendingValueTextView);

        if (AppUtils.mCurrentUser != null) {
            mEarnedValueTextView.setText(String.format(Locale.US, "$%.2f", AppUtils.mCurrentUser.getEarned_cash()));
            mEarnedValueTextView.setTag(AppUtils.mCurrentUser.getEarned_cash());
            mPendingValueTextView.setText(String.format(Locale.US, "$%.2f", AppUtils.mCurrentUser.getPending_cash()));
            mPendingValueTextView.setTag(AppUtils.mCurrentUser.getPending_cash());
        }

        mEarnedValueTextView.setVisibility(View.VISIBLE);
        mPendingValueTextView.setVisibility(View.VISIBLE);

        mTransferToPaypalButton.setClickable(true);
        mVerifyPurchasesButton.setClickable(true);

        mEarnedProgressBar.setVisibility(View.GONE);
        mPendingProgressBar.setVisibility(View.GONE);
    }

    public void hideSlidingMenu() {
        getSlidingMenu().showContent(true);
    }

    public void onTopButtonClicked(View view) {
        getSlidingMenu().showMenu(true);
    }

    public void onTransferToPaypalClicked(View view) {
        // Below 5 of earned cash a low-balance dialog is shown: 4.99 shows it, while 5.00 opens
        // LinkToPaypalActivity.
        if (AppUtils.mCurrentUser.getEarned_cash() < 5) {
            AppUtils.showInfoDialog(this, getString(R.string.dialog_less_balance_title), getString(R.string.dialog_less_balance_message));
        } else {
            startActivity(new Intent(this, LinkToPaypalActivity.class));

        }
    }

    public void onVerifyPurchasesClicked(View view) {
        Intent scanIntent = new Intent(EarningsActivity.this, ScanBarcodeActivity.class);
        scanIntent.putExtra("FROM_AD_DETAIL", true);
        scanIntent.putExtra("DISABLE_NEXT", false);
        startActivity(scanIntent);
    }


    public void onPickGiftCardClicked(View view) {
        startActivity(new Intent(this, GiftCardsActivity.class));
    }

    @Override
    public void notify(Object result_type, Object result) {
        // Dispatches on the string result type; any other type is ignored.
        String type = (String) result_type;

        if (type.equals("RESULT_TYPE_USER_INFO")) {
            setCashText();
        } else if (type.equals("RESULT_TYPE_USER_HISTORY")) {
            ArrayList<UserHistory> history = (ArrayList<UserHistory>) result;
            // An empty or null history keeps the rows already shown and only makes the header
            // visible.
            if (history != null && history.size() > 0) {

                // clearing the lists
                adapter.clear();

                for (int i = 0; i < history.size(); i++) {
                    adapter.add(history.get(i));
                }

                adapter.notifyDataSetChanged();
                mHistoryTextView.setVisibility(View.VISIBLE);
                // Called only after rows were added, so the adapter count is at least one here.
                setListViewHeightBasedOnChildren(historyListView);
            } else {
                mHistoryTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sums the measured height of every row plus the dividers between them and sets that as the
     * list's fixed height. One view is passed back as convertView for each row, and only the first
     * gets explicit layout params. Example: three rows of 40px with a 2px divider give 120 + 2 × 2
     * = 124px.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        if (adapter == null) return;

        // Rows may be at most as wide as the list; the unspecified height lets each row report its
        // full height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            view = adapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
