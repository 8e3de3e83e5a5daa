/*
 * Downloads a forums feed with a GET to the URL given as the first execute argument, then parses
 * the text with SbdFeedParser and an SbdFeedParserHandlerForums to fill listItems. A single
 * Response per task is shared by doInBackground, onPostExecute and setListener. When no listener
 * is attached at completion, onPostExecute logs a short preview instead, and a later setListener
 * call delivers the stored result because done is set.
 */
package com.prilaria.android.southbeachdiet.helpers;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class FetchForumsListTask extends AsyncTask<String, Void, FetchForumsListTask.Response> {
	
	public static class Response {
		public String rawResponse;
		public SbdFeedParserHandlerForums.Entry[] listItems;
		
		public boolean error;
		public boolean networkError;
	}
	
	public interface Listener {
		void setResponse(FetchForumsListTask.Response newResponse);
	}

	/**
	 * Created with the task, so each task instance uses its own client.
	 */
	private final HttpClient client = new DefaultHttpClient();
	private Listener listener;
	private FetchForumsListTask.Response response;
	private boolean done;
	private static final String LOGTAG = FetchForumsListTask.class.getSimpleName();
	
	public FetchForumsListTask(Listener listener) {
		this.listener = listener;
		this.response = new FetchForumsListTask.Response();
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
		if(this.done && this.listener != null) {
			this.listener.setResponse(this.response);
		}
	}
	
	@Override
	protected Response doInBackground(String... params) {
		try {
			// An empty params array throws ArrayIndexOutOfBoundsException here, which none of the
			// catches below handle.
			String link = params[0];
			Log.i(LOGTAG, "URL="+params[0]+" link="+link);
			HttpGet get = new HttpGet(link);
			get.setHeader("Content-Type", "application/x-www-form- urlencoded");

			ResponseHandler<String> handler = new BasicResponseHandler();
			// BasicResponseHandler returns the body as text and throws HttpResponseException, a
			// ClientProtocolException, for status 300 or above, so such replies are flagged as
			// network errors.
			this.response.rawResponse = client.execute(get, handler);
		    
			SbdFeedParserHandlerForums feedHandler = new SbdFeedParserHandlerForums();
		    SbdFeedParser parser = new SbdFeedParser(this.response.rawResponse, feedHandler);
		    parser.parse();
		    // Only reached after a successful fetch and parse; on failure listItems stays null.
		    this.response.listItems = feedHandler.getListItems();
		    
		} catch (ClientProtocolException cpe) {
			this.response.error = true;
			this.response.networkError = true;
		} catch (UnknownHostException | ConnectException e) {
			this.response.error = true;
			this.response.networkError = true;
		} catch (IOException e) {
			this.response.error = true;
		} 
		
		return this.response;
	}
	
	@Override
	protected void onPostExecute(Response result) {
		if(this.listener != null) {
			this.listener.setResponse(result);
		} else if (result != null) {
			// String.valueOf turns a null rawResponse into "null"; a 250-character body logs its
			// first 100 characters followed by "...".
			String raw = String.valueOf(result.rawResponse);
			Log.w(LOGTAG, "unable to set listener error="+result.error+" response="+raw.substring(0, Math.min(raw.length(), 100))+"...");
		}
		
		this.done = true;
	}
}
