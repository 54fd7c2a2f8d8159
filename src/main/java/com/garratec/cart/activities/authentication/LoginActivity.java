/*
 * Signs a user in with either email and password or a Facebook account, then opens the deals home
 * screen, a contact page or an email-entry step depending on the server's reply. For email login,
 * attemptLogin validates the form, may offer to fix a ".con" ending, and
 * startLoginRequestWithEmail runs UserLoginTask, which posts to /api/login off the UI thread and
 * stores the returned user before onPostExecute picks the next screen. For Facebook, the callback
 * registered in initializeFacebook (fed through onActivityResult) or an existing token leads to
 * getFacebookProfileInformation, which fills mFacebookUser and calls notify, which starts
 * UserFacebookLoginTask against /api/fb_login. Both tasks read the shared mEmail, mPassword and
 * mFacebookUser fields, and showProgress swaps the form for a status view while a request runs.
 * The last email used is kept in shared preferences under EXTRA_EMAIL and restored into the form
 * on create and resume.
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garratec.cart.activities.ContactUsActivity;
import com.garratec.cart.activities.WelcomePagesActivity;
import com.garratec.cart.activities.deals.HealthyDealsActivity;
import com.garratec.cart.custom.views.CustomProgressDialog;
import com.garratec.cart.models.GraphUser;
import com.garratec.cart.models.UserProfile;
import com.garratec.cart.services.WebServiceClient;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.BaseActivity;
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
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements DataNotifier {
	
//--------------------------------------------------------------------------------------------------------------------
//  Private and Public Members.
//--------------------------------------------------------------------------------------------------------------------

	private static final String				TAG								= "";
	

	/**
	 * Used as the shared-preferences key for the remembered email, read in onCreate and onResume
	 * and written after a successful or unverified login.
	 */
	public static final String 	EXTRA_EMAIL = "EXTRA.EMAIL";
	/**
	 * Shared-preferences key for a password; onCreate reads it, and both login tasks remove it
	 * after a successful login.
	 */
	public static final String 	EXTRA_PASSWORD = "EXTRA.PASSEWORD";
	
	/**
	 * Assigned at the end of onCreate; UserLoginTask also uses it from its worker thread to report
	 * failures.
	 */
	Tracker tracker;
	
	private Button topButton;
	/**
	 * Holds the running email login task; both onPostExecute and onCancelled set it back to null.
	 */
	UserLoginTask	mAuthTask				= null;
	UserFacebookLoginTask	mFacebookAuthTask				= null;
	/**
	 * mEmail and mPassword are captured from the form in attemptLogin and read by
	 * UserLoginTask.doInBackground on a worker thread; mEmail is also rewritten by the ".com"
	 * correction dialog and by the Facebook profile callback.
	 */
	private String	mEmail;
	private String	mPassword;

	// UI references.
	private EditText				mEmailView;
	private EditText				mPasswordView;
	private View					mLoginFormView;
	private View					mLoginStatusView;
	private TextView				mLoginStatusMessageView;
	/**
	 * Created in initializeFacebook; onActivityResult must forward to it or the Facebook login
	 * result never reaches the registered callback.
	 */
	CallbackManager callbackManager;
    /**
     * Filled by the Graph request callback, then read by notify, by UserFacebookLoginTask and as
     * the "fb_user" extra passed to ValidEmailActivity.
     */
    public GraphUser mFacebookUser;

//--------------------------------------------------------------------------------------------------------------------
//  Overridden Methods.
//--------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		((TextView)findViewById(R.id.titleTextView)).setText(getString(R.string.title_activity_login));
		this.topButton = (Button)findViewById(R.id.topButton);
		topButton.setVisibility(Button.VISIBLE);
		
		// Prefills the email field from preferences, falling back to "" so the setSelection call
		// below gets a length of 0 rather than failing on null.
		SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		
		mEmail = sharedPreferences.getString(LoginActivity.EXTRA_EMAIL, "");
		mPassword = sharedPreferences.getString(LoginActivity.EXTRA_PASSWORD, "");

		// Set up the login form.
		mEmailView = (EditText) findViewById(R.id.email);
		mEmailView.setText(mEmail);
		mEmailView.setSelection(mEmail.length());
		// The email field's "next" action moves focus to the password field; returning true
		// consumes the event, while other actions return false so the default handling runs.
		mEmailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			 @Override
			  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				 if (actionId == EditorInfo.IME_ACTION_NEXT) {
					 mPasswordView.requestFocus();
				  return true;
				 }
				 return false;
			 }
		});

		mPasswordView = (EditText) findViewById(R.id.password);
		// The password field's "next" action only hides the keyboard and does not submit; signing
		// in still needs the sign-in button.
		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				if (id == EditorInfo.IME_ACTION_NEXT) {
					hideKeyboard(LoginActivity.this, mPasswordView);
					return true;
				}
				return false;
			}
		});

		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

		findViewById(R.id.sign_in_button).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) { attemptLogin(); }
		});
		
		// Registers the Facebook callback during creation so it is in place before any Facebook
		// login result arrives.
		this.initializeFacebook();
		
		// Extras from the account-creation or password-reset screens produce a one-time info
		// dialog; if both are present, only the account_created dialog is shown.
		if(getIntent().hasExtra("account_created")) {
			AppUtils.showInfoDialog(LoginActivity.this, 
					getString(R.string.verify_email_title), getString(R.string.verify_email_message));
		} else if(getIntent().hasExtra("password_reset")) {
			AppUtils.showInfoDialog(LoginActivity.this, "", getString(R.string.reset_password_success_message));
		}
		// Records a screen view under this class's canonical name.
		tracker = ((TheApp)getApplication()).getDefaultTracker();
		tracker.setScreenName(LoginActivity.class.getCanonicalName());
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloads the remembered email every time the screen returns, so an address saved
		// elsewhere (for example by the Facebook flow) appears, while the password field is always
		// cleared.
		SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		
		mEmail = sharedPreferences.getString(LoginActivity.EXTRA_EMAIL, "");
		mPassword = "";

		mEmailView.setText(mEmail);
		mEmailView.setSelection(mEmail.length());
		mPasswordView.setText(mPassword);
		// Focus goes to the email field only when no address is remembered.
		if(TextUtils.isEmpty(mEmail))
			mEmailView.requestFocus();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // The Facebook login screen returns here; passing the result on triggers onSuccess,
	    // onCancel or onError in initializeFacebook.
	    callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	public void onTopButtonClicked(View view) {
		hideKeyboard(LoginActivity.this, mEmailView);
		hideKeyboard(LoginActivity.this, mPasswordView);
		Intent intent = new Intent(this, WelcomePagesActivity.class);
		
		// CLEAR_TOP returns to an existing welcome screen and drops activities above it, and the
		// "action_extra" marker tells it where the user came from; finish() keeps this screen off
		// the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.putExtra("action_extra", "toLoginPage");
		
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
	}
	
	public void onResetClicked(View v) {
		hideKeyboard(LoginActivity.this, mEmailView);
		hideKeyboard(LoginActivity.this, mPasswordView);
		// Unlike onTopButtonClicked, this screen is not finished, so back returns to the login
		// form.
		startActivity(new Intent(this, PasswordResetActivity.class));
		overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
	}
	
	/**
	 * Attempts to sign in the account specified by the login form. If there are form
	 * errors (invalid email, missing fields, etc.), the errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin() {
		// Reset errors.
		mEmailView.setError(null);
		mPasswordView.setError(null);

		// Store values at the time of the login attempt.
		mEmail = mEmailView.getText().toString();
		mPassword = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Checks run in order and only the first failure is reported; for example, a valid email
		// with the password "abc12" passes the empty check but fails the length check, because 5 <
		// 6.
		if(!AppUtils.isValidEmail(mEmail)) {
			// Check for a valid email address.
			AppUtils.showInfoDialog(LoginActivity.this, 
					getString(R.string.dialog_title), getString(R.string.error_invalid_email));
			focusView = mEmailView;
			cancel = true;
		} else if (TextUtils.isEmpty(mPassword)) {
			AppUtils.showInfoDialog(LoginActivity.this, 
					getString(R.string.dialog_title), getString(R.string.error_field_password_empty));
			focusView = mPasswordView;
			cancel = true;
		} else if (mPassword.length() < 6) {
			AppUtils.showInfoDialog(LoginActivity.this, 
					getString(R.string.dialog_title), getString(R.string.error_invalid_password));
			focusView = mPasswordView;
			cancel = true;
		}
		
		// focusView is always set when cancel is true, because every branch that sets cancel also
		// assigns it.
		if (cancel) {
			// There was an error; don't attempt login and focus the first form field with an error.
			focusView.requestFocus();
		} else {
			hideKeyboard(LoginActivity.this, mEmailView);
			// Offer to correct a mistyped ".com" ending.
			if(mEmail.endsWith(".con"))
				showInvalidEmailDialog();
			else 
				startLoginRequestWithEmail();
		}
	}
	
	/**
	 * Checks connectivity before showing progress, so without a network only the network dialog
	 * appears and no task is started.
	 */
	private void startLoginRequestWithEmail() {
		// first we have to check if the current internet is available or not.
		if(AppUtils.isNetworkAvailable(LoginActivity.this)){
			// Show a progress spinner, and kick off a background task to perform the user login attempt.
			mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
			showProgress(true);
			mAuthTask = new UserLoginTask();
			mAuthTask.execute((Void) null);
		}  else {
			AppUtils.showNetworkDialog(LoginActivity.this);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On API 13 and later, both views are made visible first so the fade can be seen, then
		// cross-faded; each end listener sets the final visibility, so the faded-out view becomes
		// GONE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			mLoginStatusView.setVisibility(View.VISIBLE);
			mLoginStatusView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mLoginStatusView.setVisibility(show ? View.VISIBLE: View.GONE);
						}
			});

			mLoginFormView.setVisibility(View.VISIBLE);
			mLoginFormView.animate().setDuration(shortAnimTime)
				.alpha(show ? 0 : 1)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mLoginFormView.setVisibility(show ? View.GONE	: View.VISIBLE);
					}
			});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show  and hide the relevant UI components.
			mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
		
		// The top button is disabled while progress shows, so the user cannot leave the screen in
		// the middle of a request.
		topButton.setEnabled(!show);
		topButton.setClickable(!show);
	}
	
	public void onFacebookLoginClicked(View view){
		// A current unexpired token skips the Facebook login screen and fetches the profile
		// directly; otherwise the login screen opens and its result comes back through
		// onActivityResult.
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if(accessToken != null && !accessToken.isExpired()) {
			getFacebookProfileInformation();
		} else {
	        LoginManager.getInstance().logInWithReadPermissions(this, 
	    			Arrays.asList("public_profile","email", "user_friends"));
		}
	}
	
	public void onCreateAccountClicked(View view) {
		startActivity(new Intent(this, CreateAccountActivity.class));
	}

	/**
	 * Represents an asynchronous login task used to authenticate the user.
	 */

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

		private WebServiceClient	client;

		/**
		 * Kept as a field so onPostExecute can parse the server's message after a failure; it
		 * stays "" if doPost throws.
		 */
		String	response	= "";

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				client = new WebServiceClient();

				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("email", mEmail));
				list.add(new BasicNameValuePair("password", mPassword));

				response = client.doPost("/api/login", list);
				// An empty reply counts as a failure; onPostExecute then fails to parse "" and
				// shows the generic error.
				if (TextUtils.isEmpty(response))
					return false;
				
				JSONObject jsonObject = new JSONObject(response);
				// getString throws if "message" is missing; the catch below turns that into a
				// failure.
				String message = jsonObject.getString("message");
				if (message.equalsIgnoreCase("success")) {
					
					// response has UserObject in the same response.
					// get the user object and store it as the current user.
					UserProfile user = new Gson().fromJson(new JSONObject(response).getJSONObject("user").toString(), UserProfile.class);
					AppUtils.getInstance(LoginActivity.this).setCurrentUser(new Gson().toJson(user));
				} else {
					return false;
				}
			} catch (Exception e) {
				// An empty response here means doPost itself threw, so an empty-response event is
				// sent; otherwise the exception's description is reported.
				if (TextUtils.isEmpty(response))
					tracker.send(new HitBuilders.EventBuilder()
						.setCategory(getString(R.string.loginUserCategory))
							.setAction("Login API response is empty.")
							.setLabel("Failed")
							.build());
				else
					tracker.send(new HitBuilders.ExceptionBuilder()
						.setDescription(new StandardExceptionParser(LoginActivity.this, null)
						.getDescription(Thread.currentThread().getName(), e))
						.setFatal(false)
						.build());
				
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			
			mAuthTask = null;
			showProgress(false);

			// On success the email is saved for prefill and any stored password key is removed
			// before the next screen is chosen.
			if (success) {
				// we have to store the email into the sharedpreferences to show 
				// automatically while next time we get login prompt. The password is not kept.
				SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString(LoginActivity.EXTRA_EMAIL, mEmail);
				editor.remove(LoginActivity.EXTRA_PASSWORD);
				editor.commit();
				
				// Active users go home and inactive users go to the contact page; if
				// AppUtils.mCurrentUser is null, neither branch runs and the form stays visible.
				if(AppUtils.mCurrentUser != null && AppUtils.mCurrentUser.isActive()) {
					tracker.send(new HitBuilders.EventBuilder()
						.setCategory(getString(R.string.loginUserCategory))
							.setAction("Login Success " + mEmail)
							.setLabel("Success")
							.build());
					showHomeScreen();
				} else if(AppUtils.mCurrentUser != null && !AppUtils.mCurrentUser.isActive()) {
					// disabled user is sent to the contact page.
					Intent intent = new Intent(LoginActivity.this, ContactUsActivity.class);
					// FLAG_ACTIVITY_CLEAR_TASK needs API 11, so older devices get only NEW_TASK
					// and may keep earlier activities behind the contact page.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					    } else {
					    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					  }
					finish();
					startActivity(intent);
					LoginActivity.this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
					tracker.send(new HitBuilders.EventBuilder()
						.setCategory(getString(R.string.loginUserCategory))
							.setAction("User Disabled: " + mEmail)
							.setLabel("Failed")
							.build());
				}
			} else { // something went wrong
				// Re-parses the raw response to choose a message; the first check is an exact,
				// case-sensitive match, and the others ignore case.
				try {
					JSONObject jsonObject = new JSONObject(response);
					String message = jsonObject.getString("message");
					
					if (message.equals("invalid email, password or facebook_id.")) {
						AppUtils.showInfoDialog(LoginActivity.this, 
								getString(R.string.dialog_title), getString(R.string.login_failed_error_message));
						tracker.send(new HitBuilders.EventBuilder()
							.setCategory(getString(R.string.loginUserCategory))
								.setAction(message)
								.setLabel("Failed")
								.build());
					} else if(message.equalsIgnoreCase("invalid pin")) {
						String errorMessage = getString(R.string.error_invalid_password);
						mPasswordView.requestFocus();
						AppUtils.showInfoDialog(LoginActivity.this, getString(R.string.dialog_title), errorMessage);
						tracker.send(new HitBuilders.EventBuilder()
							.setCategory(getString(R.string.loginUserCategory))
								.setAction(errorMessage)
								.setLabel("Failed")
								.build());
					} else if (message.equalsIgnoreCase("email does not exist")) {
						String errorMessage = getString(R.string.error_invalid_email);
						mEmailView.requestFocus();
						AppUtils.showInfoDialog(LoginActivity.this, getString(R.string.dialog_title), errorMessage);
						tracker.send(new HitBuilders.EventBuilder()
							.setCategory(getString(R.string.loginUserCategory))
								.setAction(errorMessage)
								.setLabel("Failed")
								.build());
					} else if (message.equalsIgnoreCase("account not verified.")) {
						// the dialog's resend button mails the stored address
						getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, MODE_PRIVATE).edit().putString(LoginActivity.EXTRA_EMAIL, mEmail).commit();
						String errorMessage = getString(R.string.login_verify_email_message);
						mEmailView.requestFocus();
						AppUtils.showVerificationDialog(LoginActivity.this, 
								getString(R.string.login_verify_email_title), errorMessage, false);
						tracker.send(new HitBuilders.EventBuilder()
							.setCategory(getString(R.string.loginUserCategory))
								.setAction("Failed")
								.setLabel(errorMessage)
								.build());
					} else if(!TextUtils.isEmpty(message)) {
						// show the message sent by the server.
						AppUtils.showInfoDialog(LoginActivity.this,getString(R.string.dialog_title), message);
						tracker.send(new HitBuilders.EventBuilder()
							.setCategory(getString(R.string.loginUserCategory))
								.setAction("Failed")
								.setLabel(message)
								.build());
					}  else {
						// Reached when "message" is present but empty; a generic error text is
						// used instead.
						message = getString(R.string.error_message);
						AppUtils.showInfoDialog(LoginActivity.this,getString(R.string.dialog_title), message);
						tracker.send(new HitBuilders.EventBuilder()
							.setCategory(getString(R.string.loginUserCategory))
								.setAction("Failed")
								.setLabel(message)
								.build());
					}
				} catch (Exception e) {
					e.printStackTrace();
					tracker.send(new HitBuilders.ExceptionBuilder()
						.setDescription(new StandardExceptionParser(LoginActivity.this, null)
						.getDescription(Thread.currentThread().getName(), e))
						.setFatal(false)
						.build());
					// Also covers an empty or non-JSON response, for which the JSONObject
					// constructor throws.
					AppUtils.showInfoDialog(LoginActivity.this, getString(R.string.dialog_title), getString(R.string.error_message));
				}
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
			showProgress(false);
		}
	}
    
	private void getFacebookProfileInformation() {
		
		// The progress view stays visible until the Graph callback ends or fails.
		mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
		showProgress(true);
		
        GraphRequest request = GraphRequest.newMeRequest(
        		AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {

                        try {
                        	// The shared progress dialog is hidden as soon as the callback runs,
                        	// whether or not a profile came back.
                        	CustomProgressDialog.getInstance().hideDialog();
                            if (object != null) {
                            	mFacebookUser = new GraphUser();
                            	mFacebookUser.setId(object.getString("id"));
                            	
                            	mFacebookUser.setName(object.getString("name"));
                            	// The name is split at its last space, so "Ana Maria Lopez" gives
                            	// first name "Ana Maria" and last name "Lopez"; for a one-word
                            	// name such as "Cher", lastIndexOf returns -1, Math.max makes the
                            	// first name "", and the last name becomes "Cher".
                            	mFacebookUser.setFirstName(mFacebookUser.getName().substring(0, Math.max(0, mFacebookUser
                            			.getName().lastIndexOf(" "))).trim());
                            	mFacebookUser.setLastName(mFacebookUser.getName().substring(
                            			mFacebookUser.getName().lastIndexOf(" ") + 1).trim());
                            	
                            	// optString returns "" for a missing field, so a profile without
                            	// an email takes the ValidEmailActivity branch below.
                            	mFacebookUser.setGender(object.optString("gender"));
                            	mFacebookUser.setEmail(object.optString("email"));

                            	showProgress(false);
                            	
                            	// With an email, it is saved and copied to mEmail before notify
                            	// starts the server login; without one, the user is sent to
                            	// ValidEmailActivity to provide an address.
                            	if (!TextUtils.isEmpty(mFacebookUser.getEmail())) {
                            	
	                            	SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
	                            	SharedPreferences.Editor editor = sharedPreferences.edit();
	                            	mEmail = mFacebookUser.getEmail();
	                            	editor.putString(LoginActivity.EXTRA_EMAIL, mFacebookUser.getEmail());
	                            	editor.commit();
	                            	
	                            	LoginActivity.this.notify("login_facebook", mFacebookUser);
                            	} else {
                            		showProgress(false);
                            		startActivity(new Intent(LoginActivity.this, ValidEmailActivity.class)
                            			.putExtra("fb_user", mFacebookUser));
                            	}
                            	
                            } else if(response.getError() != null) {

                            	showProgress(false);
                            	AppUtils.showInfoDialog(LoginActivity.this, 
                            			getString(R.string.dialog_title), response.getError().getErrorMessage());
                            	
                            }
                        } catch(Exception e) {
                        	e.printStackTrace();
                        	showProgress(false);
                        	CustomProgressDialog.getInstance().hideDialog();
                        	// Also catches a profile missing "id" or "name", because getString
                        	// throws for those.
                        	AppUtils.showInfoDialog(LoginActivity.this,getString(R.string.app_name), 
                        			"An error occurred, please try again.");
                        }
                    }

                });

        Bundle parameters = new Bundle();
        // Asks only for these fields; email and gender may still be absent when not granted or not
        // set.
        parameters.putString("fields", "id,name,email,gender");
        request.setParameters(parameters);
        request.executeAsync();
		
	}
	
	
	private void initializeFacebook() {
		callbackManager = CallbackManager.Factory.create();
	    LoginManager.getInstance().registerCallback(callbackManager, 
	    		new FacebookCallback<LoginResult>() {
	    	
	        @Override
	        public void onSuccess(LoginResult loginResult) {
	
	        	// A successful Facebook login does not call the server directly; it first fetches
	        	// the profile.
	        	getFacebookProfileInformation();
	        }
	        
	        @Override
            public void onCancel() {
				AppUtils.showInfoDialog(LoginActivity.this,getString(R.string.app_name),"Facebook Login cancelled.");
            }

            @Override
            public void onError(FacebookException exception) {
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle("Login failed, please try again")
                        .setMessage(exception.getMessage())
                        .setPositiveButton("OK", null)
                        .show();
            }
	        
	    });
	    
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void notify(Object type, Object data) {
		
		// Only the "login_facebook" type is handled, and type must be a String.
		if(((String) type).equals("login_facebook")){
			
			// Runs on the UI thread so the views and the AsyncTask start are touched from the main
			// thread wherever notify is called from.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgress(true);
					// mEmail was set from the Facebook profile just before notify, so the email
					// field shows that address.
					if (mFacebookUser != null) {
						mEmailView.setText(mEmail);
						mEmailView.setSelection(mEmail.length());
						hideKeyboard(LoginActivity.this, mEmailView);
						mFacebookAuthTask = new UserFacebookLoginTask();
						mFacebookAuthTask.execute((Void) null);
					} else {
						showProgress(false);
					}
				}
			});
			
		}
		
	}
	
	public class UserFacebookLoginTask extends AsyncTask<Void, Void, Boolean> {

		private WebServiceClient	client;

		String	response	= "";

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				client = new WebServiceClient();

				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				
				// Identifies the user by the Facebook email and id rather than a password.
				list.add(new BasicNameValuePair("email", mFacebookUser.getEmail()));
				list.add(new BasicNameValuePair("facebook_id", mFacebookUser.getId()));

				response = client.doPost("/api/fb_login", list);

				if (TextUtils.isEmpty(response))
					return false;
				
				JSONObject jsonObject = new JSONObject(response);
				String message = jsonObject.getString("message");
				if (message.equalsIgnoreCase("success")) {
					
					// response has UserObject in the same response.
					// get the user object and store it as the current user.
					UserProfile user = new Gson().fromJson(
							new JSONObject(response).getJSONObject("user").toString(), UserProfile.class);
					AppUtils.getInstance(LoginActivity.this).setCurrentUser(new Gson().toJson(user));
				} else {
					return false;
				}
			} catch (Exception e) {
				// Unlike UserLoginTask, failures here are not reported to analytics.
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			mFacebookAuthTask = null;
			showProgress(false);

			if (success) {
				// mEmail holds the Facebook email, so that address becomes the remembered one;
				// active status is not checked, and success always goes home.
				SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString(LoginActivity.EXTRA_EMAIL, mEmail);
				editor.remove(LoginActivity.EXTRA_PASSWORD);
				editor.commit();
				
				showHomeScreen();
			} else { // something went wrong
				// read the message from the json object.
				// and check if there are any valid message then show the message in the dialog.
				try {
					JSONObject jsonObject = new JSONObject(response);
					String message = jsonObject.getString("message");
					if (message.equals("invalid email, password or facebook_id.")) {
						AppUtils.showInfoDialog(LoginActivity.this, 
								getString(R.string.dialog_title), message);
					} else if (message.equals("no user found using facebook_id.")) {
						
						startActivity(new Intent(LoginActivity.this, ValidEmailActivity.class)
							.putExtra("fb_user", mFacebookUser));
						
					} else if (message.equalsIgnoreCase("email does not exist")) {
						String errorMessage = getString(R.string.error_invalid_email);
						AppUtils.showInfoDialog(LoginActivity.this, 
								getString(R.string.dialog_title), errorMessage);
					} else if (message.equalsIgnoreCase("account not verified.")) {
						String errorMessage = getString(R.string.login_verify_email_message);
						AppUtils.showVerificationDialog(LoginActivity.this, 
								getString(R.string.login_verify_email_title), errorMessage, false);
					} else {						
						AppUtils.showInfoDialog(LoginActivity.this, 
								getString(R.string.dialog_title), getString(R.string.error_message));
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppUtils.showInfoDialog(LoginActivity.this, 
							getString(R.string.dialog_title), getString(R.string.error_message));
				}
			}
		}

		@Override
		protected void onCancelled() {
			mFacebookAuthTask = null;
			showProgress(false);
		}
	}

	/**
	 * Start Home screen.
	 */
	private void showHomeScreen() {
		// Resets the shared CURRENT_POSITION to 0 before the deals screen opens.
		AppConstants.CURRENT_POSITION = 0;
		
		Intent intent = new Intent(LoginActivity.this, HealthyDealsActivity.class);
		// NEW_TASK with CLEAR_TASK removes this screen and earlier ones, so back from the home
		// screen does not return to login; before API 11, only NEW_TASK is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    } else {
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  }
		
		finish();
		
		startActivity(intent);
		LoginActivity.this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
	}
	
	/**
	 * Hide Keyboard.
	 * @param context
	 * @param editTextView
	 */
	private void hideKeyboard(Context context, View editTextView) {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null) {
			// A view that is not attached to a window has no token, and hiding is skipped.
			if(editTextView.getWindowToken() != null)
				imm.hideSoftInputFromWindow(editTextView.getWindowToken(), 0);
		}
	}
	
	public void showInvalidEmailDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
			builder.setTitle("Invalid Email Address");
			builder.setCancelable(true);
			builder.setMessage("Did you mean to enter .com?");
			
			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					int lastIndexOfInvalidEmail = mEmail.lastIndexOf(".con");
					mEmail = new StringBuilder (mEmail).replace(lastIndexOfInvalidEmail, mEmail.length(), ".com").toString();
					startLoginRequestWithEmail();
				}
			});

			builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// NO keeps the address as typed; both buttons go through the network check,
					// while dismissing the dialog with back starts no request.
					startLoginRequestWithEmail();
				}
			});

			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
