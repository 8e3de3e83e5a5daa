/*
 * Shows the confirmation text after a successful newsletter signup, styled with the same
 * instruction font keys as the signup screen, and logs the page to Omniture. The texts come from
 * the About module's preference set under the newsletter setting name, as in SignupActivity. Its
 * only button closes the screen.
 */
package com.prilaria.android.southbeachdiet;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prilaria.android.southbeachdiet.helpers.SbdActivityHelper;
import com.prilaria.android.southbeachdiet.templates.ModuleActivity;

public class ThankYouActivity extends ModuleActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.setModulePrefSetName(SouthBeachDietApplication.getInstance()
				.getAboutModulePname());
		super.onCreate(savedInstanceState, R.layout.thank_you,
				"newsletter_setting_name");

		// Unlike SignupActivity, this screen does not call initOmniture, so it relies on the
		// tracker that already exists.
		SouthBeachDietApplication.getInstance().logPage(
				getSbdSettings().getString(getActivityPrefSet(), "omniture",
						""),
				getSbdSettings().getString(getActivityPrefSet(), "channel", ""));

		TextView enterEmailLabel = (TextView) findViewById(R.id.enter_email_label);
		SbdActivityHelper.setTextViewStyledText(this, enterEmailLabel,
				getSbdSettings().getString(getActivityPrefSet(),
						"confirmation_text", ""), "instructions_font",
				"instructions_font_color", "instructions_font_size");
		
		Button getStartedButton = (Button) findViewById(R.id.get_started_button);
		getStartedButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public boolean handleBackButton() {

		return false;
	}

	@Override
	public boolean showAds() {
		return false;
	}

}
