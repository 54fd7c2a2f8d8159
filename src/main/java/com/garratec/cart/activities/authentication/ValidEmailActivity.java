/*
 * Collects and confirms an email address for a Facebook user, then registers that user with the
 * backend. onCreate fills the field from the GraphUser extra "fb_user", and the submit button
 * checks the address. Addresses ending in ".con" go through showInvalidEmailDialog first.
 * startLoginRequestWithEmail then writes the final address into the shared mFacebookUser and
 * starts FacebookUserCreateTask. The task posts to /api/register off the main thread and saves the
 * profile only when the server marks the user verified. onPostExecute then finishes the screen,
 * asks the user to verify, or shows an error taken from the response.
 */
package com.garratec.cart.activities.authentication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garratec.cart.models.GraphUser;
import com.garratec.cart.models.UserProfile;
import com.garratec.cart.services.WebServiceClient;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.BaseActivity;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ValidEmailActivity extends BaseActivity implements DataNotifier {

	// Values for email
	protected String mEmail;

	// UI references.
	private EditText mEmailView;

	// Facebook Auth Task
	protected FacebookUserCreateTask mFacebookCreateAuthTask = null;

	// Facebook user instance
	protected GraphUser mFacebookUser;

	/**
	 * Assigned at the end of onCreate, and the background task also sends exception hits through
	 * it, so it must exist before any submit.
	 */
	Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_valid_email);

		// Null when the launching intent has no "fb_user" extra; submitting then starts no
		// request, because startLoginRequestWithEmail checks this field.
		mFacebookUser = (GraphUser) getIntent().getSerializableExtra("fb_user");

		TextView titleView = (TextView) findViewById(R.id.titleTextView);
		titleView.setText(getString(R.string.title_activity_valid_email));
		Button topButton = (Button) findViewById(R.id.topButton);
		topButton.setVisibility(View.VISIBLE);

		mEmailView = (EditText) findViewById(R.id.email);
		// The field is cleared first, then filled with the Facebook email when there is one, with
		// the cursor placed after the last character.
		mEmailView.setText("");
		if (mFacebookUser != null) {
			if (!TextUtils.isEmpty(mFacebookUser.getEmail())) {
				mEmailView.setText(mFacebookUser.getEmail());
				mEmailView.setSelection(mFacebookUser.getEmail().length());
			}
		}

		mEmailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The keyboard's Next action only hides the keyboard; returning true consumes it,
				// so focus does not move on.
				if (id == EditorInfo.IME_ACTION_NEXT) {
					hideKeyboard(ValidEmailActivity.this, mEmailView);
					return true;
				}
				return false;
			}
		});

		Button emailSubmitButton = (Button) findViewById(R.id.submit_button);
		emailSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reset errors.
				mEmail = mEmailView.getText().toString();
				// Only clears an earlier field error; an invalid address is reported with a
				// dialog, not with setError.
				mEmailView.setError(null);

				boolean cancel = false;
				View focusView = null;

				// Check for a valid email address.
				if (!AppUtils.isValidEmail(mEmail)) {
					AppUtils.showInfoDialog(ValidEmailActivity.this, getString(R.string.error_invalid_email_heading), getString(R.string.error_invalid_email));
					cancel = true;
				}

				if (cancel) {
					// There was an error; don't attempt login and focus the
					// first form field with an error.
					focusView = mEmailView;
					focusView.requestFocus();
				} else {
					hideKeyboard(ValidEmailActivity.this, mEmailView);
					// An address ending in ".con" goes through the .com prompt. Both of its buttons
					// still go on to submit.
					if (mEmail.endsWith(".con")) {
						showInvalidEmailDialog();
					} else {
						startLoginRequestWithEmail();
					}
				}
			}
		});
		tracker = ((TheApp) getApplication()).getDefaultTracker();
		tracker.setScreenName(ValidEmailActivity.class.getCanonicalName());
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * The address is written into mFacebookUser before the task starts, because doInBackground
	 * reads the email from that object, not from mEmail. Without a Facebook user nothing happens,
	 * and with no network only a dialog is shown.
	 */
	private void startLoginRequestWithEmail() {
		if (mFacebookUser != null) {
			mFacebookUser.setEmail(mEmail);
			if (AppUtils.isNetworkAvailable(ValidEmailActivity.this)) {
				// A fresh task is built on each submit because an AsyncTask instance can be
				// executed only once.
				mFacebookCreateAuthTask = new FacebookUserCreateTask();
				mFacebookCreateAuthTask.execute((Void) null);
			} else {
				AppUtils.showNetworkDialog(ValidEmailActivity.this);
			}
		}
	}

	/**
	 * Represents an asynchronous registration task for the Facebook user.
	 */
	public class FacebookUserCreateTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * These fields hide the activity's mEmail; this mEmail is read from mFacebookUser inside
		 * doInBackground.
		 */
		private String mEmail, mPassword;
		private ProgressDialog progressDialog;
		private boolean isVerified;
		private WebServiceClient client;
		/**
		 * Stays empty if the post throws; onPostExecute parses it again to choose the error
		 * message.
		 */
		String response = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Made non-cancelable so the user cannot leave mid-request; it is dismissed in
			// onPostExecute or onCancelled.
			progressDialog = ProgressDialog.show(ValidEmailActivity.this, "Please wait!", "Loading...", true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setMax(100);
			progressDialog.show();

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				mEmail = mFacebookUser.getEmail();
				// A new random password is made on every attempt, and the email is stored before the
				// request, so a failed attempt still overwrites the stored value.
				mPassword = AppUtils.generateRandomPassword();

				// saving profile data
				SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("EXTRA.EMAIL", mEmail);
				editor.remove("EXTRA.PASSEWORD");

				editor.commit();

				ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
				nvp.add(new BasicNameValuePair("email", mEmail));
				nvp.add(new BasicNameValuePair("facebook_id", mFacebookUser.getId()));

				nvp.add(new BasicNameValuePair("password", mPassword));

				nvp.add(new BasicNameValuePair("account_source", "Android"));

				client = new WebServiceClient();
				response = client.doPost("/api/register", nvp);
				// An empty reply counts as failure; onPostExecute then fails to parse "" as JSON
				// and lands in its generic error branch.
				if (TextUtils.isEmpty(response)) {
					return false;
				}
				JSONObject jObject = new JSONObject(response);

				// Success requires "message" to equal "success", ignoring case; a missing key
				// throws JSONException, which the catch below turns into false.
				if ((jObject.getString("message")).equalsIgnoreCase("success")) {
					Gson gson = new Gson();
					UserProfile userProfile = gson.fromJson(new JSONObject(response).getJSONObject("user").toString(), UserProfile.class);
					isVerified = userProfile.isVerified();

					// Saving user profile in shared preferences
					if (isVerified) {
						AppUtils.getInstance(ValidEmailActivity.this).setCurrentUser(gson.toJson(userProfile));
					}
				} else {
					return false;
				}

			} catch (Exception e) {
				// Every exception, network or parsing, is sent as a non-fatal hit and ends the
				// task with false.
				tracker.send(new HitBuilders.ExceptionBuilder().setDescription(new StandardExceptionParser(ValidEmailActivity.this, null).getDescription(Thread.currentThread().getName(), e))
						.setFatal(false).build());
				return false;
			}
			return true;

		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared so the field never points at a finished task.
			mFacebookCreateAuthTask = null;

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (success) {
				if (isVerified) {
					finish();
				} else {
					AppUtils.showVerificationDialog(ValidEmailActivity.this, getString(R.string.dialog_title), getString(R.string.verify_email_message), true);
				}
			} else {
				try {
					// On failure the raw response is read again. "Account already exists." gets
					// its own text, any other non-empty message is shown as sent, and an empty
					// message is logged with the email before a generic error. Example: response
					// "" makes the JSONObject constructor throw, so the catch shows the generic
					// error.
					String message = new JSONObject(response).getString("message");
					if (message.equalsIgnoreCase("Account already exists.")) {
						AppUtils.showInfoDialog(ValidEmailActivity.this, getString(R.string.error_heading), getString(R.string.error_account_already_exists_message), true);
					} else if (!TextUtils.isEmpty(message)) {
						AppUtils.showInfoDialog(ValidEmailActivity.this, getString(R.string.error_heading), message);
					} else {
						tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.resetPasswordCategory)).setAction(getString(R.string.resetPasswordCategory))
								.setLabel("No message returned: " + mEmail).build());
						AppUtils.showInfoDialog(ValidEmailActivity.this, getString(R.string.error_heading), getString(R.string.error_message));
					}
				} catch (Exception e) {
					e.printStackTrace();
					tracker.send(new HitBuilders.ExceptionBuilder().setDescription(new StandardExceptionParser(ValidEmailActivity.this, null).getDescription(Thread.currentThread().getName(), e))
							.setFatal(false).build());
					AppUtils.showInfoDialog(ValidEmailActivity.this, getString(R.string.error_heading), getString(R.string.error_message));
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Same cleanup as onPostExecute, but no result is shown.
			mFacebookCreateAuthTask = null;

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void notify(Object type, Object data) {

	}

	public void onTopButtonClicked(View view) {
		hideKeyboard(this, mEmailView);
		// Hands result code 9876 back to the caller before closing.
		setResult(9876);
		finish();
	}

	private void hideKeyboard(Context context, View view) {
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			// A view that is not attached has no window token, so there is no keyboard to hide.
			if (view.getWindowToken() != null) {
				inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	/*
	 * Called when the entered email ends with ".con". Asks the user whether .com was meant; on YES everything from the last ".con" to the end is replaced with ".com".
	 */
	public void showInvalidEmailDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Invalid Email Address");
			// Because the dialog is cancelable, back or an outside tap closes it without running
			// either listener, so nothing is submitted.
			builder.setCancelable(true);
			builder.setMessage("Did you mean to enter .com?");
			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					int lastIndexOf = mEmail.lastIndexOf(".con");
					mEmail = new StringBuilder(mEmail).replace(lastIndexOf, mEmail.length(), ".com").toString();
					startLoginRequestWithEmail();
				}
			});
			builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// NO submits the address unchanged.
					dialog.dismiss();
					startLoginRequestWithEmail();
				}
			});
			builder.create().show();
		} catch (Exception e) {
			// If building the dialog fails, the trace is printed and no request is made.
			e.printStackTrace();
		}
	}

}
