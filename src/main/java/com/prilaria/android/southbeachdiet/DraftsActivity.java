/*
 * Lists saved unpublished forum posts from the app database and reopens a tapped one for editing.
 * onResume reloads the drafts each time the screen returns, appends a blank filler row when there
 * is more than one draft, and installs a fresh adapter. The adapter picks a rounded background
 * from each row's position and hides the filler row. A tap builds an intent for the new-post or
 * reply screen, depending on whether the draft has a parent id, and carries the stored draft
 * fields as extras.
 */
package com.prilaria.android.southbeachdiet;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.prilaria.android.southbeachdiet.helpers.SbdActivityHelper;
import com.prilaria.android.southbeachdiet.helpers.TextColorTextView;
import com.prilaria.android.southbeachdiet.templates.ActivityModuleHost;
import com.prilaria.android.southbeachdiet.templates.ModuleListActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DraftsActivity extends ModuleListActivity  {

    private static final String LOGTAG = DraftsActivity.class.getSimpleName();
    private static final int DIALOG_NETWORK_ERROR = 0;
    /**
     * Filled in onResume and read by position in onListItemClick. Positions line up because the
     * adapter is built from this same list, filler row included.
     */
    private ArrayList<Map<String, Object>> listItems = null;  
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, getIntent(), R.layout.module_main, "list_setting_name");

        getHelper().setTextViewStyledText(R.id.title, "Unpublished Posts", "title_font", "title_font_color", "title_font_size");

        SharedPreferences sharedPreferences = getActivityPrefSet();
        Button mBackButton = (Button) findViewById(R.id.navigation_back_button);
        // The back button image is named in the activity preference set and resolved to a drawable
        // id at runtime.
        String backBtnImage = sharedPreferences.getString("navigation_back_button", null);
        int backBtnImageId = SouthBeachDietApplication.getResourceFromDrawableName(backBtnImage, this);
        mBackButton.setBackgroundResource(backBtnImageId);
        mBackButton.setVisibility(View.VISIBLE);        
        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleBackButton();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading here rather than in onCreate means the list reflects drafts that changed while
        // a post screen was open.
        listItems = SouthBeachDietApplication.getInstance().getSbdDatabase().getDrafts(-1);
        
        // The filler is added only for two or more drafts. With exactly one draft the adapter uses
        // the fully rounded background and no filler, and with none nothing is added. For example,
        // three drafts become four entries.
        if (listItems.size() > 1) {
            // Extra "cell" to fill the empty space at the bottom of the screen
            Map<String, Object>emptyItemForBottomPageGap = new HashMap<String,Object>();
            listItems.add(emptyItemForBottomPageGap);
       }
        
        setListAdapter(new ImageRowAdapter(this, listItems));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        
        super.onListItemClick(l, v, position, id);

        Map<String, Object> draft = listItems.get(position);
        
        String topicName = (String) draft.get("topicName");
        
        // Rows whose topic is "No drafts found." (any case) do nothing when tapped. A row with no
        // topic at all still passes this check.
        if ((topicName == null) || !topicName.equalsIgnoreCase("No drafts found.")) {
        
            String parentId = (String)draft.get("parentId");
            Intent intent;
            
            // A missing or empty parent id means the draft is a new topic; any other value reopens
            // it as a reply to that post.
            if ((parentId == null) || (parentId.length() <= 0)) {
                intent = new Intent(DraftsActivity.this, PostNewActivity.class);
            } else {            
                intent = new Intent(DraftsActivity.this, PostNewReplyActivity.class);
            }
            
            intent.putExtra("FolderIds", (String)draft.get("folderIds"));
            intent.putExtra("FolderNames", (String)draft.get("folderNames"));
            intent.putExtra("FolderDisplayNames", (String)draft.get("folderDisplayNames"));
            intent.putExtra("FolderIndex", (Integer)draft.get("folderIdIndex"));
    
            intent.putExtra("TopicName", (String)draft.get("topicName")); // Subject
            intent.putExtra("PostMessage", (String)draft.get("body")); // Body
            // The draft's database id is passed along, so the post screens work on this saved
            // draft.
            intent.putExtra("DraftId", (Long)draft.get("id"));
        
            // The following are for replies
            intent.putExtra("post_message_id", parentId);
            intent.putExtra("post_creator", (String)draft.get("repliedTo"));
            intent.putExtra("post_author", (String)draft.get("author"));

            intent.putExtra("ForumLink", (String)draft.get("link"));
            intent.putExtra("module_pname", (String)draft.get("module"));
        
            startActivity(intent);
        }
    }

    /**
     * Each getView call inflates a new row instead of reusing convertView, so every row's
     * background and visibility are set from scratch. The layout given to super is not used,
     * because getView supplies its own views.
     */
    public static class ImageRowAdapter extends ArrayAdapter<Map<String, Object>> {
        final ListActivity context;
        final ArrayList<Map<String, Object>> items;
        final ActivityModuleHost activityModuleHost;


        ImageRowAdapter(ListActivity context, ArrayList<Map<String, Object>> items) {
            super(context, R.layout.list_row_title_image, items);
            this.context = context;
            // The cast on the next line is what enforces this, throwing ClassCastException for any
            // other activity, since Java assertions are off unless enabled.
            assert context instanceof ActivityModuleHost;
            activityModuleHost = (ActivityModuleHost)context;
            this.items = items;
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Map<String, Object> item = items.get(position);
            View listRowView = context.getLayoutInflater().inflate(R.layout.list_row_title_subtitle, null, false);
            
            boolean emptyCell = false;
            // A lone entry gets the fully rounded background. No filler exists in that case.
            if (items.size() == 1) {
                listRowView.setBackgroundResource(R.drawable.rounded_bg);
            } else {
               
                if (position == 0) {
                    listRowView.setBackgroundResource(R.drawable.rounded_bg_top);
                } else if (position >= context.getListAdapter().getCount() - 2) { // -2 since at that point we've already added an empty "cell" to fill up the space at the bottom of the screen
                    if (position == context.getListAdapter().getCount() - 2) {
                        listRowView.setBackgroundResource(R.drawable.rounded_bg_bottom);
                    } else {
                        listRowView.setBackgroundColor(Color.TRANSPARENT);
                        emptyCell = true;
                    }
                } else {
                    listRowView.setBackgroundResource(R.drawable.rounded_bg_middle);
                }                
            }
            
            if (emptyCell) {
                // INVISIBLE rather than GONE keeps the filler's height, so it still takes up the
                // space at the bottom of the list.
                listRowView.setVisibility(View.INVISIBLE);
            } else {
                
                Date draftDate = new Date((Long)item.get("dateCreated"));
                DraftsActivity.setupListItemView(listRowView, (String)item.get("topicName"), draftDate, activityModuleHost);
            }
            
            return listRowView;
        }
    }

    /**
     * Styles the title with the list font settings. The date is formatted with the shared display
     * format; when there is no date the subtitle is set to GONE, so the row collapses to the title
     * alone.
     */
    static private void setupListItemView(View v, String title, Date dateCreated,
        ActivityModuleHost activityModuleHost) {
        final TextColorTextView titleView = (TextColorTextView)v.findViewById(R.id.item_title);
        SbdActivityHelper.setTextViewStyledText(activityModuleHost, titleView, title, "list_title_font", "list_title_font_color", "list_title_font_size");
        final TextColorTextView subTitleView = (TextColorTextView)v.findViewById(R.id.item_subtitle);

        if (dateCreated != null) {
            // Prepare and display the date string.

            final SimpleDateFormat formatterDate = SbdActivityHelper.getDisplayDateFormat();
            String dateStr = formatterDate.format(dateCreated);
            SbdActivityHelper.setTextViewStyledText(activityModuleHost, subTitleView, dateStr, "list_date_font", "list_date_font_color", "list_date_font_size");
            subTitleView.setVisibility(View.VISIBLE);

        } else {
            // Hide the date if there is none.
            subTitleView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean handleBackButton() {
        // Closes the list. The back arrow set up in onCreate routes here as well.
        finish();
        return true;
    }
    
    @Override
    public boolean showAds() {
        return true;
    }


}
