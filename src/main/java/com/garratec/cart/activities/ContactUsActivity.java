package com.garratec.cart.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garratec.cart.utils.AppUtils;
import com.berrycart.BaseActivity;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Where an inactive account is sent. Callers start it with NEW_TASK|CLEAR_TASK, so it is the only
 * screen left: it tells how to reach support, lets the user write to it, and closing it leaves
 * the app.
 */
public class ContactUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        ((TextView) findViewById(R.id.titleTextView)).setText(getString(R.string.title_activity_contact_us));
        ((TextView) findViewById(R.id.contactMessageTextView)).setText(
                getString(R.string.contact_us_message, getString(R.string.contact_us_email)));

        Tracker tracker = ((TheApp) getApplication()).getDefaultTracker();
        tracker.setScreenName(ContactUsActivity.class.getCanonicalName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void onTopButtonClicked(View view) {
        finish();
    }

    public void onEmailSupportClicked(View view) {
        String email = getString(R.string.contact_us_email);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_us_subject));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppUtils.showInfoDialog(this, "", getString(R.string.contact_us_no_mail_app, email));
        }
    }
}
