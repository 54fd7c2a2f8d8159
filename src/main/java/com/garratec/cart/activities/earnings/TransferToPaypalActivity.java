/*
 * Requests a cash-out of earned money to the user's PayPal email. The email is resolved once on
 * creation, from the profile or from the copy saved in preferences by LinkToPaypalActivity, and is
 * only shown. The transfer button checks the network, then attemptTransferAmount keeps the amount
 * between 5 and the user's earned cash before calling EarningsManager. The reply comes back
 * through notify, which picks a dialog from the success flag and the message text.
 */
package com.garratec.cart.activities.earnings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratec.cart.managers.EarningsManager;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.BaseActivity;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TransferToPaypalActivity extends BaseActivity implements DataNotifier
{
    /**
     * Resolved only in onCreate. A change to the saved email while this screen is open is not
     * seen.
     */
    private String mEmail;
    private EditText mPayPalAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_to_paypal);

        ((TextView) findViewById(R.id.titleTextView)).setText(getString(R.string.title_activity_transfer_to_paypal));
        ((Button) findViewById(R.id.topButton)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.backButton)).setVisibility(View.VISIBLE);

        mEmail = AppUtils.mCurrentUser.getPaypal_email();
        // Same fallback as the link screen: an empty, null or "0" profile email falls back to the
        // stored copy, or "" if none is stored.
        if (TextUtils.isEmpty(mEmail) || mEmail.equals("0"))
        {
            SharedPreferences preferences = getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME,
                    MODE_PRIVATE);
            mEmail = preferences.getString("paypal_email", "");
        }
        ((TextView) findViewById(R.id.emailTextView)).setText(mEmail);

        mPayPalAmount = (EditText) findViewById(R.id.paypal_amount);

        mPayPalAmount.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
            {
                // Next hides the keyboard and consumes the event. Other actions get default
                // handling.
                if (id == EditorInfo.IME_ACTION_NEXT)
                {
                    hideKeyboard(TransferToPaypalActivity.this,mPayPalAmount);
                    return true;
                }
                return false;
            }

        });

        // Here we identify ourselves and send a hit.
        Tracker t = ((TheApp) getApplication()).getDefaultTracker();
        t.setScreenName(TransferToPaypalActivity.class.getCanonicalName());
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Checks the entered amount against the minimum transfer and the user's
     * earned cash, then requests the transfer to the PayPal email.
     */
    public void attemptTransferAmount()
    {
        hideKeyboard(this, mPayPalAmount);
        // Removes every "$" and surrounding spaces, so " $12.50 " becomes "12.50" and parses to
        // 12.5.
        String amountText = mPayPalAmount.getText().toString().replace("$", "").trim();
        if (!TextUtils.isEmpty(amountText))
        {
            double amount;
            try
            {
                amount = Double.parseDouble(amountText);
            }
            catch (NumberFormatException e)
            {
                amount = 0;
            }
            // The minimum transfer is 5, and an empty field or text that is not a number (a lone
            // "." or a "," decimal mark) shows the same minimum dialog. The upper limit is the
            // user's earned cash.
            if (amount < 5)
            {
                AppUtils.showInfoDialog(this, getString(R.string.minimum_transfer_title),
                        getString(R.string.minimum_transfer_message));
            }
            else if (amount > AppUtils.mCurrentUser.getEarned_cash())
            {
                AppUtils.showInfoDialog(this, getString(R.string.insufficient_funds),
                        getString(R.string.insufficient_funds_message));
            }
            else
            {
                // Built from the parsed double, so "12" is sent as "12.0" and "12.50" as "12.5".
                String transferredAmount = "" + amount;
                EarningsManager transferManager = new EarningsManager(this, this);
                // The result is delivered to notify through this activity as the notifier.
                transferManager.transferAmount(transferredAmount, mEmail);
            }
        }
        else
        {
            AppUtils.showInfoDialog(this, getString(R.string.minimum_transfer_title),
                    getString(R.string.minimum_transfer_message));
        }
    }

    public void onTopButtonClicked(View view)
    {
        hideKeyboard(TransferToPaypalActivity.this, mPayPalAmount);
        finish();
    }

    public void onTransferButtonClicked(View view)
    {
        // Here the network is checked before the amount is validated, so no connection hides any
        // amount error.
        if (!AppUtils.isNetworkAvailable(TransferToPaypalActivity.this))
        {
            AppUtils.showNetworkDialog(TransferToPaypalActivity.this);
            return;
        }

        attemptTransferAmount();
    }

    @Override
    public void notify(Object result, Object data)
    {
        // The reply text comes in data and the success flag in result. An empty message shows
        // the generic error whatever the flag is.
        String message = (String) data;
        Boolean success = (Boolean) result;

        if (TextUtils.isEmpty(message))
        {
            AppUtils.showInfoDialog(this, getString(R.string.error_heading),
                    getString(R.string.error_message));
        }
        else if (success)
        {
            // With a true flag, only these three exact, case-sensitive replies show a dialog.
            if (message.equals("success"))
            {
                AppUtils.showInfoDialog(this, getString(R.string.title_success),
                        getString(R.string.dialog_paypal_success));
            }
            else if (message.equals("amount is greater then user earned cash."))
            {
                AppUtils.showInfoDialog(this, getString(R.string.title_failed),
                        getString(R.string.dialog_paypal_failed_message));
            }
            else if (message.equals("Failure"))
            {
                AppUtils.showInfoDialog(this, "Failure",
                        getString(R.string.some_error_message));
            }
        }
        else
        {
            // With a false flag, the server's message is shown as it is under the error heading.
            AppUtils.showInfoDialog(this, getString(R.string.error_heading), message);
        }
    }

    private void hideKeyboard(Context context, View view)
    {
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            // Skips hiding when the field is not attached to a window, since its token is then
            // null.
            if (view.getWindowToken() != null)
            {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

}
