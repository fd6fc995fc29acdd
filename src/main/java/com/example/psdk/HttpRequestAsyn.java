/*
 * Fetches a feed array over an HTTP POST on a background thread and caches it in TFPreferences
 * under "data", with a rotating index under "count". doInBackground either fetches fresh data,
 * when a day has passed since "lastTimeStamp" or no cache exists, or re-reads the cached array and
 * advances the index. onPostExecute runs on the main thread, stores a fresh result, and passes the
 * array to the listener. request builds the JSON body, and createConnectivity, executeReq and
 * executeHttpRequest send it and read the reply. The listener must be set before execute, because
 * onPostExecute calls it without a check.
 */
package com.example.psdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestAsyn extends AsyncTask<Void, Void, JSONArray>{

	private Context context;
	static final String BASE_URL_FUNIFY = "http://203.0.113.10:8080/funify/funcloud/auth/homeFeeds";
	private SetOnDataListner setOnDataListner;

	public HttpRequestAsyn(Context context) 
	{
		this.context = context;
	}

	public SetOnDataListner getSetOnDataListner() {
		return setOnDataListner;
	}

	public void setSetOnDataListner(SetOnDataListner setOnDataListner) {
		this.setOnDataListner = setOnDataListner;
	}

	public interface SetOnDataListner
	{
		public void getThedata(JSONArray jsonArray);
	}

	@Override
	protected JSONArray doInBackground(Void... params) {

		JSONArray jsonArray = null;

		// isTimeComplete is called first on every run and saves the new timestamp whenever it
		// returns true, so the one-day window restarts at this fetch even if the fetch then fails.
		if (isTimeComplete() || TFPreferences.getString(context, "data") == null) {

			// Clearing "data" is how onPostExecute knows this run fetched fresh data. Resetting
			// "count" to 0 makes the first item of the new array the one shown.
			TFPreferences.putString(context, "data", null);
			TFPreferences.putInt(context, "count", 0);

			try {
				// request() gives null when the request fails, e.g. the server can't be reached.
				String response = request();
				if (response != null) {
					// Only the "feedReturn" array is kept. If that key is missing the result is
					// null, so nothing gets cached.
					jsonArray =  new JSONObject(response).optJSONArray("feedReturn");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			String data = TFPreferences.getString(context, "data");

			try {
				jsonArray = new JSONArray(data);
				int count = TFPreferences.getInt(context, "count");

				// Cycle through the cached items, wrapping at the last one
				if (count >= jsonArray.length() - 1) {
					count = 0;
				} else {
					count++;
				}

				// With three cached items, "count" runs 1, 2, 0, 1 across runs. An empty array has
				// a last index of -1, so "count" resets to 0. The new value is saved here, before
				// PromotionDialog.getThedata reads it.
				TFPreferences.putInt(context, "count", count);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return jsonArray;		
	}

	@Override
	protected void onPostExecute(JSONArray jsonArray) {

		super.onPostExecute(jsonArray);
		// Only a fresh fetch leaves "data" null. A cached run never rewrites the cache, and a failed
		// fetch (null array) leaves it null, so the next run fetches again.
		if (null == TFPreferences.getString(context, "data") && jsonArray != null) {
			TFPreferences.putString(context, "data", jsonArray.toString());
		}
		getSetOnDataListner().getThedata(jsonArray);
	}

	public String request()
	{
		JSONObject requestJson = null;
		String responsedata=null;
		try
		{
			// The system property "funify.url" overrides BASE_URL_FUNIFY when it is set.
			String myURL = System.getProperty("funify.url", BASE_URL_FUNIFY);

			requestJson = new JSONObject();

			String regid="YOUR_DEVICE_REGISTRATION_ID";
			requestJson.put("userId",regid);
			// "start" and "limit" are sent as JSON strings, not numbers.
			requestJson.put("start","0");
			requestJson.put("limit","10");

			HttpPost httppost = createConnectivity(myURL);
			responsedata = executeReq(requestJson.toString(), httppost);
		}
		catch(Exception e){
			e.printStackTrace();
			// Any failure while building or sending the request returns null, which doInBackground
			// treats as "no array".
			responsedata= null;
		}
		return responsedata;
	}

	HttpPost createConnectivity(String myURL)
	{
		HttpPost httppost = new HttpPost(myURL);
		httppost.setHeader("Content-Type", "application/json");
		httppost.setHeader("Accept", "application/json");
		httppost.setHeader("X-Stream", "true");
		return httppost;
	}

	/**
	 * Every exception is printed to standard output and turned into a null result, so callers only
	 * need to handle null.
	 */
	private String executeReq(String request, HttpPost httppost) {
		try{
			return executeHttpRequest(request, httppost);
		} catch(UnsupportedEncodingException e){
			System.out.println("error while encoding api url : "+ e );
		} catch(IOException e){
			System.out.println("ioException occured while sending http request : "+ e);
		} catch(Exception e){
			System.out.println("exception occured while sending http request : "+ e );
		}
		return null;
	}

	private String executeHttpRequest(String request, HttpPost httpPost)
			throws UnsupportedEncodingException, IOException {
		String line = null;
		StringBuffer result = new StringBuffer();
		httpPost.setEntity(new StringEntity(request));
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = httpclient.execute(httpPost);

		// readLine drops line breaks, so the lines of a multi-line body are joined without
		// separators. JSON still parses correctly after that.
		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

		while ((line = reader.readLine()) != null) {
			result.append(line);
		}
		return result.toString(); 
	}

	/**
	 * Returns true only when more than DAY_IN_MILLIS (86,400,000 ms) has passed since the stored
	 * time, and only then saves the current time. For example, a last value of 1,000,000 and a
	 * current time of 87,400,001 gives true, because 87,400,000 is less than 87,400,001.
	 */
	private boolean isTimeComplete() {
		Long timeStamp = new Date().getTime();
		boolean toReturn = false;
		Long lastTimeStamp = TFPreferences.getLong(context, "lastTimeStamp");

		if (lastTimeStamp + DateUtils.DAY_IN_MILLIS < timeStamp) {
			TFPreferences.putLong(context, "lastTimeStamp",	 timeStamp);
			toReturn = true;
		}

		return toReturn;
	}
}
