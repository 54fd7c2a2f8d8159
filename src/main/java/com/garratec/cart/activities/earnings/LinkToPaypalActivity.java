/*
 * Collects the PayPal email that earnings are paid to, in one of two modes chosen by the intent.
 * The field is prefilled from the shared current user profile, or from the value this screen saved
 * earlier in SharedPreferences. Next or Save validates the address, checks the network and stores
 * it in preferences. Without the settings extra, the email is copied into the profile and
 * TransferToPaypalActivity opens. With it, the profile is sent through ProfileManager and the
 * server reply comes back through notify.
 */
package com.garratec.cart.activities.earnings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratec.cart.managers.ProfileManager;
import com.garratec.cart.models.UserProfile;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.BaseActivity;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class LinkToPaypalActivity extends BaseActivity implements DataNotifier
{
    private String mEmail;
    private EditText mEmailView;
    /**
     * True whenever the intent carries "link_paypal_settings". In that mode the button reads Save
     * and the profile is updated. Otherwise it reads Next and the transfer screen opens.
     */
    private boolean mSettingsLinkToPaypal;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_to_paypal);

        Intent intent = getIntent();
        // hasExtra checks only that the key is present, so an extra whose value is false still
        // selects settings mode.
        mSettingsLinkToPaypal = intent.hasExtra("link_paypal_settings");

        ((TextView) findViewById(R.id.titleTextView)).setText(getString(R.string.title_activity_link_to_paypal));
        ((Button) findViewById(R.id.topButton)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.backButton)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.btn_next)).setText(getString(mSettingsLinkToPaypal
                ? R.string.action_save : R.string.action_next));

        mEmail = AppUtils.mCurrentUser.getPaypal_email();
        // An empty, null or "0" profile email counts as unset and falls back to the stored copy.
        // The "" default keeps mEmail non-null for the setSelection call below.
        if (TextUtils.isEmpty(mEmail) || mEmail.equals("0"))
        {
            SharedPreferences preferences = getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME,
                    MODE_PRIVATE);
            mEmail = preferences.getString("paypal_email", "");
        }

        mEmailView = (EditText) findViewById(R.id.paypalEmail);
        mEmailView.setText(mEmail);
        // Puts the cursor after the prefilled address so typing appends to it.
        mEmailView.setSelection(mEmail.length());
        mEmailView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
            {
                // The Next key only hides the keyboard and consumes the event. Every other action
                // returns false and gets the default handling.
                if (id == EditorInfo.IME_ACTION_NEXT)
                {
                    hideKeyboard(LinkToPaypalActivity.this, mEmailView);
                    return true;
                }
                return false;
            }
        });

        TextView textView = (TextView) findViewById(R.id.no_paypal_account_text);
        // The string resource holds HTML. LinkMovementMethod makes its links clickable.
        textView.setText(Html.fromHtml(getString(R.string.no_paypal_account)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // Here we identify ourselves and send a hit.
        Tracker t = ((TheApp) getApplication()).getDefaultTracker();
        t.setScreenName(LinkToPaypalActivity.class.getCanonicalName());
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Validates the entered PayPal email. If it is valid, the email is saved and
     * either the transfer screen is opened or the user profile is updated.
     */
    public void attemptLinkPayPalAccount()
    {
        // Reset errors.
        mEmailView.setError(null);

        // Store the value at the time of the attempt.
        mEmail = mEmailView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // An invalid address shows a dialog and returns focus to the field. Nothing is saved.
        if (!AppUtils.isValidEmail(mEmail))
        {
            AppUtils.showInfoDialog(this, getString(R.string.error_invalid_email_heading),
                    getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel)
        {
            // There was an error; focus the field with the error.
            focusView.requestFocus();
        }
        else
        {
            hideKeyboard(LinkToPaypalActivity.this, mEmailView);
            // The network check runs after validation but before the address is stored, so with no
            // connection nothing is written to preferences.
            if (!AppUtils.isNetworkAvailable(LinkToPaypalActivity.this))
            {
                AppUtils.showNetworkDialog(LinkToPaypalActivity.this);
                return;
            }

            SharedPreferences preferences = getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME,
                    MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("paypal_email", mEmail);
            // commit writes synchronously, so the address is already stored when the next screen
            // reads its preferences fallback.
            editor.commit();

            if (!mSettingsLinkToPaypal)
            {
                // The transfer screen pays the user's PayPal email: the one just entered
                AppUtils.mCurrentUser.setPaypal_email(mEmail);
                Intent intent = new Intent(LinkToPaypalActivity.this, TransferToPaypalActivity.class);
                startActivity(intent);
            }
            else
            {
                // provided to update profile
                UserProfile userProfile = AppUtils.mCurrentUser;
                userProfile.setFirst_name(userProfile.getFirst_name());
                userProfile.setLast_name(userProfile.getLast_name());
                userProfile.setSex(userProfile.getSex());
                userProfile.setBirthdate(userProfile.getBirthdate());
                userProfile.setZip_code(userProfile.getZip_code());
                userProfile.setPaypal_email(mEmail);

                // Stored flags "1" and "0" become "on" and "off" for the update. Any other value,
                // such as an earlier "on", passes unchanged.
                String emailNotify = AppUtils.mCurrentUser.getEmail_notify_flag();
                if (emailNotify.equalsIgnoreCase("1"))
                {
                    emailNotify = "on";
                }
                else if (emailNotify.equalsIgnoreCase("0"))
                {
                    emailNotify = "off";
                }
                String phoneNotify = AppUtils.mCurrentUser.getPhone_notify_flag();
                if (phoneNotify.equalsIgnoreCase("1"))
                {
                    phoneNotify = "on";
                }
                else if (phoneNotify.equalsIgnoreCase("0"))
                {
                    phoneNotify = "off";
                }

                userProfile.setEmail_notify_flag(emailNotify);
                userProfile.setPhone_notify_flag(phoneNotify);
                // Passing this as the notifier routes the reply to notify with the
                // "update_profile" type.
                ProfileManager manager = new ProfileManager(LinkToPaypalActivity.this, this);
                manager.updateUser(userProfile);
            }
        }
    }

    public void onTopButtonClicked(View view)
    {
        // Hides the keyboard before finish so the soft input does not stay open over the previous
        // screen.
        hideKeyboard(LinkToPaypalActivity.this, mEmailView);
        finish();
    }

    public void onNextButtonClicked(View view)
    {
        // The same attempt runs in both modes. mSettingsLinkToPaypal decides the outcome.
        attemptLinkPayPalAccount();
    }

    @Override
    public void notify(Object resultType, Object data)
    {
        String type = (String) resultType;
        // Other result types are ignored. A reply of "success" in any case shows a fixed
        // confirmation. Any other reply, even an empty one, is shown as it is.
        if (type.equals("update_profile"))
        {
            String message = (String) data;
            if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase("success"))
            {
                AppUtils.showInfoDialog(this, "", "Email Saved");
            }
            else
            {
                AppUtils.showInfoDialog(this, "", message);
            }
        }
    }

    public void hideKeyboard(Context context, View view)
    {
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            // The window token is null while the view is not attached to a window, and then
            // nothing is hidden.
            if (view.getWindowToken() != null)
            {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
