/*
 * Form-posts to BASE_URL plus suffixUrl and returns the response body as a string, or "" when the
 * request fails. Each call builds a new client with its own timeouts. The form always holds one
 * fixed pair; "stores" or "categories" as objectType adds an empty id list under the matching key.
 */
package com.garratec.cart.services;

import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class WebServiceObjectClient {
	private static final String TAG = WebServiceObjectClient.class.getSimpleName();
	
	public String postRequest(String suffixUrl, String objectType) throws IOException {

		BasicHttpParams params = new BasicHttpParams();
		// Waits at most 60000 ms (60 s) to connect and 5 * 60000 = 300000 ms (5 min) between
		// received data packets.
		HttpConnectionParams.setConnectionTimeout(params, 60000);
		HttpConnectionParams.setSoTimeout(params, 5 * 60000);

		HttpClient client = new DefaultHttpClient(params);

		HttpPost httpPost = new HttpPost(AppConstants.BASE_URL + suffixUrl);
		AppUtils.printLog("--URL"+suffixUrl, AppConstants.BASE_URL + suffixUrl);

		String strResp = "";

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("param_key", "param_value"));
			// objectType is compared ignoring case; a null throws, is caught, and yields "".
			// "["+""+"]" is "[]", an empty id list. Other values send only param_key.
			if(objectType.equalsIgnoreCase("stores")){
				nameValuePairs.add(new BasicNameValuePair("store_ids", "["+""+"]"));
			}
			else if(objectType.equalsIgnoreCase("categories")){
				nameValuePairs.add(new BasicNameValuePair("category_ids", "["+""+"]"));
			}

			
			// With no charset given, UrlEncodedFormEntity encodes with HttpClient's default,
			// ISO-8859-1.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));


			AppUtils.printLog(TAG, "" + String.valueOf(httpPost.getEntity()));
			AppUtils.printLog(TAG, "" + httpPost.toString());
			AppUtils.printLog(TAG, "" + String.valueOf(httpPost.getRequestLine()));

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body only for 2xx replies; for status 300 or higher
			// it throws HttpResponseException, a ClientProtocolException, so an error status also
			// ends up as "".
			strResp = client.execute(httpPost, responseHandler);

		} catch (ClientProtocolException e) {
			strResp = "";
			e.printStackTrace();
		} catch (Exception e) {
			strResp = "";
			e.printStackTrace();
		}

		AppUtils.printLog(TAG, "" + strResp);

		// Callers cannot tell a failed request from an empty body, since both return "".
		return strResp;
	}
}
