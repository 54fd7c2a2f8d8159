/*
 * Sends a chosen gift card to a friend by email. The card and its selected price come in as intent
 * extras. The send button hides the keyboard, checks the network and validates the form, then
 * passes a positional parameter array to GiftCardsManager. The outcome arrives in notify as a
 * Boolean. Success clears the form and shows a dialog that can't be dismissed except through OK,
 * which returns to EarningsActivity. A Flurry session is kept open between onStart and onStop.
 */
package com.garratec.cart.activities.earnings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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

public class SendGiftCardActivity extends BaseActivity implements DataNotifier
{
    /**
     * Comes from the "extra_gift_card" extra. Only its offer id and name are read here.
     */
    private GiftCard giftCard;
    /**
     * The price is forwarded exactly as received, with no parsing.
     */
    private String mSelectedGiftCardPrice;
    private EditText mEmailView, mFriendNameView, mPersonalMessageView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_gift_card);

        giftCard = (GiftCard) getIntent().getSerializableExtra("extra_gift_card");
        mSelectedGiftCardPrice = getIntent().getStringExtra("extra_selected_gift_card_price");

        ((TextView) findViewById(R.id.titleTextView)).setText(getString(R.string.title_activity_gift_card_detail));
        ((Button) findViewById(R.id.topButton)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.backButton)).setVisibility(View.VISIBLE);

        mEmailView = (EditText) findViewById(R.id.emailEditText);
        mFriendNameView = (EditText) findViewById(R.id.friendNameEditText);
        mPersonalMessageView = (EditText) findViewById(R.id.personalMessageEditText);

        // Here we identify ourselves and send a hit.
        Tracker t = ((TheApp) getApplication()).getDefaultTracker();
        t.setScreenName(SendGiftCardActivity.class.getCanonicalName());
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Starts the Flurry session. onStop ends it, so it spans the time the screen is visible.
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    public void onTopButtonClicked(View view)
    {
        hideKeyboard(this);
        finish();
    }

    public void onSendGiftButtonClicked(View view)
    {
        hideKeyboard(this);

        if (!AppUtils.isNetworkAvailable(this))
        {
            AppUtils.showNetworkDialog(this);
            return;
        }

        String friendName = mFriendNameView.getText().toString().trim();
        String email = mEmailView.getText().toString().trim();
        String personalMessage = mPersonalMessageView.getText().toString().trim();

        // The checks run in order, and only the first failure shows a dialog. Values are trimmed
        // first, so a name of "   " becomes "" and counts as empty.
        if (TextUtils.isEmpty(email) || !AppUtils.isValidEmail(email))
        {
            AppUtils.showInfoDialog(this, getString(R.string.title_failed),
                    "Invalid email address.");
        }
        else if (TextUtils.isEmpty(friendName))
        {
            AppUtils.showInfoDialog(this, getString(R.string.title_failed),
                    "Please enter your friends name.");
        }
        else if (TextUtils.isEmpty(personalMessage))
        {
            AppUtils.showInfoDialog(this, getString(R.string.title_failed),
                    "Please provide your personal message to your friend.");
        }
        else
        {
            // Slots are positional: offer id, price, friend name, the literal "Not Specified",
            // email, message.
            String[] params = new String[6];
            params[0] = giftCard.getOffer_id();
            params[1] = mSelectedGiftCardPrice;
            params[2] = friendName;
            params[3] = "Not Specified";
            params[4] = email;
            params[5] = personalMessage;

            GiftCardsManager giftCardsManager = new GiftCardsManager(this, this);
            giftCardsManager.sendGiftCard(params);

            // Logged under GiftCardDetailActivity's name right after the request is made, before
            // any outcome is known.
            AppUtils.logFlurryEvent(GiftCardDetailActivity.class.getCanonicalName(), giftCard
                            .getOffer_id(), "Send " + giftCard.getName() + " to friend email " + email
                            + ", purchase started."
            );
        }
    }

    @Override
    public void notify(Object result, Object data)
    {
        // The outcome comes in result as a Boolean, and data is not read.
        Boolean success = (Boolean) result;
        if (success)
        {
            // Clearing the fields means a second send needs everything entered again.
            mEmailView.getText().clear();
            mFriendNameView.getText().clear();
            mPersonalMessageView.getText().clear();

            // Uses the local dialog, whose OK leaves for EarningsActivity. The failure branch uses
            // AppUtils instead and stays here so the user can retry.
            showInfoDialog(this, getString(R.string.title_success),
                    getString(R.string.message_gift_sent_success));
            AppUtils.logFlurryEvent(GiftCardDetailActivity.class.getCanonicalName(), giftCard
                            .getOffer_id(), "Gift card " + giftCard.getName() + " sent to friend."
            );
        }
        else
        {
            AppUtils.showInfoDialog(this, getString(R.string.title_failed),
                    getString(R.string.message_gift_sent_failed));
        }
    }

    private void hideKeyboard(Context context)
    {
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            // Each field is checked for its own window token, and only attached fields are used to
            // hide the keyboard.
            if (mEmailView.getWindowToken() != null)
            {
                imm.hideSoftInputFromWindow(mEmailView.getWindowToken(), 0);
            }
            if (mFriendNameView.getWindowToken() != null)
            {
                imm.hideSoftInputFromWindow(mFriendNameView.getWindowToken(), 0);
            }
            if (mPersonalMessageView.getWindowToken() != null)
            {
                imm.hideSoftInputFromWindow(mPersonalMessageView.getWindowToken(), 0);
            }
        }
    }

    private void showInfoDialog(Context context, String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // Not cancelable, so back or an outside tap can't close it. OK is the only way out, and it
        // always runs the navigation below.
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            dialog.dismiss();
                            Intent intent = new Intent(SendGiftCardActivity.this, EarningsActivity.class);
                            // CLEAR_TOP returns to an existing EarningsActivity and finishes the
                            // activities above it. finish then removes this screen as well.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                        }
                        catch (Exception e)
                        {
                            // A failure during navigation is only printed, and the dialog is
                            // already dismissed.
                            e.printStackTrace();
                        }
                    }
                }
        );
        builder.create().show();
    }
}
