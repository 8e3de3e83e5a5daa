/*
 * Holds the process-wide singleton that activities reach through getInstance, owning the database,
 * the lazily built settings and the Omniture tracker. onCreate sets the singleton, opens the
 * database and fires an app-launch analytics task. initialize must run before getSbdSettings is
 * used, and it also finds the About module's preference set. initOmniture must come before
 * logPage, which sends page views on the tracker initOmniture created.
 */
package com.prilaria.android.southbeachdiet;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.prilaria.android.southbeachdiet.helpers.AdMobAnalyticsTask;
import com.prilaria.android.southbeachdiet.helpers.SbdDatabase;
import com.prilaria.android.southbeachdiet.helpers.SbdSettings;
import com.omniture.AppMeasurement;

import java.util.List;

public class SouthBeachDietApplication extends Application {

	public static final String OMNITURE_SERVER = "metrics.example";

	/**
	 * Logging on or off
	 */
	public static final boolean LOGGING = true;

	/**
	 * TAG
	 */
	public static final String LOGTAG = SouthBeachDietApplication.class
			.getSimpleName();

	/**
	 * Set once in onCreate; the null check there keeps a later onCreate from replacing it.
	 */
	private static SouthBeachDietApplication instance = null;
	private int horizontalScrollX;

	private SbdDatabase sbdDatabase;
	private SbdSettings sbdSettings;

	private String aboutModulePName;

	@Override
	public void onCreate() {
		super.onCreate();

		if (instance == null) {
			instance = this;

			sbdDatabase = new SbdDatabase(this);

			// fire off add mob analytics
			final AdMobAnalyticsTask adMobAnalyticsTask = new AdMobAnalyticsTask(
					null, this);

			adMobAnalyticsTask.execute(ADMOB_ANALYTICS_APP_LAUNCH);

		}

	}

	/**
	 * Can run more than once. Settings are built only when absent, while the scroll offset is
	 * reset to 0 and the About module is looked up again on every call.
	 */
	public void initialize() {
		// late initialization of settings

		if (sbdSettings == null) {
			initializeSettings();
		}

		horizontalScrollX = 0;

		List<String> modulePnames = getSbdSettings().getModulePrefSetNames();
		// Each module pref set is checked for a Type of "About", ignoring case. If several match,
		// the last in the list wins; if none match, the earlier value stays.
		for (String pname : modulePnames) {
			final SharedPreferences prefs = getSharedPreferences(pname,
					Context.MODE_PRIVATE);
			String type = prefs.getString("Type", "");
			if (type.equalsIgnoreCase("About")) {
				aboutModulePName = pname;
			}
		}

		getSharedPreferences("Application", Context.MODE_PRIVATE);

	}

	/**
	 * Settings are handled at application level
	 */
	private void initializeSettings() {

		// Only initialize calls this, after its own null check, so the assertion holds on that
		// path.
		assert sbdSettings == null;
		sbdSettings = new SbdSettings(this);
		sbdSettings.initialize();

	}

	public SbdDatabase getSbdDatabase() {
		return sbdDatabase;
	}

	/**
	 * Used by top level activities to access settings
	 */
	public SbdSettings getSbdSettings() {
		assert sbdSettings != null;
		return sbdSettings;
	}

	/**
	 * Clearing the settings makes the next initialize build them again.
	 */
	public void onTerminate() {
		sbdSettings = null;
		super.onTerminate();
	}

	public static SouthBeachDietApplication getInstance() {
		return instance;
	}

	public int getHorizontalScrollX() {
		return horizontalScrollX;
	}

	public void setHorizontalScrollX(int horizontalScrollX) {
		this.horizontalScrollX = horizontalScrollX;
	}

	private AppMeasurement appMeasInstance;

	/**
	 * admob
	 */

	public static final String ADMOB_ANALYTICS_ID = "YOUR_ADMOB_ANALYTICS_ID";

	public static final String ADMOB_ANALYTICS_APP_LAUNCH = "applaunch";

	/**
	 * Each call replaces the tracker, so values set on the old one are dropped. The account is
	 * read from the application pref set, with "" when missing.
	 */
	public void initOmniture() {

		appMeasInstance = new AppMeasurement(this);

		appMeasInstance.account = getSbdSettings().getApplicationPrefSet()
				.getString("omniture_account", "");

		Log.e(LOGTAG, getSbdSettings().getApplicationPrefSet().getString(
				"omniture_account", ""));
		appMeasInstance.debugTracking = SouthBeachDietApplication.LOGGING;
		appMeasInstance.trackingServer = SouthBeachDietApplication.OMNITURE_SERVER;

	}

	/**
	 * Uses the tracker from initOmniture; channel and page name stay set on it until the next
	 * call.
	 */
	public void logPage(String pageName, String channel) {
		appMeasInstance.channel = channel;
		appMeasInstance.pageName = pageName;
		appMeasInstance.track();

		Log.e(LOGTAG, "Omniture page log for page=" + pageName
				+ " and channel=" + channel);
	}

	public void setAboutModulePname(String pname) {
		aboutModulePName = pname;
	}

	public String getAboutModulePname() {
		return aboutModulePName;
	}

	public static int getResourceFromDrawableName(String fileName,
			Context context) {
		// Only the part before the first dot is looked up, so "logo.png" and "logo.large.png" both
		// resolve "logo". getIdentifier returns 0 when no drawable has that name.
		String splits[] = fileName.split("\\.");
		if (splits.length > 0) {
			fileName = splits[0];
		}

		int id = context.getResources().getIdentifier(fileName, "drawable",
				context.getPackageName());
		return id;
	}
}
