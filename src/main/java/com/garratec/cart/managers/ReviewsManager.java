/*
 * Runs the review network calls on background threads and passes each result back to the caller
 * through a DataNotifier. Each public method starts a new AsyncTask. On Honeycomb and later it
 * uses the thread-pool executor, so several tasks can run at once; on older devices it uses plain
 * execute. Each task adds the current user's token to its request, calls WebServiceClient, and
 * reads the "message" field of the JSON reply. In onPostExecute it dismisses its progress dialog
 * and hands a key or message, plus a payload, to the callback. reviewImages and showDialog are
 * shared fields that the public methods set before their task reads them.
 */
package com.garratec.cart.managers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.garratec.cart.models.MyReview;
import com.garratec.cart.models.Review;
import com.garratec.cart.services.NetworkUnavailableException;
import com.garratec.cart.services.NotHttpOkMethodResponseException;
import com.garratec.cart.services.WebServiceClient;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The annotation lets lint accept executeOnExecutor. The SDK_INT check in each public method keeps
 * that call off older devices at runtime.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ReviewsManager {
	public static final String TAG = ReviewsManager.class.getName();

	/**
	 * Hosts every progress dialog the tasks show, so it must be a live activity when a task
	 * starts.
	 */
	private Activity parentActivity;
	private DataNotifier callBack;
	private WebServiceClient client;
	/**
	 * File paths sent as review_picture parts. UpdateReviewTask reads this field only when
	 * doInBackground runs, not when the task is created.
	 */
	public ArrayList<String> reviewImages;
	/**
	 * GetReviewsByAdIdTask copies this value when it is constructed, so it has to be assigned
	 * before that task is created.
	 */
	private boolean showDialog;

	public ReviewsManager(Activity activity, DataNotifier callBack) {
		this.parentActivity = activity;
		this.client = new WebServiceClient();
		this.callBack = callBack;
	}

	/**
	 * The arguments reach the task as params 0 to 5 in this order. Unlike the other calls, the
	 * endpoint URL comes from the caller and arrives as params[5].
	 */
	public void postReview(String actionId, String rating, String reviewHeading,
			String reviewDetail, String imgProperty,
			ArrayList<String> reviewImages, String url) {
		this.reviewImages = reviewImages;
		UpdateReviewTask task = new UpdateReviewTask();
		// On Honeycomb and later, execute runs tasks one after another. The thread-pool executor
		// lets this upload run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, actionId,
					rating, reviewHeading, reviewDetail, imgProperty, url);
		} else {
			task.execute(actionId, rating, reviewHeading, reviewDetail,
					imgProperty, url);
		}

	}

	/**
	 * start is the paging offset sent to the server; the page size is fixed at 100 inside the
	 * task.
	 */
	public void getReviewsByAdId(String adId, String sortBy,String start, boolean showDialog) {
		this.showDialog = showDialog;
		GetReviewsByAdIdTask task = new GetReviewsByAdIdTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adId, sortBy,start);
		} else {
			task.execute(adId, sortBy,start);
		}

	}

	public void voteReview(String reviewId, String adId, String vote) {
		VoteReviewTask task = new VoteReviewTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reviewId,
					adId, vote);
		} else {
			task.execute(reviewId, adId, vote);
		}
	}

	public void getMyReviews(String adId) {
		GetMyReviewsTask task = new GetMyReviewsTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adId);
		} else {
			task.execute(adId);
		}

	}

	private class UpdateReviewTask extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog progressDialog;
		private String message, responseString;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.progressDialog = ProgressDialog.show(parentActivity,
					"Please wait!", "Updating review...", true);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setMax(100);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				MultipartEntity entity = new MultipartEntity();
				// Adds one review_picture part per path under the same field name. An empty list
				// sends no files. A null list throws, the catch below handles it, and the task
				// returns false.
				for (int i = 0; i < reviewImages.size(); i++)
					entity.addPart("review_picture", new FileBody(new File(
							reviewImages.get(i))));
				entity.addPart("token", new StringBody(
						AppUtils.mCurrentUser.getToken()));
				entity.addPart("action_id", new StringBody(params[0]));
				entity.addPart("rating", new StringBody(params[1]));
				entity.addPart("review_heading", new StringBody(params[2]));
				entity.addPart("review_detail", new StringBody(params[3]));
				entity.addPart("img_property", new StringBody(params[4]));

				responseString = client.doPost(params[5], entity);

				AppUtils.printLog(TAG, "Response for Update Review "
						+ responseString);

				// The match is case-sensitive, so a reply such as "Success" counts as failure
				// here. GetReviewsByAdIdTask accepts any case.
				if (!TextUtils.isEmpty(responseString)) {
					JSONObject object = new JSONObject(responseString);
					message = object.getString("message");

					if (!TextUtils.isEmpty(message)
							&& message.equals("success")) {
						return true;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				// Wrapped in a try so that a failure while dismissing the dialog cannot stop the
				// callback below from running.
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (callBack != null) {
				// The Boolean result is ignored. The caller gets message, which is "success" on
				// success and null if the request failed before parsing, plus the raw reply text.
				callBack.notify(message, responseString);
			}
		}
	}

	private class GetReviewsByAdIdTask extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog progressDialog;
		// Kept from the call that started this task, so a later call cannot change it.
		private final boolean showDialog = ReviewsManager.this.showDialog;

		/**
		 * Stays null unless the reply says success. The caller therefore gets null on failure and
		 * a list, which may be empty, on success.
		 */
		ArrayList<Review> arrReviews = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (showDialog) {
				this.progressDialog = ProgressDialog.show(parentActivity,
						"Please wait!", "Loading reviews...", true);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setIndeterminate(true);
				progressDialog.setMax(100);
				progressDialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				// Placeholders are swapped with String.replace. For example, adId "42", sortBy
				// "date" and start "0" give ...&ad_id=42&sortby=date&limit=100&start=0, with the
				// token filled in first.
				String responseString = client.doGet("/api/get_reviews_by_ad?token=[TOKEN]&ad_id=[AD_ID]&sortby=[SORT_BY]&limit=[LIMIT]&start=[START]"
						.replace("[AD_ID]", params[0])
						.replace("[SORT_BY]", params[1])
						.replace("[TOKEN]",AppUtils.mCurrentUser.getToken())
						.replace("[LIMIT]","100" )
						.replace("[START]",params[2]));

				AppUtils.printLog(TAG, "Response for Reviews List "
						+ responseString);

				if (!TextUtils.isEmpty(responseString)) {
					JSONObject object = new JSONObject(responseString);
					String message = object
							.getString("message");

					if (!TextUtils.isEmpty(message)
							&& message.equalsIgnoreCase("success")) {
						arrReviews = new ArrayList<Review>();
						JSONArray jsonArray = object
								.getJSONArray("reviews");
						Gson gson = new Gson();
						// Each array entry is turned back into a JSON string and mapped by Gson
						// onto a Review, keeping the server's order.
						for (int i = 0; i < jsonArray.length(); i++) {
							arrReviews.add(gson.fromJson(jsonArray
									.getJSONObject(i).toString(), Review.class));
						}
						return true;
					}
				}

			} catch (JSONException e) {
				// Each of these catches only logs the error. Control then falls through to return
				// false, and arrReviews stays null or partly filled.
				e.printStackTrace();
			} catch (NetworkUnavailableException networkUnavailableException) {
				networkUnavailableException.printStackTrace();
			} catch (NotHttpOkMethodResponseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			 // progressDialog is only created when showDialog was true, so it is dismissed only in
			 // that case.
			 if (showDialog) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// callBack is called without a null check here, unlike in the post and vote tasks.
			callBack.notify("REVIEWS_LIST", arrReviews);
		}
	}

	/**
	 * Sends the vote as form fields to a fixed endpoint. The caller gets the same message and raw
	 * reply as with UpdateReviewTask.
	 */
	private class VoteReviewTask extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog progressDialog;
		private String responseString, message;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.progressDialog = ProgressDialog.show(parentActivity,
					"Please wait!", "Voting review...", true);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setMax(100);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair(
						"token",
						AppUtils.mCurrentUser.getToken()));
				nameValuePairs
						.add(new BasicNameValuePair("review_id", params[0]));
				nameValuePairs.add(new BasicNameValuePair("ad_id", params[1]));
				nameValuePairs.add(new BasicNameValuePair("vote", params[2]));

				// This doPost takes form pairs rather than a multipart entity. params 0 to 2 map
				// to review_id, ad_id and vote.
				responseString = client.doPost("/api/vote_review",
						nameValuePairs);

				AppUtils.printLog(TAG, "Response for Complete Action "
						+ responseString);

				if (!TextUtils.isEmpty(responseString)) {
					JSONObject object = new JSONObject(responseString);
					message = object.getString("message");

					if (!TextUtils.isEmpty(message)
							&& message.equals("success")) {
						return true;
					}
				}

			} catch (Exception e) {
				// A missing "message" key or invalid JSON ends here, and message stays null.
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (callBack != null) {
				callBack.notify(message, responseString);
			}
		}
	}

	/**
	 * Loads the signed-in user's own review for an ad and passes it under the key "MY_REVIEW".
	 */
	private class GetMyReviewsTask extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog progressDialog;
		MyReview myReview = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.progressDialog = ProgressDialog.show(parentActivity,
					"Please wait!", "Loading review...", true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setMax(100);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				String responseString = client
						.doGet("/api/get_my_review_by_ad?token=[TOKEN]&ad_id=[AD_ID]"
								.replace("[AD_ID]",
										params[0])
								.replace(
										"[TOKEN]",
										AppUtils.mCurrentUser
												.getToken()));

				AppUtils.printLog(TAG, "Response for My Review"
						+ responseString);

				if (!TextUtils.isEmpty(responseString)) {
					JSONObject object = new JSONObject(responseString);
					String message = object
							.getString("message");

					if (!TextUtils.isEmpty(message)
							&& message
									.equalsIgnoreCase("success")) {
						// A reply that says success but has no "review" object still returns true
						// with myReview left null. So a null payload can mean either a failure or
						// that there is no review.
						if (object.has("review") &&object.get("review") instanceof JSONObject ) {

							Gson gson = new Gson();
							myReview = gson.fromJson(object.getJSONObject("review").toString(),
									MyReview.class);
						}
						return true;

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NetworkUnavailableException networkUnavailableException) {
				networkUnavailableException.printStackTrace();
			} catch (NotHttpOkMethodResponseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The payload is null on failure or when there is no review. The callback cannot tell
			// these two cases apart.
			callBack.notify("MY_REVIEW", myReview);
		}
	}
}
