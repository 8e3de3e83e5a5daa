/*
 * Lists the posts of the forum entry currently held in the settings and lets the user open a post,
 * start a new topic, log in or out, or go back to the forums screen. The posts are fetched in the
 * background by FetchPostsListTask. startPostsListFetch shows a progress dialog and either
 * reattaches a task retained across a configuration change or starts a new one from the current
 * forum entry's posts link. The task reports back through setResponse, which dismisses the dialog
 * and rebuilds the list adapter. onRetainNonConfigurationInstance hands a still-running task to
 * the next instance with its listener cleared, so only one activity receives the response.
 */
package com.prilaria.android.southbeachdiet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.prilaria.android.southbeachdiet.helpers.FetchPostsListTask;
import com.prilaria.android.southbeachdiet.helpers.SbdActivityHelper;
import com.prilaria.android.southbeachdiet.helpers.SbdFeedParserHandlerForums;
import com.prilaria.android.southbeachdiet.helpers.SbdFeedParserHandlerPosts;
import com.prilaria.android.southbeachdiet.helpers.SbdSettings;
import com.prilaria.android.southbeachdiet.helpers.TextColorTextView;
import com.prilaria.android.southbeachdiet.templates.ActivityModuleHost;
import com.prilaria.android.southbeachdiet.templates.ModuleListActivity;

/**
 * Shows the list of posts of the current forum entry.
 */
public class PostsActivity extends ModuleListActivity implements FetchPostsListTask.Listener {
    private static final String LOGTAG = PostsActivity.class.getSimpleName();
    /**
     * Both dialog ids build the same network status alert in onCreateDialog.
     */
    private static final int DIALOG_NETWORK_ERROR = 0;
    private static final int DIALOG_ERROR = 1;
    /**
     * Request code checked in onActivityResult to refetch after a successful new post.
     */
    private static final int REQUEST_POST_NEW = 0;

    /**
     * Set when the progress dialog is shown and cleared in setResponse, so the dialog is dismissed
     * at most once per fetch.
     */
    private ProgressDialog dialog;
    private boolean showingDialog;

    /**
     * The task in flight; set to null once setResponse runs, so a configuration change after
     * loading retains nothing and the next instance fetches again.
     */
    private FetchPostsListTask fetch;
    /**
     * Starts empty rather than null so the first adapter can be built before any response arrives;
     * later holds the parsed posts without the spacer row.
     */
    private SbdFeedParserHandlerPosts.Entry[] listItems = {};
    /**
     * Taken from the launching intent and passed along unchanged to the forums, new post and login
     * screens.
     */
    private int itemIndex;
    private SbdFeedParserHandlerForums.Entry forumEntry;

    /**
     * Copied from the last successful response; null until one arrives.
     */
    private String folderids;
    private String foldernames;
    private String folderdisplaynames;

    private SharedPreferences myPrefs;
    private SbdSettings settings;
    private ImageView loginButton;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, getIntent(), R.layout.forum_list, "list_setting_name");

        // Logs a page view with the omniture and channel values from this activity's preferences,
        // empty when absent.
        SouthBeachDietApplication
                .getInstance()
			    .logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""),
						getSbdSettings().getString(getActivityPrefSet(), "channel", ""));

        final Intent intent = getIntent();
        // Null on a fresh start, so a new task is created; after a configuration change it is the
        // task returned by onRetainNonConfigurationInstance.
        Object retainedFetch = getLastNonConfigurationInstance();
        startPostsListFetch((FetchPostsListTask) retainedFetch);
        itemIndex = intent.getIntExtra("item_index", 0);
        settings = getSbdSettings();     
        
                // Empty adapter until setResponse installs the fetched posts.
                setListAdapter(new ImageRowAdapter(this, listItems));
        // load navigation buttons
        myPrefs = getActivityPrefSet();
        ImageView navigationBackButton = (ImageView) findViewById(R.id.navigation_back_button);
        // The drawable name stored in the preferences is resolved to a resource id before it is
        // set on the button.
        String navigationBackButtonFile = myPrefs.getString("navigation_back_button", null);
        int bgImage = SouthBeachDietApplication.getResourceFromDrawableName(navigationBackButtonFile, this);
        navigationBackButton.setImageResource(bgImage);
        navigationBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	handleBackButton();
            }
        });

        ImageView postNewButton = (ImageView) findViewById(R.id.post_new_topic_button);
        String postNewButtonFile = myPrefs.getString("post_new_topic_button", null);
        bgImage = SouthBeachDietApplication.getResourceFromDrawableName(postNewButtonFile, this);
        postNewButton.setImageResource(bgImage);
        postNewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
	        	// The new-topic screen gets the folder values from the last response, which are
	        	// null if no response has succeeded yet.
	        	Intent newPostIntent = new Intent(PostsActivity.this, PostNewActivity.class);
	        	newPostIntent.putExtra("module_pname", getModulePrefSetName());
	        	newPostIntent.putExtra("item_index", itemIndex);
	        	newPostIntent.putExtra("FolderIds", folderids);
	        	newPostIntent.putExtra("FolderNames", foldernames);
	        	newPostIntent.putExtra("FolderDisplayNames", folderdisplaynames);
	        	forumEntry.getForumPostsLink();
				startActivityForResult(newPostIntent, REQUEST_POST_NEW);
            }
        });
        
        loginButton = (ImageView) findViewById(R.id.login_button);
        String loginBtnImageFile = myPrefs.getString("login_button", null);
        bgImage = SouthBeachDietApplication.getResourceFromDrawableName(loginBtnImageFile, this);
        loginButton.setImageResource(bgImage);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		    
        		// Logged out opens the login screen, and onResume updates the icon on return;
        		// logged in clears the stored login flag and id, marks the settings logged out and
        		// switches the icon back to the login image.
        		if(!settings.isUserLoggedIn()){
        			Intent loginIntent = new Intent(PostsActivity.this, ForumLoginActivity.class);
        			loginIntent.putExtra("module_pname", getModulePrefSetName());
	        		loginIntent.putExtra("item_index", itemIndex);
	        		startActivity(loginIntent);
        		}else{
        			SharedPreferences pref = settings.getApplicationPrefSet();
        			SharedPreferences.Editor prefEditor = pref.edit();
        			prefEditor.putBoolean("isUserLogedIn", false);
        			prefEditor.putString("forumLoginId", "");
        			prefEditor.commit();
        			settings.setUserNotLoggedIn();
        			String loginBtnImageFile = myPrefs.getString("login_button", null);
        	        int bgImage = SouthBeachDietApplication.getResourceFromDrawableName(loginBtnImageFile, PostsActivity.this);
        	        loginButton.setImageResource(bgImage);
        		}
            }
        });
        
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
            case DIALOG_NETWORK_ERROR:
            // Both ids fall through to one alert whose OK button only dismisses it.
            case DIALOG_ERROR: {
            	return (new AlertDialog.Builder(this))
                    .setMessage("Network Status - This feature requires a wifi or wireless connection to the internet.")
                    .setPositiveButton("OK", null).create();
            }
    	}

        return super.onCreateDialog(id);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful new post triggers a fresh fetch, passing null so a new task is built
        // from the current forum entry.
        switch (requestCode) {
            case REQUEST_POST_NEW:
                if (resultCode == RESULT_OK) {
                    startPostsListFetch(null);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


	/**
	 * A progress dialog is shown in both cases and stays up until setResponse; with a retained
	 * task only the listener is replaced, since it was cleared before the old instance went away.
	 */
	private void startPostsListFetch(FetchPostsListTask retainedFetch) {
		// create and show a progress dialog
        dialog = new ProgressDialog(PostsActivity.this);
        dialog.setIndeterminate(true);
        dialog.show();
        showingDialog = true;
		
		String url;
		forumEntry = getSbdSettings().getCurrentForumEntry();
		if (retainedFetch != null) {
			this.fetch = retainedFetch;
			retainedFetch.setListener(this);
		} else {
			assert forumEntry != null;
			url = forumEntry.getForumPostsLink();
	        this.fetch = new FetchPostsListTask(this);
	        this.fetch.execute(url);
		}
	}

    @Override
    public void setResponse(FetchPostsListTask.Response response) {
		// Dismissed first so the dialog never outlives a failed or empty response.
		if (showingDialog) {
	        dialog.dismiss();
	        showingDialog = false;
		}
		
		// A null response and a set error flag are both failures; a network error selects
		// DIALOG_NETWORK_ERROR, anything else DIALOG_ERROR.
		if (response == null || response.error) {
			if (response != null) {
				// The raw response is cut to at most 500 characters, e.g. a 1200-character body
				// logs only its first 500.
				Log.w(LOGTAG, "listener reponse error=" + response.error + " response=" + String.valueOf(response.rawResponse).substring(0, Math.min(500, response.rawResponse != null ? response.rawResponse.length() : 3)) + "... listItems=" + response.listItems);
			} else {
				Log.w(LOGTAG, "unknown error in PostsActivity setResponse");
			}
            if (response != null && response.networkError)
                showDialog(DIALOG_NETWORK_ERROR);
            else
                showDialog(DIALOG_ERROR);
		} else {
			Log.i(LOGTAG, "listener reponse error=" + response.error + " response=" + String.valueOf(response.rawResponse).substring(0, Math.min(500, response.rawResponse != null ? response.rawResponse.length() : 3)) + "... listItems=" + response.listItems);
			if (!response.error && response.listItems != null) {
				this.listItems = response.listItems;
				// An empty result becomes one placeholder entry titled "No posts available.";
				// onListItemClick matches this title to ignore taps on it.
				if (listItems.length == 0) {
					listItems = new SbdFeedParserHandlerPosts.Entry[1];
					SbdFeedParserHandlerPosts.Entry errorEntry = new SbdFeedParserHandlerPosts.Entry();
					errorEntry.setTitle("No posts available.");
					listItems[0] = errorEntry;
				}
		        folderids = response.folderids;
		        foldernames = response.foldernames;
		        folderdisplaynames = response.folderdisplaynames;

                // need an extra item here for the blank spacer row at the end
		        SbdFeedParserHandlerPosts.Entry[] tempListItems;
		        // Two or more posts get a trailing null entry as the blank spacer row, e.g. 3
		        // posts give a 4-element array; a single entry, including the placeholder, is
		        // shown without a spacer.
		        if (listItems.length > 1) {
			        tempListItems = new SbdFeedParserHandlerPosts.Entry[listItems.length+1];
			        System.arraycopy(listItems, 0, tempListItems, 0, listItems.length);
			        tempListItems[listItems.length] = null;
		        } else {
		        	tempListItems = listItems;
		        }
		        
			 // use the custom rounded-corners list adapter
	                setListAdapter(new ImageRowAdapter(this, tempListItems));
			}
		}
		// Cleared on every response so onRetainNonConfigurationInstance returns null and no
		// finished task is reattached.
		fetch = null;
	}
	
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Clearing the listener keeps the task from calling into this instance while it is torn
    	// down; the next onCreate sets itself as listener again.
    	if (fetch != null) {
	    	fetch.setListener(null);
	    }
        return fetch;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still up when the screen goes (e.g. rotated while loading) would leak its
        // window; the next instance shows its own.
        if (showingDialog) {
            dialog.dismiss();
        }
    }

	@Override
	public void onResume() {		    
		super.onResume();
		String loginbtnimgfile;	        
	    // Runs on every return, e.g. from the login screen, so the icon shows logout when logged
	    // in and login otherwise.
	    if(!settings.isUserLoggedIn()){
	          loginbtnimgfile = myPrefs.getString("login_button", null);
	          
	    }else{
	          loginbtnimgfile = myPrefs.getString("logout_button", null);
	    }
        int bgImage = SouthBeachDietApplication.getResourceFromDrawableName(loginbtnimgfile, this);
        loginButton.setImageResource(bgImage);
		
	}
	    	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // position is the position in the array passed into the adapter; the blank spacer row
        // after the posts has no entry
        if (position >= listItems.length || listItems[position].getTitle().equalsIgnoreCase("No posts available."))return;

        // The chosen post is passed through the settings; the intent carries only its position and
        // title.
        getSbdSettings().setCurrentPostEntry(listItems[position]);
        Intent intent = new Intent(PostsActivity.this, PostDescriptionActivity.class);
        intent.putExtra("module_pname", getModulePrefSetName());
        intent.putExtra("glossary_list_item_index", position);
        intent.putExtra("glossary_list_item_title", ((SbdFeedParserHandlerPosts.Entry) getListAdapter().getItem(position)).getTitle());
        startActivity(intent);
        finish();
    }

    @Override
    public boolean handleBackButton() {
    	// Goes back by starting ForumsActivity with the same item index and finishing this screen;
    	// always returns true.
    	final Intent intent = new Intent(PostsActivity.this, ForumsActivity.class);
        intent.putExtra("module_pname", getModulePrefSetName());
        intent.putExtra("item_index", itemIndex);
        startActivity(intent);
        finish();
        return true;
    }
    
    /**
     * One row in the list view.
     */
    public static class ImageRowAdapter extends ArrayAdapter<SbdFeedParserHandlerPosts.Entry> {
        /**
         * Rows read entries from the activity's current list adapter, and the activity also serves
         * as the ActivityModuleHost for text styling.
         */
        final ListActivity context;
        final ActivityModuleHost activityModuleHost;

        ImageRowAdapter(ListActivity context, SbdFeedParserHandlerPosts.Entry[] items) {
            super(context, R.layout.list_row_title_subtitle, items);
            this.context = context;
            assert context instanceof ActivityModuleHost;
            activityModuleHost = (ActivityModuleHost) context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SbdFeedParserHandlerPosts.Entry currentEntry = (SbdFeedParserHandlerPosts.Entry) context.getListAdapter().getItem(position);
            LayoutInflater inflater = context.getLayoutInflater();
            // Every call inflates a fresh row and ignores convertView.
            View childView = inflater.inflate(R.layout.list_row_title_subtitle, null, false);
            boolean invisibleRow = false;

            // mark the first and last rows for "rounded corners" purposes
            if (position == 0)
                childView.setBackgroundResource(R.drawable.rounded_bg_top);
            else if (position >= context.getListAdapter().getCount() - 2) {
                // the last row is actually a blank spacer row
                if (position == context.getListAdapter().getCount() - 2) {
                    // With count N from setResponse, N-2 is the last real post and N-1 the spacer,
                    // e.g. 4 rows give top, middle, bottom, spacer; a single-entry list has count
                    // 1, so its only row takes the top background.
                    childView.setBackgroundResource(R.drawable.rounded_bg_bottom);
                } else {
                    childView.setBackgroundColor(Color.TRANSPARENT);
                    invisibleRow = true;
                }
            } else
                childView.setBackgroundResource(R.drawable.rounded_bg_middle);

            // The spacer's entry is null, so it is hidden before any field of currentEntry is
            // read.
            if (invisibleRow) {
                childView.setVisibility(View.INVISIBLE);
            } else {
                // Populate the title column
                if (currentEntry.getTitle() != null) {
                    TextColorTextView textView = (TextColorTextView) childView.findViewById(R.id.item_title);
                    SbdActivityHelper.setTextViewStyledText(activityModuleHost, textView, currentEntry.getTitle(), "list_title_font", "list_title_font_color", "list_title_font_size");
                }

                // Populate the subtitle column
                if (currentEntry.getPubDate() != null) {
                    TextColorTextView textView = (TextColorTextView) childView.findViewById(R.id.item_subtitle);
                    // The feed date is converted by feedToDisplayDate before it is styled with the
                    // date font settings.
                    SbdActivityHelper.setTextViewStyledText(activityModuleHost, textView,
                            SbdActivityHelper.feedToDisplayDate(currentEntry.getPubDate()), "list_date_font", "list_date_font_color", "list_date_font_size");
                }
            }

            return childView;
        }
    }

    @Override
    public boolean showAds() {
    	return true;
    }
}
