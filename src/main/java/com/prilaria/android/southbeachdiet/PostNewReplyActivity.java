/*
 * Lets the user compose a reply to a forum post, keep it as a local draft, or submit it. onCreate
 * reads the replied-to post's details from the launching intent, styles the labels from module
 * preferences and wires the back, cancel, save-draft and post buttons. Posting checks
 * connectivity, then login, detouring through ForumLoginActivity and resuming in onActivityResult.
 * postNewReply builds form fields and runs ForumsPostTopicReplyTask against the URL from getLink,
 * and the task reports back through setResponse. The save-draft and cancel handlers share
 * mCurrentDraft and mDraftId to decide whether a stored draft row is inserted, updated or deleted.
 */
package com.prilaria.android.southbeachdiet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.prilaria.android.southbeachdiet.helpers.ForumsPostTopicReplyTask;
import com.prilaria.android.southbeachdiet.helpers.SbdActivityHelper;
import com.prilaria.android.southbeachdiet.helpers.SbdDatabase;
import com.prilaria.android.southbeachdiet.helpers.SbdSettings;
import com.prilaria.android.southbeachdiet.templates.ModuleActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PostNewReplyActivity extends ModuleActivity implements ForumsPostTopicReplyTask.Listener {

    /**
     * Request code for the login screen, matched in onActivityResult to resume posting.
     */
    private static final int REQUEST_LOGIN = 0;
    /**
     * Null until the first save-draft click; after that the same map is reused, so later saves
     * overwrite the same keys.
     */
    private Map<String, Object> mCurrentDraft = null;
    private int itemIndex;
    private String creator;
    private String parentId;
    private String postLink;
    private EditText mReplyEditText;
    /**
     * -1 means no stored draft is being edited; any other value comes from the "DraftId" extra
     * or the first save, and selects update on save, and delete on cancel or once posted.
     */
    private long mDraftId = -1;
    /**
     * When the "ForumLink" extra is present, getLink returns it verbatim instead of building a URL
     * from postLink.
     */
    private String submitLink = null;
    private String postTitle;
    
    /**
     * Dialog ids passed to showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_POSTING_TOPIC = 0;
    private static final int DIALOG_POST_ERROR = 1;
    private static final int DIALOG_NETWORK_ERROR = 2;
    private static final int DIALOG_DRAFT_SAVED = 3;

    private View.OnClickListener backOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleBackButton();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, getIntent(), R.layout.post_new_reply, "new_reply_setting_name");
        // Records a page view using the "omniture" and "channel" values of this screen's
        // preference set, defaulting both to empty strings.
        SouthBeachDietApplication.getInstance().logPage(getSbdSettings()
                .getString(getActivityPrefSet(), "omniture", ""),
                getSbdSettings().getString(getActivityPrefSet(), "channel",
                        ""));
        Intent myIntent = getIntent();
        // Only forwarded to the login screen.
        itemIndex = myIntent.getIntExtra("item_index", 0);
        getHelper().setTextViewStyledText(R.id.reply_to_label, getSbdSettings().getString(getActivityPrefSet(),
                "reply_to_label", ""), "reply_font",
                "reply_font_color", "reply_font_size");
        getHelper().setTextViewStyledText(R.id.reply_label, getSbdSettings().getString(getActivityPrefSet(),
                "reply_body_label", ""), "reply_font",
                "reply_font_color", "reply_font_size");

        // Kept as a local that the save-draft listener captures and stores under "author".
        String author = myIntent.getStringExtra("post_author");
        postLink = myIntent.getStringExtra("post_link");
        submitLink = myIntent.getStringExtra("ForumLink");
        parentId = myIntent.getStringExtra("post_message_id");
        creator = myIntent.getStringExtra("post_creator");
        mDraftId = myIntent.getLongExtra("DraftId", -1);
        postTitle = myIntent.getStringExtra("glossary_list_item_title");

        // Any exit other than a successful post reports cancellation; only setResponse switches
        // this to RESULT_OK.
        setResult(RESULT_CANCELED);

        String title = getHelper().getString("title", "");
        getHelper().setTextViewStyledText(R.id.title, title, "title_font", "title_font_color", "title_font_size");

        // Set the author of the message to which we are replying
        RadioButton radio = (RadioButton) findViewById(R.id.author_radio);
        radio.setText(author);

        // Set the text of the reply to the previous message.
        String replyText = myIntent.getStringExtra("PostMessage");
        // A missing "PostMessage" extra leaves the editor empty instead of passing null to the
        // styling helper.
        if (replyText == null) {
            replyText = "";
        }
        mReplyEditText = (EditText) findViewById(R.id.reply);
        SbdActivityHelper.setTextViewStyledText(this, mReplyEditText, replyText, "reply_font", "reply_font_color",
                "reply_font_size");

        SharedPreferences myPrefs = getActivityPrefSet();
        Button backbutton = (Button) findViewById(R.id.navigation_back_button);
        String resourceName = myPrefs.getString("navigation_back_button", null);
        int resId = SouthBeachDietApplication.getResourceFromDrawableName(resourceName,
                this);
        backbutton.setBackgroundResource(resId);
        backbutton.setOnClickListener(backOnClickListener);
        backbutton.setVisibility(View.VISIBLE);
        
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Deletes the draft being edited: the one the screen was opened with, or the one
                // saved during this visit.
                if (mDraftId > -1) {
                    // Delete the draft with the current id
                    SbdDatabase db = SouthBeachDietApplication.getInstance().getSbdDatabase();
                    db.deleteDraft(mDraftId);
                }
                finish();
                
            }
        });
        
        SbdActivityHelper.setTextViewStyledText(this, cancelButton, 
                getHelper().getString("cancel_button_title", ""), 
                "cancel_button_font", "cancel_button_font_color", "cancel_button_font_size");
        
        Button saveDraftButton = (Button) findViewById(R.id.save_draft_button);
        SbdActivityHelper.setTextViewStyledText(this, saveDraftButton, 
                getHelper().getString("save_button_title", ""), 
                "save_button_font", "save_button_font_color", "save_button_font_size");
        saveDraftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The submission link is computed at save time so the draft stores the URL a later
                // post would use.
                String link = getLink(postLink);
                SbdSettings settings = getSbdSettings();
                boolean doInsert = false;
                // Example: opened with DraftId 7, the first save puts id 7 in a new map and
                // updates that row. Opened without a DraftId, the first save inserts. On a second
                // save the map already exists, and it updates only if it has an "id" key;
                // otherwise it inserts again.
                if (mCurrentDraft == null) {
                    mCurrentDraft = new HashMap<String, Object>();
                    if (mDraftId > -1) {
                        // If we already have a draft ID, we will assume that
                        // this is a re-save and do an update.
                        mCurrentDraft.put("id", mDraftId);
                    } else {
                        // Otherwise, we will do an insert.
                        doInsert = true;
                    }
                } else {
                    // We are updating an existing draft, if we don't already
                    // have an id, something is wrong. Mark that we need to do
                    // an insert instead.
                    if (!mCurrentDraft.containsKey("id")) {
                        doInsert = true;
                    }
                }
                // Every field is rewritten on each save so the stored row matches the current
                // editor text.
                mCurrentDraft.put("type", 0);
                mCurrentDraft.put("creator", settings.getForumUserLoginId());
                mCurrentDraft.put("parentId", parentId);
                mCurrentDraft.put("repliedTo", creator);
                mCurrentDraft.put("body", mReplyEditText.getText().toString());
                mCurrentDraft.put("link", link);
                mCurrentDraft.put("module", getModulePrefSetName());
                mCurrentDraft.put("author", author);
                mCurrentDraft.put("topicName", postTitle);
                // Epoch milliseconds, refreshed on every save, not just the first.
                mCurrentDraft.put("dateCreated", new Date().getTime());

                if (doInsert) {
                    SouthBeachDietApplication.getInstance().getSbdDatabase()
                        .insertDraft(mCurrentDraft);
                    mDraftId = (Long) mCurrentDraft.get("id");
                } else {
                    SouthBeachDietApplication.getInstance().getSbdDatabase()
                        .updateDraft(mCurrentDraft);
                }

                // The dialog's OK button calls finish, so saving a draft also closes the screen.
                showDialog(DIALOG_DRAFT_SAVED);
            }
            
        });

        Button postButton = (Button) findViewById(R.id.post_button);
        SbdActivityHelper.setTextViewStyledText(this, postButton, getHelper().getString("post_button_title", ""),
                "post_button_font", "post_button_font_color", "post_button_font_size");

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before login, so an offline user sees the network dialog
                // and is never sent to the login screen.
                if (!isOnline()) {
                    showDialog(DIALOG_NETWORK_ERROR);
                } else {
                    SbdSettings sbdSettings = getSbdSettings();
                    if (!sbdSettings.isUserLoggedIn()) {
                        Intent intent = new Intent(PostNewReplyActivity.this, ForumLoginActivity.class);
                        intent.putExtra("module_pname", getModulePrefSetName());
                        intent.putExtra("item_index", itemIndex);
                        intent.putExtra("LoginMessage", "You must be logged in to post a topic.");
                        // The outcome is handled in onActivityResult under REQUEST_LOGIN.
                        startActivityForResult(intent, REQUEST_LOGIN);
                    } else {
                        postNewReply();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_LOGIN: {
                // The result code is ignored; login state is re-read instead, so posting resumes
                // only if the user actually logged in, and backing out of login does nothing.
                if (getSbdSettings().isUserLoggedIn()) {
                    postNewReply();
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Builds the form body from the logged-in user, parent post, editor text and replied-to
     * creator. It shows the progress dialog before starting the task so the dialog exists when
     * setResponse removes it.
     */
    private void postNewReply() {
        SbdSettings sbdSettings = getSbdSettings();
        String link = getLink(postLink);
        ForumsPostTopicReplyTask task = new ForumsPostTopicReplyTask(this);
        List<NameValuePair> body = new ArrayList<NameValuePair>();
        body.add(new BasicNameValuePair("forums_response[creator]", sbdSettings.getForumUserLoginId()));
        body.add(new BasicNameValuePair("forums_response[parent_id]", parentId));
        body.add(new BasicNameValuePair("forums_response[content]", mReplyEditText.getText().toString()));
        body.add(new BasicNameValuePair("forums_response[replied_to]", creator));
        body.add(new BasicNameValuePair("forums_response[device_type_used]", "Android"));
        
        // Writes every parameter value, including the full reply text, to the verbose log.
        Log.v(SouthBeachDietApplication.LOGTAG, String.format("Posting parameters for to %s:", link));
        for (NameValuePair param : body) {
            Log.v(SouthBeachDietApplication.LOGTAG, String.format("%s=%s", param.getName(), param.getValue()));
        }
        showDialog(DIALOG_POSTING_TOPIC);
        task.setBody(body);
        task.execute(link);
    }

    /**
     * Example: postLink "x/forums/diet/topics/t42" splits into five chunks, giving forumName
     * "diet" (third from last) and topicName "t42" (last). With submitLink null, a postLink of
     * fewer than three segments throws ArrayIndexOutOfBoundsException, and a null postLink throws
     * NullPointerException. The parameter shadows the field, but both callers pass the field.
     */
    private String getLink(String postLink) {
        String retVal;
        if (submitLink == null) {
            boolean isTesting = getHelper().getBoolean("is_testing", false);
            // The URL template is read from the "reply_submition_link" preference.
            String sendLink = isTesting ?
                    getHelper().getString("reply_submition_link", "") :
                    getHelper().getString("reply_submition_link", "");

            String forumName, topicName;
            String[] chunks = postLink.split("/");
            forumName = chunks[chunks.length - 3];
            topicName = chunks[chunks.length - 1];
            // The template and the two names, forumName first and topicName second, go to
            // AboutActivity.IosStringFormatFilter, and its filtered output is the returned link.
            StringBuffer fullLink = new AboutActivity.IosStringFormatFilter(sendLink,
                        new String[] { forumName, topicName }).filter();
            retVal = fullLink.toString();
        } else {
           retVal = submitLink;
        }
        return retVal;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retVal;
        switch (id) {
        case DIALOG_POSTING_TOPIC: {
            ProgressDialog dlg = new ProgressDialog(this);
            // Not cancelable, so the user cannot dismiss it while the task runs; only setResponse
            // removes it.
            dlg.setCancelable(false);
            dlg.setIndeterminate(true);
            dlg.setMessage("Posting...");
            retVal = dlg;
            break;
        }
        case DIALOG_POST_ERROR: {
            retVal = new AlertDialog.Builder(this)
                    .setMessage("Posting reply failed. Check your network connection and try again.")
                    .setPositiveButton("OK", null).create();
            break;
        }
        case DIALOG_NETWORK_ERROR: {
            retVal = new AlertDialog.Builder(this)
                    .setMessage("Network Status - This feature requires a wifi or wireless connection to the internet.")
                    .setPositiveButton("OK", null).create();
            break;
        }
        case DIALOG_DRAFT_SAVED: {
            retVal = new AlertDialog.Builder(this)
                    .setMessage("Post saved in drafts.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                        
                    }).create();
            break;
        }
        default: {
            retVal = super.onCreateDialog(id);
        }
        }
        return retVal;
    }

    @Override
    public void setResponse(ForumsPostTopicReplyTask.Response response) {
        // removeDialog drops the cached progress dialog so the next post builds a fresh one.
        removeDialog(DIALOG_POSTING_TOPIC);
        // Success needs both no error flag and the raw response containing the literal text
        // "success":"true". A reply of {"success":"false"} shows the post-error dialog, and
        // networkError picks the network dialog over the generic one.
        if (response.error || !response.rawResponse.contains("\"success\":\"true\"")) {
            if (response.networkError) {
                showDialog(DIALOG_NETWORK_ERROR);
            } else {
                showDialog(DIALOG_POST_ERROR);
            }
        } else {
            if (mDraftId > -1) {
                SouthBeachDietApplication.getInstance().getSbdDatabase().deleteDraft(mDraftId);
            }
            // Tells the caller the reply was posted before closing.
            setResult(RESULT_OK);
            finish();
        }
    }
    

    @Override
    public boolean handleBackButton() {
        finish();
        return true;
    }

    @Override
    public boolean showAds() {
        return false;
    }

}
