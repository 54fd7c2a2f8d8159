/*
 * Runs the settings screen: a sliding menu, shortcuts to the profile, PayPal, notifications and
 * about screens, logout, and the shown PayPal and Facebook link state. To link Facebook, a click
 * either reuses a valid access token or starts a Facebook login, whose result comes back through
 * onActivityResult to the callback registered in initializeFacebook. Both paths end in
 * sendRequests, a Graph "me" request whose id is passed to notify as "login_facebook". notify then
 * hands the id to ProfileManager, which is given this activity as its DataNotifier. notify also
 * handles the "link_facebook" and "unlink_facebook" commands, which carry a "success" string.
 * State is shared through the static AppUtils.mCurrentUser and through the progressDialog field,
 * which sendRequests opens and the result paths close.
 */
package com.garratec.cart.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garratec.cart.activities.authentication.LoginActivity;
import com.garratec.cart.activities.earnings.LinkToPaypalActivity;
import com.garratec.cart.activities.user.profile.ProfileActivity;
import com.garratec.cart.custom.views.CustomProgressDialog;
import com.garratec.cart.fragments.BaseSliderFragmentActivity;
import com.garratec.cart.fragments.BehindFragment;
import com.garratec.cart.managers.ProfileManager;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.util.Arrays;

import org.json.JSONObject;

public class SettingsActivity extends BaseSliderFragmentActivity implements
		DataNotifier {

	/**
	 * paypalLinkedText shows the resolved PayPal email. facebookText holds the link or unlink
	 * action label, and facebookLinkedText holds the linked or not-linked status.
	 */
	private TextView paypalEmailText, paypalLinkedText, facebookText, facebookLinkedText;
	/**
	 * Created in initializeFacebook during onCreate, so it exists before onActivityResult forwards
	 * results to it.
	 */
	CallbackManager callbackManager;
	/**
	 * Assigned only in sendRequests. The "link_facebook" branch of notify dismisses it, so that
	 * branch relies on sendRequests having run first.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// Fills the sliding menu's behind view with BehindFragment.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_menu, new BehindFragment()).commit();

		setSlidingActionBarEnabled(true);
		// Stores the sliding menu in a static field on AppUtils, so code outside this activity can
		// reach it.
		AppUtils.mSlidingMenu = getSlidingMenu();

		// set the Activity Title
		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(getString(R.string.title_activity_settings));

        //paypal
		paypalEmailText = (TextView) findViewById(R.id.paypalEmailText);
		paypalLinkedText = (TextView) findViewById(R.id.paypalLinkedText);

        //facebook
        facebookText = (TextView) findViewById(R.id.facebookText);
        facebookLinkedText = (TextView) findViewById(R.id.facebookLinkedText);
        // Registers the login callback before any click can start a Facebook login.
        initializeFacebook();

		// Reports one analytics screen view per creation, named by this class's canonical name.
		Tracker t = ((TheApp) getApplication())
				.getDefaultTracker();
		t.setScreenName(SettingsActivity.class.getCanonicalName());
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// get the paypal email id
		String paypalEmail = "";
		// Runs on every resume, so the email is refreshed after returning from
		// LinkToPaypalActivity. The current user's value wins unless it is empty or "0". In that
		// case the saved "paypal_email" preference is used, defaulting to "". For example, a user
		// value of "0" with a saved email shows the saved email.
		if (AppUtils.mCurrentUser != null) {
			paypalEmail = AppUtils.mCurrentUser.getPaypal_email();
		}
		if (TextUtils.isEmpty(paypalEmail) || paypalEmail.equals("0")) {
			SharedPreferences mSharedPreferences = getSharedPreferences(
					AppConstants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
			paypalEmail = mSharedPreferences.getString("paypal_email", "");
		}
		
		// set the paypal email ID in paypal field
		if (TextUtils.isEmpty(paypalEmail)) {
			paypalEmailText.setMinLines(2);
			paypalLinkedText.setVisibility(View.GONE);
		} else {
			paypalEmailText.setMinLines(1);
			paypalLinkedText.setVisibility(View.VISIBLE);
		}
		paypalLinkedText.setText(paypalEmail);

        // show the facebook link state
        if(AppUtils.mCurrentUser!=null) {
            if (TextUtils.isEmpty(AppUtils.mCurrentUser.getFacebook_id())) {
                facebookText.setText(getResources().getString(R.string.setting_facebook_text));
                facebookLinkedText.setText(getResources().getString(R.string.not_linked_text));
            } else {
                facebookText.setText(getResources().getString(R.string.setting_facebook_unlink_text));
                facebookLinkedText.setText(getResources().getString(R.string.linked_text));
            }
        }
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook login result never reaches the callback from
        // initializeFacebook, and linking stops after the login screen.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

	public void onTopButtonClicked(View v) {
		getSlidingMenu().showMenu(true);
	}

	public void hideSlidingMenu() {
		getSlidingMenu().showContent(true);
	}

	public void onProfileSettingClicked(View v) {
		Intent intent = new Intent(this, ProfileActivity.class);
		startActivity(intent);
	}

	public void onPaypalSettingClicked(View v) {
		Intent intent = new Intent(this, LinkToPaypalActivity.class);
		intent.putExtra("link_paypal_settings", true);
		startActivity(intent);
	}

	public void onNotificaitonsSettingClicked(View v) {

		Intent intent = new Intent(this, NotificationsActivity.class);
		startActivity(intent);
	}

	public void onFacebookSettingClicked(View v) {
        // An empty Facebook id means "link". An unexpired current token skips the login and goes
        // straight to the Graph request. Otherwise a login with three read permissions is started.
        // A non-empty id asks for confirmation to unlink.
        if(TextUtils.isEmpty(AppUtils.mCurrentUser.getFacebook_id())) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null && !accessToken.isExpired()) {
                sendRequests();
            } else {
                LoginManager.getInstance().logInWithReadPermissions(this,
                        Arrays.asList("public_profile", "email", "user_friends"));
            }
        }
        else{
            showUnlinkFacebookDialog();
        }
	}

	public void onAboutSettingClicked(View v) {

		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}

	/**
	 * Clearing the preferences removes every saved value, including the "paypal_email" fallback
	 * read in onResume.
	 */
	public void onLogoutSettingClicked(View v) {
		SharedPreferences prefs = getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs
				.edit();
		prefsEditor.clear();
		prefsEditor.apply();
		
		AppUtils.mCurrentUser = null;
		// Both static user references are reset, so nothing from this session stays in memory
		// before the login screen opens.
		AppUtils._instance = null;

        closeSession();

		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("action_extra", "toLoginPage");
		// CLEAR_TOP removes activities above an existing LoginActivity instance. The action extra
		// tells it which page to show.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		finish();
		startActivity(intent);
		// Called right after startActivity, so the custom animation applies to this transition.
		overridePendingTransition(R.anim.left_to_right,
				R.anim.right_to_left);
	}

    private void initializeFacebook() {

        callbackManager = CallbackManager.Factory.create();
        // The callback is registered on the LoginManager singleton. Success continues into
        // sendRequests, while cancel and error only show a dialog.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                sendRequests();
            }

            @Override
            public void onCancel() {
                AppUtils.showInfoDialog(SettingsActivity.this, getString(R.string.app_name), "Facebook Login cancelled.");
            }

            @Override
            public void onError(FacebookException exception) {

                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle("Login failed, please try again")
                        .setMessage(exception.getMessage())
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    private void closeSession() {
        // Logging out clears the stored Facebook token, so the next link attempt goes through a
        // fresh login.
        if (LoginManager.getInstance() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    private void sendRequests() {
        try {
            // The dialog cannot be cancelled, so the screen stays blocked until one of the result
            // branches below dismisses it.
            progressDialog = ProgressDialog.show(this, "", "Linking to Facebook...", true);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setMax(100);
            progressDialog.show();

            // Making Facebook Graph Api Call
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            try {
                                // Hides the app-wide CustomProgressDialog as well, alongside this
                                // activity's own progressDialog.
                                CustomProgressDialog.getInstance().hideDialog();
                                if (object != null) {
                                    // getString throws a JSONException when "id" is absent. The
                                    // catch below then dismisses the dialog and shows a generic
                                    // error.
                                    String fb_user_id = object.getString("id");
                                    if (!TextUtils.isEmpty(fb_user_id)) {
                                        // save the fbid in the userObject
                                        AppUtils.mCurrentUser.setFacebook_id(fb_user_id);
                                        SettingsActivity.this.notify("login_facebook", fb_user_id);
                                    } else {
                                        progressDialog.dismiss();
                                    }
                                } else if (response.getError() != null) {
                                    progressDialog.dismiss();
                                    AppUtils.showInfoDialog(SettingsActivity.this, "Error", response
                                            .getError().getErrorMessage());
                                }else {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                CustomProgressDialog.getInstance().hideDialog();
                                progressDialog.dismiss();
                                AppUtils.showInfoDialog(SettingsActivity.this, getString(R.string.app_name), "An error occurred, please try again.");
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            // Four fields are requested, but only "id" is read in the callback.
            parameters.putString("fields", "id,name,email,gender");
            request.setParameters(parameters);
            request.executeAsync();
        } catch (Exception e) {
            // Failures while showing the dialog or building the request are only logged.
            e.printStackTrace();
        }
    }

	@Override
	public void notify(Object type, Object data) {
        // Both arguments are cast to String, so a non-String value throws ClassCastException.
        // Unknown commands fall through every branch and are ignored.
        String command = (String)type;
        String inData = (String)data;

        if (command.equals("login_facebook")) {
            // "login_facebook" comes from this activity's own Graph callback. The id is forwarded
            // to the server, with this activity as the notifier for the result.
            new ProfileManager(SettingsActivity.this, SettingsActivity.this).linkFacebook(inData);
        }
        else if (command.equals("link_facebook")) {
            progressDialog.dismiss();
            // Any value other than "success" is treated as a failed link. The id set in
            // sendRequests is saved on success and dropped on failure.
            if ("success".equals(inData)) {
                // The updated user is saved as Gson JSON through setCurrentUser, and the labels
                // switch to the unlink state.
                AppUtils.getInstance(getApplicationContext()).setCurrentUser(new Gson().toJson(AppUtils.mCurrentUser));
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle("Information")
                        .setMessage("Successfully linked to Facebook.")
                        .setPositiveButton("OK", null)
                        .show();
                facebookText.setText(getResources().getString(R.string.setting_facebook_unlink_text));
                facebookLinkedText.setText(getResources().getString(R.string.linked_text));
            } else {
                AppUtils.mCurrentUser.setFacebook_id("");
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle("Link Failure")
                        .setMessage("Something went wrong while linking your facebook account.")
                        .setPositiveButton("OK", null)
                        .show();
            }
        }
        else if (command.equals("unlink_facebook")) {
            // Any value other than "success" leaves the id, the stored user and the labels
            // unchanged, even though the dialog has already logged out of the Facebook session.
            if ("success".equals(inData)) {

                // The id is cleared before serializing, so the saved user no longer carries it.
                AppUtils.mCurrentUser.setFacebook_id("");
                // save the updated user object
                String userObject = new Gson().toJson(AppUtils.mCurrentUser);
                AppUtils.getInstance(getApplicationContext()).setCurrentUser(userObject);
                facebookText.setText(getResources().getString(R.string.setting_facebook_text));
                facebookLinkedText.setText(getResources().getString(R.string.not_linked_text));
            }
        }
	}

    /**
     * OK first logs out of the Facebook session and then asks ProfileManager to unlink. Cancel, or
     * back because the dialog is cancelable, changes nothing.
     */
    public void showUnlinkFacebookDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setCancelable(true);
        builder.setMessage("Disconnect Facebook from your account?");
        builder.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                closeSession();
                new ProfileManager(SettingsActivity.this, SettingsActivity.this).unLinkFacebook();
            }
        });
        builder.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
