/*
 * Shows a list of forum entries fetched in the background by FetchForumsListTask, with a progress
 * dialog shown until the task reports back through setResponse. Across a configuration change,
 * onRetainNonConfigurationInstance hands the running task to the next instance, and
 * startForumsListFetch reattaches it there. The task's listener is cleared on pause and restored
 * on resume, so results reach only a live activity. setResponse installs an ImageRowAdapter whose
 * array ends with a null spacer row, and onListItemClick checks positions against listItems, which
 * excludes that spacer, before opening PostsActivity. On resume, a row for unpublished drafts is
 * added above the list whenever the database holds any.
 */
package com.prilaria.android.southbeachdiet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.prilaria.android.southbeachdiet.helpers.FetchForumsListTask;
import com.prilaria.android.southbeachdiet.helpers.SbdActivityHelper;
import com.prilaria.android.southbeachdiet.helpers.SbdFeedParserHandlerForums;
import com.prilaria.android.southbeachdiet.helpers.TextColorTextView;
import com.prilaria.android.southbeachdiet.templates.ActivityModuleHost;
import com.prilaria.android.southbeachdiet.templates.ModuleListActivity;

import java.util.ArrayList;
import java.util.Map;

public class ForumsActivity extends ModuleListActivity implements FetchForumsListTask.Listener {

    private static final String LOGTAG = ForumsActivity.class.getSimpleName();

    /**
     * Progress dialog for the fetch; showingDialog records whether it is still up, so that
     * setResponse and onDestroy between them dismiss it at most once.
     */
    private ProgressDialog dialog;
    private boolean showingDialog;

    /**
     * Real entries only, without the spacer row; it starts empty so the bounds check in
     * onListItemClick holds before the first response arrives.
     */
    private SbdFeedParserHandlerForums.Entry[] listItems
            = new SbdFeedParserHandlerForums.Entry[0];
    /**
     * The in-flight fetch, or null once setResponse has run, so a finished task is never handed to
     * the next instance.
     */
    private FetchForumsListTask fetch;

    /**
     * Id passed to showDialog by setResponse and matched in onCreateDialog.
     */
    private static final int DIALOG_NETWORK_ERROR = 0;

    /**
     * Drafts row, built on the first resume that finds drafts; later resumes only show or hide it.
     */
    private View mUnpublishedButton = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, getIntent(), R.layout.module_main, "main_setting_name");

        // Records the page view with two values read from this activity's settings, each
        // defaulting to an empty string.
        SouthBeachDietApplication.getInstance().logPage(
                getSbdSettings().getString(getActivityPrefSet(), "omniture", ""),
                getSbdSettings().getString(getActivityPrefSet(), "channel", ""));

        // check for persisted instance (i.e. the screen was rotated)
        Object retainedFetch = getLastNonConfigurationInstance();
        // A non-null value is the task handed over by the instance being replaced; null starts a
        // new download. The adapter set below stays empty until setResponse replaces it.
        startForumsListFetch((FetchForumsListTask) retainedFetch);

        // set title from settings
        getHelper().setTextViewStyledText(R.id.title,
                getSbdSettings().getString(getActivityPrefSet(), "title", "South Beach Diet"),
                "title_font", "title_font_color", "title_font_size");

        // list of forums
        setListAdapter(new ImageRowAdapter(this, listItems));
    }

    /**
     * Builds the dialog requested by showDialog(DIALOG_NETWORK_ERROR) in setResponse; any other id
     * goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        switch(id) {
            case DIALOG_NETWORK_ERROR:
                dialog = new AlertDialog.Builder(this)
                        .setMessage("Network Status - " +
                                "This feature requires a wifi or wireless connection to the" +
                                " internet.")
                        .setPositiveButton("OK", null)
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }

    /**
     * Shows the indeterminate progress dialog in both cases. It then either starts a task on the
     * forums link (the test link when the is_testing setting is true) or adopts the retained task
     * by pointing its listener at this instance.
     */
    private void startForumsListFetch(FetchForumsListTask fetch) {
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.show();
        showingDialog = true;
        if (fetch == null) {
            // load test data instead if is_testing is set to true
            boolean isTesting = getHelper().getBoolean("is_testing", false);
            String link = isTesting
                    ? getHelper().getString("test_forums_data_link", "")
                    : getHelper().getString("forums_data_link", "");

            this.fetch = new FetchForumsListTask(this);
            this.fetch.execute(link);
        }
        else {
            this.fetch = fetch;
            fetch.setListener(this);
        }
    }

    /**
     * Called by the task when it finishes. It dismisses the progress dialog, installs the entries
     * from a non-null, non-error response, and shows the network error dialog for a null or error
     * response. fetch is cleared at the end in every case.
     */
    @Override
    public void setResponse(FetchForumsListTask.Response response) {
        if (showingDialog) {
            dialog.dismiss();
            showingDialog = false;
        }
        if (!(response == null || response.error)) {
            // Logs at most the first 500 characters of the raw response.
            Log.i(LOGTAG, "listener reponse error=" + response.error
                    + " response=" + String.valueOf(response.rawResponse)
                    .substring(0, Math.min(500, response.rawResponse != null ?
                            response.rawResponse.length() : 3)) + "..."
                    + " listItems=" + String.valueOf(response.listItems));
            if (!response.error && response.listItems != null) {
                listItems = response.listItems;
                // An empty result becomes a single "No forums found." entry, which onListItemClick
                // will not open. For example, 0 entries give listItems of length 1 and an adapter
                // array of [placeholder, null] with a count of 2.
                if (listItems.length == 0) {
                    listItems = new SbdFeedParserHandlerForums.Entry[1];
                    SbdFeedParserHandlerForums.Entry entry = new SbdFeedParserHandlerForums.Entry();
                    entry.setTitle("No forums found.");
                    listItems[0] = entry;
                }
                // The extra trailing slot becomes the transparent spacer row drawn by
                // ImageRowAdapter; 3 entries give an adapter with 4 rows.
                SbdFeedParserHandlerForums.Entry[] itemsWithExtra =
                        new SbdFeedParserHandlerForums.Entry[listItems.length + 1];
                System.arraycopy(listItems, 0, itemsWithExtra, 0, listItems.length);
                // Only the adapter sees the null spacer; listItems keeps just the real entries, so
                // the click handler ignores the spacer's position.
                itemsWithExtra[listItems.length] = null;
                setListAdapter(new ImageRowAdapter(this, itemsWithExtra));
            }
        }
        else {
            if (response != null) {
                Log.w(LOGTAG, "listener reponse error=" + response.error
                        + " response=" + String.valueOf(response.rawResponse)
                        .substring(0, Math.min(500, response.rawResponse != null ?
                                response.rawResponse.length() : 3)) + "..."
                        + " listItems=" + String.valueOf(response.listItems));
            }
            showDialog(DIALOG_NETWORK_ERROR);
        }
        this.fetch = null;
    }

    /**
     * Detaches this instance from the task before it goes away, so the result goes to the
     * replacement instance, which reattaches in startForumsListFetch.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        if (fetch != null) fetch.setListener(null);
        return fetch;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the re-registration in onResume, so the task never calls back into a paused
        // activity.
        if (fetch != null) fetch.setListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still up when the screen goes (e.g. rotated while loading) would leak its
        // window; the next instance shows its own.
        if (showingDialog) dialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        SouthBeachDietApplication.getInstance().logPage(
                getModulePrefSet().getString("omniture", ""),
                getModulePrefSet().getString("channel", ""));

        if (fetch != null) fetch.setListener(this);

        // Any stored draft at all makes the drafts row appear above the list.
        ArrayList<Map<String, Object>> drafts = SouthBeachDietApplication.getInstance()
                .getSbdDatabase()
                .getDrafts(-1);

        if (drafts.size() > 0) {
            ViewGroup content = (ViewGroup) findViewById(R.id.content);
            ViewGroup listView = (ViewGroup) findViewById(android.R.id.list);
            LinearLayout.LayoutParams listViewParams = (LinearLayout.LayoutParams) listView
                    .getLayoutParams();

            // On first use: inflate the list row layout, copy the list's margins except for a
            // fixed top margin of 20, and insert the row as the first child of the content
            // container.
            if (mUnpublishedButton == null) {
                mUnpublishedButton = getLayoutInflater().inflate(
                        R.layout.list_row_title_image, null, false);
                mUnpublishedButton.findViewById(R.id.item_title).setPadding(0, 0, 0, 0);
                mUnpublishedButton.setBackgroundResource(R.drawable.rounded_bg);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(listViewParams.leftMargin,
                        listViewParams.topMargin, listViewParams.rightMargin,
                        listViewParams.bottomMargin);
                params.topMargin = 20;

                mUnpublishedButton.setLayoutParams(params);

                // The click handler keeps the first draft read at this moment. Only a draft of
                // type 0 opens DraftsActivity; other types do nothing.
                final Map<String, Object> draft = drafts.get(0);

                mUnpublishedButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        switch ((Integer) draft.get("type")) {
                            case 0:
                                Intent draftsIntent = new Intent(ForumsActivity.this, DraftsActivity.class);
                                draftsIntent.putExtra("module_pname", getModulePrefSetName());
                                startActivity(draftsIntent);
                                break;
                        }
                    }
                });

                // Styled like a list row, then given 6 pixels of title padding at top and bottom.
                setupListItemView(mUnpublishedButton, "Unpublished Posts", this);

                TextColorTextView textView = (TextColorTextView) mUnpublishedButton.findViewById(R.id.item_title);

                textView.setPadding(textView.getPaddingLeft(), 6, textView.getPaddingRight(), 6);

                content.addView(mUnpublishedButton, 0);
            } else {
                mUnpublishedButton.setVisibility(View.VISIBLE);
            }

        } else {
            // When no drafts remain, the existing row is hidden rather than removed, so the next
            // resume can show it again.
            if (mUnpublishedButton != null) {
                mUnpublishedButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called when the list item is selected
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // disable clicking "No forums found." and the blank spacer row
        if (position < listItems.length && !listItems[position].getTitle().equalsIgnoreCase("No forums found.")) {
            // start posts activity using selected list item
            getSbdSettings().setCurrentForumEntry(listItems[position]);
            // The chosen entry is stored in the settings before PostsActivity starts. Its list
            // position goes along under the glossary_list_item_index key, and this screen
            // finishes.
            Intent intent = new Intent(this, PostsActivity.class);
            intent.putExtra("module_pname", getModulePrefSetName());
            intent.putExtra("glossary_list_item_index", position);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Forum row adapter. Each getView call inflates a new row, ignoring convertView, and picks a
     * rounded background by position: row 0 gets top, row count−2 bottom, row count−1 the
     * invisible spacer, and all others middle. With 3 entries plus the spacer (count 4), rows 0 to
     * 3 get top, middle, bottom and transparent. A single entry (count 2) gets only the top
     * background.
     */
    public static class ImageRowAdapter extends ArrayAdapter<SbdFeedParserHandlerForums.Entry> {
        final ListActivity context;
        final ActivityModuleHost activityModuleHost;

        ImageRowAdapter(ListActivity context, SbdFeedParserHandlerForums.Entry[] items) {
            super(context, R.layout.list_row_title_image, items);
            this.context = context;
            // Rows are styled through ActivityModuleHost, so the activity passed in must implement
            // it.
            assert context instanceof ActivityModuleHost;
            activityModuleHost = (ActivityModuleHost) context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The item is read through the activity's current list adapter, which is this adapter
            // once it is set. It is null only for the spacer, which is never styled.
            SbdFeedParserHandlerForums.Entry item =
                    (SbdFeedParserHandlerForums.Entry)context.getListAdapter().getItem(position);

            boolean blankCell = false;

            LayoutInflater inflater = context.getLayoutInflater();
            View view = inflater.inflate(R.layout.list_row_title_image, null, false);

            if (position == 0) {
                view.setBackgroundResource(R.drawable.rounded_bg_top);
            }
            else if (position >= context.getListAdapter().getCount()-2) {
                if (position == context.getListAdapter().getCount()-2) {
                    view.setBackgroundResource(R.drawable.rounded_bg_bottom);
                }
                else {
                    blankCell = true;
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            else {
                view.setBackgroundResource(R.drawable.rounded_bg_middle);
            }

            if (!blankCell) {
                // set list item title
                setupListItemView(view, item.getTitle(), activityModuleHost);
            }
            else {
                view.setVisibility(View.INVISIBLE);
            }

            return view;
        }
    }

    /**
     * Shared by forum rows and the drafts row: hides the row's image and applies the list title
     * font, color and size settings to the title.
     */
    private static void setupListItemView(View view, String title, ActivityModuleHost activityModuleHost) {
        // set list item title
        TextColorTextView textView = (TextColorTextView) view.findViewById(R.id.item_title);

        // hide the image as we don't want a thumbnail for this item
        view.findViewById(R.id.item_image).setVisibility(View.GONE);
        SbdActivityHelper.setTextViewStyledText(activityModuleHost,
                textView, title,
                "list_title_font", "list_title_font_color", "list_title_font_size");
    }

    /**
     * Returns false, whereas GlossarySubcategoryActivity handles back itself and returns true.
     */
    @Override
    public boolean handleBackButton() {
        return false;
    }

    @Override
    public boolean showAds() {
        return true;
    }
}
