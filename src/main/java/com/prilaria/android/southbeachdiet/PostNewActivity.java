/*
 * Lets the user compose a new forum topic, choose its folder, and either post it or keep it as a
 * local draft. onCreate reads the folder lists, any prefilled title and body, and an optional
 * draft id from the launching intent, then wires the Post, Save Draft, Cancel and back buttons.
 * Posting checks connectivity and the form, sends the user to ForumLoginActivity first if needed,
 * then has postNewTopic build form fields for a ForumsPostTopicTask, whose reply comes back
 * through setResponse. The draft id and the folder position are shared across these handlers, and
 * they decide whether a draft is inserted, updated or deleted.
 */
package com.prilaria.android.southbeachdiet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.prilaria.android.southbeachdiet.helpers.ForumsPostTopicTask;
import com.prilaria.android.southbeachdiet.helpers.SbdActivityHelper;
import com.prilaria.android.southbeachdiet.helpers.SbdDatabase;
import com.prilaria.android.southbeachdiet.helpers.SbdFeedParserHandlerForums;
import com.prilaria.android.southbeachdiet.helpers.SbdSettings;
import com.prilaria.android.southbeachdiet.templates.ModuleActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PostNewActivity extends ModuleActivity implements ForumsPostTopicTask.Listener
{
	public static final String INTENT_EXTRA_FOLDER_INDEX = "FolderIndex";
	public static final String INTENT_EXTRA_FORUM_LINK = "ForumLink";
	public static final String INTENT_EXTRA_TOPIC_NAME = "TopicName";
	public static final String INTENT_EXTRA_POST_MESSAGE = "PostMessage";
	public static final String INTENT_EXTRA_FOLDER_IDS = "FolderIds";
	public static final String INTENT_EXTRA_FOLDER_NAMES = "FolderNames";
	public static final String INTENT_EXTRA_FOLDER_DISPLAY_NAMES = "FolderDisplayNames";
	public static final String INTENT_EXTRA_DRAFT_ID = "DraftId";
	
	/**
	 * Request code for the login screen; onActivityResult matches on it to resume posting after
	 * login.
	 */
	private static final int REQUEST_CODE_LOGIN = 0;
	
	/**
	 * Dialog ids handed to showDialog; onCreateDialog builds one dialog per id, so each value must
	 * stay unique.
	 */
	private static final int DIALOG_NETWORK_ERROR = 5;
	private static final int DIALOG_INVALID_DATA = 1;
	private static final int DIALOG_POSTING_TOPIC = 3;
	private static final int DIALOG_POST_ERROR = 0;
	private static final int DIALOG_DRAFT_SAVED = 4;

	private SharedPreferences activityPrefSet;
	
	private Spinner mFolder;
	private EditText mPost;
	private EditText mTopicName;
	private Button mPostButton;
	private Button mSaveDraftButton;
	private Button mCancelButton; 
	
	private int mFolderSelectedPosition;
	private String mFolderIdCsv;
	private String[] mFolderIds;
	private String mFolderNameCsv;
	private String[] mFolderNames;
	private String mFolderDisplayNamesCsv;
	private String[] mFolderDisplayNames;
	private String mForumLink;
	private long mDraftId;
	
	/**
	 * Field map for the draft being saved; it stays null until the first Save Draft press and is
	 * reused by later saves.
	 */
	private Map<String, Object> mCurrentDraft = null;
	
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		 super.onCreate(savedInstanceState, getIntent(), R.layout.module_generic, "new_topic_setting_name");
		 
		 SouthBeachDietApplication.getInstance().logPage( 
				 getSbdSettings().getString(getActivityPrefSet(), "omniture", ""),
				 getSbdSettings().getString(getActivityPrefSet(), "channel", ""));

		 getHelper().setTextViewStyledText(R.id.title, getSbdSettings().getString(getActivityPrefSet(), "title", "South Beach Diet"), 
		     "title_font", "title_font_color", "title_font_size");

		 // Set up front so that every exit except a confirmed post in setResponse reports
		 // cancellation to the caller.
		 setResult(RESULT_CANCELED);
		 
		 mFolderSelectedPosition = -1;
		 
		 Intent intent = getIntent();
		 mFolderIdCsv = intent.getStringExtra(INTENT_EXTRA_FOLDER_IDS);
		 if(mFolderIdCsv == null) mFolderIdCsv = "";
		 // The three CSV extras are split in parallel, so one spinner position gives the display
		 // name, id and name of the same folder; "12,34" becomes two ids.
		 mFolderIds = mFolderIdCsv.split(",");
		 mFolderNameCsv = intent.getStringExtra(INTENT_EXTRA_FOLDER_NAMES);
		 if(mFolderNameCsv == null) mFolderNameCsv = "";
		 mFolderNames = mFolderNameCsv.split(",");
		 mFolderDisplayNamesCsv = intent.getStringExtra(INTENT_EXTRA_FOLDER_DISPLAY_NAMES);
		 if(mFolderDisplayNamesCsv == null) mFolderDisplayNamesCsv = "";
		 mFolderDisplayNames = mFolderDisplayNamesCsv.split(",");
		 // Overwrites the -1 set above; when the extra is absent the first folder is preselected.
		 mFolderSelectedPosition = intent.getIntExtra(INTENT_EXTRA_FOLDER_INDEX, 0);
		 // A value of -1 means the screen is not editing a stored draft; any other value ties it
		 // to a draft row.
		 mDraftId = intent.getLongExtra(INTENT_EXTRA_DRAFT_ID, -1);
		 
		 mForumLink = intent.getStringExtra(INTENT_EXTRA_FORUM_LINK);
				 
		 activityPrefSet = getActivityPrefSet();
		 
		 ViewGroup vg = (ViewGroup)findViewById(R.id.body);
		 LayoutInflater inflater = getLayoutInflater();
		 inflater.inflate(R.layout.post_new, vg, true);
		 
		 String topicName = intent.getStringExtra(INTENT_EXTRA_TOPIC_NAME);
		 mTopicName = (EditText) vg.findViewById(R.id.post_topic);
		 if(topicName != null && topicName.length() > 0){
			 mTopicName.setText(topicName);
		 }
		 
		 String postMessage = intent.getStringExtra(INTENT_EXTRA_POST_MESSAGE);
		 mPost = (EditText) vg.findViewById(R.id.post_message);
		 if(postMessage != null && postMessage.length() > 0){
			 mPost.setText(postMessage);
		 }
		 
		 // Enter hides the soft keyboard and is consumed, so it never adds a line break to the
		 // message.
		 mPost.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean consumed = false;
				if(keyCode == KeyEvent.KEYCODE_ENTER){
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mPost.getWindowToken(), 0);
					consumed = true;
				}
				return consumed;
			}});
		 
		 mFolder = (Spinner)vg.findViewById(R.id.post_folder);
		
		 ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, mFolderDisplayNames);
		 mFolder.setAdapter(spinnerArrayAdapter);
		 spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 // The spinner listener below keeps mFolderSelectedPosition current, and getFolderId reads
		 // it later.
		 mFolder.setSelection(mFolderSelectedPosition);
		 mFolder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				mFolderSelectedPosition = position;
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				// Setting -1 makes getFolderId return null, which formValid rejects.
				mFolderSelectedPosition = -1;
				
			}			 
		 });
		 
		 mPostButton = (Button)vg.findViewById(R.id.post_button);
		 SbdActivityHelper.setTextViewStyledText(this, mPostButton, getHelper().getString("post_button_title", ""), 
				    "post_button_font", "post_button_font_color", "post_button_font_size");
		 mPostButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Connectivity is checked before the form, so while offline only the network
				// dialog appears.
				if(!isOnline()){
					showDialog(DIALOG_NETWORK_ERROR);
					return;
				}
						
				String folderId = getFolderId();
				String topicTitle = mTopicName.getText().toString();
				if(!formValid(folderId, topicTitle)){
					showDialog(DIALOG_INVALID_DATA);
				}else{
					SbdSettings settings = getSbdSettings();
					// When not logged in, posting is deferred: onActivityResult calls postNewTopic
					// once the login screen returns and the user is logged in.
					if(!settings.isUserLoggedIn()){
						Intent loginIntent = new Intent(PostNewActivity.this, ForumLoginActivity.class);
						loginIntent.putExtra("module_pname", getModulePrefSetName());	
						loginIntent.putExtra("LoginMessage", "You must be logged in to post a topic.");
						startActivityForResult(loginIntent, REQUEST_CODE_LOGIN);
					}else{
						postNewTopic();
					}
				}
				
			}});
		 
		 Button cancel = (Button)findViewById(R.id.cancel_button);
		 SbdActivityHelper.setTextViewStyledText(this, cancel, getHelper().getString("cancel_button_title", ""), 
				    "cancel_button_font", "cancel_button_font_color", "cancel_button_font_size");
		 // Cancel deletes the draft being edited, while the back button below only closes the
		 // screen and leaves the draft stored.
		 cancel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v){
				// Discard the draft being edited.
				if(mDraftId > -1){
					SbdDatabase db = SouthBeachDietApplication.getInstance().getSbdDatabase();
					db.deleteDraft(mDraftId);
				}
				finish();
			}});
		 
		 setBackButton(R.drawable.navigation_back_button, new OnClickListener(){
				@Override
				public void onClick(View view){
					finish();
				}
			});
		 
		 Button save = (Button)findViewById(R.id.savedraft_button);
		 SbdActivityHelper.setTextViewStyledText(this, save, getHelper().getString("save_button_title", ""), 
				    "save_button_font", "save_button_font_color", "save_button_font_size");
		 save.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Save Draft applies the same validation as posting but needs no network or login.
				String folderId = getFolderId();
				String topicTitle = mTopicName.getText().toString();
				if(!formValid(folderId, topicTitle)){
					showDialog(DIALOG_INVALID_DATA);
				}else{
					String fullLink = getLink();
					boolean isNew = false;
					SbdSettings settings = getSbdSettings();
					
					// On the first save the map gets the incoming draft id, so an opened draft is
					// updated; without one it is inserted. On later saves, insert or update
					// depends only on whether the map holds an "id" key.
					if(mCurrentDraft == null){
						mCurrentDraft = new HashMap<String, Object>();
						if(mDraftId > -1){
							mCurrentDraft.put("id", mDraftId);
						}else{
							isNew = true;
						}
					}else if(!mCurrentDraft.containsKey("id")){isNew = true;}
					
					mCurrentDraft.put("type", 0);
					mCurrentDraft.put("creator", settings.getForumUserLoginId());
					mCurrentDraft.put("folderIds" , mFolderIdCsv);
					mCurrentDraft.put("folderNames" , mFolderNameCsv );
					mCurrentDraft.put("folderDisplayNames" , mFolderDisplayNamesCsv );
					mCurrentDraft.put("folderIdIndex", mFolderSelectedPosition);
					mCurrentDraft.put("topicName",mTopicName.getText().toString());
					mCurrentDraft.put("body" , mPost.getText().toString());
					mCurrentDraft.put("link" , fullLink );
					mCurrentDraft.put("module" , getModulePrefSetName());
					// The timestamp is refreshed on every save, even for an existing draft.
					mCurrentDraft.put("dateCreated", new Date().getTime());
					
					if(isNew){
						SbdDatabase db = SouthBeachDietApplication.getInstance().getSbdDatabase();
						db.insertDraft(mCurrentDraft);
						mDraftId = (Long) mCurrentDraft.get("id");
					}else{
						SbdDatabase db = SouthBeachDietApplication.getInstance().getSbdDatabase();
						db.updateDraft(mCurrentDraft);
					}
						
					showDialog(DIALOG_DRAFT_SAVED);
				}
			}});
	}
    
    /**
     * Reads the current folder and form text, builds the form fields, shows the modal progress
     * dialog and starts the task; setResponse removes that dialog.
     */
    private void postNewTopic(){
    	String folderId = getFolderId();
    	String fullLink = getLink();

		 // The activity is passed as the task's listener, so it receives the reply through
		 // setResponse.
		 ForumsPostTopicTask postTopicTask = new ForumsPostTopicTask(PostNewActivity.this);
		 SbdSettings settings = getSbdSettings();
		 
		 List<NameValuePair> postBody = new ArrayList<NameValuePair>();
		 postBody.add(new BasicNameValuePair("forums_topic[creator]", settings.getForumUserLoginId()));
		 postBody.add(new BasicNameValuePair("forums_topic[category_id]", folderId));
		 postBody.add(new BasicNameValuePair("forums_topic[title]", mTopicName.getText().toString()));
		 postBody.add(new BasicNameValuePair("forums_topic[content]", mPost.getText().toString()));
		 postBody.add(new BasicNameValuePair("forums_topic[device_type_used]", "Android"));
		 
		 logPostBody(postBody);
		 Log.v(SouthBeachDietApplication.LOGTAG, String.format("Posting parameters for to %s:", fullLink));
		 for(NameValuePair n : postBody){
			Log.v(SouthBeachDietApplication.LOGTAG, String.format("%s=%s", n.getName(), n.getValue()));
		 }
		 
		 showDialog(DIALOG_POSTING_TOPIC);
		 
		 postTopicTask.setBody(postBody);
		 // The body is set before execute so the task has it when the request starts.
		 postTopicTask.execute(fullLink);
    }
    
    private static void logPostBody(List<NameValuePair> postBody) {
		StringBuffer sb = new StringBuffer();
		sb.append("Post Data: ");
		for(NameValuePair n : postBody){
			sb.append(String.format("[%s=%s] ", n.getName(), n.getValue()));
		}
		Log.v(SouthBeachDietApplication.LOGTAG, sb.toString());
	}
    
    /**
     * An intent-supplied link is used as is; otherwise a link is built from settings and cached in
     * mForumLink for later calls.
     */
    private String getLink(){
    	String fullLink;
    	
    	if(mForumLink != null && mForumLink.length() > 0){
    		fullLink = mForumLink;
    	}else{
    		boolean isTesting = getHelper().getBoolean("is_testing", false);
			// The "is_testing" setting picks which configured URL template is used.
			String submitInnerUrl = isTesting ? getHelper().getString("test_post_submition_link", "") : getHelper().getString("post_submition_link", "");
			 
			 
			SbdFeedParserHandlerForums.Entry e = getSbdSettings().getCurrentForumEntry();
			String t[] = e.getForumPostsLink().split("/");
			String forumName = t[t.length-2];
			 
			// The template and the forum segment go to AboutActivity.IosStringFormatFilter, whose
			// output becomes the submission link.
			StringBuffer submitUrl = new AboutActivity.IosStringFormatFilter(submitInnerUrl, new String[] { forumName }).filter();
			fullLink = submitUrl.toString();
			mForumLink = fullLink;
    	}
    	
    	return fullLink;
    }

	/**
	 * Requires a selected folder plus a non-empty title and body; text made only of spaces still
	 * passes.
	 */
	private boolean formValid(String folderId, String topicTitle) {
		return folderId != null && topicTitle.length() != 0 && mPost.getText().toString().length() != 0;
	}
	
	private String getFolderId(){
		String folderId = null;
		
		// Positions below zero mean no folder is selected, and null is returned.
		if(mFolderSelectedPosition >= 0){
			folderId = mFolderIds[mFolderSelectedPosition];
		}
		
		return folderId;
	}

	/**
	 * The Activity caches a dialog per id after its first creation; the progress dialog is removed
	 * in setResponse, so a new one is built for each post.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog d;
	    switch(id){
	    case DIALOG_POST_ERROR:
	    	d = new AlertDialog.Builder(this)
            .setMessage("Creating new post failed. Check your network connection and try again.")
            .setPositiveButton("OK", null)
            .create();
	    	break;
	    case DIALOG_INVALID_DATA:
	    	d = new AlertDialog.Builder(this)
                .setMessage("Please fill in all the required fields before posting.")
                .setPositiveButton("OK", null)
                .create();
	    	break;
	    case DIALOG_POSTING_TOPIC:
	    	// Not cancelable, so the user cannot dismiss it while the request is running.
	    	d = new ProgressDialog(this);
	    	((ProgressDialog)d).setCancelable(false);
	    	((ProgressDialog)d).setIndeterminate(true);
	    	((ProgressDialog)d).setMessage("Posting...");
	    	break;
	    case DIALOG_DRAFT_SAVED:
	    	d = new AlertDialog.Builder(this)
             .setMessage("Post saved in drafts.")
             .setPositiveButton("OK", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					finish();
				}
	             
	         }).create();
	    	break;
	    case DIALOG_NETWORK_ERROR:
	    	d = new AlertDialog.Builder(this)
        	.setMessage("Network Status - This feature requires a wifi or wireless connection to the internet.")
        	.setPositiveButton("OK", null)
        	.create();
	    	break;
	    default:
	    	d = super.onCreateDialog(id);
	    }
	    
		return d;
	}

	@Override
	public boolean showAds() {return false;}
	
	@Override
	public boolean handleBackButton() {return false;}
	
	/**
	 * The result code is ignored; posting goes ahead only if settings show a logged-in user, so
	 * backing out of login leaves the form as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Forum Login
		case REQUEST_CODE_LOGIN:
			if (getSbdSettings().isUserLoggedIn()){
				postNewTopic();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void setResponse(ForumsPostTopicTask.Response response) {
		removeDialog(DIALOG_POSTING_TOPIC);
		// A null response and a flagged error both show the same post-failure dialog.
		if (response == null || response.error) {
			showDialog(DIALOG_POST_ERROR);
			return;
		}
		
		// Success is a plain text match on the raw reply; a reply such as {"success":true},
		// without the quotes around true, does not match and counts as a failure.
		if(!response.rawResponse.contains("\"success\":\"true\"")){
			showDialog(DIALOG_POST_ERROR);
			return;
		}
		
		// A draft that has been posted is deleted so it does not stay in the draft list.
		if(mDraftId > -1){
			SbdDatabase db = SouthBeachDietApplication.getInstance().getSbdDatabase();
			db.deleteDraft(mDraftId);
		}
		
		// successfully posted a topic
		setResult(RESULT_OK);
		finish();
		return;
	}
	
	private void handleFailedResponse(ForumsPostTopicTask.Response response) {
		SbdSettings settings = getSbdSettings();
		settings.setUserNotLoggedIn();
		SharedPreferences.Editor editor = getActivityPrefSet().edit();
		editor.putBoolean("isUserLogedIn", false);
		editor.commit();
		
		if(response == null){
			showDialog(DIALOG_POST_ERROR);
		}else if(response.networkError){
			showDialog(DIALOG_NETWORK_ERROR);
		}else{
			switch(response.responseStatusCode){
			case HttpStatus.SC_OK:
				showDialog(DIALOG_INVALID_DATA);
				break;
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				if(response.rawResponse != null){
					showDialog(DIALOG_POST_ERROR);
				}
				break;
			default:
				break;
			}
		}
	}
}
