/*
 * Runs the sign-up screen, with an email and password form and a Facebook path that both end in a
 * POST to the register endpoint. The email path runs attemptCreateAccount, then an optional .con
 * correction dialog, then startCreateAccountRequestWithEmail and UserCreateTask. The Facebook path
 * reaches getFacebookProfileInformation either through the SDK login callback or through an
 * existing token. That method builds mFacebookUser and calls notify with "create_facebook_account"
 * to start FacebookUserCreateTask; if the server says the account exists, notify with
 * "login_facebook" starts UserFacebookLoginTask. mEmail, mPassword and mFacebookUser are shared
 * across these steps, and showProgress swaps the form for a status view while a request runs.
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
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * A screen that creates an account via email/password or Facebook.
 */
public class CreateAccountActivity extends BaseActivity implements DataNotifier {
    // UI references.
    private EditText mEmailView, mPasswordView, mConfirmPasswordView;
    /**
     * Form and status containers swapped by showProgress; once an animation ends, the status view
     * is visible and the form gone, or the reverse.
     */
    private View mCreateAccountFormView, mCreateAccountStatusView;
    private TextView mCreateAccountStatusMessageView;
    /**
     * Captured from the form by attemptCreateAccount and read later by the background tasks.
     * FacebookUserCreateTask overwrites mEmail with the Facebook address and fills mPassword with
     * a generated one when it is empty.
     */
    private String mEmail, mPassword;
    /**
     * topButton closes the screen and is disabled while the progress view is shown.
     */
    private Button mCreateButton, topButton;
        /**
         * Created in initializeFacebook during onCreate; onActivityResult forwards most results to
         * it, so it must exist before any result arrives.
         */
        CallbackManager callbackManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        ((TextView) findViewById(R.id.titleTextView)).setText(getString(R.string.title_activity_create_acount));
        topButton = (Button) findViewById(R.id.topButton);
        topButton.setVisibility(View.VISIBLE);

        // Set up the account form.
        mEmailView = (EditText) findViewById(R.id.email);

        // An IME next action moves focus down the form, from email to password to confirmation;
        // returning false for other actions leaves the default handling in place.
        mEmailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    mPasswordView.requestFocus();
                    return true;
                }
                return false;
            }
        });

        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    mConfirmPasswordView.requestFocus();
                    return true;
                }
                return false;
            }
        });

        mConfirmPasswordView = (EditText) findViewById(R.id.confirm_password);
        mConfirmPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The last field hides the keyboard rather than submitting, so account creation
                // starts only from the create button.
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    hideKeyboard(CreateAccountActivity.this, mConfirmPasswordView);
                    return true;
                }
                return false;
            }
        });
        mCreateAccountFormView = findViewById(R.id.create_account_form);
        mCreateAccountStatusView = findViewById(R.id.create_account_status);
        mCreateAccountStatusMessageView = (TextView) findViewById(R.id.create_account_status_message);
        mCreateButton = (Button) findViewById(R.id.create_button);
        mCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptCreateAccount();
            }
        });

        // When launched with a CREATE_ACCOUNT extra, a dialog says an account is needed and the
        // email passed under EXTRA.EMAIL is filled in with the cursor placed at its end.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("CREATE_ACCOUNT")) {
                AppUtils.showInfoDialog(this, getString(R.string.dialog_title),
                        "You need to create a BerryCart account.");
                mEmailView.setText(bundle.getString("EXTRA.EMAIL"));
                mEmailView.setSelection(mEmailView.getText().length());
            }
        }

        TextView privaceView = (TextView) findViewById(R.id.privaceTextView);
        // The string resource holds HTML, and LinkMovementMethod makes its links tappable.
        privaceView.setText(Html.fromHtml(getString(R.string.by_creating_account_string)));
        privaceView.setMovementMethod(LinkMovementMethod.getInstance());
        // Registers the Facebook login callback; this has to happen before onFacebookSignupClicked
        // can start a login or onActivityResult can forward to callbackManager.
        initializeFacebook();
        // tracker must be set here, because the failure paths of all three tasks send events
        // through it.
        tracker = ((TheApp) getApplication()).getDefaultTracker();
        tracker.setScreenName(CreateAccountActivity.class.getCanonicalName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 6789 is handled here instead of by the Facebook SDK. With result 9877, the
        // email saved in shared preferences under EXTRA.EMAIL is copied onto the Facebook user,
        // and creation continues only when that email is non-empty. With 9876, the progress view
        // is dismissed; any other result code is ignored.
        if (requestCode == 6789) {
            if (resultCode == 9877) {
                if (mFacebookUser != null) {

                    SharedPreferences prefs = getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
                    mFacebookUser.setEmail(prefs.getString("EXTRA.EMAIL", ""));
                    if (!TextUtils.isEmpty(mFacebookUser.getEmail())) {
                        notify("create_facebook_account", mFacebookUser);
                    }
                }
            } else if (resultCode == 9876) {
                showProgress(false);
            }
        } else {
            // Every other request code goes to the Facebook CallbackManager, which is how the
            // login result reaches the callback registered in initializeFacebook.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Hides the keyboard for all three fields before finishing, then plays the slide transition
     * back.
     */
    public void onTopButtonClicked(View v) {
        hideKeyboard(CreateAccountActivity.this, mEmailView);
        hideKeyboard(CreateAccountActivity.this, mPasswordView);
        hideKeyboard(CreateAccountActivity.this, mConfirmPasswordView);
        finish();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Checks connectivity first. With a current, unexpired access token, the login step is skipped
     * and the profile is fetched directly. Otherwise LoginManager asks for public_profile, email
     * and user_friends, and its result comes back through onActivityResult and the registered
     * callback.
     */
    public void onFacebookSignupClicked(View v) {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNetworkDialog(this);
            return;
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            getFacebookProfileInformation();
        } else {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile",
                    "email", "user_friends"));
        }
    }

    /**
     * Attempts to create a user with the specified email and password.
     * If there are validation errors then the errors are presented
     * to the user.
     */
    public void attemptCreateAccount() {
        // A running UserCreateTask blocks a second submission; mAuthTask is cleared only in that
        // task's onPostExecute or onCancelled.
        if (mAuthTask != null) {
            return;
        }
        mEmailView.setError(null);
        mPasswordView.setError(null);
        mConfirmPasswordView.setError(null);

        // Store values at the time of the create attempt.
        mEmail = mEmailView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The checks run in order and only the first failure is reported: any empty field, then
        // email format, then a password of at least six characters (five is rejected), then an
        // exact equals match of the confirmation. The empty-fields case sets no focus view.
        if (TextUtils.isEmpty(mEmail) || TextUtils.isEmpty(mPassword)
                || TextUtils.isEmpty(mConfirmPasswordView.getText().toString())) {
            AppUtils.showInfoDialog(this, getString(R.string.error_required_fields),
                    getString(R.string.error_required_fields_message));
            cancel = true;
        } else if (!AppUtils.isValidEmail(mEmail)) {
            AppUtils.showInfoDialog(this, getString(R.string.error_invalid_email_heading),
                    getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        } else if (mPassword.length() < 6) {
            AppUtils.showInfoDialog(this, getString(R.string.error_invalid_password_heading),
                    getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        } else if (!mConfirmPasswordView.getText().toString().equals(mPassword)) {
            AppUtils.showInfoDialog(this, getString(R.string.error_password_not_match_heading),
                    getString(R.string.error_password_not_match));
            focusView = mConfirmPasswordView;
            cancel = true;
        }
        if (cancel) {
            // There was an error; don't attempt account creation and focus the first
            // form field with an error.
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else {
            hideKeyboard(CreateAccountActivity.this, mEmailView);
            // An address ending in .con opens a confirmation dialog instead of sending at once;
            // both dialog buttons still go on to startCreateAccountRequestWithEmail.
            if (mEmail.endsWith(".con")) {
                showInvalidEmailDialog();
            } else {
                startCreateAccountRequestWithEmail();
            }


        }
    }

    /**
     * Shared by the direct path and both buttons of the .con dialog. Connectivity is checked again
     * here, and the progress view is shown before the task starts so the form and create button
     * are hidden while the request runs.
     */
    private void startCreateAccountRequestWithEmail() {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNetworkDialog(this);
            return;
        }
        mCreateAccountStatusMessageView.setText(R.string.create_user_progress);
        showProgress(true);
        mAuthTask = new UserCreateTask();
        mAuthTask.execute((Void) null);
    }

    /**
     * The try block means a failure while building or showing the dialog is only printed, and no
     * request is started.
     */
    public void showInvalidEmailDialog() {
        try {
            AlertDialog.Builder b;
            b = new AlertDialog.Builder(this);
            b.setTitle("Invalid Email Address");
            b.setCancelable(true);
            b.setMessage("Did you mean to enter .com?");
            b.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    int index = mEmail.lastIndexOf(".con");
                    StringBuilder builder = new StringBuilder(mEmail);
                    builder.replace(index, mEmail.length(), ".com");
                    mEmail=builder.toString();
                    startCreateAccountRequestWithEmail();
                }
            });
            b.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Declining keeps the address as typed and sends it unchanged.
                    startCreateAccountRequestWithEmail();
                }
            });
            b.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress UI and hides the account form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Both views are made visible before their alpha animations so the fade can be seen;
            // each listener sets the final visibility when its fade ends.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mCreateAccountStatusView.setVisibility(View.VISIBLE);
            mCreateAccountStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mCreateAccountStatusView.setVisibility(show ? View.VISIBLE
                            : View.GONE);
                }
            });

            // The create button follows the form, becoming visible now and taking its final
            // visibility when the form's fade ends.
            mCreateAccountFormView.setVisibility(View.VISIBLE);
            mCreateButton.setVisibility(View.VISIBLE);

            mCreateAccountFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mCreateAccountFormView.setVisibility(show ? View.GONE
                            : View.VISIBLE);
                    mCreateButton.setVisibility(show ? View.GONE : View.VISIBLE);

                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mCreateAccountStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mCreateAccountFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mCreateButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        // The back button is disabled for the whole time progress is shown, on every API level.
        topButton.setEnabled(!show);
        topButton.setClickable(!show);
    }

    /**
     * Shows the progress view, then asks the Graph API for the current user's id, name, email and
     * gender. The callback fills mFacebookUser and either continues to account creation through
     * notify or, when no email came back, opens ValidEmailActivity with the user attached.
     */
    private void getFacebookProfileInformation() {
        mCreateAccountStatusMessageView.setText(R.string.create_user_progress);
        showProgress(true);
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            // Hides the shared CustomProgressDialog instance before the result is
                            // handled.
                            CustomProgressDialog.getInstance().hideDialog();
                            if (object != null) {
                                mFacebookUser = new GraphUser();
                                mFacebookUser.setId(object.getString("id"));
                                mFacebookUser.setName(object.getString("name"));
                                // The name is split at its last space. For "Ann Lee" the index is
                                // 3, giving first name "Ann" and last name "Lee". For a single
                                // word such as "Cher" the index is -1, so Math.max makes the first
                                // name empty and the last name becomes the whole name.
                                mFacebookUser.setFirstName(mFacebookUser.getName()
                                        .substring(0, Math.max(0, mFacebookUser.getName().lastIndexOf(" "))).trim());
                                mFacebookUser.setLastName(mFacebookUser.getName()
                                        .substring(mFacebookUser.getName().lastIndexOf(" ") + 1).trim());
                                // optString returns an empty string when a field is absent, so a
                                // user who shared no email takes the else branch below.
                                mFacebookUser.setGender(object.optString("gender"));
                                mFacebookUser.setEmail(object.optString("email"));
                                if (!TextUtils.isEmpty(mFacebookUser.getEmail())) {
                                    CreateAccountActivity.this.notify("create_facebook_account", mFacebookUser);
                                } else {
                                    showProgress(false);
                                    startActivity(new Intent(CreateAccountActivity.this, ValidEmailActivity.class)
                                            .putExtra("fb_user", mFacebookUser));
                                }
                            } else {
                                // Progress is hidden and an error shown only when the response
                                // carries an error object.
                                if (response.getError() != null) {
                                    showProgress(false);
                                    AppUtils.showInfoDialog(CreateAccountActivity.this, getString(R.string.dialog_title),
                                            response.getError().getErrorMessage());
                                }
                            }
                        } catch (Exception e) {
                            // A missing id or name makes getString throw and lands here; progress
                            // is hidden and a generic message is shown.
                            e.printStackTrace();
                            showProgress(false);
                            CustomProgressDialog.getInstance().hideDialog();
                            AppUtils.showInfoDialog(CreateAccountActivity.this, getString(R.string.app_name),
                                    "An error occurred, please try again.");
                        }
                    }
                });
        // Limits the request to the four fields the callback reads.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,gender");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * onSuccess always fetches the profile. Cancel and error only show a dialog; progress is not
     * shown before a login starts, so there is nothing to hide.
     */
    private void initializeFacebook() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        getFacebookProfileInformation();
                    }

                    @Override
                    public void onCancel() {
                        AppUtils.showInfoDialog(CreateAccountActivity.this, getString(R.string.app_name),
                                "Facebook Login cancelled.");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        AppUtils.showInfoDialog(CreateAccountActivity.this, getString(R.string.app_name),
                                exception.getMessage());
                    }
                });
    }

    /**
     * Used after a successful Facebook login. Resets AppConstants.CURRENT_POSITION to 0 and, on
     * Honeycomb and later, clears the task so the deals screen starts fresh; older versions only
     * get NEW_TASK. finish runs before startActivity, and the transition override follows the
     * start.
     */
    private void showHomeScreen() {
        AppConstants.CURRENT_POSITION = 0;
        Intent intent = new Intent(this, HealthyDealsActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        else
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finish();
        startActivity(intent);

        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Set by the Graph callback and read by onActivityResult, notify and both Facebook tasks.
     */
    public GraphUser mFacebookUser;

    /**
     * Dispatches on a string key: type must be a String or the cast throws, and unknown keys are
     * ignored. Posting through runOnUiThread keeps the view updates on the main thread whichever
     * thread calls notify.
     */
    @Override
    public void notify(Object type, Object data) {
        String key = (String) type;
        if (key.equals("create_facebook_account")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard(CreateAccountActivity.this, mEmailView);
                    if (mFacebookUser != null) {
                        // Shows the Facebook email in the form before registering.
                        mEmailView.setText(mFacebookUser.getEmail());
                        mEmailView.setSelection(mFacebookUser.getEmail().length());
                        if (!AppUtils.isNetworkAvailable(CreateAccountActivity.this)) {
                            showProgress(false);
                            AppUtils.showNetworkDialog(CreateAccountActivity.this);
                        } else {

                            // The create task clears mFacebookCreateAuthTask itself when it
                            // finishes or is cancelled.
                            mFacebookCreateAuthTask = new FacebookUserCreateTask();
                            mFacebookCreateAuthTask.execute((Void) null);
                        }
                    } else {
                        showProgress(false);
                    }
                }
            });

        } else if (key.equals("login_facebook")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard(CreateAccountActivity.this, mEmailView);
                    if (mFacebookUser != null) {
                        // Progress is shown again because FacebookUserCreateTask hid it in
                        // onPostExecute before sending this key.
                        showProgress(true);
                        if (!AppUtils.isNetworkAvailable(CreateAccountActivity.this)) {
                            showProgress(false);
                            AppUtils.showNetworkDialog(CreateAccountActivity.this);
                        } else {

                            mFacebookAuthTask = new UserFacebookLoginTask();
                            mFacebookAuthTask.execute((Void) null);
                        }
                    } else {
                        showProgress(false);
                    }
                }
            });

        }
    }


    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    UserFacebookLoginTask mFacebookAuthTask;

    /**
     * Logs in an existing account by email and Facebook id. doInBackground returns true only when
     * the response is non-empty, its message equals success ignoring case, and its user object
     * parses; the profile is then saved as the current user. Any exception gives false.
     */
    public class UserFacebookLoginTask extends AsyncTask<Void, Void, Boolean> {
        private WebServiceClient client;
        /**
         * Starts empty, so an empty or missing response makes the JSON parse in onPostExecute
         * throw and fall into its catch block.
         */
        String response = "";

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                client = new WebServiceClient();
                List<NameValuePair> loginDataNameValuePairs = new ArrayList<>();
                loginDataNameValuePairs.add(new BasicNameValuePair("email", mFacebookUser.getEmail()));
                loginDataNameValuePairs.add(new BasicNameValuePair("facebook_id", mFacebookUser.getId()));
                response = client.doPost("/api/fb_login", loginDataNameValuePairs);
                if (TextUtils.isEmpty(response))
                    return false;
                String message = new JSONObject(response).getString("message");
                if (!message.equalsIgnoreCase("success"))
                    return false;
                Gson gson = new Gson();
                UserProfile profile = gson.fromJson(new JSONObject(response).getJSONObject("user").toString(),
                        UserProfile.class);
                AppUtils.getInstance(CreateAccountActivity.this).setCurrentUser(gson.toJson(profile));
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The task reference is cleared and progress hidden before branching. On success,
            // mEmail is saved under EXTRA.EMAIL, EXTRA.PASSEWORD is removed, and the home screen
            // opens.
            mFacebookAuthTask = null;
            showProgress(false);
            if (success) {

                SharedPreferences prefs = getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME,
                        MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("EXTRA.EMAIL", mEmail);
                edit.remove("EXTRA.PASSEWORD");
                edit.commit();
                showHomeScreen();

            } else {
                // Failure messages are matched in turn: the first two compare exactly and the rest
                // ignore case. No user found by Facebook id sends the user to ValidEmailActivity
                // with the Facebook user; an unverified account stores the Facebook email first;
                // an unmatched message shows a generic error and records an analytics event.
                try {
                    String message = new JSONObject(response)
                            .getString("message");
                    if (message.equals("invalid email, password or facebook_id.")) {
                        AppUtils.showInfoDialog(CreateAccountActivity.this, getString(R.string.dialog_title), message);
                    } else if (message.equals("no user found using facebook_id.")) {
                        startActivity(new Intent(CreateAccountActivity.this, ValidEmailActivity.class)
                                .putExtra("fb_user", mFacebookUser));
                    } else if (message.equalsIgnoreCase("email does not exist")) {
                        String errorMessage = getString(R.string.error_invalid_email);
                        AppUtils.showInfoDialog(CreateAccountActivity.this, getString(R.string.dialog_title), errorMessage);
                    } else if (message.equalsIgnoreCase("account not verified.")) {
                        // the dialog's resend button mails the stored address
                        getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, MODE_PRIVATE).edit()
                                .putString("EXTRA.EMAIL", mFacebookUser.getEmail()).commit();
                        AppUtils.showVerificationDialog(CreateAccountActivity.this, getString(R.string.login_verify_email_title),
                                getString(R.string.login_verify_email_message), false);
                    } else {
                        AppUtils.showInfoDialog(CreateAccountActivity.this, getString(R.string.dialog_title), getString(R.string.error_message));
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.registerUserCategory))
                                .setAction("Login with Facebook")
                                .setLabel("Failed, No message returned.")
                                .build());
                    }
                } catch (Exception e) {
                    // Reached when the response is empty or has no message; the exception is
                    // reported to analytics as non-fatal.
                    e.printStackTrace();
                    AppUtils.showInfoDialog(CreateAccountActivity.this, getString(R.string.dialog_title), getString(R.string.error_message));
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(
                                    new StandardExceptionParser(CreateAccountActivity.this, null)
                                            .getDescription(Thread.currentThread().getName(), e))
                            .setFatal(false)
                            .build());
                }
            }


        }

        @Override
        protected void onCancelled() {
            mFacebookAuthTask = null;
            showProgress(false);
        }
    }

    public FacebookUserCreateTask mFacebookCreateAuthTask;


    /**
     * Registers a new account from the Facebook profile, sending the Facebook id with the email,
     * password and source. The current user is saved only when the returned profile is verified,
     * and isVerified carries that result to onPostExecute.
     */
    public class FacebookUserCreateTask extends AsyncTask<Void, Void, Boolean> {
        private WebServiceClient client;
        String response = "";
        private boolean isVerified;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // mEmail is replaced by the Facebook email; mPassword is kept if the user typed
                // one, otherwise a generated one is used.
                mEmail = mFacebookUser.getEmail();
                if (TextUtils.isEmpty(mPassword))
                    mPassword = AppUtils.generateRandomPassword();
                List<NameValuePair> loginDataNameValuePairs = new ArrayList<>();
                loginDataNameValuePairs.add(new BasicNameValuePair("email", mEmail));
                loginDataNameValuePairs.add(new BasicNameValuePair("facebook_id", mFacebookUser.getId()));
                loginDataNameValuePairs.add(new BasicNameValuePair("password", mPassword));
                loginDataNameValuePairs.add(new BasicNameValuePair("account_source", "Android"));
                client = new WebServiceClient();
                response = client.doPost("/api/register", loginDataNameValuePairs);
                if (TextUtils.isEmpty(response))
                    return false;
                String message = new JSONObject(response).getString("message");
                if (!message.equalsIgnoreCase("success"))
                    return false;
                Gson gson = new Gson();
                UserProfile profile = gson.fromJson(new JSONObject(response).getJSONObject("user").toString(),
                        UserProfile.class);
                isVerified = profile.isVerified();
                if (isVerified)
                    AppUtils.getInstance(CreateAccountActivity.this).setCurrentUser(gson.toJson(profile));
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        /**
         * On success, a verified account simply closes this screen and an unverified one goes to
         * the login screen with account_created set. If the server says the account already
         * exists, the flow switches to a Facebook login through notify instead of showing an
         * error.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            mFacebookCreateAuthTask = null;
            showProgress(false);
            if (success) {
                SharedPreferences prefs = getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME,
                        MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("EXTRA.EMAIL", mEmail);
                edit.remove("EXTRA.PASSEWORD");
                edit.commit();
                if (isVerified) {
                    finish();
                } else {
                    openLoginActivity();
                }
            } else {
                try {
                    String message = new JSONObject(response).getString("message");
                    if (message.equalsIgnoreCase("Account already exists.")) {
                        CreateAccountActivity.this.notify("login_facebook", "");
                    } else {
                        // Any other non-empty message is shown as returned; an empty one gets a
                        // generic error and an analytics event.
                        if (message != null && !TextUtils.isEmpty(message)) {
                            AppUtils.showInfoDialog(CreateAccountActivity.this, getString(R.string.dialog_title), message);
                        } else {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(getString(R.string.registerUserCategory))
                                    .setAction("Register with Facebook")
                                    .setLabel("Failed, No message returned.")
                                    .build());
                            AppUtils.showInfoDialog(CreateAccountActivity.this, getString(R.string.dialog_title), getString(R.string.error_message));
                        }
                    }
                } catch (Exception e) {
                    // Reached when the response is empty or has no message; a generic error is
                    // shown and the exception is logged as non-fatal.
                    e.printStackTrace();
                    AppUtils.showInfoDialog(CreateAccountActivity.this, getString(R.string.dialog_title), getString(R.string.error_message));
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(
                                    new StandardExceptionParser(CreateAccountActivity.this, null)
                                            .getDescription(Thread.currentThread().getName(), e))
                            .setFatal(false)
                            .build());
                }
            }
        }

        @Override
        protected void onCancelled() {
            mFacebookCreateAuthTask = null;
            showProgress(false);
        }
    }

    /**
     * Assigned in onCreate and used by all three tasks to report failures.
     */
    Tracker tracker;

    /**
     * CLEAR_TOP brings back an existing login screen instead of stacking a new one, the
     * account_created extra is passed to it, and this screen finishes afterwards.
     */
    private void openLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("account_created", true);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Represents an asynchronous registration task used to authenticate
     * the user.
     */
    private UserCreateTask mAuthTask = null;

    /**
     * Registers with the email and password captured from the form. The result is true only for a
     * non-empty response whose message is success and whose user parses; isVerified records
     * whether that profile is verified, and only then is it saved as the current user.
     */
    public class UserCreateTask extends AsyncTask<Void, Void, Boolean> {
        private WebServiceClient client;
        String response = "";
        boolean isVerified = false;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                List<NameValuePair> loginDataNameValuePairs = new ArrayList<>();
                loginDataNameValuePairs.add(new BasicNameValuePair("email", mEmail));
                loginDataNameValuePairs.add(new BasicNameValuePair("password", mPassword));
                loginDataNameValuePairs.add(new BasicNameValuePair("account_source", "Android"));
                client = new WebServiceClient();
                response = client.doPost("/api/register", loginDataNameValuePairs);
                if (TextUtils.isEmpty(response))
                    return false;
                String message = new JSONObject(response).getString("message");
                if (!message.equalsIgnoreCase("success"))
                    return false;
                Gson gson = new Gson();
                UserProfile profile = gson.fromJson(new JSONObject(response).getJSONObject("user").toString(), UserProfile.class);
                isVerified = profile.isVerified();
                if (isVerified)
                    AppUtils.getInstance(CreateAccountActivity.this).setCurrentUser(gson.toJson(profile));
            } catch (Exception e) {

                return false;
            }
            return true;
        }

        /**
         * On success the email is stored under EXTRA.EMAIL. A verified account goes to the deals
         * screen with CLEAR_TOP and this screen closes; an unverified one goes to the login
         * screen.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;
            showProgress(false);
            if (success) {
                SharedPreferences prefs = getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME,
                        MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("EXTRA.EMAIL", mEmail);
                edit.remove("EXTRA.PASSEWORD");
                edit.commit();
                if (isVerified) {
                    Intent intent = new Intent(CreateAccountActivity.this,
                            HealthyDealsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // Close this screen on success
                    finish();
                } else {
                    openLoginActivity();
                }

            } else {
                try {
                    String message = new JSONObject(response)
                            .getString("message");
                    // For an existing account, the localized message is shown and focus returns to
                    // the email field so the address can be changed.
                    if (message.equalsIgnoreCase("Account already exists.")) {
                        String errorMessage = getString(R.string.error_account_already_exists_message);
                        mEmailView.requestFocus();
                        AppUtils.showInfoDialog(CreateAccountActivity.this, getString(R.string.dialog_title),
                                errorMessage);
                    } else {

                        if (!TextUtils.isEmpty(message))
                            AppUtils.showInfoDialog(CreateAccountActivity.this, getString(R.string.dialog_title),
                                    message);
                        else {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(getString(R.string.registerUserCategory))
                                    .setAction("Register with Email")
                                    .setLabel("Failed, No message returned.")
                                    .build());
                            AppUtils.showInfoDialog(CreateAccountActivity.this, getString(R.string.dialog_title), getString(R.string.error_message));
                        }
                    }
                } catch (Exception e) {
                    // Reached when the response is empty or its message is missing; logged to
                    // analytics as non-fatal before the generic error dialog.
                    e.printStackTrace();
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(
                                    new StandardExceptionParser(CreateAccountActivity.this, null)
                                            .getDescription(Thread.currentThread().getName(), e))
                            .setFatal(false)
                            .build());
                    AppUtils.showInfoDialog(CreateAccountActivity.this, getString(R.string.dialog_title), getString(R.string.error_message));
                }
            }
        }

        /**
         * Cancelling clears the reference so attemptCreateAccount can start a new task.
         */
        @Override
        protected void onCancelled() {
            mAuthTask = null;
            showProgress(false);
        }
    }

    /**
     * Does nothing when the view has no window token, as when it is not attached to a window.
     */
    public void hideKeyboard(Context ctx, View v) {
        InputMethodManager imm =
                (InputMethodManager) ctx.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        if (imm != null && v.getWindowToken() != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
