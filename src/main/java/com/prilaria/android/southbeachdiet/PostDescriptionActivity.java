/*
 * Shows the entries fetched from the current post's description link as an HTML page in a WebView,
 * loaded page by page through FetchPostDescriptionTask. startPostDescriptionFetch builds the
 * ?page=N link, shows a progress dialog and runs the task. setResponse then appends the returned
 * entries to listItems and reloads the whole page. Links inside that page are caught by the
 * WebViewClient: /reply_to/N opens the reply screen for entry N, and /morebutton requests the next
 * page. Page number, more flag, running task and scroll offset live in State, which is passed to
 * the next instance across a configuration change; the task's listener is detached meanwhile and
 * reattached afterwards.
 */
package com.prilaria.android.southbeachdiet;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaria.android.southbeachdiet.helpers.FetchPostDescriptionTask;
import com.prilaria.android.southbeachdiet.helpers.SbdActivityHelper;
import com.prilaria.android.southbeachdiet.helpers.SbdFeedParserHandlerPostDescription;
import com.prilaria.android.southbeachdiet.helpers.SbdFeedParserHandlerPosts;
import com.prilaria.android.southbeachdiet.templates.ModuleActivity;

/**
 * This class shows post descriptions on the posts screen.
 *
 */
public class PostDescriptionActivity extends ModuleActivity implements FetchPostDescriptionTask.Listener {
    @SuppressWarnings("hiding")
    private static final String LOGTAG = PostDescriptionActivity.class.getSimpleName();

    /**
     * Every entry loaded so far, across all pages, in display order. An entry's position here is
     * the N in /reply_to/N. An empty array means nothing is loaded and makes the next fetch start
     * at page 1.
     */
    private SbdFeedParserHandlerPostDescription.Entry[] listItems = new SbdFeedParserHandlerPostDescription.Entry[0];
    /**
     * Bound to the thread that creates the activity, so the delayed scroll restore runs on the
     * same thread as the WebView.
     */
    private Handler handler = new Handler();

    /**
     * Re-read from settings on every fetch; it supplies the base description link.
     */
    private SbdFeedParserHandlerPosts.Entry postEntry;
    private ProgressDialog dialog;
    /**
     * Tells setResponse and onDestroy whether dialog is currently shown, so they dismiss it only
     * then.
     */
    private boolean showingDialog;
    private String title; // To show individual post page title.
    private int itemIndex; // Post list index
    /**
     * Request code for the reply screen; onActivityResult reloads only when this code returns
     * RESULT_OK.
     */
    private static final int REQUEST_REPLY = 0;

    /**
     * Set in every onCreate, either fresh or taken over from the previous instance.
     */
    private State state;

    /**
    * This holds all mutable state for the activity.
    */
    private static class State {
        /**
         * Set back to 1 by startPostDescriptionFetch whenever listItems is empty, so it only
         * climbs through /morebutton.
         */
        public int page = 1; // which page of posts to download
        public boolean more = false; // true if there is another page of posts
        public FetchPostDescriptionTask fetch = null;
        /**
         * Saved in onPageStarted and restored in onPageFinished, because each reload replaces the
         * whole document.
         */
        public int y = 0; // location of the scroll view

        State() {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, getIntent(), R.layout.post_description, "description_setting_name");

        SouthBeachDietApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""), getSbdSettings().getString(getActivityPrefSet(), "channel", ""));

        Intent intent = getIntent();
        itemIndex = intent.getIntExtra("item_index", 0);
        // The title comes only from the intent and is also forwarded to the reply screen.
        title = intent.getStringExtra("glossary_list_item_title");
        getHelper().setTextViewStyledText(R.id.title, title, "title_font", "title_font_color", "title_font_size");
        TextView titleView = (TextView)findViewById(R.id.title);
        titleView.setSingleLine(); // Force single line
        
        WebView webview = (WebView)findViewById(R.id.webview);
        webview.setVerticalScrollBarEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        // JavaScript must be on because the more button calls the page's more() function, which
        // navigates to /morebutton.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // "Hack" to handle special case "Reply" button
                if (url.contains("/reply_to/")) {
                    // These defaults go out when listItems is empty: position 0 and empty strings.
                    int index = 0;
                    String author = "";
                    String link = "";
                    String messageId = "";
                    String creator = "";

                    // The last path segment is the entry position written by makeHtmlDivForEntry;
                    // for example, .../reply_to/3 selects listItems[3]. A non-numeric segment
                    // makes Integer.valueOf throw NumberFormatException.
                    String[] tokens = url.split("/");
                    if (tokens.length > 0) {
                        int tempIndex = Integer.valueOf(tokens[tokens.length-1]);

                        if (index < listItems.length) {
                            index = tempIndex;
                            author = listItems[index].getAuthor();
                            link = listItems[index].getLink();
                            messageId = listItems[index].getMessageId();
                            creator = listItems[index].getCreator();
                        }
                    }

                    Intent intent = new Intent(PostDescriptionActivity.this, PostNewReplyActivity.class);
                    intent.putExtra("module_pname", getModulePrefSetName());
                    intent.putExtra("glossary_list_item_index", index);
                    intent.putExtra("post_author", author);
                    intent.putExtra("post_link", link);
                    intent.putExtra("post_message_id", messageId);
                    intent.putExtra("post_creator", creator);
                    intent.putExtra("glossary_list_item_title", title);
                    // Started for a result so that a successful reply triggers a reload in
                    // onActivityResult.
                    startActivityForResult(intent, REQUEST_REPLY);
                }
                else if (url.endsWith("/morebutton")) {
                    // The page is bumped before fetching. Because listItems is not empty at that
                    // point, startPostDescriptionFetch keeps the new page number instead of
                    // resetting it.
                    state.page++;
                    startPostDescriptionFetch();
                }
                else {
                    // Other links load inside this WebView; returning true keeps the WebView from
                    // also handling them itself.
                    view.loadUrl(url);
                }
                return true;
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // remember the vertical scroll offset
                state.y = view.getScrollY();
                super.onPageStarted(view, url, favicon);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                
                // The restore runs 100 ms after the load, through handler. Together with the
                // offset saved in onPageStarted, a reload after fetching more entries tries to
                // return to the reader's previous offset instead of the top.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // try to restore the vertical scroll offset
                        WebView webview = (WebView)findViewById(R.id.webview);
                        webview.scrollTo(0, state.y);
                    }
                }, 100);
            }
        });
        webview.setBackgroundColor(Color.TRANSPARENT);

        // The back button image name comes from this activity's own settings, not from a module
        // description set.
        SharedPreferences myPrefs = getActivityPrefSet();

        ImageView imageView = (ImageView)findViewById(R.id.navigation_back_button);
        String imageName = myPrefs.getString("navigation_back_button", null);
        int imageResId = SouthBeachDietApplication.getResourceFromDrawableName(imageName, this);
        imageView.setImageResource(imageResId);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackButton();
            }
        });

        // A State is present only when the previous instance returned one from
        // onRetainNonConfigurationInstance. Anything else gets a fresh State starting at page 1.
        Object lastNonConfigurationInstance = getLastNonConfigurationInstance();

        if ((lastNonConfigurationInstance instanceof State) == false) {
            state = new State();
        }
        else {
            state = (State)lastNonConfigurationInstance;
        }

        // a later page still loading would reach this new instance's empty list alone, so only
        // a first-page fetch is taken over
        if (state.fetch != null && state.page == 1) {
            state.fetch.setListener(this);
        }
        else {
            // With listItems empty, this fetch restarts from page 1, and any later-page task left
            // in State is replaced.
            startPostDescriptionFetch();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_REPLY: {
            if (resultCode == RESULT_OK) {
                // Emptying the list makes the fetch restart at page 1 and rebuild the page from
                // the start rather than append to the pages already loaded.
                listItems = new SbdFeedParserHandlerPostDescription.Entry[0];
                startPostDescriptionFetch();
            }
            break;
        }
        default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    private void startPostDescriptionFetch() {
        // A new dialog is created per fetch, and showingDialog records that it is up.
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.show();
        showingDialog = true;

        // an empty list (first load, after a reply, or a new instance after rotation) starts
        // again from the first page
        if (listItems.length == 0) {
            state.page = 1;
        }

        // The current post is read from settings each time; page 2, for example, gives the
        // description link followed by ?page=2.
        postEntry = getSbdSettings().getCurrentPostEntry();
        assert(postEntry != null);
        String link = postEntry.getPostDescriptionLink() + "?page=" + state.page;

        // The task reports back through setResponse. Keeping it in State lets a new instance
        // reattach to it or replace it.
        state.fetch = new FetchPostDescriptionTask(this);
        state.fetch.execute(link);
    }

    public void setResponse(FetchPostDescriptionTask.Response response) {
        if (showingDialog) {
            dialog.dismiss();
            showingDialog = false;
        }

        // A null response, an error flag or a missing list all count as a network failure: what
        // came back is logged and a centered long toast is shown.
        if (response == null || response.error != false || response.listItems == null) {
            if (response != null) {
                // The warning includes at most the first 500 characters of the raw body.
                Log.w(LOGTAG, "listener reponse error=" + response.error
                              + " response=" + String.valueOf(response.rawResponse).substring(0, Math.min(500, (response.rawResponse == null ? 3 : response.rawResponse.length()))) + "..."
                              + " listItems=" + response.listItems);
            }
            Toast toast = Toast.makeText(this, "Network Status - This feature requires a wifi or wireless connection to the internet.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        else {
            if (response.listItems == null) {
                response.listItems = new SbdFeedParserHandlerPostDescription.Entry[0];
            }

            // a full page of posts means there may be another page
            state.more = (response.listItems.length > 19);

            // New entries go after the old ones. For example, 20 loaded plus 7 fetched gives 27,
            // with the new ones at positions 20 to 26, shown as Post #21 to #27.
            SbdFeedParserHandlerPostDescription.Entry[] array = new SbdFeedParserHandlerPostDescription.Entry[listItems.length + response.listItems.length];

            int i = 0;
            for (i = 0; i < listItems.length; i++) {
                array[i] = listItems[i];
            }
            for (; i < array.length && i - listItems.length < response.listItems.length; i++) {
                array[i] = response.listItems[i - listItems.length];
            }
            listItems = array;

            // The whole accumulated list is re-rendered, not just the new page.
            String html = convert(listItems, state.more);

            WebView webview = (WebView)findViewById(R.id.webview);
            // A base URL lets the relative links /reply_to/N and /morebutton resolve to absolute
            // URLs, which shouldOverrideUrlLoading matches by substring and suffix.
            webview.loadDataWithBaseURL( "dummyscheme://dummypath", html, "text/html", "utf-8", "");

            // do not retain a reference to the task
            state.fetch = null;
        }
    }

    /**
     * Builds the complete document. The CSS points at asset file URLs for the body and entry
     * backgrounds, more() navigates to /morebutton, and the more image link is added only when
     * moreEntries is true.
     */
    public String convert(SbdFeedParserHandlerPostDescription.Entry[] entries, boolean moreEntries) {
        StringBuilder html = new StringBuilder();
        html.append("<html><head><style>");
        html.append("body { background: transparent url(");
        html.append(getHelper().getFileUrlForAsset("background"));
        html.append(") repeat left top; }");
        html.append("p { font-family: arial; }");
        html.append(".entrybox { background: transparent url(");
        html.append(getHelper().getFileUrlForAsset("post_header_background"));
        html.append(") repeat-x left top; background-color: #fff; -moz-border-radius: 10px; -webkit-border-radius: 10px; border: 1px solid #ccc; padding: 0px; }");
        html.append("</style>");

        html.append("<script language=\"javascript\"> function more() { window.location = '/morebutton'; } </script>");

        html.append("</head><body>");

        html.append("<div id='stories'>");
        appendHtmlDivsForEntries(html, entries);
        html.append("</div>");

        if (moreEntries == true) {
            html.append("<a id='moreButton' href='#' onclick='more(); return false;'><img src='");
            html.append(getHelper().getFileUrlForAsset("more_posts_button"));
            html.append("'></a>");
        }

        html.append("</body></html>");
        return html.toString();
    }

    /**
     * Passes each entry's array position as its number. Since convert hands in listItems, the
     * numbers match the positions the reply link looks up.
     */
    public StringBuilder appendHtmlDivsForEntries(StringBuilder html, SbdFeedParserHandlerPostDescription.Entry[] entries) {
        for (int i=0; i<entries.length; i++) {
            html.append(makeHtmlDivForEntry(entries[i], i));
        }
        return html;
    }

    /**
     * Returns one boxed entry: date and post number on the right, author and reply link on the
     * left, then the description. Font, size and color come from settings; sizes get px and colors
     * get a # prefix, so a color setting of 333333 becomes color:#333333.
     */
    public String makeHtmlDivForEntry(SbdFeedParserHandlerPostDescription.Entry entry, int number) {
        String fontFamily = getHelper().getString("post_date_font", "");
        String fontSize = getHelper().getString("post_date_font_size", "");
        String fontColor = getHelper().getString("post_date_font_color", "");
        String displayDate = SbdActivityHelper.feedToDisplayDate(entry.getPubDate());
        String postNumberFont = getHelper().getString("post_number_font", "");
        String postNumberFontSize = getHelper().getString("post_number_font_size", "");
        String postNumberFontColor = getHelper().getString("post_number_font_color", "");
        String postAuthorFont = getHelper().getString("post_author_font", "");
        String postAuthorFontSize = getHelper().getString("post_author_font_size", "");
        String postAuthorFontColor = getHelper().getString("post_author_font_color", "");
        // The author is HTML-escaped, and a null author shows as the text null through
        // String.valueOf.
        String author = TextUtils.htmlEncode(String.valueOf(entry.getAuthor())) + " ";
        String replyButtonImageName = getHelper().getString("reply_button", "");
        int replyButtonImageResId = SouthBeachDietApplication.getResourceFromDrawableName(replyButtonImageName, this);
        String replyButtonImageAssetFilepath = getSbdSettings().getAssetFilepathForResourceId(replyButtonImageResId) + replyButtonImageName;
        String fontFamilyPostDescription = getHelper().getString("post_description_font", "");
        String fontSizePostDescription = getHelper().getString("post_description_font_size", "");
        String fontColorPostDescription = getHelper().getString("post_description_font_color", "");

        StringBuilder html = new StringBuilder();
        html.append("<div class=\"entrybox\">");
        html.append("<p style=\"float:right; margin-top: 5px; margin-right: 5px; font-family:" + fontFamily + "; font-size:" + fontSize + "px; color:#" + fontColor + ";\">");
        html.append(displayDate);
        html.append("<br/>");

        // Adds post number to the post header.
        html.append("<span style=\"font-family:" + postNumberFont + "; font-size:" + postNumberFontSize + "px; color:#" + postNumberFontColor + ";\">");
        html.append("Post #");
        html.append(number+1); // Number incremented by one since we want starting index used by APIs to be zero but UI should show #1.
        html.append("</span>");

        html.append("</p>");
        html.append("<p style=\"clear: left; margin-top: 5px; margin-left: 5px; font-family:" + postAuthorFont + "; font-size:" + postAuthorFontSize + "px; color:#" + postAuthorFontColor + ";\">");
        html.append("From: ");
        html.append(author);
        html.append("<br/>");
        // The number here is zero-based and is parsed back by shouldOverrideUrlLoading; number 0
        // links /reply_to/0 while the header shows Post #1.
        html.append("<a href='/reply_to/" + number + "'><img src='file:///android_asset/" + replyButtonImageAssetFilepath + "' border='0'></a>");
        html.append("</p>");
        html.append("<p style=\"clear: left; text-align: justify; margin-top: 15px; padding-left: 5px; padding-right: 5px; font-family:" + fontFamilyPostDescription + "; font-size:" + fontSizePostDescription + "px; color:#" + fontColorPostDescription + ";\">");
        // The description is inserted without escaping, so its markup renders as HTML.
        html.append(entry.getDescription());
        html.append("</p>");
        html.append("</div>");
        html.append("<br/>");

        return html.toString();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Clearing the listener leaves the retained State without a reference to this instance.
        // The next onCreate reattaches itself when the page is 1, or otherwise starts a new fetch.
        if (state.fetch != null) {
            // do not retain reference to activity
            state.fetch.setListener(null);
        }
        return state;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still up when the screen goes (e.g. rotated while loading) would leak its
        // window.
        if (showingDialog) {
            dialog.dismiss();
        }
    }

    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean handleBackButton() {
        // Back always opens PostsActivity with the list position received in the intent, then
        // finishes this screen.
        Intent intent = new Intent(PostDescriptionActivity.this, PostsActivity.class);
        intent.putExtra("module_pname", getModulePrefSetName());
        intent.putExtra("item_index", itemIndex);
        startActivity(intent);

        finish();

        return true;
    }

    @Override
    public boolean showAds() {
        return true;
    }
}
