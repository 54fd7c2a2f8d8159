package com.garratec.cart.services;

import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * This class is used to perform HTTPS operations with server
 */
public class WebServiceClient {

	public static String CONTENT_TYPE_FORM_ENCODED = "application/x-www-form-urlencoded";
	public static String CONTENT_TYPE_JSON = "application/json";
	private static final String tag = "WebServiceClient";

	/**
	 * This method is called for GET method
	 * 
	 * @param service
	 *            = URI of GET method
	 * @return server response
	 * @throws NetworkUnavailableException
	 * @throws NotHttpOkMethodResponseException
	 */
	public String doGet(String service) throws NetworkUnavailableException, NotHttpOkMethodResponseException {
		String response = null;
		try {
			// Only spaces are escaped, so the rest of service must already be valid in a URI.
			// Status and transport failures reach the caller as the declared exceptions, and null
			// comes back only if getRequest throws ClientProtocolException or IOException.
			response = getRequest(service.replace(" ", "%20"));
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * This method is called for GET methods where parmeters are in query string
	 * like /php/test.php?a=b&c=d
	 * 
	 * @param pPathFragment
	 *            = service URI
	 * @param pQueryString
	 *            = query string
	 * @return server response
	 * @throws NetworkUnavailableException
	 * @throws NotHttpOkMethodResponseException
	 */
	public String doGet(String pPathFragment, String pQueryString) throws NetworkUnavailableException,
			NotHttpOkMethodResponseException {
		String response = null;
		try {
			// That overload adds no base URL and no "?". pPathFragment must be an absolute URL and
			// pQueryString must bring its own "?", already encoded.
			response = getRequest(pPathFragment, pQueryString);
		} catch (NotHttpOkMethodResponseException e) {
			throw e;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * This method is called for POST method where parameters are in key-value
	 * pair
	 * 
	 * @param service
	 *            = URI of POST method
	 * @param params
	 *            = list of parameters
	 * @return server response
	 * @throws NetworkUnavailableException
	 * @throws NotHttpOkMethodResponseException
	 */
	public String doPost(String service, List<NameValuePair> params) throws NotHttpOkMethodResponseException,
			NetworkUnavailableException {
		String response = null;
		try {
			AppUtils.printLog(tag, "doPost() # service = " + service);
			// The response body is returned for any status code, so callers have to read errors
			// from the body.
			response = postRequest(service, params);
		} catch (NotHttpOkMethodResponseException e) {
			throw e;
		} catch (NetworkUnavailableException e) {
			throw e;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * This method is called for POST method where parameters are MultiPartEntity
	 * 
	 * @param service
	 *            = URI of POST method
	 * @param params
	 *            = parameters
	 * @return server response
	 * @throws NetworkUnavailableException
	 * @throws NotHttpOkMethodResponseException
	 */
	public String doPost(String service, MultipartEntity params) throws NotHttpOkMethodResponseException,
			NetworkUnavailableException {
		String response = null;
		try {
			AppUtils.printLog(tag, "doPost() # service = " + service);
			response = postRequest(service, params);
		} catch (NotHttpOkMethodResponseException e) {
			throw e;
		} catch (NetworkUnavailableException e) {
			throw e;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * This method is called for POST method where parameters are in
	 * HashMap(notJSON)
	 * 
	 * @param service
	 *            = URI of POST method
	 * @param params
	 *            = HashMap of parameters
	 * @return server response
	 * @throws NetworkUnavailableException
	 * @throws NotHttpOkMethodResponseException
	 */
	public String doPost(String service, HashMap<String, Object> params) throws NotHttpOkMethodResponseException,
			NetworkUnavailableException {
		String response = null;
		try {
			AppUtils.printLog(tag, "doPost() # service = " + service + " ------ params = " + params
					+ "----------- CONTENT_TYPE_FORM_ENCODED = " + CONTENT_TYPE_FORM_ENCODED);
			// The body is key=value pairs joined by "&" (see encodeUrl), sent with the
			// CONTENT_TYPE_FORM_ENCODED header.
			response = postRequest(service, encodeUrl(params), CONTENT_TYPE_FORM_ENCODED);
		} catch (NotHttpOkMethodResponseException e) {
			throw e;
		} catch (NetworkUnavailableException e) {
			throw e;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * This method is called for POST method where parameters are in JSON format
	 * 
	 * @param service
	 *            = URI of POST method
	 * @param params
	 *            = JSONObject of parameters
	 * @return server response
	 * @throws NetworkUnavailableException
	 * @throws NotHttpOkMethodResponseException
	 */
	public String doPost(String service, JSONObject params) throws NotHttpOkMethodResponseException,
			NetworkUnavailableException {
		String response = null;
		try {
			// params must not be null. The resulting NullPointerException is not among the caught
			// types and leaves this method.
			AppUtils.printLog(tag, "doPost() # service = " + service + " ------ params = " + params.toString()
					+ "----------- CONTENT_TYPE_JSON = " + CONTENT_TYPE_JSON);
			response = postRequest(service, params.toString(), CONTENT_TYPE_JSON);
		} catch (NotHttpOkMethodResponseException e) {
			throw e;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * This method is called for POST method where parameters are in JSON format
	 * 
	 * @param service
	 *            = URI of POST method
	 * @param params
	 *            = parameters in string format
	 * @return server response
	 * @throws NetworkUnavailableException
	 * @throws NotHttpOkMethodResponseException
	 */
	public String doPost(String service, String params) throws NotHttpOkMethodResponseException,
			NetworkUnavailableException {
		String response = null;
		try {
			AppUtils.printLog(tag, "doPost() # service = " + service + " ------ params = " + params
					+ "----------- CONTENT_TYPE_JSON = " + CONTENT_TYPE_JSON);
			response = postRequest(service, params, CONTENT_TYPE_JSON);
		} catch (NotHttpOkMethodResponseException e) {
			throw e;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * This method is called for POST method where there's no parameters
	 * 
	 * @param service
	 *            = URI of POST method
	 * @return server response
	 * @throws NetworkUnavailableException
	 * @throws NotHttpOkMethodResponseException
	 */
	public String doPost(String service) throws NotHttpOkMethodResponseException, NetworkUnavailableException {
		String response = null;
		try {
			AppUtils.printLog(tag, "doPost() # service = " + service + "----------- CONTENT_TYPE_JSON = "
					+ CONTENT_TYPE_JSON);
			// A null body makes postRequest send a POST with no entity.
			response = postRequest(service, null, CONTENT_TYPE_JSON);
		} catch (NotHttpOkMethodResponseException e) {
			throw e;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * This method is called for PUT method where parameters are in key-value
	 * pair
	 * 
	 * @param service
	 *            = URI of PUT method
	 * @param params
	 *            = list of parameters
	 * @return server response
	 * @throws NetworkUnavailableException
	 * @throws NotHttpOkMethodResponseException
	 */
	public String doPut(String service, List<NameValuePair> params) throws NotHttpOkMethodResponseException,
			NetworkUnavailableException {
		String response = null;
		try {
			AppUtils.printLog(tag, "doPut() # service = " + service + " ------ params = ");
			response = putRequest(service, new ArrayList<NameValuePair>(params));
		} catch (NotHttpOkMethodResponseException e) {
			throw e;
		} catch (NetworkUnavailableException e) {
			throw e;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * This method is used to execute a GET method
	 * 
	 * @param pPathFragment
	 *            = URI of GET method
	 * @return response
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws NetworkUnavailableException
	 * @throws NotHttpOkMethodResponseException
	 */
	public String getRequest(String pPathFragment) throws ClientProtocolException, IOException,
			NetworkUnavailableException, NotHttpOkMethodResponseException {
		// pPathFragment is appended directly, so it must start with "/". For example "/items"
		// gives the base URL followed by "/items".
		String url = AppConstants.BASE_URL + pPathFragment;
		AppUtils.printLog("", "" + url);
		DefaultHttpClient client = (DefaultHttpClient) WebClientDevWrapper.getNewHttpClient();
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				System.getProperty("http.agent"));
		HttpGet httpget = new HttpGet(url);
		String response;
		HttpResponse httpresponse = null;
		try {
			httpresponse = client.execute(httpget);

			response = EntityUtils.toString(httpresponse.getEntity());

			// Status 400 is returned like 200. Callers must inspect the body to tell an error
			// reply from a normal one.
			if ((httpresponse.getStatusLine().getStatusCode() == 200)
					|| (httpresponse.getStatusLine().getStatusCode() == 400)) {
				return response;
			} else {
				AppUtils.printLog(tag, response);
				throw new NotHttpOkMethodResponseException(httpresponse.getStatusLine().getStatusCode(), httpresponse
						.getStatusLine().getReasonPhrase(), response);
			}
		} catch (NotHttpOkMethodResponseException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure other than a status error, from executing the request or reading the
			// body, becomes NetworkUnavailableException with only the message.
			throw new NetworkUnavailableException(e.getMessage());
		}
	}

	/**
	 * This method is used to execute a GET method where the parameters are in
	 * query string format
	 * 
	 * @param pPathFragment
	 *            = URI of GET method
	 * @param pQueryString
	 *            = query string appended to the URI
	 * @return response
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws NotHttpOkMethodResponseException
	 * @throws NetworkUnavailableException
	 */
	public String getRequest(String pPathFragment, String pQueryString) throws NotHttpOkMethodResponseException,
			ClientProtocolException, IOException, NetworkUnavailableException {
		pPathFragment = pPathFragment + pQueryString;
		AppUtils.printLog("", "Service Uri Get = " + pPathFragment);
		DefaultHttpClient client = (DefaultHttpClient) WebClientDevWrapper.getNewHttpClient();
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				System.getProperty("http.agent"));
		HttpGet httpget = new HttpGet(pPathFragment);
		String response;
		HttpResponse httpresponse = null;
		try {
			httpresponse = client.execute(httpget);
			response = EntityUtils.toString(httpresponse.getEntity());
			AppUtils.printLog(tag, response);
			if (httpresponse.getStatusLine().getStatusCode() == 200) {
				return response;
			} else {
				AppUtils.printLog(tag, response);
				throw new NotHttpOkMethodResponseException(httpresponse.getStatusLine().getStatusCode(), httpresponse
						.getStatusLine().getReasonPhrase(), response);
			}
		} catch (NotHttpOkMethodResponseException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new NetworkUnavailableException(e.getMessage());
		}
	}

	/**
	 * This method is used to execute a GET method where the parameters are in
	 * query string format
	 * 
	 * @param pPathFragment
	 *            = URI of GET method
	 * @param pQueryString
	 *            = query string
	 * @param contentType
	 *            = value of the Content-Type header
	 * @return response
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws NotHttpOkMethodResponseException
	 * @throws NetworkUnavailableException
	 */
	public String getRequest(String pPathFragment, String pQueryString, String contentType)
			throws ClientProtocolException, IOException, NotHttpOkMethodResponseException,
			NetworkUnavailableException {
		// Base URL and "?" are added here. "/items" with "a=b" gives base + "/items?a=b", and an
		// empty pQueryString leaves a trailing "?".
		String url = AppConstants.BASE_URL + pPathFragment + "?" + pQueryString;
		System.out.println("Service Uri:GET " + url);
		DefaultHttpClient client = (DefaultHttpClient) WebClientDevWrapper.getNewHttpClient();
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				System.getProperty("http.agent"));
		HttpGet httpGet = new HttpGet(url);
		httpGet.setHeader("Content-Type", contentType);

		HttpResponse httpresponse;
		try {
			String response;
			httpresponse = client.execute(httpGet);
			response = EntityUtils.toString(httpresponse.getEntity());
			if (httpresponse.getStatusLine().getStatusCode() == 200) {
				return response;
			} else {
				AppUtils.printLog(tag, response);
				throw new NotHttpOkMethodResponseException(httpresponse.getStatusLine().getStatusCode(), httpresponse
						.getStatusLine().getReasonPhrase(), response);
			}

		} catch (NotHttpOkMethodResponseException e) {

			throw e;
		} catch (Exception e) {
			throw new NetworkUnavailableException(e.getMessage());
		}
	}

	/**
	 * This method is used to execute a POST method
	 * 
	 * @param pPathFragment
	 *            = URI of POST method
	 * @param pKeyValues
	 *            = list of parameters
	 * @return server response
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws NotHttpOkMethodResponseException
	 * @throws NetworkUnavailableException
	 */
	public String postRequest(String pPathFragment, List<NameValuePair> pKeyValues) throws ClientProtocolException,
			IOException, NotHttpOkMethodResponseException, NetworkUnavailableException {
		String url = AppConstants.BASE_URL + pPathFragment;
		DefaultHttpClient client = (DefaultHttpClient) WebClientDevWrapper.getNewHttpClient();
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				System.getProperty("http.agent"));
		HttpPost httppost;
		HttpResponse httpresponse;
		try {

			httppost = new HttpPost(url);
			// No status check follows; the body is returned for every status, so
			// NotHttpOkMethodResponseException never comes from this method.
			httppost.setEntity(new UrlEncodedFormEntity(pKeyValues, HTTP.UTF_8));
			httpresponse = client.execute(httppost);
			String response = EntityUtils.toString(httpresponse.getEntity());

			AppUtils.printLog(tag, String.valueOf(httpresponse.getStatusLine().getStatusCode()));
			AppUtils.printLog(tag, httpresponse.getStatusLine().getReasonPhrase());
			AppUtils.printLog(tag, response);
			return response;

		} catch (Exception e) {
			throw new NetworkUnavailableException(e.getMessage());
		}
	}

	/**
	 * This method is used to execute a POST method
	 * 
	 * @param pPathFragment
	 *            = URI of POST method
	 * @param pParams
	 *            = multipart parameters
	 * @return server response
	 * @throws Exception
	 */
	public String postRequest(String pPathFragment, MultipartEntity pParams) throws Exception {
		String url = AppConstants.BASE_URL + pPathFragment;
		DefaultHttpClient client = (DefaultHttpClient) WebClientDevWrapper.getNewHttpClient();
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				System.getProperty("http.agent"));
		HttpPost httppost;
		HttpResponse httpresponse;
		try {

			httppost = new HttpPost(url);
			httppost.setEntity(pParams);
			httpresponse = client.execute(httppost);
			String response = EntityUtils.toString(httpresponse.getEntity());

			AppUtils.printLog(tag, String.valueOf(httpresponse.getStatusLine().getStatusCode()));
			AppUtils.printLog(tag, httpresponse.getStatusLine().getReasonPhrase());
			AppUtils.printLog(tag, response);
			return response;

		} catch (Exception e) {
			throw new NetworkUnavailableException(e.getMessage());
		}
	}

	/**
	 * This method is used to execute a POST method
	 * 
	 * @param pPathFragment
	 *            = URI of POST method
	 * @param pKeyValue
	 *            = parameters in String format
	 * @param contentType
	 *            = value of the Content-Type header
	 * @return server response
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws NotHttpOkMethodResponseException
	 * @throws NetworkUnavailableException
	 */
	public String postRequest(String pPathFragment, String pKeyValue, String contentType)
			throws ClientProtocolException, IOException, NotHttpOkMethodResponseException,
			NetworkUnavailableException {
		String url = AppConstants.BASE_URL + pPathFragment;

		DefaultHttpClient client = (DefaultHttpClient) WebClientDevWrapper.getNewHttpClient();
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				System.getProperty("http.agent"));
		HttpPost httppost = new HttpPost(url);

		httppost.setHeader("Content-Type", contentType);
		if (pKeyValue != null) {
			AppUtils.printLog(tag, pKeyValue);
			httppost.setEntity(new StringEntity(pKeyValue, HTTP.UTF_8));
		}
		HttpResponse httpresponse;
		try {
			httpresponse = client.execute(httppost);
			String response = EntityUtils.toString(httpresponse.getEntity());
			// Status 200 returns the body. Any other status is logged and then always thrown below
			// with status, reason and body, so the final return null is not reached.
			if (httpresponse.getStatusLine().getStatusCode() == 200) {
				return response;
			} else {
				AppUtils.printLog(tag, String.valueOf(httpresponse.getStatusLine().getStatusCode()));
				AppUtils.printLog(tag, httpresponse.getStatusLine().getReasonPhrase());
				AppUtils.printLog(tag, response);
			}
			if (httpresponse.getStatusLine().getStatusCode() != 200) {
				throw new NotHttpOkMethodResponseException(httpresponse.getStatusLine().getStatusCode(), httpresponse
						.getStatusLine().getReasonPhrase(), response);
			}
			return null;

		} catch (NotHttpOkMethodResponseException e) {
			throw e;
		} catch (Exception e) {
			throw new NetworkUnavailableException(e.getMessage());
		}
	}

	/**
	 * This method is used to execute a PUT method
	 * 
	 * @param pPathFragment
	 *            = URI of PUT method
	 * @param pKeyValues
	 *            = list of parameters
	 * @return server response
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws NotHttpOkMethodResponseException
	 * @throws NetworkUnavailableException
	 */
	public String putRequest(String pPathFragment, ArrayList<NameValuePair> pKeyValues)
			throws ClientProtocolException, IOException, NotHttpOkMethodResponseException,
			NetworkUnavailableException {
		String url = AppConstants.BASE_URL + pPathFragment;
		DefaultHttpClient client = (DefaultHttpClient) WebClientDevWrapper.getNewHttpClient();
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				System.getProperty("http.agent"));

		HttpPut httpPut = new HttpPut(url);
		HttpResponse httpresponse;
		try {
			httpPut.setEntity(new UrlEncodedFormEntity(pKeyValues, HTTP.UTF_8));
			httpresponse = client.execute(httpPut);
			String response = EntityUtils.toString(httpresponse.getEntity());
			AppUtils.printLog(tag, String.valueOf(httpresponse.getStatusLine().getStatusCode()));
			AppUtils.printLog(tag, httpresponse.getStatusLine().getReasonPhrase());
			AppUtils.printLog(tag, response);
			return response;

		} catch (Exception e) {
			throw new NetworkUnavailableException(e.getMessage());
		}
	}

	/**
	 * A null map gives "". A null value throws at toString. Order follows HashMap iteration, not
	 * insertion, and URLEncoder turns spaces into "+": {"q":"a b"} gives "q=a+b".
	 */
	private String encodeUrl(HashMap<String, Object> parameters) throws UnsupportedEncodingException {
		if (parameters == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String key : parameters.keySet()) {
			if (first) {
				first = false;
			} else {
				sb.append("&");
			}
			sb.append(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(parameters.get(key).toString(), "UTF-8"));
		}
		return sb.toString();
	}
}
