/*
 * Shows one gift card passed in the extra_gift_card intent extra, builds a row of price buttons
 * from its prices, and lets the user send the chosen amount to themselves or to a friend. The
 * price buttons act as a single choice: mSelectedPrice holds the selected price, or 0 when none is
 * selected. Both send handlers check that value against the current user's earned cash before
 * acting. Sending to oneself goes through GiftCardsManager, and notify reads its first argument as
 * a success flag; on success a dialog's OK returns to EarningsActivity. Sending to a friend hands
 * the price and card to SendGiftCardActivity instead.
 */
package com.garratec.cart.activities.earnings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.nostra13.universalimageloader.core.ImageLoader;

public class GiftCardDetailActivity extends BaseActivity implements DataNotifier {
    private GiftCard giftCard;
    private LinearLayout pricesButtonLayout;
    /**
     * Price of the selected button in whole dollars, or 0 when no button is selected; 0 is what
     * the send handlers test for.
     */
    protected int mSelectedPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_card_detail);


        // The card must be present: its name, image, offer id and prices are read below.
        giftCard = (GiftCard) getIntent().getSerializableExtra("extra_gift_card");

        ((TextView) findViewById(R.id.titleTextView)).setText(getString(R.string.title_activity_gift_card_detail));

        ((Button) findViewById(R.id.topButton)).setVisibility(View.GONE);
        (findViewById(R.id.backButton)).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.giftCardTitleText)).setText(giftCard.getName());

        ImageView thumb = (ImageView) findViewById(R.id.thumbImageView);
        if (!TextUtils.isEmpty(giftCard.getImage_url())) {
            ImageLoader.getInstance().displayImage(giftCard.getImage_url(), thumb);
        }

        pricesButtonLayout = (LinearLayout) findViewById(R.id.pricesLayout);
        initPricesLayout();

        AppUtils.logFlurryEvent(GiftCardDetailActivity.class.getCanonicalName(), giftCard.getOffer_id(), giftCard.getName() + " opened.");
        Tracker tracker = ((TheApp) getApplication()).getDefaultTracker();
        tracker.setScreenName(GiftCardDetailActivity.class.getCanonicalName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Rebuilds one button per price in price order after removing old views, so child j of
     * pricesButtonLayout is the button for prices[j]; the click handler relies on this to reach
     * the other buttons. Each button's tag is its index.
     */
    private void initPricesLayout() {
        double earned = AppUtils.mCurrentUser.getEarned_cash();
        pricesButtonLayout.removeAllViews();

        for (int i = 0; i < giftCard.getPrices().length; i++) {
            int price = giftCard.getPrices()[i];
            Button button = new Button(this);

            button.setTag(i);
            button.setText("$" + price);
            button.setTextColor(getResources().getColor(R.color.white));
            button.setTypeface(null, Typeface.BOLD);
            button.setSelected(false);

            // A price above the earned cash gets the grey colour. With prices {10, 25} and 12
            // earned, $10 uses the normal colour and $25 the grey one.
            if (price <= earned) {
                button.setBackgroundResource(R.drawable.gift_button);
            } else {
                button.setBackgroundResource(R.drawable.gift_button_grey);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.gift_card_price_button_width), (int) getResources().getDimension(R.dimen.gift_card_price_button_height));
            params.leftMargin = (int) getResources().getDimension(R.dimen.half_padding);
            params.rightMargin = (int) getResources().getDimension(R.dimen.half_padding);
            button.setLayoutParams(params);

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Earned cash is read again on each click, so the colours follow any change
                    // since the buttons were built.
                    double earnedC = AppUtils.mCurrentUser.getEarned_cash();

                    // Clicking toggles: a selected button becomes unselected and clears the choice
                    // in the else branch.
                    button.setSelected(!button.isSelected());

                    if (button.isSelected()) {
                        int selectedIndex = Integer.parseInt(button.getTag().toString());
                        mSelectedPrice = giftCard.getPrices()[selectedIndex];

                        if (price <= earnedC) {
                            button.setBackgroundResource(R.drawable.gift_button_selected);
                        } else {
                            button.setBackgroundResource(R.drawable.gift_button_grey_selected);
                        }

                        // Selecting one price unselects every other button and restores its plain
                        // or grey background, keeping a single choice.
                        for (int j = 0; j < giftCard.getPrices().length; j++) {
                            if (j != selectedIndex) {
                                Button otherButton = (Button) pricesButtonLayout.getChildAt(j);

                                if (giftCard.getPrices()[j] <= earnedC) {
                                    otherButton.setBackgroundResource(R.drawable.gift_button);
                                } else {
                                    otherButton.setBackgroundResource(R.drawable.gift_button_grey);
                                }

                                otherButton.setSelected(false);
                            }
                        }
                    } else {
                        mSelectedPrice = 0;

                        if (price <= earnedC) {
                            button.setBackgroundResource(R.drawable.gift_button);
                        } else {
                            button.setBackgroundResource(R.drawable.gift_button_grey);
                        }
                    }
                }
            });

            pricesButtonLayout.addView(button, i);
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

    public void onSendToMeButtonClicked(View view) {
        // Checks run in order: first no price chosen, then price above earned cash. With 12
        // earned, choosing $25 shows the insufficient funds dialog and $10 sends.
        if (mSelectedPrice == 0) {
            AppUtils.showInfoDialog(this, getString(R.string.title_failed), getString(R.string.message_select_gift_price));
        } else if (mSelectedPrice > AppUtils.mCurrentUser.getEarned_cash()) {
            AppUtils.showInfoDialog(this, getString(R.string.insufficient_funds), getString(R.string.message_not_enough_for_gift_card));
        } else {
            String firstName = AppUtils.mCurrentUser.getFirst_name();
            String lastName = AppUtils.mCurrentUser.getLast_name();
            String emailId = AppUtils.mCurrentUser.getEmail();

            // Empty names are replaced by fixed placeholders; the email is sent as it is.
            if (TextUtils.isEmpty(firstName)) firstName = "BerryCart User";
            if (TextUtils.isEmpty(lastName)) lastName = "Not Available";

            // Parameter order: offer id, price as text, first name, last name, email, message.
            String[] params = new String[]{giftCard.getOffer_id(), "" + mSelectedPrice, firstName, lastName, emailId, "Here is your gift card."};
            new GiftCardsManager(this, this).sendGiftCard(params);
            AppUtils.logFlurryEvent(GiftCardDetailActivity.class.getCanonicalName(), giftCard.getOffer_id(), "Send " + giftCard.getName() + " to me, purchase started.");
        }
    }

    public void onSendToFriendButtonClicked(View view) {
        if (mSelectedPrice == 0) {
            AppUtils.showInfoDialog(this, getString(R.string.title_failed), getString(R.string.message_select_gift_price));
        } else if (mSelectedPrice > AppUtils.mCurrentUser.getEarned_cash()) {
            AppUtils.showInfoDialog(this, getString(R.string.insufficient_funds), getString(R.string.message_not_enough_for_gift_card));
        } else {
            Intent intent = new Intent(this, SendGiftCardActivity.class);
            // The price goes as a string, and the card as the same serializable extra this screen
            // was started with.
            intent.putExtra("extra_selected_gift_card_price", "" + mSelectedPrice);
            intent.putExtra("extra_gift_card", giftCard);
            startActivity(intent);
        }
    }

    @Override
    public void notify(Object result, Object data) {
        // Here result is a Boolean success flag, unlike the String types in the other
        // notifiers.
        boolean isSuccess = (Boolean) result;

        // Success uses the local dialog that leaves this screen; failure uses the shared AppUtils
        // dialog and stays here.
        if (isSuccess) {
            showInfoDialog(this, getString(R.string.title_gift_purchased_success), getString(R.string.message_gift_purchased_success));
        } else {
            AppUtils.showInfoDialog(this, "", getString(R.string.message_gift_purchased_failed));
        }
    }

    /**
     * The dialog can't be cancelled, so the user must press OK to leave. OK starts
     * EarningsActivity with CLEAR_TOP, which removes activities above an existing EarningsActivity
     * in the task, such as the gift card list, and finish closes this screen too.
     */
    private void showInfoDialog(final Context context, final String title, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialoginterface, int i) {
                try {
                    dialoginterface.dismiss();

                    Intent intent = new Intent(GiftCardDetailActivity.this, EarningsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.create().show();
    }
}
