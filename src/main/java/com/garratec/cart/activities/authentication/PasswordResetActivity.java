/*
 * Requests a password reset for an email address, which is prefilled from shared preferences.
 * attemptPasswordReset validates the address and may ask about a ".con" ending through
 * showInvalidEmailDialog. startResetPasswordRequestWithEmail then checks the network, shows the
 * progress view and runs PasswordResetTask. That task posts the address in the background and
 * parses the "message" field of the JSON reply on the UI thread. A "success" message returns to
 * the login screen, "user not found." shows a no-match dialog, and failures show a generic error.
 * A non-null mAuthTask blocks a second request until the task finishes or is cancelled.
 */
package com.garratec.cart.activities.authentication;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratec.cart.services.WebServiceClient;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;
import com.berrycart.BaseActivity;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PasswordResetActivity extends BaseActivity {

	/**
	 * Used in this file as a shared-preferences key, not as an intent extra.
	 */
	public static final String EXTRA_EMAIL = "EXTRA.EMAIL";

	/**
	 * Non-null only while a request runs. It is cleared in onPostExecute and onCancelled.
	 */
	private PasswordResetTask mAuthTask = null;

	/**
	 * The address that the task posts. The YES button of the ".con" dialog may rewrite it before
	 * the task starts.
	 */
	private String mEmail;

	private EditText mEmailView;
	private View mPasswordResetFormView;
	private View mPasswordStatusView;
	private TextView mPasswordStatusMessageView;
	Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_reset);
		
		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(getString(R.string.title_activity_password_reset));
		Button topButton = (Button) findViewById(R.id.topButton);
		topButton.setVisibility(View.GONE);
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.backButton);
		backLayout.setVisibility(View.VISIBLE);
		
		SharedPreferences preferences = getSharedPreferences(
				AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Falls back to an empty string when no address is saved, which leaves the field blank.
		mEmail = preferences.getString(EXTRA_EMAIL, "");

		mEmailView = (EditText) findViewById(R.id.email);
		mEmailView.setText(mEmail);

		mEmailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id,
					KeyEvent keyEvent) {
				// The Next action only hides the keyboard and consumes the event. It neither moves
				// focus nor submits.
				if (id == EditorInfo.IME_ACTION_NEXT) {
					hideKeyboard(PasswordResetActivity.this, mEmailView);
					return true;
				}
				return false;
			}
		});

		mPasswordResetFormView = findViewById(R.id.password_reset_form);
		mPasswordStatusView = findViewById(R.id.password_status);
		mPasswordStatusMessageView = (TextView) findViewById(R.id.password_status_message);

		findViewById(R.id.reset_password_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						attemptPasswordReset();
					}
				});
		
		tracker = ((TheApp) getApplication()).getDefaultTracker();
		tracker.setScreenName(PasswordResetActivity.class.getCanonicalName());
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	public void onTopButtonClicked(View view) {
		hideKeyboard(this, mEmailView);
		finish();
	}

	public void attemptPasswordReset() {
		// Ignores taps while a request is already in flight.
		if (mAuthTask != null) {
			return;
		}

		mEmailView.setError(null);

		mEmail = mEmailView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		if (!AppUtils.isValidEmail(mEmail)) {
			AppUtils.showInfoDialog(this,
					getString(R.string.error_invalid_email_heading),
					getString(R.string.error_invalid_email));
			cancel = true;
			focusView = mEmailView;
		}

		// With only one check, focusView is always set whenever cancel is true.
		if (cancel) {
			focusView.requestFocus();
		} else {
			hideKeyboard(this, mEmailView);
			// An address ending in ".con" asks the user before sending. The request is sent
			// whichever button is pressed.
			if (mEmail.endsWith(".con")) {
				showInvalidEmailDialog();
			} else {
				startResetPasswordRequestWithEmail();
			}
		}
	}

	private void startResetPasswordRequestWithEmail() {
		// When offline, no task is created and mAuthTask stays null, so the user can retry later.
		if (AppUtils.isNetworkAvailable(this)) {
			mPasswordStatusMessageView.setText(R.string.reset_password_progress);
			showProgress(true);
			// The task is assigned before execute, so taps during the request hit the guard in
			// attemptPasswordReset.
			mAuthTask = new PasswordResetTask();
			mAuthTask.execute((Void) null);
		} else {
			AppUtils.showNetworkDialog(this);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// API 13 and later crossfade the two views; older versions swap them at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			// Made visible at its current alpha so that a fade-in can be seen. The end listener
			// then sets the final state, GONE when hiding.
			mPasswordStatusView.setVisibility(View.VISIBLE);
			mPasswordStatusView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mPasswordStatusView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});

			// Mirrors the status view with the opposite alpha and visibility, so exactly one of
			// the two ends up shown.
			mPasswordResetFormView.setVisibility(View.VISIBLE);
			mPasswordResetFormView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mPasswordResetFormView
									.setVisibility(show ? View.GONE
											: View.VISIBLE);
						}
					});
		} else {
			mPasswordStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mPasswordResetFormView
					.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	public class PasswordResetTask extends AsyncTask<Void, Void, Boolean> {
		private WebServiceClient client;
		/**
		 * Stays empty unless doPost returns, and it is parsed only when doInBackground returned
		 * true.
		 */
		String response = "";

		@Override
		protected Boolean doInBackground(Void... params) {
			// Any exception during the post is reported to analytics as non-fatal and returns
			// false, which leads to the generic error dialog.
			try {
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("email", mEmail));

				client = new WebServiceClient();
				response = client.doPost("/api/request_password_reset",
						nameValuePairs);
			} catch (Exception e) {
				tracker.send(new HitBuilders.ExceptionBuilder()
		    	.setDescription(
		        	  new StandardExceptionParser(PasswordResetActivity.this, null)
		          		.getDescription(Thread.currentThread().getName(), e))
		    		.setFatal(false)
		          .build());
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first, so a new attempt is allowed whatever the outcome.
			mAuthTask = null;
			showProgress(false);

			if (success) {
				try {
					// A reply that is not JSON, or has no "message" key, throws and falls into the
					// catch below.
					JSONObject json = new JSONObject(response);
					String message = json.getString("message");

					// Exact string matches. Any other message shows no dialog and does not
					// navigate.
					if (message.equals("user not found.")) {
						String actionLabel = "user not found for email: "+mEmail;
						tracker.send(new HitBuilders.EventBuilder()
		                .setCategory(getString(R.string.resetPasswordCategory))
		                .setAction(getString(R.string.resetPasswordCategory))
		                .setLabel(actionLabel)
		                .build());
						
						AppUtils.showInfoDialog(
								PasswordResetActivity.this,
								getString(R.string.no_match_heading),
								getString(R.string.no_match_message));
					} else if (message.equals("success")) {
						openLoginActivity();
					}
				} catch (Exception e) {
					e.printStackTrace();
					tracker.send(new HitBuilders.ExceptionBuilder()
			    	.setDescription(
			        	  new StandardExceptionParser(PasswordResetActivity.this, null)
			          		.getDescription(Thread.currentThread().getName(), e))
			    		.setFatal(false)
			          .build());
					AppUtils.showInfoDialog(
							PasswordResetActivity.this,
							getString(R.string.error_heading),
							getString(R.string.error_message));
				}

			} else {
				AppUtils.showInfoDialog(PasswordResetActivity.this,
						getString(R.string.error_heading),
						getString(R.string.error_message));
			}
		}

		@Override
		protected void onCancelled() {
			// Cancellation restores the form and allows another attempt, the same as a finished
			// task.
			mAuthTask = null;
			showProgress(false);
		}
	}

	private void openLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TOP removes any activities above an existing LoginActivity in the task. The
		// password_reset extra is set to true for that screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.putExtra("password_reset", true);
		startActivity(intent);
		finish();
		// Called right after finish, so the switch to login uses these animations.
		overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
	}

	private void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// A view that is not attached has no window token, and then nothing is hidden.
			if (view.getWindowToken() != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Show invalid email address dialog.
	 */
	public void showInvalidEmailDialog() {
		try {
			AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
			alertdialog.setTitle("Invalid Email Address");
			alertdialog.setCancelable(true);
			alertdialog.setMessage("Did you mean to enter .com?");

			alertdialog.setPositiveButton("YES",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							int index = mEmail.lastIndexOf(".con");
							mEmail = new StringBuilder(mEmail).replace(index, mEmail.length(), ".com").toString();
							startResetPasswordRequestWithEmail();
						}
					});

			alertdialog.setNegativeButton("NO",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							// NO sends the address unchanged.
							startResetPasswordRequestWithEmail();
						}
					});

			alertdialog.create().show();
		} catch (Exception e) {
			// If building or showing the dialog throws, the error is printed and no request is
			// sent.
			e.printStackTrace();
		}

	}
}
