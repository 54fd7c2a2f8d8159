package com.garratec.cart.services;

import com.garratec.cart.utils.AppConstants;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Asynchronous requests to the web service. The handler is called back on the thread that made
 * the request (the main thread for the scanner screens).
 */
public class BerryCartRestClient {

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String relativeUrl, RequestParams params, JsonHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(relativeUrl), params, responseHandler);
    }

    public static void post(String relativeUrl, RequestParams params, JsonHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(relativeUrl), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        return AppConstants.BASE_URL + relativeUrl;
    }
}
