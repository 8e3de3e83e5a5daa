/*
 * Sends one analytics event as an HTTP POST off the UI thread, with the query string carrying the
 * encoded device id and the event name taken from the first execute argument. doInBackground
 * builds and sends the request and calls parseResponse, which stores the reply text and status
 * code in the shared Response. onPostExecute then hands that same object to the listener and marks
 * the task done. setListener lets a caller attach after completion and still get the stored
 * result, and setBody must be called before execute for any form fields to be sent.
 */
package com.prilaria.android.southbeachdiet.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.prilaria.android.southbeachdiet.SouthBeachDietApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Reports an analytics event to AdMob, identifying the device
 * by the MD5 hash of its device id.
 */
public class AdMobAnalyticsTask extends AsyncTask<String, Void, AdMobAnalyticsTask.Response> {
	
	/**
	 * Filled in place by doInBackground: error is set for every caught exception, networkError
	 * also for unknown hosts and protocol errors, and loginSuccess is never assigned in this
	 * class, so it stays false.
	 */
	public static class Response {
		public String rawResponse;
		public boolean error;
		public boolean networkError;
		public boolean loginSuccess;
		public int responseStatusCode;
	}
	
	public interface Listener {
		void setResponse(AdMobAnalyticsTask.Response newResponse);
	}

	private Listener listener;
	/**
	 * One instance per task, shared by doInBackground, setListener and onPostExecute, so every
	 * listener receives the same object.
	 */
	private AdMobAnalyticsTask.Response response;
	/**
	 * Set only in onPostExecute, so a listener set before then waits for that call.
	 */
	private boolean done;
	private List<NameValuePair> body = null;
	private Context mContext = null;
	private static final String LOGTAG = AdMobAnalyticsTask.class.getSimpleName();
	
	/**
	 * The context is kept only for the telephony service lookup in doInBackground.
	 */
	public AdMobAnalyticsTask(Listener listener, Context context) {
		this.listener = listener;
		this.response = new AdMobAnalyticsTask.Response();
		mContext = context;
	}
	
	public void setBody(List<NameValuePair> postBody) {
		this.body = postBody;
	}
	
	/**
	 * If the task has already finished, the stored Response is delivered at once instead of
	 * waiting for onPostExecute.
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
		if(this.done && this.listener != null) {
			this.listener.setResponse(this.response);
		}
	}
	
	@Override
	protected Response doInBackground(String... params) {
		try {	
			TelephonyManager mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = mTelephonyMgr.getDeviceId();
		// With no execute argument the event parameter becomes an empty string instead of throwing
		// an index error.
		String link = String.format("https://a.admob.com/f0?isu=%s&md5=1&site_id=%s&event=%s", Md5.encode(deviceId), "YOUR_ADMOB_SITE_ID", params.length > 0 ? params[0] : "");
		Log.i(LOGTAG, "URL="+link);
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(link);

			// Set Headers
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");

			// Set Post data body values
			if (this.body != null)
				post.setEntity(new UrlEncodedFormEntity(body));

			// Execute HTTP Post Request
			HttpResponse response = client.execute(post);
			// The return value is ignored because parseResponse writes into this.response, which
			// is returned below.
			parseResponse(response);
			
		} catch (UnknownHostException e) {
			this.response.error = true;
			this.response.networkError = true;
		} catch (ClientProtocolException e) {
			this.response.error = true;
			this.response.networkError = true;
		} catch (IOException e) {
			this.response.error = true;
		} catch (IllegalStateException e) {
			this.response.error = true;
		} catch (Exception e) {
			this.response.error = true;
			e.printStackTrace();
		}	

		// Returned even after a failure; rawResponse stays null and responseStatusCode stays 0 if
		// no reply was read.
		return this.response;
	}

	
	protected Response parseResponse(HttpResponse response) throws IllegalStateException, IOException, Exception {
		this.response.rawResponse = convertStreamToString(response.getEntity()
				    .getContent());
		Log.v(SouthBeachDietApplication.LOGTAG, String.format("Response: %s", this.response.rawResponse));
	    
		this.response.responseStatusCode = response.getStatusLine().getStatusCode();
		
	    
		return this.response;
	}
	
	@Override
	protected void onPostExecute(Response result) {
		if(this.listener != null) {
			this.listener.setResponse(result);
		}
		
		this.done = true;
	}

	/**
	 * Reads with the platform default charset and appends "\n" after every line, so "a\r\nb"
	 * becomes "a\nb\n"; the stream is closed in finally even when reading throws.
	 */
	private static String convertStreamToString(InputStream is)
			throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} finally {
			is.close();
		}
		return sb.toString();
	}
}
