/*
 * Collects an email address and, when the signup box is checked, submits it to a newsletter link
 * through NewsletterSignupTask, which reports back through setResponse. The click handler checks
 * the address, shows the progress dialog and starts the task. setResponse then dismisses that
 * dialog and either records the ignore flag and moves on to ThankYouActivity, or shows one of the
 * error dialogs. Leaving the box unchecked records the same flag and closes the screen without any
 * request. The page is logged to Omniture on creation, so initOmniture runs before logPage.
 */
package com.prilaria.android.southbeachdiet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.prilaria.android.southbeachdiet.helpers.NewsletterSignupTask;
import com.prilaria.android.southbeachdiet.helpers.SbdActivityHelper;
import com.prilaria.android.southbeachdiet.templates.ModuleActivity;

public class SignupActivity extends ModuleActivity implements
		NewsletterSignupTask.Listener {

	CheckBox signupFreeCheckBox;

	/**
	 * Dialog ids handled by onCreateDialog; any other id falls through to the base class.
	 */
	private static final int DIALOG_SIGNING_UP = 0;
	private static final int DIALOG_NETWORK_ERROR = 1;
	private static final int DIALOG_ERROR = 2;
	private static final int DIALOG_BAD_EMAIL = 3;

	/**
	 * Key of the application-level boolean that markEmailSignupIgnore sets to true, after either a
	 * successful signup or an unchecked box.
	 */
	public static final String NEWSLETTER_SIGNUP_IGNORE = "NEWSLETTER_SIGNUP_IGNORE";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.setModulePrefSetName(SouthBeachDietApplication.getInstance()
				.getAboutModulePname());
		super.onCreate(savedInstanceState, R.layout.signup,
				"newsletter_setting_name");

		SouthBeachDietApplication.getInstance().initOmniture();
		SouthBeachDietApplication.getInstance().logPage(
				getSbdSettings().getString(getActivityPrefSet(), "omniture",
						""),
				getSbdSettings().getString(getActivityPrefSet(), "channel", ""));

		final EditText emailEditText = (EditText) findViewById(R.id.enter_email);
		SbdActivityHelper.setTextViewStyledText(this, emailEditText, "",
				"input_font", "input_font_color", "input_font_size");

		TextView enterEmailLabel = (TextView) findViewById(R.id.enter_email_label);
		SbdActivityHelper.setTextViewStyledText(this, enterEmailLabel,
				getSbdSettings().getString(getActivityPrefSet(),
						"instructions_text", ""), "instructions_font",
				"instructions_font_color", "instructions_font_size");

		signupFreeCheckBox = (CheckBox) findViewById(R.id.signup_free_southdiet);

		signupFreeCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
					}
				});

		Button signUpButton = (Button) findViewById(R.id.signup_button);

		signUpButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (signupFreeCheckBox.isChecked()) {
					String email = emailEditText.getText().toString();

					// naive email address checking

					boolean validEmail = true;

					int atPos = email.indexOf("@");

					int dotPos = 0;

					if (atPos >= 0) {
						dotPos = email.indexOf(".", atPos);
						if (dotPos < 0) {
							validEmail = false;
						}
					} else {
						validEmail = false;
					}

					if (!validEmail) {
						showDialog(SignupActivity.DIALOG_BAD_EMAIL);
					} else {
						// The newsletter_submit_link setting, with "" when missing, is passed
						// through the filter with the trimmed address as its one argument, and the
						// filtered result becomes the request URL.
						final AboutActivity.IosStringFormatFilter nlUrlfilter = new AboutActivity.IosStringFormatFilter(
								SignupActivity.getSbdSettings().getString(
										getActivityPrefSet(),
										"newsletter_submit_link", ""),
								new String[] { emailEditText.getText()
										.toString().trim() });

						final StringBuffer modifiedUrl = nlUrlfilter.filter();
						String newsletterUrl = modifiedUrl.toString();

						NewsletterSignupTask signupTask = new NewsletterSignupTask(
								SignupActivity.this);
						// The progress dialog opens before the task starts and is not cancelable,
						// so it stays up until setResponse removes it.
						showDialog(DIALOG_SIGNING_UP);
						signupTask.execute( newsletterUrl);
					}

				} else {
					// Declining still sets the ignore flag, the same one a successful signup sets.
					markEmailSignupIgnore();
					finish();

				}

			}
		});

	}

	private void markEmailSignupIgnore() {
		SharedPreferences prefs = getSbdSettings().getApplicationPrefSet();
		// commit writes synchronously, so the flag is stored before the caller goes on to finish
		// the screen.
		prefs.edit().putBoolean(SignupActivity.NEWSLETTER_SIGNUP_IGNORE, true)
				.commit();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		switch (id) {
		// The platform caches a dialog after its first showDialog. setResponse calls removeDialog,
		// so the progress dialog is built again for each attempt.
		case DIALOG_SIGNING_UP:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Sending...");
			d = progressDialog;
			break;
		case DIALOG_NETWORK_ERROR:
			d = new AlertDialog.Builder(this)
					.setMessage(
							"Network Status - This feature requires a wifi or wireless connection to the internet.")
					.setPositiveButton("OK", null).create();
			break;

		case DIALOG_ERROR:
			d = new AlertDialog.Builder(this).setMessage(
					"Signup unsuccessful. Check your data and try again.")
					.setPositiveButton("OK", null).create();
			break;
		case DIALOG_BAD_EMAIL:
			d = new AlertDialog.Builder(this).setMessage(
					"Please enter a valid email address.").setPositiveButton(
					"OK", null).create();
			break;

		default:
			d = super.onCreateDialog(id);
		}
		return d;
	}

	@Override
	public boolean handleBackButton() {
		return false;
	}

	@Override
	public boolean showAds() {
		return false;
	}

	/**
	 * Called by NewsletterSignupTask with its outcome; a null response is treated like a network
	 * failure.
	 */
	public void setResponse(NewsletterSignupTask.Response response) {

		removeDialog(DIALOG_SIGNING_UP);

		// Success needs all three: a non-null response, no error flag, and ">0</string>" somewhere
		// in the raw body. An error-free response without that text gets the generic error dialog
		// instead.
		if (response != null && !response.error
				&& response.rawResponse.contains(">0</string>")) {
			// success, set flag in settings, bring to success activity
			markEmailSignupIgnore();
			Intent intent = new Intent(SignupActivity.this,
					ThankYouActivity.class);
			startActivity(intent);
			finish();

		} else if (response == null || response.networkError) {
			showDialog(DIALOG_NETWORK_ERROR);
		} else {
			showDialog(DIALOG_ERROR);
		}
	}
}
