/*
 * Initialises the application and its analytics, then starts the activity for the module whose
 * index is stored under the start-page key. If the newsletter-ignore flag is not set, it also
 * starts the signup screen, and then it finishes itself.
 */
package com.prilaria.android.southbeachdiet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.prilaria.android.southbeachdiet.helpers.SbdActivityHelper;
import com.prilaria.android.southbeachdiet.helpers.SbdSettings;

/**
 * Launcher: initialises settings and analytics, opens the start module and, until the user has
 * answered it, the newsletter prompt above it.
 */
public class SplashActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		SouthBeachDietApplication app = SouthBeachDietApplication.getInstance();
		app.initialize();
		app.initOmniture();

		SbdSettings settings = app.getSbdSettings();
		// With no stored start page the index defaults to 0, so the first module opens.
		String modulePname = settings.getModulePrefSetName(settings.getApplicationPrefSet().getInt(SbdSettings.START_PAGE_INDEX_KEY, 0));
		Intent intent = new Intent(this, SbdActivityHelper.getActivityClassForModule(modulePname));
		// The pref-set name is passed along so the started activity knows which module it shows.
		intent.putExtra(SbdActivityHelper.INTENT_EXTRA_MODULE_PREF_SET_NAME, modulePname);
		startActivity(intent);

		// Started after the module so that the signup screen sits on top of it.
		if (!settings.getApplicationPrefSet().getBoolean(SignupActivity.NEWSLETTER_SIGNUP_IGNORE, false)) {
			startActivity(new Intent(this, SignupActivity.class));
		}
		// Finishing removes the splash from the back stack, so Back never returns to it.
		finish();
	}
}
