/*
 * Loads three notification check boxes from the shared AppUtils.mCurrentUser, which must already
 * be set when the screen opens. The right button sends a whole profile copied from that user, with
 * the boxes as "on"/"off" flags, through ProfileManager. The reply comes back through notify as an
 * "update_profile" event and ends in a dialog. Without a network connection nothing is sent and
 * the network dialog is shown instead.
 */
package com.garratec.cart.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garratec.cart.managers.ProfileManager;
import com.garratec.cart.models.UserProfile;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.BaseActivity;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Shows the current user's e-mail, phone and nearby notification flags and saves them through
 * ProfileManager.updateUser. Opened from the settings screen.
 */
public class NotificationsActivity extends BaseActivity implements DataNotifier {

    private CheckBox emailNotifyCheckBox;
    private CheckBox phoneNotifyCheckBox;
    private CheckBox nearbyNotifyCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        ((TextView) findViewById(R.id.titleTextView)).setText(getString(R.string.title_activity_notifications));

        emailNotifyCheckBox = (CheckBox) findViewById(R.id.emailNotifyCheckBox);
        phoneNotifyCheckBox = (CheckBox) findViewById(R.id.phoneNotifyCheckBox);
        nearbyNotifyCheckBox = (CheckBox) findViewById(R.id.nearbyNotifyCheckBox);

        // A flag the server returned as "1" and one saved from the app as "on" both check their
        // box; "0", "off" or null leave it clear.
        emailNotifyCheckBox.setChecked(isOn(AppUtils.mCurrentUser.getEmail_notify_flag()));
        phoneNotifyCheckBox.setChecked(isOn(AppUtils.mCurrentUser.getPhone_notify_flag()));
        nearbyNotifyCheckBox.setChecked(isOn(AppUtils.mCurrentUser.getNearby_notify_flag()));

        Tracker tracker = ((TheApp) getApplication()).getDefaultTracker();
        tracker.setScreenName(NotificationsActivity.class.getCanonicalName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void onTopButtonClicked(View view) {
        finish();
    }

    public void onRightButtonClicked(View view) {
        if (AppUtils.isNetworkAvailable(this)) {
            // update_user replaces the whole profile, so the other fields are carried over as they
            // are, the way ProfileActivity sends them.
            UserProfile profile = new UserProfile();
            profile.setFirst_name(AppUtils.mCurrentUser.getFirst_name());
            profile.setLast_name(AppUtils.mCurrentUser.getLast_name());
            profile.setBirthdate(AppUtils.mCurrentUser.getBirthdate());
            profile.setSex(AppUtils.mCurrentUser.getSex());
            profile.setZip_code(AppUtils.mCurrentUser.getZip_code());
            profile.setPaypal_email(AppUtils.mCurrentUser.getPaypal_email());

            // The flags are sent as "on"/"off", as ProfileActivity and LinkToPaypalActivity do.
            profile.setEmail_notify_flag(emailNotifyCheckBox.isChecked() ? "on" : "off");
            profile.setPhone_notify_flag(phoneNotifyCheckBox.isChecked() ? "on" : "off");
            profile.setNearby_notify_flag(nearbyNotifyCheckBox.isChecked() ? "on" : "off");

            // This screen is both the context and the DataNotifier, so the reply comes back
            // through notify below.
            new ProfileManager(this, this).updateUser(profile);
        } else {
            AppUtils.showNetworkDialog(this);
        }
    }

    /**
     * The server stores a flag as "1"/"0"; a profile saved from this app may hold "on"/"off".
     */
    private boolean isOn(String flag) {
        // The literal comes first, so a null flag gives false instead of throwing. "on" is matched
        // without regard to case, so "ON" also counts, but "1" must match exactly.
        return "1".equals(flag) || "on".equalsIgnoreCase(flag);
    }

    @Override
    public void notify(Object event, Object data) {
        // Other events are ignored. A "success" reply, in any case, shows the saved message. Any
        // other reply text is shown as the error, and an empty or null reply shows the generic
        // error message.
        if ("update_profile".equals(event)) {
            String message = (String) data;
            if ("success".equalsIgnoreCase(message)) {
                AppUtils.showInfoDialog(this, "", getString(R.string.notifications_saved));
            } else {
                AppUtils.showInfoDialog(this, getString(R.string.error_heading),
                        TextUtils.isEmpty(message) ? getString(R.string.error_message) : message);
            }
        }
    }
}
