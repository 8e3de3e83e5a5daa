/*
 * Fetches ad data as a Thrift binary response and hands the decoded downloads to an
 * AdDownloadProcessor. retrieveAds starts a new thread running a RetrieveTask built with this
 * source. The static fetch and load helpers take the instance and read its shared source string
 * and context. A fetch builds a query string from app, display, device and location data, issues
 * an HTTP GET under a partial wake lock, and passes the bytes to parseResponse. Problems are
 * reported through AdManager.sendMessage instead of being thrown.
 */
package com.prisadex.advertising;

import android.content.Context;
import android.os.PowerManager;
import android.util.DisplayMetrics;

import com.prisadex.analytics.BinaryResponseHandler;
import com.prisadex.thrift.MMAdDownload;
import com.prisadex.thrift.MMSlotZeroResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;

public class ThriftSource implements AdDataSource {

	Context context;
	/**
	 * Serves as the URL prefix in fetchAdsFromServer and getSource, and as a file path in
	 * loadAdsFromFile; setSource replaces it.
	 */
	String source = "http://ad-server.example/ad";
	
	/**
	 * Replaced on each server fetch and released once the request finishes.
	 */
	PowerManager.WakeLock wakeLock;

	/**
	 * Created once, so every retrieveAds call starts a fresh thread that runs this same Runnable
	 * instance.
	 */
	private Runnable retrieveTask = new RetrieveTask(this);

	public ThriftSource(Context context) {
		this.context = context;
	}

	@Override
	public void retrieveAds() {
		new Thread(retrieveTask).start();
	}

	/**
	 * Returns null if the UTF-8 encoding call throws, because params is only assigned inside the
	 * try.
	 */
	static String buildRequestParams() {
		String params = null;
		AdManager manager = AdManager.getInstance();
		String app = manager.mService.getApplicationId();
		String appv = manager.mService.getApplicationVersion();
		// protocol number
		String p = "2";
		// SDK build
		String build = "2.2.1";
		// Ad resolution and size
		DisplayMetrics metrics = new DisplayMetrics();
		DeviceUtils.getDisplay().getMetrics(metrics);
		// A 480 by 800 display gives "480x800", and that one value is sent as both AR and SR.
		String ar = metrics.widthPixels + "x" + metrics.heightPixels;
		String sr = ar;

		// Device id
		String udid = DeviceUtils.encodeDeviceId(DeviceUtils.getDeviceId());
		
		// Index 0 is sent as lat and index 1 as lon; %f under Locale.US writes six decimals with a
		// dot, so 12.5 becomes "12.500000".
		double[] location = DeviceUtils.getLocation();

		try {
			params = String.format(Locale.US, "?appID=%s&appv=%s&p=%s&build=%s&AR=%s&SR=%s&udid=%s"
							+ "&lat=%f&lon=%f&d=%s&v=%s", app, appv, p, build,
							ar, sr, udid, location[0], location[1],
							URLEncoder.encode(DeviceInfo.ANDROID_DEVICE, "utf-8"),
							URLEncoder.encode(DeviceInfo.ANDROID_VERSION, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			SdkLogger.error("UTF-8 is not a supported encoding on this device: " + e.toString());
		}
		return params;
	}
	
	public String getSource() {
		return source + buildRequestParams();
	}
	
    /**
     * On a Thrift decode failure it reports the error and returns before any processing; a
     * response with no downloads still passes an empty list to the processor.
     */
    static void parseResponse(byte[] response) {
    	AdManager manager = AdManager.getInstance();

		TDeserializer deserializer = new TDeserializer(new TBinaryProtocol.Factory());
		MMSlotZeroResponse slotZeroResponse = new MMSlotZeroResponse();
		try {
			deserializer.deserialize(slotZeroResponse, response);
		} catch (TException e) {
			manager.sendMessage(2,
					"Could not process thrift: " + e.toString());
			return;
		}

		SdkLogger.debug("Advertisements in response: " + slotZeroResponse.getAdDownloadsSize());

		Iterator<MMAdDownload> thriftDownloads = slotZeroResponse.getAdDownloadsIterator();
		List<AdDownloadItem> adDownloads = new ArrayList<AdDownloadItem>();
		while(thriftDownloads.hasNext()) {
			adDownloads.add(AdDownloadItem.fromThrift(thriftDownloads.next()));
		}
		AdDownloadProcessor processor = new AdDownloadProcessor();
		processor.process(adDownloads);

	}

	// Requests ads from the server, holding a partial wake lock while the request runs
	static void fetchAdsFromServer(ThriftSource thriftSource) {
		AdManager manager = AdManager.getInstance();
		if (!DeviceUtils.isNetworkAvailable()) {
			SdkLogger.debug("No network connection. Cannot complete ad server request...");
			manager.sendMessage(1, null);
		} else {
			String url = thriftSource.source.concat(buildRequestParams());
			SdkLogger.debug("Ad Server URL: " + url);
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			BinaryResponseHandler handler = new BinaryResponseHandler();
			// A new wake lock is created on every fetch and overwrites the field.
			thriftSource.wakeLock = ((PowerManager) thriftSource.context.getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AdSdkWakeLock");
			// Acquire throws SecurityException when the app lacks the wake lock permission; the
			// request then runs without the lock.
			try {
				thriftSource.wakeLock.acquire();
			} catch (SecurityException e) {
				SdkLogger.warn("Unable to acquire the partial wake lock..." + e.toString());
			}
			byte[] response;
			try {
				response = client.execute(get, handler);
			} catch (ClientProtocolException e) {
				SdkLogger.warn("Error processing ad server response: " + e.toString());
				response = null;
			} catch (IOException e) {
				SdkLogger.warn("Error processing ad server response: " + e.toString());
				response = null;
			}
			// Both exceptions are caught above, so the connection shutdown and the lock release
			// run whether the request succeeded or failed.
			client.getConnectionManager().shutdown();
			if (thriftSource.wakeLock != null && thriftSource.wakeLock.isHeld()) {
				thriftSource.wakeLock.release();
			}
			// A null response or one of zero or one byte counts as empty and is reported instead
			// of parsed.
			if (response != null && response.length > 1) {
				parseResponse(response);
			} else {
				SdkLogger.error("Empty response returned from the ad server");
				manager.sendMessage(3, null);
			}
		}
	}

	// Reads the ad response from a local file named by the source
	static void loadAdsFromFile(ThriftSource thriftSource) {
		AdManager manager = AdManager.getInstance();
		File file = new File(thriftSource.source);
		if (file.exists()) {
			try {
				FileInputStream stream = new FileInputStream(file);
				// The buffer is sized to the file length and filled with a single read call.
				byte[] response = new byte[(int) file.length()];
				stream.read(response);
				stream.close();
				parseResponse(response);
			} catch (IOException e) {
				manager.sendMessage(2, "Error reading source: " + e.toString());
			}
		} else {
			manager.sendMessage(2, "DataSource does not exist: " + thriftSource.source);
		}
	}

	/**
	 * Both pause and resume are empty, so calling them has no effect on downloads.
	 */
	public void pauseDownloads() {
		// not implemented
	}

	public void resumeDownloads() {
		// not implemented
	}

	@Override
	public void setSource(String src) {
		source = src;
	}
	
}
