/*
 * Fetches the gift card offer list and buys a gift card through background tasks, each showing a
 * non-cancelable loading dialog while it runs. getGiftCardsList parses each offer field by field
 * into a GiftCard, including an int array built from the usd value of every entry in its prices
 * list, and hands the list to the DataNotifier. sendGiftCard posts six caller-supplied values plus
 * the session token and the last known location. On a success message it saves the returned user
 * profile through AppUtils before reporting the flag and message. Failures are printed and logged
 * as a Flurry event, and the task then returns false.
 */
package com.garratec.cart.managers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.garratec.cart.models.GiftCard;
import com.garratec.cart.models.UserProfile;
import com.garratec.cart.services.WebServiceClient;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to call APIs related to any Gift Cards
 * Get Gift Cards list API
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GiftCardsManager {

    public static final String TAG = GiftCardsManager.class.getCanonicalName();
    /**
     * Used to show the dialogs and to reach the application context for AppUtils.
     */
    private Activity parentActivity;
    private WebServiceClient client;
    /**
     * Receives each task's result on the UI thread.
     */
    private DataNotifier callBack;

    //Constructor
    public GiftCardsManager(Activity context, DataNotifier callBack) {
        parentActivity = context;
        client = new WebServiceClient();
        this.callBack = callBack;
    }

    //Calls task to get Gift Cards list
    public void getGiftCardsList() {
        // A new task is built for each call, because an AsyncTask instance can be executed only
        // once.
        GetGiftCardsListTask getGiftCardsListTask = new GetGiftCardsListTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // From Honeycomb on, execute() runs tasks serially, so the thread pool lets this
            // request run alongside other tasks.
            getGiftCardsListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            getGiftCardsListTask.execute();
        }
    }

    //Calls task to send Gift Card
    //Params: 0th- Gift offer Id,
    // 1st: Price,
    // 2nd: Buyer first name,
    // 3rd: Buyer last name
    // 4th: Buyer email
    // 5th: Message
    public void sendGiftCard(String[] params) {
        SendGiftCardTask sendGiftCardTask = new SendGiftCardTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // The array becomes the varargs, so its order must match the index comments above:
            // offer id, price, first name, last name, email, message.
            sendGiftCardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

        } else {
            sendGiftCardTask.execute(params);
        }
    }

    //Task to get Gift Cards list
    //Params: Null
    //Result: List of GiftCard passed to callback
    private class GetGiftCardsListTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Created as soon as the body is non-empty, before parsing. If an offer fails to parse,
         * the callback gets the offers read so far.
         */
        private ArrayList<GiftCard> arrGiftCards;
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Showing dialog box
            progressDialog = ProgressDialog.show(
                    parentActivity, "Please wait!", "Loading...", true);
            // Not cancelable and ignores touches outside it, so the screen stays blocked until
            // onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {

                // The token fills the placeholder, while offset and limit fix the request to the
                // first 100 offers.
                String result = client.doGet(
                        "/api/get_giftcard_offers?token=[TOKEN]&offset=0&limit=100"
                                .replace("[TOKEN]", AppUtils.mCurrentUser.getToken()));

                AppUtils.printLog(TAG, "Response for getGiftCardsList() "
                        + result);

                //Result from server
                if (!TextUtils.isEmpty(result)) {
                    arrGiftCards = new ArrayList<GiftCard>();

                    JSONObject jsonObject = new JSONObject(result);

                    // A reply without an offers array throws JSONException and goes to the catch.
                    JSONArray jsonArray = jsonObject.getJSONArray("offers");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject object = jsonArray.getJSONObject(i);

                        //Creating new GiftCard object
                        GiftCard giftCard = new GiftCard();
                        // getString throws when a key is absent, so every field read here is
                        // required for each offer.
                        giftCard.setDeleted(object.getString("deleted"));
                        giftCard.setDescription(object.getString("description"));
                        giftCard.setImage_url(object.getString("image_url"));
                        giftCard.setName(object.getString("name"));
                        giftCard.setOffer_id(object.getString("offer_id"));
                        giftCard.setRedemption_instructions(object.getString("redemption_instructions"));
                        giftCard.setTerms_and_conditions(object.getString("terms_and_conditions"));

                        // prices (list with a usd field) - Array,
                        // usd field has the price of the gift card

                        JSONArray jsonPricesArray = object.getJSONArray("prices");

                        // There is one slot per prices entry; for prices [{usd:10},{usd:25}] this
                        // yields {10, 25}.
                        int[] arrPrices = new int[jsonPricesArray.length()];

                        //Prices array
                        for (int j = 0; j < jsonPricesArray.length(); j++) {
                            JSONObject jsonPrices = jsonPricesArray.getJSONObject(j);
                            // getInt throws if usd is missing or not numeric, which ends parsing
                            // for all later offers.
                            arrPrices[j] = jsonPrices.getInt("usd");
                        }

                        giftCard.setPrices(arrPrices);

                        //Adding GiftCard to List
                        arrGiftCards.add(giftCard);
                    }

                    return true;
                } else
                    return false;

            } catch (JSONException e) {
                e.printStackTrace();
                // The exception message is recorded as a Crash event under this class's name.
                AppUtils.logFlurryEvent(GiftCardsManager.class.getCanonicalName(), "Crash", e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.logFlurryEvent(GiftCardsManager.class.getCanonicalName(), "Crash", e.getMessage());
            }

            return false;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is delivered whatever the result flag. It is null only when the body was
            // empty or the call threw before the list was created.
            super.onPostExecute(result);

            // Any exception from dismiss is printed so the callback still runs.
            try {
                //Dismissing progress dialog
                progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            //Passing to callback
            callBack.notify("RESULT_TYPE_GIFTS_LIST", arrGiftCards);
        }
    }

    //Task to send Gift Card
    //Params: 0th- Gift offer Id,
    // 1st: Price,
    // 2nd: Buyer first name,
    // 3rd: Buyer last name
    // 4th: Buyer email
    // 5th: Message
    //Result: Boolean success and server message passed to callback
    private class SendGiftCardTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Holds the server's message, and stays null if the call failed before the reply was
         * parsed.
         */
        private String message;
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Showing dialog box
            progressDialog = ProgressDialog.show(
                    parentActivity, "Please wait!", "Loading...", true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Fewer than six params raise an index exception while the form is built, which is
            // caught below as a failure.
            try {
                //Parameters
                List<NameValuePair> postData = new ArrayList<NameValuePair>();

                //User token
                postData.add(new BasicNameValuePair("token",
                        AppUtils.mCurrentUser.getToken()));

                //Gift offer id
                postData.add(new BasicNameValuePair("offer_id", params[0]));

                //Price
                postData.add(new BasicNameValuePair("price", params[1]));

                //Buyer first name
                postData.add(new BasicNameValuePair("first_name", params[2]));

                //Buyer last name
                postData.add(new BasicNameValuePair("last_name", params[3]));

                //Buyer email
                postData.add(new BasicNameValuePair("email", params[4]));

                //Message
                postData.add(new BasicNameValuePair("message", params[5]));

                // The lat and long keys are always sent, with empty values when no current
                // location is known.
                if (AppUtils.getInstance(parentActivity.getApplicationContext()).
                        mUserCurrentLocation != null) {
                    postData.add(new BasicNameValuePair("lat", "" + AppUtils.getInstance(parentActivity.getApplicationContext())
                            .mUserCurrentLocation.getLatitude()));
                    postData.add(new BasicNameValuePair("long", "" + AppUtils.getInstance(parentActivity.getApplicationContext())
                            .mUserCurrentLocation.getLongitude()));
                } else {
                    postData.add(new BasicNameValuePair("lat", ""));
                    postData.add(new BasicNameValuePair("long", ""));
                }


                //Server call
                String result = client.doPost(
                        "/api/buy_giftcard.json", postData);

                AppUtils.printLog(TAG, "Response for getGiftCardsList() "
                        + result);

                //Result from server
                if (!TextUtils.isEmpty(result)) {

                    //Converting to JSON
                    JSONObject jsonObject = new JSONObject(result);

                    //Message
                    message = jsonObject.getString("message");

                    // Only a message equal to success, ignoring case, saves the user and returns
                    // true. Any other message falls through to return false but is still passed to
                    // the callback.
                    if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase("success")) {

                        //Fetching user details
                        Gson gson = new Gson();
                        // The returned user object is round-tripped through Gson and stored as the
                        // current user before success is reported.
                        UserProfile currentUser = gson.fromJson(
                                jsonObject.getJSONObject("user").toString(),
                                UserProfile.class);

                        //Converting object to string and saving to Preferences
                        AppUtils.getInstance(parentActivity.getApplicationContext()).
                                setCurrentUser(new Gson().toJson(currentUser));

                        return true;
                    }

                } else
                    return false;

            } catch (JSONException e) {
                e.printStackTrace();
                AppUtils.logFlurryEvent(GiftCardsManager.class.getCanonicalName(), "Crash", e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.logFlurryEvent(GiftCardsManager.class.getCanonicalName(), "Crash", e.getMessage());
            }

            return false;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The callback receives the flag and message even on failure, when message may be
            // null.
            super.onPostExecute(result);

            try {
                //Dismissing progress dialog
                progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            //Passing to callback
            callBack.notify(result, message);
        }
    }
}
