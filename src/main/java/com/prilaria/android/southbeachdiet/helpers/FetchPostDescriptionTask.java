/*
 * Fetches the feed for a single post with a GET to the URL passed first to execute, and parses the
 * body with SbdFeedParser driven by an SbdFeedParserHandlerPostDescription, whose entries become
 * listItems. The task keeps one Response that doInBackground fills, onPostExecute delivers to the
 * listener or logs when there is none, and setListener replays after completion. Exceptions from
 * the fetch are folded into the error flags rather than thrown.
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

public class FetchPostDescriptionTask extends AsyncTask<String, Void, FetchPostDescriptionTask.Response> {
	
	public static class Response {
		public String rawResponse;
		public SbdFeedParserHandlerPostDescription.Entry[] listItems;
		
		public boolean error;
		public boolean networkError;
	}
	
	public interface Listener {
		void setResponse(FetchPostDescriptionTask.Response newResponse);
	}

	/**
	 * One client per task instance, built at construction.
	 */
	private final HttpClient client = new DefaultHttpClient();
	private Listener listener;
	private FetchPostDescriptionTask.Response response;
	private boolean done;
	private static final String LOGTAG = FetchPostDescriptionTask.class.getSimpleName();
	
	public FetchPostDescriptionTask(Listener listener) {
		this.listener = listener;
		this.response = new FetchPostDescriptionTask.Response();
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
			// The URL is required; execute with no arguments fails here with an unhandled index
			// exception.
			String link = params[0];
			Log.i(LOGTAG, "URL="+params[0]+" link="+link);
			HttpGet get = new HttpGet(link);
			get.setHeader("Content-Type", "application/x-www-form- urlencoded");

			ResponseHandler<String> handler = new BasicResponseHandler();
			// Status codes of 300 or above make BasicResponseHandler throw a
			// ClientProtocolException subtype, which sets both error flags.
			this.response.rawResponse = client.execute(get, handler);
		    
			SbdFeedParserHandlerPostDescription feedHandler = new SbdFeedParserHandlerPostDescription();
		    SbdFeedParser parser = new SbdFeedParser(this.response.rawResponse, feedHandler);
		    parser.parse();
		    // Left null whenever the fetch failed, so listeners should check error before reading
		    // it.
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
			// A null body logs as "null"; longer bodies are cut to 100 characters before the "..."
			// suffix.
			String raw = String.valueOf(result.rawResponse);
			Log.w(LOGTAG, "unable to set listener error="+result.error+" response="+raw.substring(0, Math.min(raw.length(), 100))+"...");
		}
		
		// Lets a listener set later through setListener receive this result immediately.
		this.done = true;
	}
}
