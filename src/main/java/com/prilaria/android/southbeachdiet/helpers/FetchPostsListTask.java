/*
 * Loads a list of forum posts with a GET to the URL in the first execute argument and parses it
 * with SbdFeedParser using an SbdFeedParserHandlerPosts. Besides listItems, the handler's folder
 * ids, names and display names are copied into the Response as strings. doInBackground fills the
 * single shared Response, onPostExecute passes it to the listener or logs a preview, and
 * setListener replays it once done is set. Unlike the other fetch tasks, any exception in the try
 * block is caught and reported through error.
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

public class FetchPostsListTask extends AsyncTask<String, Void, FetchPostsListTask.Response> {
	
	public static class Response {
		public String rawResponse;
		public SbdFeedParserHandlerPosts.Entry[] listItems;
		/**
		 * These three fields are filled from the parse handler only after a successful fetch and
		 * parse; on failure they stay null.
		 */
		public String folderdisplaynames;
		public String folderids;
		public String foldernames;
		
		public boolean error;
		public boolean networkError;
	}
	
	public interface Listener {
		void setResponse(FetchPostsListTask.Response newResponse);
	}

	/**
	 * Each task instance owns its own client.
	 */
	private final HttpClient client = new DefaultHttpClient();
	private Listener listener;
	private FetchPostsListTask.Response response;
	private boolean done;
	private static final String LOGTAG = FetchPostsListTask.class.getSimpleName();
	
	public FetchPostsListTask(Listener listener) {
		this.listener = listener;
		this.response = new FetchPostsListTask.Response();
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
			// No execute argument leads to an index exception, which the final catch turns into
			// error = true.
			String link = params[0];
			Log.i(LOGTAG, "URL="+params[0]+" link="+link);
			HttpGet get = new HttpGet(link);
			get.setHeader("Content-Type", "application/x-www-form- urlencoded");

			ResponseHandler<String> handler = new BasicResponseHandler();
			// A status of 300 or above makes BasicResponseHandler throw, which is reported as a
			// network error.
			this.response.rawResponse = client.execute(get, handler);
		    
			SbdFeedParserHandlerPosts feedHandler = new SbdFeedParserHandlerPosts();
		    SbdFeedParser parser = new SbdFeedParser(this.response.rawResponse, feedHandler);
		    parser.parse();
		    this.response.listItems = feedHandler.getListItems();
		    this.response.folderids = feedHandler.getFolderIds();
		    this.response.foldernames = feedHandler.getFolderNames();
		    this.response.folderdisplaynames = feedHandler.getFolderDisplayNames();
		    
		} catch (ClientProtocolException cpe) {
			this.response.error = true;
			this.response.networkError = true;
		} catch (UnknownHostException | ConnectException e) {
			this.response.error = true;
			this.response.networkError = true;
		} catch (IOException e) {
			this.response.error = true;
		} catch (Exception e) {
			this.response.error = true;
		}
		
		return this.response;
	}
	
	@Override
	protected void onPostExecute(Response result) {
		if(this.listener != null) {
			this.listener.setResponse(result);
		} else if (result != null) {
			// Shows at most the first 100 characters, with "null" when no body was read.
			String raw = String.valueOf(result.rawResponse);
			Log.w(LOGTAG, "unable to set listener error="+result.error+" response="+raw.substring(0, Math.min(raw.length(), 100))+"...");
		}
		
		// Set after delivery so setListener can replay the result to a listener attached later.
		this.done = true;
	}
}
