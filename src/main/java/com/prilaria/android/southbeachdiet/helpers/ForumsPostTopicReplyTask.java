/*
 * Sends a topic reply as a form POST in the background and reports the raw reply text and HTTP
 * status. Callers set the form fields with setBody, then execute with the target URL.
 * doInBackground builds the request and calls parseResponse to fill the shared Response, and
 * onPostExecute delivers it to the listener or logs a preview when there is none. setListener uses
 * the done flag to replay a finished result, and every exception is caught and turned into error
 * flags instead of being thrown.
 */
package com.prilaria.android.southbeachdiet.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.prilaria.android.southbeachdiet.SouthBeachDietApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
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
 * Posts a reply to a forum topic by sending the form body
 * to the given URL.
 */
public class ForumsPostTopicReplyTask extends AsyncTask<String, Void, ForumsPostTopicReplyTask.Response> {
	
	public static class Response {
		public String rawResponse;
		public boolean error;
		public boolean networkError;
		/**
		 * Never assigned here and always false; only responseStatusCode and rawResponse describe
		 * the server's answer.
		 */
		public boolean loginSuccess;
		public int responseStatusCode;
	}
	
	public interface Listener {
		void setResponse(ForumsPostTopicReplyTask.Response newResponse);
	}

	private Listener listener;
	private ForumsPostTopicReplyTask.Response response;
	private boolean done;
	/**
	 * Null means the POST goes out with no body at all.
	 */
	private List<NameValuePair> body = null;
	private static final String LOGTAG = ForumsPostTopicReplyTask.class.getSimpleName();
	
	public ForumsPostTopicReplyTask(Listener listener) {
		this.listener = listener;
		this.response = new ForumsPostTopicReplyTask.Response();
	}
	
	public void setBody(List<NameValuePair> postBody) {
		this.body = postBody;
	}
	
	/**
	 * After completion, the newly set listener is called immediately with the stored Response.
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
			// params[0] must be the reply URL; executing with no arguments throws an
			// ArrayIndexOutOfBoundsException, which the generic catch reports as an error.
			String link = params[0];
			Log.i(LOGTAG, "URL="+params[0]+" link="+link);

			// A fresh client for each request, sharing no state with other tasks.
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(link);

			// Set Headers
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");

			// Set Post data body values
			if (this.body != null)
				post.setEntity(new UrlEncodedFormEntity(body));

			// Execute HTTP Post Request
			HttpResponse response = client.execute(post);
			// A non-2xx status does not throw from execute; it is only recorded, so a 500 reply
			// leaves error false and responseStatusCode 500.
			parseResponse(response);
			
		} catch (ClientProtocolException e) {
			this.response.error = true;
			this.response.networkError = true;
		} catch (UnknownHostException | ConnectException e) {
			this.response.error = true;
			this.response.networkError = true;
		} catch (IOException e) {
			this.response.error = true;
		} catch (IllegalStateException e) {
			this.response.error = true;
		} catch (Exception e) {
			// Other exceptions are printed and reported as an error.
			this.response.error = true;
			e.printStackTrace();
		}	

		// The same Response object is returned whether or not the request succeeded.
		return this.response;
	}

	
	protected Response parseResponse(HttpResponse response) throws IllegalStateException, IOException, Exception {
		this.response.rawResponse = convertStreamToString(response.getEntity()
				    .getContent());
		// Writes the entire reply body to the verbose log.
		Log.v(SouthBeachDietApplication.LOGTAG, String.format("Json Response: %s", this.response.rawResponse));
	    
		this.response.responseStatusCode = response.getStatusLine().getStatusCode();
		return this.response;
	}
	
	@Override
	protected void onPostExecute(Response result) {
		if(this.listener != null) {
			this.listener.setResponse(result);
		} else if (result != null) {
			String raw = String.valueOf(result.rawResponse);
			// Logs the error flag and at most 100 characters of the body, or "null" if none was
			// read.
			Log.w(LOGTAG, "unable to set listener error="+result.error+" response="+raw.substring(0, Math.min(raw.length(), 100))+"...");
		}
		
		// Marks completion so a later setListener can replay this result.
		this.done = true;
	}

	/**
	 * Reads the stream line by line with the default charset, adding "\n" after each line, for
	 * example "x\r\ny" becomes "x\ny\n"; the stream is closed in finally.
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
