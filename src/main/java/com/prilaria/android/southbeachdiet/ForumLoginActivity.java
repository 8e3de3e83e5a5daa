/*
 * Forum login screen built inside the generic module layout, with labels styled from settings and
 * the email field prefilled from the remembered username. The login button posts email, password
 * and product id form pairs to the configured authentication link (the test link when is_testing
 * is set) through ForumsLoginTask, behind a non-cancellable progress dialog, and the task reports
 * back through setResponse. A 200 reply whose trimmed body is not "0" counts as success: the login
 * is stored according to remember-me, settings are marked logged in, and RESULT_OK is returned.
 * Every failure clears the stored login and picks an error dialog from the response.
 */
package com.prilaria.android.southbeachdiet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.prilaria.android.southbeachdiet.helpers.ForumsLoginTask;
import com.prilaria.android.southbeachdiet.helpers.SbdActivityHelper;
import com.prilaria.android.southbeachdiet.helpers.SbdSettings;
import com.prilaria.android.southbeachdiet.templates.ModuleActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ForumLoginActivity extends ModuleActivity implements ForumsLoginTask.Listener {

	/**
	 * Ids passed to showDialog and handled in onCreateDialog; each must be unique, because the
	 * activity caches created dialogs by id.
	 */
	private static final int DIALOG_LOGIN_ERROR       = 0;
	private static final int DIALOG_INVALID_DATA      = 1;
	private static final int DIALOG_MAX_LOGIN_ATTEMPTS = 2;
	private static final int DIALOG_LOGGING_IN        = 3;
	private static final int DIALOG_POPUP_MESSAGE     = 4;
	private static final int DIALOG_NETWORK_ERROR     = 5;
	/**
	 * A caller may put a message under this key, and it is shown in a popup as soon as the screen
	 * opens.
	 */
	public static final String EXTRA_LOGIN_MESSAGE = "LoginMessage";
	
	private EditText mEmail;
	private EditText mPassword;
	private CheckBox mRememberMe;
	private Button mLoginButton;
	private String mPopupMessage;
	/**
	 * The remembered login is kept in the application-wide preference set, not the activity's, so
	 * other screens can read it.
	 */
	private SharedPreferences applicationPrefSet;
	private SharedPreferences activityPrefSet;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getIntent(), R.layout.module_generic, "main_setting_name");
		
	    // omniture

        SouthBeachDietApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""), getSbdSettings().getString(getActivityPrefSet(), "channel", ""));
		   
		// Get login preferences for title.
		getHelper().setTextViewStyledText(R.id.title, getSbdSettings().getString(getActivityPrefSet(), "login_title", "Log In"), "title_font", "title_font_color", "title_font_size");
		
		// Get login preferences.
		applicationPrefSet = getSbdSettings().getApplicationPrefSet();
		activityPrefSet = getActivityPrefSet();
		
		// Default response code.
		setResult(Activity.RESULT_CANCELED);

		// Inflate the log in view.
		ViewGroup parent = (ViewGroup) findViewById(R.id.body);
		LayoutInflater factory;
		factory = getLayoutInflater();
		// Passing true attaches the form to the body view, which is why the fields below are
		// looked up through parent.
		factory.inflate(R.layout.forum_login, parent, true);

		// Apply settings.
		SbdActivityHelper.setTextViewStyledText(this, this,  R.id.email_address_label, getHelper().getString("login_email_title", "Email address:"), "login_email_title_font", "login_email_title_font_color", "login_email_title_font_size");
		SbdActivityHelper.setTextViewStyledText(this, this, R.id.password_label, getHelper().getString("login_password_title", "Password:"), "login_password_title_font", "login_password_title_font_color", "login_password_title_font_size");
		SbdActivityHelper.setTextViewStyledText(this, this,R.id.remember_me_label, getHelper().getString("login_remember_title", "Remember me on this device"), "login_remember_title_font", "login_remember_title_font_color", "login_remember_title_font_size");
		// Set the button layout.
		
		setBackButton(R.drawable.navigation_back_button, new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

		// Get text fields.
		mEmail = (EditText)parent.findViewById(R.id.login_email);
		// forumUsername holds the email only if remember-me was checked at the last successful
		// login. Otherwise it is "" and the field starts blank.
		SbdActivityHelper.setTextViewStyledText(this, mEmail, applicationPrefSet.getString("forumUsername", ""), "login_email_title_font", "login_email_title_font_color", "login_email_title_font_size");
		mPassword = (EditText)parent.findViewById(R.id.login_password);
		// The password always starts empty; it is never written to preferences.
		SbdActivityHelper.setTextViewStyledText(this, mPassword, "", "login_password_title_font", "login_password_title_font_color", "login_password_title_font_size");
		mPassword.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Enter in the password field only hides the keyboard and consumes the key, so it
		        // never submits the form; login happens only through the button.
		        if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
		            // Hide keyboard.
		            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
		            return true;
		        }
		        return false;
		    }
		});
		mRememberMe = (CheckBox)parent.findViewById(R.id.login_remember_me);
		mLoginButton = (Button)parent.findViewById(R.id.login_button);
		SbdActivityHelper.setTextViewStyledText(this, mLoginButton, getHelper().getString("login_button_title", ""), "login_button_font", "login_button_font_color", "login_button_font_size");
		
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    // When is_testing is true the request goes to the test authentication link;
			    // otherwise it goes to the production link. Both default to "".
			    boolean isTesting = getHelper().getBoolean("is_testing", false);

			    String url = isTesting ? getHelper().getString("test_login_authentication_link", "") : getHelper().getString("login_authentication_link", "");

			    final ForumsLoginTask forumLoginTask = new ForumsLoginTask(ForumLoginActivity.this);
			    
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("email", mEmail.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("password", mPassword.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("productId", getHelper().getString("productId", "")));
                // The progress dialog is shown before the task starts and is removed at the top of
                // setResponse.
                showDialog(DIALOG_LOGGING_IN);
                forumLoginTask.setBody(nameValuePairs);
                forumLoginTask.execute(url);
			}
		});
		
	
		
		// The footer HTML comes from the application preference set, not the activity one.
		String bottomTextString = getSbdSettings().getApplicationPrefSet().getString("forum_login_lable_2", "");
		WebView bottomText = (WebView)parent.findViewById(R.id.bottom_text);
		
		bottomText.loadDataWithBaseURL("dummyscheme://dummypath", bottomTextString, "text/html", "utf-8", "");
		bottomText.setBackgroundColor(Color.TRANSPARENT);

		// Cancel button
		Button cancelButton = (Button)findViewById(R.id.cancel_button);
		SbdActivityHelper.setTextViewStyledText(this, cancelButton, getHelper().getString("cancel_button_title", ""), "cancel_button_font", "cancel_button_font_color", "cancel_button_font_size");
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Check if we have a popup message from the previous activity.
		mPopupMessage = getIntent().getStringExtra(EXTRA_LOGIN_MESSAGE);
		// A null or empty extra shows no popup.
		if (mPopupMessage != null && mPopupMessage.length() > 0) {
			showDialog(DIALOG_POPUP_MESSAGE);
		}
	}

	@Override
    public boolean showAds() {
        return false;
    }

    @Override
	protected Dialog onCreateDialog(int id) {
		// Activity-managed dialogs are created once and then reused. The popup therefore keeps
		// whatever mPopupMessage held when it was first built, while the progress dialog is
		// rebuilt each time because setResponse removes it.
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch(id) {
		case DIALOG_LOGIN_ERROR:
			builder = new AlertDialog.Builder(this);
			dialog = builder
				.setMessage("Sorry, your e-mail or password have not been recognized by our system.")
				.setPositiveButton("OK", null)
				.create();
			break;
		case DIALOG_INVALID_DATA:
			builder = new AlertDialog.Builder(this);
			dialog = builder
				.setMessage("Sorry, your e-mail or password have not been recognized by our system.")
				.setPositiveButton("OK", null)
				.create();
			break;
		case DIALOG_MAX_LOGIN_ATTEMPTS:
			builder = new AlertDialog.Builder(this);
			dialog = builder
				.setMessage("You have attempted to log in too many times unsuccessfully. For your security, we are blocking this email address for the next hour.")
				.setPositiveButton("OK", null)
				.create();
			break;
		case DIALOG_LOGGING_IN:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Logging in...");
			dialog = progressDialog;
			break;
        case DIALOG_POPUP_MESSAGE:
            dialog = new AlertDialog.Builder(this)
                .setMessage(mPopupMessage)
                .setPositiveButton("OK", null)
                .create();
            break;

		case DIALOG_NETWORK_ERROR:
		    
		    dialog = new AlertDialog.Builder(this)
            .setMessage("Network Status - This feature requires a wifi or wireless connection to the internet.")
            .setPositiveButton("OK", null)
            .create();

		    break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean handleBackButton() {
		return false;
	}
	
	/**
	 * Strips only space, tab, newline and carriage return from both ends, one character at a time.
	 * For example, "  4821\r\n" becomes "4821", and a string of only whitespace becomes "". Null
	 * returns null.
	 */
	private String whitespaceTrim(String s) 
	{
		if (s == null) return null;
		
		StringBuffer sb = new StringBuffer(s);
		
		while (sb.length() > 0 && " \t\n\r".contains(sb.substring(0, 1)))  { sb.delete(0, 1); }
		while (sb.length() > 0 && " \t\n\r".contains(sb.substring(sb.length() - 1, sb.length()))) { sb.deleteCharAt(sb.length() - 1); }
		
		return sb.toString();
	}

	// Handle response from login request. If credentials were correct,
	// login will return the user's login Id. 
	public void setResponse(ForumsLoginTask.Response response) {
		removeDialog(DIALOG_LOGGING_IN);

		SbdSettings sbd = getSbdSettings();
		
		// A null response is treated as uid "0"; otherwise the uid is the server's raw body with
		// whitespace trimmed.
		String uid = (response != null) ? whitespaceTrim(response.rawResponse) : "0";
		
		// Success needs a response with no error, status 200 and a body other than "0". For
		// example, 200 with " 4821\n" logs in as 4821, while 200 with "0" fails and shows the
		// invalid-data dialog.
		if (response == null || response.error || response.responseStatusCode != HttpStatus.SC_OK || uid.equals("0"))
		{
			handleFailedResponse(response);
		} else
		{
			// Login successful.
			Log.v(SouthBeachDietApplication.LOGTAG, "Login success!");
			
			// Default user name and login id
			String username = "";
			String loginid = "0";
			SharedPreferences.Editor editor = applicationPrefSet.edit();

			// Remember-me decides only what is persisted: checked stores the email and uid with
			// the flag set true, unchecked stores "" and "0" with the flag false. The session
			// below is marked logged in with the uid either way.
			if (mRememberMe.isChecked()) {
			    editor.putBoolean("isUserLogedIn", true);
				username = mEmail.getText().toString();
				loginid = uid;
				editor.putString("forumUsername", username);
				editor.putString("forumLoginId", loginid);
			} else {
			    editor.putBoolean("isUserLogedIn", false);
			    editor.putString("forumUsername", username);
			    editor.putString("forumLoginId", loginid);
			}
		
			// commit writes synchronously, so the stored values are in place before finish returns
			// control to the caller.
			editor.commit();
			sbd.setUserLoggedIn();
			sbd.setForumUserLoginId(uid);
			
			// Replaces the default RESULT_CANCELED set in onCreate.
			setResult(RESULT_OK);
			finish();
		}
	}
	
	private void handleFailedResponse(ForumsLoginTask.Response response) {
		SbdSettings sbd = getSbdSettings();
		// Any earlier session login is dropped and the stored values are reset, even if a previous
		// login had been remembered.
		sbd.setUserNotLoggedIn();
    
		// The reset goes to the application preference set, where a successful login is stored.
		SharedPreferences.Editor editor = applicationPrefSet.edit();
		editor.putBoolean("isUserLogedIn", false);
		editor.putString("forumUsername", "");
		editor.putString("forumLoginId", "0");
		editor.commit();
    
		// Show a dialog depending on the response.
		if (response == null)  // No response at all.
		{
			showDialog(DIALOG_LOGIN_ERROR);
		} else if (response.networkError) {
		    showDialog(DIALOG_NETWORK_ERROR);
		} else {
			// A 500 carries both lockout and bad-credential failures, so the body text tells them
			// apart. A 200 here means the body was "0", with no id returned. Any other status
			// shows the login error.
			switch (response.responseStatusCode) {
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:  // Maximum log in attempts or incorrect credentials.
				
				// The body text is the only thing that separates a lockout from wrong credentials,
				// since both arrive as 500.
				if (response.rawResponse != null && response.rawResponse.contains("Max login attempts")) {
				    showDialog(DIALOG_MAX_LOGIN_ATTEMPTS);
				} else {
				    showDialog(DIALOG_LOGIN_ERROR);
				}
				break;
			case HttpStatus.SC_OK:  // Log in request successful, but user id not returned.
				showDialog(DIALOG_INVALID_DATA);
				break;
			default:
				showDialog(DIALOG_LOGIN_ERROR);
				break;
			}
		}

	}

}
