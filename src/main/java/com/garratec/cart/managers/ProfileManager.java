/*
 * Calls the backend's user endpoints through WebServiceClient on background AsyncTasks: fetching
 * and updating the profile, resending verification, logging events, reporting location, linking
 * and unlinking Facebook, and turning a zip code into coordinates. Each public method builds a new
 * task, because an AsyncTask instance can run only once. Most methods start the task on the thread
 * pool executor on Honeycomb and later, and on the default execute path otherwise. Tasks read
 * shared state from AppUtils (the current user's token, the current location) and write parsed
 * results back to it. Outcomes reach the caller through the DataNotifier with a string key, or
 * through info dialogs shown on parentActivity.
 */
package com.garratec.cart.managers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.garratec.cart.activities.deals.HealthyDealsActivity;
import com.garratec.cart.models.UserProfile;
import com.garratec.cart.services.NetworkUnavailableException;
import com.garratec.cart.services.NotHttpOkMethodResponseException;
import com.garratec.cart.services.WebServiceClient;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ProfileManager {

	/**
	 * Log tag used when printing server responses.
	 */
	public static final String TAG = ProfileManager.class.getName();
	/**
	 * Set only by the two-argument constructor and may be null otherwise. GetUserProfileTask and
	 * both location tasks check it for null, but UpdateUserTask, LinkFacebookTask and
	 * UnLinkFacebookTask call it directly, so updateUser, linkFacebook and unLinkFacebook need a
	 * manager built with a callback.
	 */
	private DataNotifier callBack;
	/**
	 * Hosts the progress dialogs, supplies string resources, the content resolver and the
	 * application context for AppUtils. The Context constructor leaves it null, and of the tasks
	 * here only UpdateLocationTask never reads it.
	 */
	private Activity parentActivity;
	private WebServiceClient client;
	public Context mContext;

	public ProfileManager(Activity parentActivity, DataNotifier callBack) {
		this.parentActivity = parentActivity;
		// One client per manager, shared by every task this manager starts, including tasks
		// running at the same time.
		this.client = new WebServiceClient();
		this.callBack = callBack;
	}

	/**
	 * Without a callback, tasks that notify either skip the notification or need callBack set some
	 * other way.
	 */
	public ProfileManager(Activity parentActivity) {
		this.parentActivity = parentActivity;
		this.client = new WebServiceClient();
	}

	public ProfileManager(Context mContext) {
		this.mContext = mContext;
		this.client = new WebServiceClient();
	}

	// =======================================================================
	// getUserProfile
	// ========================================================================
	public void getUserProfile() {
		// A new task per call; running the same AsyncTask instance twice would throw.
		GetUserProfileTask task = new GetUserProfileTask();
		// The thread pool lets this request run alongside other tasks instead of waiting in the
		// serial queue.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}

	/**
	 * Fetches the user record, stores it as the current user JSON in AppUtils, and passes the
	 * server's message to the callback.
	 */
	public class GetUserProfileTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;
		String response = "";
		private String message;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog cannot be cancelled by back press or an outside touch, so it blocks the
			// screen until onPostExecute dismisses it.
			dialog = ProgressDialog.show(parentActivity, "Please wait!",
					"Loading...", true);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIndeterminate(true);
			dialog.setMax(100);
			dialog.show();

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {
				// Concatenating with an empty string means a null ANDROID_ID is sent as the text
				// "null" rather than causing an exception.
				String android_id = ""
						+ Settings.Secure.getString(
								parentActivity.getContentResolver(),
								Settings.Secure.ANDROID_ID);

				// This location may have been set by GPS or by either zip code task below, which
				// overwrite the same field.
				Location location = AppUtils.getInstance(
						parentActivity.getApplicationContext()).mUserCurrentLocation;
				if (location != null) {
					// The query carries the token, coordinates, app version, tablet flag, push
					// registration id, device id, OS release and "manufacturer model". Values are
					// appended as they are, without URL encoding.
					response = client.doGet("/api/get_user?token="
							+ AppUtils.mCurrentUser.getToken() + "&lat="
							+ location.getLatitude() + "&long="
							+ location.getLongitude() + "&app_version="
							+ AppUtils.getAppVersionName(parentActivity)
							+ "&type=" + AppUtils.isTablet(parentActivity)
							+ "&google_token="
							+ AppUtils.getRegistrationId(parentActivity
									.getApplicationContext()) + "&device_udid="
							+ android_id + "&operating_system="
							+ Build.VERSION.RELEASE + "&model="
							+ Build.MANUFACTURER + " " + Build.MODEL);
				} else {
					// With no known location, lat and long are sent as empty values, for example
					// "&lat=&long=", so the rest of the query stays the same.
					response = client.doGet("/api/get_user?token="
							+ AppUtils.mCurrentUser.getToken()
							+ "&lat="
							+ ""
							+ "&long="
							+ ""
							+ "&app_version="
							+ AppUtils.getAppVersionName(parentActivity)
							+ "&type="
							+ AppUtils.isTablet(parentActivity)
							+ "&google_token="
							+ AppUtils.getRegistrationId(parentActivity
									.getApplicationContext()) + "&device_udid="
							+ android_id + "&operating_system="
							+ Build.VERSION.RELEASE + "&model="
							+ Build.MANUFACTURER + " " + Build.MODEL);
				}

				// On an empty response message stays null, and the callback receives null.
				if (TextUtils.isEmpty(response)) {
					return false;
				} else {
					AppUtils.printLog(TAG, "Response for GetUser " + response);
					// The response is parsed twice: once here for "message" and again for the
					// "user" object.
					message = new JSONObject(response).getString("message");
					if (message.equalsIgnoreCase("success")) {
						Gson gson = new Gson();
						UserProfile currentUser = gson.fromJson(
								new JSONObject(response).getJSONObject("user")
										.toString(), UserProfile.class);

						// The profile is serialized back to JSON from the UserProfile object. Only
						// fields that UserProfile maps are kept in the stored current user.
						AppUtils.getInstance(
								parentActivity.getApplicationContext())
								.setCurrentUser(
										new Gson().toJson(currentUser));
						result = true;
					} else {
						return false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			try {
				// Errors from dismissing the dialog are logged and ignored so the callback still
				// runs.
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (callBack != null) {
				// The caller gets the server's message text, not the boolean result. "success"
				// means the profile was stored, and null means no message was parsed.
				callBack.notify(
						"RESULT_TYPE_USER_INFO",
						message);
			}
		}
	}

	// =======================================================================
	// resendVerfication
	// ========================================================================
	public void resendVerfication() {
		ResendVerficationTask task = new ResendVerficationTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}

	/**
	 * Asks the server to resend the verification email and reports the outcome in an info dialog
	 * instead of through the callback.
	 */
	public class ResendVerficationTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;
		String response = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = ProgressDialog.show(parentActivity, "",
					"Resending Verification...", true);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIndeterminate(true);
			dialog.setMax(100);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {

				// The email comes from the app's private preferences under "EXTRA.EMAIL". An empty
				// string is sent if it was never saved.
				SharedPreferences prefs = parentActivity
						.getSharedPreferences(
								AppConstants.SHARED_PREFERENCES_NAME,
								Activity.MODE_PRIVATE);
				List<NameValuePair> payload = new ArrayList<NameValuePair>();
				payload.add(new BasicNameValuePair("email", prefs.getString(
						"EXTRA.EMAIL", "")));
				response = client.doPost("/api/resend_verification", payload);
				if (TextUtils.isEmpty(response)) {
					return false;
				} else {
					String message = new JSONObject(response)
							.getString("message");
					// Only a "success" message, compared without regard to case, counts as sent.
					// Any other message, an empty response or an exception shows the error dialog.
					if (message.equalsIgnoreCase("success")) {
						result = true;
					} else {
						return false;
					}
				}
			} catch (Exception e) {

			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// result is false for every failure path, including swallowed exceptions, so the user
			// always sees one of the two dialogs.
			if (!result) {
				AppUtils.showInfoDialog(
						parentActivity,
						parentActivity
								.getString(R.string.error_heading),
						parentActivity.getString(R.string.error_message));
			} else {
				AppUtils.showInfoDialog(parentActivity, parentActivity
						.getString(R.string.dialog_title), parentActivity
						.getString(R.string.verification_email_sent));
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	// =======================================================================
	// updateUser
	// ========================================================================
	public void updateUser(UserProfile user) {
		UpdateUserTask task = new UpdateUserTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user);
		else
			task.execute(user);
	}

	/**
	 * Posts edited profile fields and, on success, replaces the stored current user with the
	 * record the server returns.
	 */
	private class UpdateUserTask extends
			AsyncTask<UserProfile, Void, Boolean> {
		private ProgressDialog dialog;
		private String message;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = ProgressDialog.show(parentActivity, "",
					"Updating profile...", true);
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.setMax(100);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(UserProfile... params) {
			boolean result = false;
			try {
				List<NameValuePair> nameValuePairsList = new ArrayList<NameValuePair>();
				// The token comes from AppUtils.mCurrentUser, not from the profile passed in, so a
				// current user must already be loaded.
				nameValuePairsList.add(new BasicNameValuePair("token",
						AppUtils.mCurrentUser.getToken()));
				// Only params[0] is read; any further profiles passed to execute are ignored.
				nameValuePairsList.add(new BasicNameValuePair("first_name",
						params[0].getFirst_name()));
				nameValuePairsList.add(new BasicNameValuePair("last_name",
						params[0].getLast_name()));
				nameValuePairsList.add(new BasicNameValuePair("birthdate",
						params[0].getBirthdate()));
				nameValuePairsList.add(new BasicNameValuePair("sex", params[0]
						.getSex()));
				nameValuePairsList.add(new BasicNameValuePair("zip_code",
						params[0].getZip_code()));
				nameValuePairsList.add(new BasicNameValuePair("paypal_email",
						params[0].getPaypal_email()));
				nameValuePairsList.add(new BasicNameValuePair(
						"email_notify_flag", params[0].getEmail_notify_flag()));
				nameValuePairsList.add(new BasicNameValuePair(
						"phone_notify_flag", params[0].getPhone_notify_flag()));
				nameValuePairsList
						.add(new BasicNameValuePair("nearby_notify_flag",
								params[0].getNearby_notify_flag()));

				String response = client.doPost("/api/update_user",
						nameValuePairsList);
				AppUtils.printLog(TAG, "Response for Update User " + response);
				if (TextUtils.isEmpty(response)) {
					return false;
				} else {
					// message is kept for onPostExecute, which forwards it to the callback.
					message = new JSONObject(response).getString("message");
					if (message.equalsIgnoreCase("success")) {
						Gson gson = new Gson();
						UserProfile currentUser = gson.fromJson(
								new JSONObject(response).getJSONObject("user")
										.toString(), UserProfile.class);

						// The stored user is the server's copy, so values the server normalizes
						// replace what was typed.
						AppUtils.getInstance(
								parentActivity.getApplicationContext())
								.setCurrentUser(
										new Gson().toJson(currentUser));
					} else {
						return false;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NetworkUnavailableException e) {
				e.printStackTrace();
			} catch (NotHttpOkMethodResponseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Callers learn the outcome only from message: "success" after a stored update, the
			// server's text on rejection, or null when nothing was parsed.
			callBack.notify("update_profile", message);
		}
	}

	// =======================================================================
	// logEvent
	// ========================================================================
	public void logEvent(String type, String object_id, String page,
			String tag_ids) {
		LogEventTask task = new LogEventTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type,
					object_id, page, tag_ids);
		else
			task.execute(type, object_id, page, tag_ids);
	}

	/**
	 * Fire-and-forget analytics post with no dialog and no callback.
	 */
	public class LogEventTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * params are positional: type, object_id, page, tag_ids, matching the order logEvent
		 * passes them.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				List<NameValuePair> payload = new ArrayList<NameValuePair>();
				payload.add(new BasicNameValuePair("token",
						AppUtils.mCurrentUser.getToken()));
				payload.add(new BasicNameValuePair("type", params[0]));
				// An empty or null object id is sent as "0", so the field is always present.
				if (TextUtils.isEmpty(params[1])) {
					payload.add(new BasicNameValuePair("object_id", "0"));
				} else {
					payload.add(new BasicNameValuePair("object_id", params[1]));
				}
				payload.add(new BasicNameValuePair("page", params[2]));

				String tags = params[3];
				// tag_ids is omitted entirely when empty instead of being sent blank.
				if (!TextUtils.isEmpty(tags)) {
					payload.add(new BasicNameValuePair("tag_ids", tags));
				}

				Location location = AppUtils.getInstance(
						parentActivity.getApplicationContext()).mUserCurrentLocation;
				// Coordinates are attached only when a location is known; otherwise the lat and
				// long keys are left out.
				if (location != null) {
					payload.add(new BasicNameValuePair("lat", ""
							+ location.getLatitude()));
					payload.add(new BasicNameValuePair("long", ""
							+ location.getLongitude()));
				}

				String response = client.doPost("/api/logevent", payload);
				AppUtils.printLog(TAG, "Response for Log Event" + response);
				if (TextUtils.isEmpty(response)) {
					return false;
				}
			} catch (NetworkUnavailableException e) {
				e.printStackTrace();
			} catch (NotHttpOkMethodResponseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Exceptions fall through to here, so only an empty response yields false, and
			// onPostExecute ignores the value.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
	}

	// =======================================================================
	// updateUserLocation
	// ========================================================================
	public void updateUserLocation(String latitude, String longitude,
			String token, String pushRegId) {
		UpdateLocationTask task = new UpdateLocationTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latitude,
					longitude, token, pushRegId);
		else
			task.execute(latitude, longitude, token, pushRegId);
	}

	/**
	 * Reports coordinates and the push token using only its arguments. This makes it the one task
	 * that works with the Context constructor.
	 */
	private class UpdateLocationTask extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			try {
				List<NameValuePair> nameValuePairsList = new ArrayList<NameValuePair>();
				// A null latitude or longitude is sent as the text "null" because of the string
				// concatenation.
				nameValuePairsList.add(new BasicNameValuePair("lat", "" + params[0]));
				nameValuePairsList.add(new BasicNameValuePair("long", "" + params[1]));
				nameValuePairsList.add(new BasicNameValuePair("token", params[2]));
				nameValuePairsList.add(new BasicNameValuePair("push_token", params[3]));
				// The platform is always reported as "android".
				nameValuePairsList.add(new BasicNameValuePair("type", "android"));

				String response = client.doPost(
						AppConstants.UPDATE_USER_LOCATION_URL,
						nameValuePairsList);
				AppUtils.printLog(TAG, "Response for Update User " + response);
				if (TextUtils.isEmpty(response)) {
					return false;
				} else {
					// The message is parsed only to be logged; nothing is stored or reported back.
					String message = new JSONObject(response)
							.getString("message");
					AppUtils.printLog("", message);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NetworkUnavailableException e) {
				e.printStackTrace();
			} catch (NotHttpOkMethodResponseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
	}

	// =======================================================================
	// linkFacebook
	// ========================================================================
	public void linkFacebook(String facebookId) {
		// Uses plain execute, so on Honeycomb and later this runs on the default serial executor
		// and waits behind other serially run tasks.
		new LinkFacebookTask().execute(facebookId);
	}

	/**
	 * Runs without a progress dialog, unlike the unlink task.
	 */
	private class LinkFacebookTask extends AsyncTask<String, Void, Boolean> {
		private String message;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			try {
				List<NameValuePair> nameValuePairsList = new ArrayList<NameValuePair>();
				nameValuePairsList.add(new BasicNameValuePair("token",
						AppUtils.mCurrentUser.getToken()));
				nameValuePairsList.add(new BasicNameValuePair("facebook_id",
						params[0]));

				String response = client.doPost("/api/link_facebook",
						nameValuePairsList);
				AppUtils.printLog(TAG, "Response for Link Facebook " + response);

				if (TextUtils.isEmpty(response)) {
					return false;
				} else {
					// The callback gets this message. It stays null when the response was empty or
					// an exception happened before parsing.
					message = new JSONObject(response).getString("message");
					if (message.equalsIgnoreCase("success")) {
						result = true;
					} else {
						return false;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NetworkUnavailableException e) {
				e.printStackTrace();
			} catch (NotHttpOkMethodResponseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Needs a non-null callBack. The key "link_facebook" comes with the server message.
			callBack.notify("link_facebook", message);
		}
	}

	// =======================================================================
	// unLinkFacebook
	// ========================================================================
	public void unLinkFacebook() {
		// Also uses serial execute. The task's String parameters are unused, since the token comes
		// from AppUtils.
		new UnLinkFacebookTask().execute();
	}

	private class UnLinkFacebookTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog dialog;
		private String message;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = ProgressDialog.show(parentActivity, "",
					"Unlinking Facebook...", true);
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.setMax(100);
			dialog.show();

		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			try {
				List<NameValuePair> nameValuePairsList = new ArrayList<NameValuePair>();
				nameValuePairsList.add(new BasicNameValuePair("token",
						AppUtils.mCurrentUser.getToken()));

				String response = client.doPost("/api/unlink_facebook",
						nameValuePairsList);
				AppUtils.printLog(TAG, "Response for UnLink Facebook "
						+ response);
				if (TextUtils.isEmpty(response)) {
					return false;
				} else {
					// Same success rule as linking: "success" compared without regard to case.
					message = new JSONObject(response).getString("message");
					if (message.equalsIgnoreCase("success")) {
						result = true;
					} else {
						return false;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NetworkUnavailableException e) {
				e.printStackTrace();
			} catch (NotHttpOkMethodResponseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Notified under "unlink_facebook" after the dialog is dismissed.
			callBack.notify("unlink_facebook", message);
		}
	}

	/**
	 * Geocodes a zip code on the device and stores the result as the user's current location.
	 */
	public void getLatLngFromGeocoder(String zipcode) {
		GetLatLngFromGeocoderTask geocoderTask = new GetLatLngFromGeocoderTask();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			geocoderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					zipcode);
		} else {
			geocoderTask.execute(zipcode);
		}
	}

	public class GetLatLngFromGeocoderTask extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String zipcode = params[0];
			boolean isSuccess = false;
			// The US locale is fixed, so lookups are interpreted in that locale whatever the
			// device language is.
			Geocoder coder = new Geocoder(parentActivity, Locale.US);
			List<Address> addresses = null;

			try {
				// Asks for at most one match. The call can throw when the geocoding service is
				// unavailable, which the catch below reports.
				addresses = coder.getFromLocationName(params[0], 1);
				if (addresses != null && !addresses.isEmpty()) {
					Address address = addresses.get(0);
					// The provider string "gps" labels a coordinate that actually came from
					// geocoding the zip code.
					Location location = new Location("gps");
					location.setLatitude(address.getLatitude());
					location.setLongitude(address.getLongitude());

					// user's manual geo-coded gps
					AppUtils.getInstance(
							parentActivity.getApplicationContext()).mUserCurrentLocation = location;
					// The zip code is stored only on success, so mZipCode and mUserCurrentLocation
					// are updated together.
					AppUtils.getInstance(
							parentActivity.getApplicationContext()).mZipCode = zipcode;

					isSuccess = true;
				} else {
					// The user id for the log line is empty when there is no current user or the
					// id is empty.
					String strUserName = (AppUtils.mCurrentUser != null) ? TextUtils
							.isEmpty(AppUtils.mCurrentUser
									.getAppuser_id()) ? "" : AppUtils
							.mCurrentUser.getAppuser_id() : "";
					
					String strMessage = "GeoCoder returns empty address list for user "
							+ strUserName
							+ " using zipcode "
							+ zipcode;
					// Failures are logged as an "Error" event under HealthyDealsActivity's class
					// name, with a message such as "GeoCoder returns empty address list for user
					// 42 using zipcode 10001".
					AppUtils.logFlurryEvent(
							HealthyDealsActivity.class.getCanonicalName(),
							"Error",strMessage);
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				String strUserName = (AppUtils.mCurrentUser != null) ? TextUtils
						.isEmpty(AppUtils.mCurrentUser.getAppuser_id()) ? ""
						: AppUtils.mCurrentUser.getAppuser_id() : "";
				// A null or empty exception message becomes an empty reason, so the log line never
				// contains "null".
				String strReason = TextUtils.isEmpty(e.getMessage())?"":e.getMessage();
				String strMessage = "GeoCoder exception "
						+ strReason
						+ " for user "
						+ strUserName
						+ " using zipcode "
						+ zipcode;
				AppUtils.logFlurryEvent(
						HealthyDealsActivity.class.getCanonicalName(),
						"Error",strMessage);

				return false;
			}

			return isSuccess;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// This task passes a Boolean success flag under "RESULT_TYPE_USER_LOCATION". The
			// sibling task below passes a Location under the same key, so receivers must check the
			// payload type.
			if (callBack != null) {
				callBack.notify(
						"RESULT_TYPE_USER_LOCATION",
						isSuccess);
			}
		}
	}

	/**
	 * Resolves a zip code through the server instead of the device geocoder. It has no starter
	 * method here and is run directly by callers.
	 */
	public class GetCoordinatesByZipcodeTask extends
			AsyncTask<String, Void, Boolean> {
		String response = "";

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			try {
				// The zip code is appended without encoding, from params[0] only.
				response = client.doGet("/api/get_coord_by_zipcode?zipcode="
						+ params[0]);
				if (TextUtils.isEmpty(response)) {
					return false;
				} else {
					AppUtils.printLog(TAG,
							"Response for GetCoordinatesByZipcodeTask "
									+ response);
					JSONObject object = new JSONObject(response);
					// The location is set only when the message is "success" and both latitude and
					// longitude are present; otherwise result stays false and the old location is
					// kept.
					if (object.getString("message").equalsIgnoreCase("success")) {
						if (object.has("latitude")
								&& object.has("longitude")) {
							// Provider "network" marks a server-derived coordinate, as opposed to
							// the geocoder's "gps" label.
							Location location = new Location("network");
							location.setLatitude(object.getDouble("latitude"));
							location.setLongitude(object.getDouble("longitude"));
							AppUtils.getInstance(
									parentActivity
											.getApplicationContext()).mUserCurrentLocation = location;
							result = true;
						}
					}
				}
			} catch (Exception e) {
				// Any failure, including a missing "message" key, returns false without logging.
				return false;
			}

			return result;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {

			// The callback receives whatever location AppUtils holds, whether or not this lookup
			// succeeded. After a failure that is the previous location, possibly null.
			if (callBack != null)
				callBack.notify(
						"RESULT_TYPE_USER_LOCATION",
						AppUtils.getInstance(
								parentActivity.getApplicationContext()).mUserCurrentLocation);
		}
	}
}
