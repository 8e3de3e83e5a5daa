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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class NewsletterSignupTask extends AsyncTask <String, Void, NewsletterSignupTask.Response> {
  static private final String LOGTAG = NewsletterSignupTask.class.getSimpleName();
  private Listener listener;
  private boolean done;
  public static class Response {
    public boolean error;
    public boolean networkError;
    public boolean loginSuccess;
    public int responseStatusCode;
    public String rawResponse;
  }

  public interface Listener {
    void setResponse(Response resp);
  }
  private List<NameValuePair> body = null;
  /**
   * One Response is shared by every step, so error flags set in a catch survive to onPostExecute
   * and to listeners attached later.
   */
  private Response response; // we must report something even on errors, so we return the response on fatal errors

  public NewsletterSignupTask(Listener listener) {
    this.listener = listener;
    response = new Response();
  }

  public void setBody(List<NameValuePair> body) {
    this.body = body;
  }

  // if the task already finished, the new listener gets the response right away
  public void setListener(Listener listener) {
    this.listener = listener;    
    // done becomes true only in onPostExecute, so a listener swapped in while the request is
    // running waits for the normal callback instead.
    if (done && this.listener != null) {
      this.listener.setResponse(response);
    }
  }
  
  @Override
  protected Response doInBackground(String... params) {
    try {
      String link = params[0];
      Log.i(LOGTAG, "URL=" + params[0] + " link=" + link);

      HttpClient client = new DefaultHttpClient();
      HttpUriRequest request;
      // A body set before execute() makes the request a form-encoded POST. Without one it is a
      // plain GET to the same URL.
      if (body != null) {
        request = new HttpPost(link);
        request.setHeader("Content-Type", "application/x-www-form-urlencoded");
        ((HttpPost)request).setEntity(new UrlEncodedFormEntity(body));
      } else {
        request = new HttpGet(link);
      }
      HttpResponse httpResponse = client.execute(request);
      parseResponse(httpResponse);

    } catch (UnknownHostException | ConnectException e) {  // raised when network or server not available
      response.error = true;
      response.networkError = true;
    } catch (ClientProtocolException e) {
      response.error = true;
      response.networkError = true;
    } catch (IOException e) {
      response.error = true;
    } catch (IllegalStateException e) {
      response.error = true;
    } catch (Exception e) {
      response.error = true;
      e.printStackTrace();
    }
    return response;
  }

  protected Response parseResponse(HttpResponse httpResponse) throws IllegalStateException, IOException, Exception {
    response.rawResponse = convertStreamToString(httpResponse.getEntity().getContent());
    Log.v(SouthBeachDietApplication.LOGTAG, String.format("Json Response: %s", response.rawResponse));
    // The status code is read after the body, so if reading the body throws, responseStatusCode
    // stays 0.
    response.responseStatusCode = httpResponse.getStatusLine().getStatusCode();
    return response;
  }
  /**
   * Hands the response to the listener, or logs it when no listener is set.
   */
  @Override
  protected void onPostExecute(Response resp) {
    if (listener != null) {
      listener.setResponse(resp);
    } else if (resp != null) {
      // String.valueOf turns a null rawResponse into "null", so substring is always safe. Logs at
      // most the first 100 characters.
      String raw = String.valueOf(resp.rawResponse);
      Log.w(LOGTAG, "unable to set listener error=" + resp.error + " response=" + raw.substring(0, Math.min(100, raw.length())) + "...");
    }
    this.done = true;
  }

  /**
   * To convert the InputStream to String we use the
   * BufferedReader.readLine()
   * method. We iterate until the BufferedReader return null which means
   * there's no more data to read. Each line will appended to a StringBuilder
   * and returned as String.
   */
  private static String convertStreamToString(InputStream is) throws Exception {
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();
    String line = null;
    try {
      while ((line = reader.readLine()) != null) {
        // readLine strips line endings, so each line gets "\n", including a trailing newline after
        // the last line.
        sb.append(line + "\n");
      }
    } finally {
      is.close();
    }
    return sb.toString();
  }
}
