/*
 * Sends one HTTP request with a caller-chosen method, URL, body and headers on an AsyncTask worker
 * thread, then parses the reply into a JSONObject when its content type is JSON. The outcome
 * reaches the HttpJsonResult on the main thread, either as success with this request and the
 * object or as an error message. The worker stores that message in mErrorMessage before returning
 * null, and onPostExecute reads it afterwards.
 */
package com.ralretro.android.clientAPI;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpJsonRequest  {

	/**
	 * Counts how many times execute has run on this instance and is used only in the debug log.
	 */
	private int mRequestCount;
	private String mMethod;
	private String mURL;
	private String mBody;
	private HttpJsonResult mResult;
	/**
	 * Written by the background step on each failure and read by onPostExecute when the result is
	 * null.
	 */
	private String mErrorMessage = null;
	final String mTAG = HttpJsonRequest.class.getName();
	private List<Pair <String,String>> mHeaders;
	
	public HttpJsonRequest(String method, String url, String body, List<Pair <String,String>> headers, HttpJsonResult result) {
		
		mRequestCount = 0;
		mMethod = method;
		mURL = url;
		mBody = body;
		mHeaders = headers;
		mResult = result;
	}

	/**
	 * Each call starts a new AsyncTask, so one instance can run more than once, and every run
	 * reports to the same result object.
	 */
	public void execute() {
		new AsyncTask<String, Float, JSONObject>() {

			@Override
			protected JSONObject doInBackground(String... cmds) {
				Log.d(mTAG, "AjaxRequest" + mRequestCount + ": " + mMethod + " " + mURL);
				mRequestCount++;
				Log.d(mTAG, "AjaxRequest mBody:" + mBody);
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpJsonRequestWrapper request = new HttpJsonRequestWrapper(mMethod, mURL, mBody);
					// A null header list is allowed and adds no headers.
					for (int i = 0; (mHeaders != null) && (i < mHeaders.size()); i++) {
						Log.d(mTAG, "AjaxRequest: header: " + mHeaders.get(i).first + ": " + mHeaders.get(i).second);
						request.addHeader(mHeaders.get(i).first, mHeaders.get(i).second);
					}
					HttpResponse response = httpClient.execute(request);
					Log.d(mTAG, "response: " + response.getStatusLine());
					// A reply without a body or without a Content-Type has no JSON to parse.
					if (response.getEntity() == null || response.getEntity().getContentType() == null) {
						mErrorMessage = "HttpJsonRequest ERROR: No JSON Response";
						return null;
					}
					Log.d(mTAG, "got content-type: " + response.getEntity().getContentType().getValue());
					// Lines are joined with a newline after each one, so a non-empty reply always
					// ends in a newline.
					BufferedReader rd = new BufferedReader( new InputStreamReader((response.getEntity().getContent()), "UTF-8"));
					String line = "";
					String result = "";
					while ((line = rd.readLine()) != null) {
					    result += (line + "\n");
					}
					rd.close();
					httpClient.getConnectionManager().shutdown();
					Log.d(mTAG, "AjaxRequest: got response: " + result );
					// Only a content type starting with application/json, such as
					// application/json; charset=UTF-8, is parsed, and other types fall through to
					// the no-JSON error.
					if (response.getEntity().getContentType().getValue().startsWith("application/json")) {
						if (!result.equals("400")) {
							return (JSONObject) new JSONTokener(result).nextValue();
						}
					}
					mErrorMessage = "HttpJsonRequest ERROR: No JSON Response";
					return null;
				} catch (ClientProtocolException e) {
					mErrorMessage = "HttpJsonRequest ERROR: Client Protocol Exception";
					Log.d(mTAG, "execute: ClientProtocolException: " + e);
				} catch (IOException e) {
					mErrorMessage = "HttpJsonRequest ERROR: IO Exception";
					Log.d(mTAG, "execute: IOException: " + e);
				} catch (JSONException e) {
					mErrorMessage = "HttpJsonRequest ERROR: JSON Exception";
					Log.d(mTAG, "execute: JSONException: " + e);
				} catch (URISyntaxException e) {
					mErrorMessage = "HttpJsonRequest ERROR: URI Syntax Exception";
					Log.d(mTAG, "execute: URISyntaxException: " + e);
				}
				// Reached only from the catch blocks, after each has set its own message.
				return null;
			}

			@Override
			protected void onPostExecute(JSONObject jsonResponse) {
				// Runs on the main thread, and a null result always means doInBackground set
				// mErrorMessage first.
				if (jsonResponse != null) {
					mResult.success(HttpJsonRequest.this, jsonResponse);
				} else {
					mResult.error(mErrorMessage);
				}
			}
		}.execute();
	}
}
