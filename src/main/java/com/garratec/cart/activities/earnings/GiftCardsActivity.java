/*
 * Loads the gift card list from GiftCardsManager once per activity instance and shows it; tapping
 * a row opens GiftCardDetailActivity with that card. onResume starts the request only if none was
 * started before and a network is available. notify fills the adapter when a
 * RESULT_TYPE_GIFTS_LIST result arrives.
 */
package com.garratec.cart.activities.earnings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garratec.cart.adapters.GiftCardsListAdapter;
import com.garratec.cart.managers.GiftCardsManager;
import com.garratec.cart.models.GiftCard;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.BaseActivity;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class GiftCardsActivity extends BaseActivity implements AdapterView.OnItemClickListener, DataNotifier {
    private ListView giftCardsListView;
    private GiftCardsListAdapter adapter;
    private ArrayList<GiftCard> arrGiftCards;
    /**
     * Set when the request is sent; nothing here resets it, so later resumes do not reload.
     */
    private boolean giftCardsLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_cards);

        ((TextView) findViewById(R.id.titleTextView)).setText(getString(R.string.title_activity_gift_cards));

        arrGiftCards = new ArrayList<>();
        giftCardsListView = (ListView) findViewById(R.id.giftCardsListView);
        adapter = new GiftCardsListAdapter(this, R.layout.gift_cards_row_layout, arrGiftCards);
        giftCardsListView.setAdapter(adapter);
        giftCardsListView.setOnItemClickListener(this);

        AppUtils.logFlurryEvent(GiftCardsActivity.class.getCanonicalName(), "onCreate", "Gift card list opened.");
        Tracker tracker = ((TheApp) getApplication()).getDefaultTracker();
        tracker.setScreenName(GiftCardsActivity.class.getCanonicalName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!giftCardsLoading) {
            if (AppUtils.isNetworkAvailable(this)) {
                giftCardsLoading = true;
                new GiftCardsManager(this, this).getGiftCardsList();
            } else {
                // Offline, the flag stays false, so the next resume retries.
                AppUtils.showNetworkDialog(this);
            }
        }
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

    public void onTopButtonClicked(View view) {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent giftDetails = new Intent(this, GiftCardDetailActivity.class);
        // The card goes as a serializable extra under the key the detail screen reads.
        giftDetails.putExtra("extra_gift_card", arrGiftCards.get(position));
        startActivity(giftDetails);
    }

    @Override
    public void notify(Object result_type, Object result) {
        String type = (String) result_type;
        // Null or other types are ignored; an empty or null list shows a message and leaves any
        // rows already shown.
        if (!TextUtils.isEmpty(type) && type.equals("RESULT_TYPE_GIFTS_LIST")) {
            ArrayList<GiftCard> giftCards = (ArrayList<GiftCard>) result;
            if (giftCards == null || giftCards.isEmpty()) {
                AppUtils.showInfoDialog(this, "", "There are no gift cards available this time");
            } else {
                // clearing the lists
                adapter.clear();

                // The rows are replaced rather than appended, so a repeated result does not
                // duplicate cards.
                for (int i = 0; i < giftCards.size(); i++) {
                    adapter.add(giftCards.get(i));
                }

                adapter.notifyDataSetChanged();
            }
        }
    }
}
