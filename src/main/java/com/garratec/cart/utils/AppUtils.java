/*
 * Gathers app-wide helpers around one lazily built singleton and a set of static fields. User,
 * location, store, GPS and daily notification data go as strings into one private
 * SharedPreferences file, with the user kept as Gson JSON and mirrored in the static mCurrentUser;
 * push registration data sits in a separate file. The four-argument info dialog and the network
 * dialog share a static showing flag, so only one of them is up at a time. logoutUser clears the
 * main preference file and drops both mCurrentUser and the singleton, so the next getInstance call
 * builds empty lists again.
 */
package com.garratec.cart.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;

import com.garratec.cart.activities.authentication.LoginActivity;
import com.garratec.cart.managers.ProfileManager;
import com.garratec.cart.models.ChildFilter;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.models.StoreModel;
import com.garratec.cart.models.UserProfile;
import com.berrycart.R;
import com.facebook.login.LoginManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();
    /**
     * Being a compile-time true, this makes printLog write every message it receives.
     */
    public static final boolean DEBUG_MODE = true;

    /**
     * Static, so it outlives the singleton; getCurrentUser and setCurrentUser fill it, logoutUser
     * sets it to null, and the Flurry helpers add the user id only while it is non-null.
     */
    public static UserProfile mCurrentUser;

    private Context mContext;

    public static AppUtils _instance = null;

    /**
     * Each new instance starts with four empty lists, so anything held in them is lost when
     * logoutUser drops the singleton.
     */
    private AppUtils(Context context) {
        this.mContext = context;
        arrStores = new ArrayList<StoreModel>();
        arrFilters = new ArrayList<ChildFilter>();
        arrDeals = new ArrayList<DealDetail>();
        arrMyDeals = new ArrayList<DealDetail>();
    }

    /**
     * The first caller's context is kept for the life of the instance; contexts passed on later
     * calls are ignored.
     */
    public static AppUtils getInstance(Context context) {
        if (_instance == null)
            _instance = new AppUtils(context);

        return _instance;
    }

    public static int dipToPixels(Context context, float dipValue) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // applyDimension multiplies by the display density and the cast truncates; at density 1.5,
        // 10 dp gives 15 px and 3 dp gives 4.5, cut to 4.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);

        return pixels;

    }

    public static int pixelsToDIP(Context context, float pixels) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The inverse of dipToPixels, also truncated: 10 px at density 1.5 is 6.67, returned as 6.
        int dipValue = (int) (pixels / metrics.density);

        return dipValue;
    }

    /**
     * Despite returning nothing, it loads the saved JSON into the static mCurrentUser; with
     * nothing stored it sets an empty UserProfile rather than leaving the previous value.
     */
    public void getCurrentUser() {
        SharedPreferences preferences = mContext.getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String data = preferences.getString("current_user", "");
        if (TextUtils.isEmpty(data)) {
            mCurrentUser = new UserProfile();
        } else {
            Gson gson = new Gson();
            mCurrentUser = gson.fromJson(data, UserProfile.class);
        }
    }

    /**
     * The raw string is persisted with apply, which writes in the background, while the in-memory
     * user is updated at once; an empty string is stored as is and resets mCurrentUser to an empty
     * profile.
     */
    public void setCurrentUser(String data) {
        SharedPreferences preferences = mContext.getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("current_user", data);
        editor.apply();

        if (!TextUtils.isEmpty(data)) {
            Gson gson = new Gson();
            mCurrentUser = gson.fromJson(data, UserProfile.class);
        } else {
            mCurrentUser = new UserProfile();
        }
    }

    /**
     * Parses the stored JSON afresh instead of reading mCurrentUser, so it needs no singleton; it
     * returns an empty string when no user is saved.
     */
    public static String getCurrentUserToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String data = preferences.getString("current_user", "");
        if (!TextUtils.isEmpty(data)) {
            Gson gson = new Gson();
            UserProfile mUser = gson.fromJson(data, UserProfile.class);
            return mUser.getToken();
        }

        return "";
    }

    /**
     * Store user initial location in the app.
     */
    public static void setUserInitialLocation(Context context, Location location) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        // The Location is stored as Gson JSON of its fields and read back the same way by
        // getUserInitialLocation.
        editor.putString("user_initial_location", gson.toJson(location, Location.class));
        editor.apply();
    }

    /**
     * Get user's initial location, falling back to the current location if none is stored.
     */
    public static Location getUserInitialLocation(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String data = preferences.getString("user_initial_location", "");
        Location location = null;
        if (!TextUtils.isEmpty(data)) {
            AppUtils.printLog("", data);
            Gson gson = new Gson();
            location = gson.fromJson(data, Location.class);
        } else {
            // With no stored location this falls back to the singleton's mUserCurrentLocation,
            // which is null until some caller assigns it.
            location = AppUtils.getInstance(context).mUserCurrentLocation;
        }
        return location;
    }

    /**
     * Stored as given; getParentStores returns an empty string when nothing was saved, and
     * getGPSParameter behaves the same for its key.
     */
    public static void saveParentStores(Context context, String stores) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("local_parent_stores", stores);
        editor.apply();
    }

    public static String getParentStores(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String stores = preferences.getString("local_parent_stores", "");
        return stores;
    }

    public static void saveGPSParameters(Context context, String gpsParameters) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("gps_parameters", gpsParameters);
        editor.apply();
    }

    public static String getGPSParameter(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String gpsParameters = preferences.getString("gps_parameters", "");
        return gpsParameters;
    }

    public static void saveNotificationSentToday(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        Calendar c = Calendar.getInstance();
        // The day is stored as year and day of the year; the count starts again on another day.
        String today = c.get(Calendar.YEAR) + "-" + c.get(Calendar.DAY_OF_YEAR);
        // Example: if the stored day key matches today's and the stored count is 2, the new count
        // is 3; if the key is from another day, the count restarts so the value written is 1.
        int count = today.equals(prefs.getString("today_day", "")) ? prefs.getInt("today_notification_count", 0) : 0;
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("today_day", today);
        editor.putInt("today_notification_count", count + 1);
        editor.apply();
    }

    /**
     * Check whether today's notification limit has been reached.
     */
    public static boolean isNotificationSentToday(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String today_day = prefs.getString("today_day", "");
        int count = prefs.getInt("today_notification_count", 0);

        Calendar c = Calendar.getInstance();

        // The limit applies only while the stored day is today; on any other day this returns
        // false whatever the count.
        if (!TextUtils.isEmpty(today_day) && today_day.equalsIgnoreCase(c.get(Calendar.YEAR) + "-" + c.get(Calendar.DAY_OF_YEAR))) {
            // The limit is reached once the count is at least PUSH_LIMIT_PER_DAY, so
            // saveNotificationSentToday has to be called once per notification for this check to
            // see it.
            if (count >= AppConstants.PUSH_LIMIT_PER_DAY)
                return true;
        }

        return false;
    }

    /**
     * Checks Wi-Fi, then mobile, then whatever network is active, returning true at the first one
     * that reports connected; false only when all three are absent or disconnected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        networkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * The TAG parameter shadows the class TAG field; messages are written at error level.
     */
    public static void printLog(String TAG, String message) {
        if (DEBUG_MODE)
            Log.e(TAG, message);
    }

    /**
     * Only the three-argument showInfoDialog assigns this, so it holds the last dialog that method
     * created.
     */
    public static AlertDialog alert;

    public static void showInfoDialog(final Context context, String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setCancelable(true);
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogAlert, int which) {
                    dialogAlert.dismiss();
                }
            });
            alert = builder.create();
            alert.show();
        } catch (Exception e) {
            // Any failure while building or showing the dialog is printed and swallowed, so
            // callers get no error.
            e.printStackTrace();
        }
    }

    /**
     * Shared by the four-argument showInfoDialog and showNetworkDialog; while true, both skip
     * showing a new dialog, and only their button or cancel callbacks set it back to false.
     */
    private static boolean showing = false;

    public static void showInfoDialog(final Context context, String title, String message, final boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        // Back can cancel the dialog only when finish is true; cancelling then resets showing but
        // does not finish the activity, which only the OK button does.
        builder.setCancelable(finish);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogAlert, int which) {
                showing = false;
                dialogAlert.dismiss();
                // When finish is true the context has to be an Activity, since it is cast on OK.
                if (finish)
                    ((Activity) context).finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                showing = false;
            }
        });

        // The builder is prepared on every call, but a dialog is created and shown only while no
        // tracked dialog is up.
        if (!showing) {
            showing = true;
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    /**
     * Show user's verification dialog in case of user is not verified yet.
     */
    public static void showVerificationDialog(final Context context, String title, String message, final boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setMessage(message);
        builder.setPositiveButton("Resend Verify Email", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogAlert, int which) {
                dialogAlert.dismiss();
                // The context is cast to Activity to build ProfileManager, so this dialog needs an
                // Activity context.
                ProfileManager mProfileManager = new ProfileManager((Activity) context);
                mProfileManager.resendVerfication();
            }
        });

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // With finish set, OK opens LoginActivity with FLAG_ACTIVITY_CLEAR_TOP and closes
                // the current activity; without it OK only dismisses.
                if (finish) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    ((Activity) context).finish();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showNetworkDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("No Network Coverage");
        // Not cancellable, so only the two buttons close it, and both reset showing.
        builder.setCancelable(false);
        builder.setMessage("You don't have any network coverage, do you want to turn on?");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogAlert, int which) {
                showing = false;
                dialogAlert.dismiss();
                // Opens the system Wi-Fi settings screen.
                context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showing = false;
                dialog.dismiss();
            }
        });

        if (!showing) {
            showing = true;
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    public static void getHash(Context context) {
        try {
            // Reads the signing certificates of the named package and logs each one's SHA-1 digest
            // in Base64; any lookup or digest failure is printed and ignored.
            PackageInfo info = context.getPackageManager().getPackageInfo("com.berrycart.BerryCartApp", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                AppUtils.printLog("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isLocationEnabled(LocationManager locationManager) {

        // A null manager counts as location off.
        if (locationManager == null)
            return false;

        boolean gps_enabled = false;
        boolean network_enabled = false;

        // A provider whose check throws is treated as disabled, and the other provider is still
        // checked.
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (gps_enabled || network_enabled)
            return true;

        return false;
    }

    public static String generateRandomPassword() {
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder();
        // nextInt(96) yields 0 to 95, so each of the six characters has a code from 32 to 127.
        for (int i = 0; i < 6; i++) {
            builder.append((char) (random.nextInt(96) + 32));
        }
        return builder.toString();
    }

    public static boolean checkPlayServices(Context mContext) {
        // Any result other than SUCCESS returns false; the log line is written only when the user
        // cannot resolve the error, and no resolution dialog is shown here.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                AppUtils.printLog("", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    public static String getAppVersionName(Context mContext) {
        try {
            return mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is rethrown unchecked, so callers get no fallback value.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The versionCode is what storeRegistrationId saves and getRegistrationId compares against.
     */
    public static int getAppVersion(Context mContext) {
        try {
            return mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static void storeRegistrationId(Context mContext, String regId) {
        // These keys live in their own preference file, so logoutUser's clear of the main file
        // leaves them in place.
        final SharedPreferences prefs = getGCMPreferences(mContext);
        int appVersion = getAppVersion(mContext);
        AppUtils.printLog(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        // commit writes synchronously, unlike the apply calls elsewhere in this class.
        editor.commit();
    }

    public static String getRegistrationId(Context mContext) {
        final SharedPreferences prefs = getGCMPreferences(mContext);
        // A missing key already yields no_token; the empty check covers a stored empty string.
        String registrationId = prefs.getString("registration_id", "no_token");
        if (TextUtils.isEmpty(registrationId)) {
            AppUtils.printLog(TAG, "Registration not found.");
            return "no_token";
        }

        // If the app was updated, the stored regID is not used.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(mContext);
        if (registeredVersion != currentVersion) {
            AppUtils.printLog(TAG, "App version changed.");
            return "no_token";
        }
        return registrationId;
    }

    private static SharedPreferences getGCMPreferences(Context mContext) {
        return mContext.getSharedPreferences("gcm_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Returns a device-type label, not a boolean. The size bits of screenLayout are masked and
     * compared with the LARGE and XLARGE constants; a NORMAL screen (2) is below LARGE (3) and
     * yields the phone label, while LARGE or XLARGE yields the tablet label.
     */
    public static String isTablet(Context context) {

        int xlargeBit = Configuration.SCREENLAYOUT_SIZE_XLARGE;
        int largeBit = Configuration.SCREENLAYOUT_SIZE_LARGE;

        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= xlargeBit);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= largeBit);
        if (xlarge || large)
            return "Andorid Tablet";
        else
            return "Android Phone";

    } // method isTablet

    /**
     * Email validation from Patterns.
     */
    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input returns false before the pattern is tried.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static boolean isSimulator() {
        // Only the build fingerprint is checked; any device whose fingerprint contains generic is
        // reported as a simulator.
        return Build.FINGERPRINT.contains("generic");
    }

    /**
     * Track event details in flurry.
     */
    public static void logFlurryEvent(String eventName) {
        try {
            Map<String, String> params = new HashMap<>();
            // The user id parameter is added only when a user is loaded; with none, the event is
            // logged with an empty map.
            if (mCurrentUser != null) {
                params.put("flurry_appuser_id", "Appuser id is : " + mCurrentUser.getAppuser_id());
            }

            FlurryAgent.logEvent(eventName, params);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logFlurryEvent(String eventName, int adId, String event) {
        try {
            Map<String, String> params = new HashMap<>();
            if (mCurrentUser != null) {
                params.put("flurry_appuser_id", "Appuser id is : " + mCurrentUser.getAppuser_id());
            }
            // The ad id is always sent, prefixed with descriptive text.
            params.put("flurry_ad_id", "Ad id is : " + adId);
            // Missing event text is replaced by a fixed placeholder so the flurry_event key is
            // always present.
            if (!TextUtils.isEmpty(event)) {
                params.put("flurry_event", event);
            } else
                params.put("flurry_event", "Event is null");

            FlurryAgent.logEvent(eventName, params);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logFlurryEvent(String eventName, String event, String messaage) {
        try {
            Map<String, String> params = new HashMap<>();
            if (mCurrentUser != null) {
                params.put("flurry_appuser_id", "Appuser id is : " + mCurrentUser.getAppuser_id());
            }

            // Empty event or message values are replaced by fixed placeholder text, so both keys
            // are always sent.
            if (!TextUtils.isEmpty(event)) {
                params.put("flurry_event", event);
            } else
                params.put("flurry_event", "Event is null");

            if (!TextUtils.isEmpty(messaage)) {
                params.put("flurry_messaage", messaage);
            } else
                params.put("flurry_messaage", "Message is null.");

            FlurryAgent.logEvent(eventName, params);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open app in google play
     */
    public static void showGooglePlayLink(Context context) {
        try {
            String packageName = context.getPackageName();
            try {
                // Tries the Play Store app scheme first and falls back to the web page only on
                // ActivityNotFoundException; FLAG_ACTIVITY_NEW_TASK lets a non-Activity context
                // start either one.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check whether external storage is available or not.
     */
    public static boolean isExternalStorageWritable() {

        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            return true;
        }
        return false;
    }

    /**
     * Logout from Facebook.
     */
    private static void closeSession() {
        // Logs out of the Facebook SDK's login session.
        if (LoginManager.getInstance() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    public static void logoutUser(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // clear removes every key in the main preference file, including the stored user, initial
        // location, stores, GPS parameters and notification counters, but not the separate push
        // registration file.
        editor.clear();
        editor.apply();
        mCurrentUser = null; // Clear Current User.
        // Dropping the singleton discards its lists and current location; the next getInstance
        // builds a fresh one.
        _instance = null;

        closeSession();
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("action_extra", "toLoginPage");
        // The context has to be an Activity: it is finished, then used to start LoginActivity with
        // action_extra set to toLoginPage, and its transition animation is overridden.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((Activity) context).finish();
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);

    }

    /**
     * These statics live outside the singleton, so logoutUser does not reset them.
     */
    public static boolean isUserVoted = false;

    public static SlidingMenu mSlidingMenu;

    /**
     * These lists belong to the singleton instance and are created empty in the constructor.
     */
    public ArrayList<StoreModel> arrStores;

    public ArrayList<ChildFilter> arrFilters;

    public ArrayList<DealDetail> arrDeals;

    public ArrayList<DealDetail> arrMyDeals;

    public Location mUserCurrentLocation;

    /**
     * Starts empty rather than null.
     */
    public String mZipCode = "";
}
