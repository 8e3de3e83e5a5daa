/*
 * Robolectric tests of forum login, new topics, replies and drafts against the local forum server
 * that the base class runs. The helpers chain screens the way a user would: posts opens the first
 * forum's topics, logIn fills and submits the login form, and threadWithReplyLinkTapped opens a
 * thread and taps a reply link. Each following screen is built with follow from the intent the
 * previous one sent. Login tests call newProcess to check what survives a relaunch, and the draft
 * tests read the app database directly.
 */
package com.prilaria.android.southbeachdiet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilaria.android.southbeachdiet.helpers.SbdDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 12-15: forum login, new topic, reply and drafts, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForumPostingTest extends ServerTestBase {
    /** The first forum's posts screen, reached from the Forum tab. */
    static PostsActivity posts() throws Exception {
        // Module index 2 is the forum tab. Waiting for more than one row ensures the list has
        // loaded before row 0 is clicked.
        final ForumsActivity forums = (ForumsActivity) openModule(2);
        waitUntil(() -> forums.getListAdapter().getCount() > 1);
        // The click makes the forums screen send an intent, which follow turns into the posts
        // activity.
        shadowOf(forums.getListView()).performItemClick(0);
        final PostsActivity posts = follow(forums);
        waitUntil(() -> posts.getListAdapter().getCount() > 1);
        return posts;
    }

    /**
     * Fills and submits the login form, then waits until either the screen finishes (accepted) or
     * an alert shows (refused); the caller checks which one happened.
     */
    static void logIn(final Activity login, String email, String password, boolean remember) throws Exception {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.login_remember_me)).setChecked(remember);
        login.findViewById(R.id.login_button).performClick();
        waitUntil(() -> login.isFinishing() || latestDialogMessage() != null);
    }

    /** Logged in as userId, opens the second topic's thread and taps the reply link of post n. */
    static PostDescriptionActivity threadWithReplyLinkTapped(String userId, int n) throws Exception {
        // The login is set directly in settings rather than through the login screen.
        settings().setUserLoggedIn();
        settings().setForumUserLoginId(userId);
        PostsActivity posts = posts();
        // Row 1 is the second topic.
        shadowOf(posts.getListView()).performItemClick(1);
        final PostDescriptionActivity thread = follow(posts);
        final WebView webview = (WebView) thread.findViewById(R.id.webview);
        // The reply link only exists once the thread HTML has loaded, so the test waits for it
        // first.
        waitUntil(() -> shadowOf(webview).getLastLoadDataWithBaseURL() != null);
        // Calling the web view client directly with a reply_to URL stands for tapping post n's
        // reply link; the thread then starts the reply editor, which callers follow.
        shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "dummyscheme://dummypath/reply_to/" + n);
        return thread;
    }

    static void fill(Activity editor, int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    @Test
    public void loginIsRememberedAndLogoutForgetsIt() throws Exception {
        PostsActivity posts = posts();
        posts.findViewById(R.id.login_button).performClick();
        Activity login = follow(posts);
        assertTrue(login instanceof ForumLoginActivity);
        // Remember-me is checked, so this login should survive newProcess below.
        logIn(login, "anna@example.com", "anna123", true);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(settings().isUserLoggedIn());
        // 1001 is the login id the server returns for this account.
        assertEquals("1001", settings().getForumUserLoginId());
        // onResume is called by hand so the posts screen redraws its button as the logout image.
        posts.onResume();
        assertEquals(R.drawable.logout_button, shadowOf(((ImageView) posts.findViewById(R.id.login_button)).getDrawable()).getCreatedFromResId());

        // a relaunch (new process) reads the remembered login; logging out forgets it
        newProcess();
        // After the simulated relaunch the remembered login and its id are still there.
        assertTrue(settings().isUserLoggedIn());
        assertEquals("1001", settings().getForumUserLoginId());
        PostsActivity relaunched = posts();
        // While logged in, the same button logs out, and after the next relaunch the user stays
        // logged out.
        relaunched.findViewById(R.id.login_button).performClick();
        assertFalse(settings().isUserLoggedIn());
        newProcess();
        assertFalse(settings().isUserLoggedIn());
    }

    @Test
    public void loginWithoutRememberMeIsForgottenOnRelaunch() throws Exception {
        // Opens the login screen directly; without remember-me the login holds for this process
        // only.
        Activity login = start(new Intent(posts(), ForumLoginActivity.class).putExtra("module_pname", "module_v2_2"));
        logIn(login, "ben@example.com", "ben123", false);
        assertTrue(settings().isUserLoggedIn());
        newProcess();
        assertFalse(settings().isUserLoggedIn());
    }

    @Test
    public void wrongPasswordIsRefusedAndTheSixthTryLocksOut() throws Exception {
        Intent intent = new Intent(posts(), ForumLoginActivity.class).putExtra("module_pname", "module_v2_2");
        // Each of the five wrong attempts uses a fresh login activity, shows the refusal message
        // and leaves the screen open.
        for (int i = 0; i < 5; i++) {
            Activity login = start(intent);
            logIn(login, "cara@example.com", "wrong", false);
            assertEquals("Sorry, your e-mail or password have not been recognized by our system.", latestDialogMessage());
            assertFalse(login.isFinishing());
        }
        // The sixth attempt is refused with the lockout message even with the correct password, so
        // the count carries across activity instances.
        logIn(start(intent), "cara@example.com", "cara123", false);
        assertTrue(latestDialogMessage().startsWith("You have attempted to log in too many times"));
        assertFalse(settings().isUserLoggedIn());
    }

    @Test
    public void newTopicNeedsEveryFieldAndLoginThenShowsInTheList() throws Exception {
        final PostsActivity posts = posts();
        posts.findViewById(R.id.post_new_topic_button).performClick();
        final Activity editor = follow(posts);
        // With both fields empty, only the validation message appears.
        editor.findViewById(R.id.post_button).performClick();
        assertEquals("Please fill in all the required fields before posting.", latestDialogMessage());

        fill(editor, R.id.post_topic, "Soup recipes");
        fill(editor, R.id.post_message, "Share your favourite vegetable soup.");
        editor.findViewById(R.id.post_button).performClick();
        // Filled in but not logged in, the editor first sends the user to the login screen.
        Activity login = follow(editor);
        assertTrue(login instanceof ForumLoginActivity);
        logIn(login, "anna@example.com", "anna123", false);
        // Delivers the login screen's OK result back to the editor, using the intent it started
        // for result, which lets the editor go on to post.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        waitUntil(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The OK result makes the posts screen reload; 5 rows means the first forum's 4 plus the
        // new topic, which is listed first.
        shadowOf(posts).receiveResult(new Intent(posts, PostNewActivity.class), Activity.RESULT_OK, null);
        waitUntil(() -> posts.getListAdapter().getCount() == 5);
        assertEquals("Soup recipes", ForumsTest.titleAt(posts.getListAdapter(), 0));
    }

    @Test
    public void replyIsPostedAndTheThreadFetchedAgain() throws Exception {
        // Logged in as 1002, the user replies to post 1 of the thread.
        final PostDescriptionActivity thread = threadWithReplyLinkTapped("1002", 1);
        final Activity reply = follow(thread);
        fill(reply, R.id.reply, "Chamomile helps me sleep too.");
        reply.findViewById(R.id.post_button).performClick();
        waitUntil(reply::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());

        // The OK result makes the thread fetch again, so the test polls until the reloaded HTML
        // contains the reply text.
        shadowOf(thread).receiveResult(new Intent(thread, PostNewReplyActivity.class), Activity.RESULT_OK, null);
        waitUntil(() -> ForumsTest.threadHtml(thread).contains("Chamomile helps me sleep too."));
        assertTrue(ForumsTest.threadHtml(thread).contains("From: Ben"));
    }

    @Test
    public void draftsAreSavedListedReopenedAndDeleted() throws Exception {
        PostsActivity posts = posts();
        posts.findViewById(R.id.post_new_topic_button).performClick();
        Activity editor = follow(posts);
        fill(editor, R.id.post_topic, "Draft topic");
        fill(editor, R.id.post_message, "Not finished yet.");
        // Saving a draft is local and confirms with an alert.
        editor.findViewById(R.id.savedraft_button).performClick();
        assertEquals("Post saved in drafts.", latestDialogMessage());

        ForumsActivity forums = (ForumsActivity) openModule(2);
        // With a draft stored, the forum screen's first content child is the "Unpublished Posts"
        // entry.
        View unpublished = ((ViewGroup) forums.findViewById(R.id.content)).getChildAt(0);
        assertEquals("Unpublished Posts", ((TextView) unpublished.findViewById(R.id.item_title)).getText().toString());
        unpublished.performClick();
        DraftsActivity drafts = follow(forums);
        // Row 0 of the drafts list shows the draft's topic, with a non-empty subtitle.
        assertEquals("Draft topic", ModulesTest.rowTitle(drafts.getListView(), 0, R.id.item_title));
        assertFalse(ModulesTest.rowTitle(drafts.getListView(), 0, R.id.item_subtitle).isEmpty());

        // A topic draft reopens in the new-topic editor with its message filled in.
        shadowOf(drafts.getListView()).performItemClick(0);
        Activity reopened = follow(drafts);
        assertTrue(reopened instanceof PostNewActivity);
        assertEquals("Not finished yet.", ((EditText) reopened.findViewById(R.id.post_message)).getText().toString());
        // Cancelling the reopened draft deletes it; getDrafts(-1) returns drafts of all types, as
        // the table test shows.
        reopened.findViewById(R.id.cancel_button).performClick();
        assertEquals(0, SouthBeachDietApplication.getInstance().getSbdDatabase().getDrafts(-1).size());
    }

    @Test
    public void replyDraftReopensTheReplyEditorAndPostingDeletesIt() throws Exception {
        // Logged in as 1003, the user replies to post 0.
        final PostDescriptionActivity thread = threadWithReplyLinkTapped("1003", 0);
        Activity reply = follow(thread);
        fill(reply, R.id.reply, "Drafted reply.");
        reply.findViewById(R.id.save_draft_button).performClick();
        assertEquals("Post saved in drafts.", latestDialogMessage());

        // The drafts list is opened directly; a reply draft must reopen in the reply editor.
        DraftsActivity drafts = (DraftsActivity) start(new Intent(thread, DraftsActivity.class).putExtra("module_pname", "module_v2_2"));
        shadowOf(drafts.getListView()).performItemClick(0);
        final Activity reopened = follow(drafts);
        assertTrue(reopened instanceof PostNewReplyActivity);
        assertEquals("Drafted reply.", ((EditText) reopened.findViewById(R.id.reply)).getText().toString());
        // Posting the reopened reply must also delete its draft.
        reopened.findViewById(R.id.post_button).performClick();
        waitUntil(reopened::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reopened).getResultCode());
        assertEquals(0, SouthBeachDietApplication.getInstance().getSbdDatabase().getDrafts(-1).size());
    }

    @Test
    public void draftTableInsertsUpdatesDeletesAndFiltersByType() {
        // Works on the database alone, with no screens.
        SbdDatabase db = SouthBeachDietApplication.getInstance().getSbdDatabase();
        Map<String, Object> draft = new HashMap<String, Object>();
        draft.put("type", 0);
        draft.put("topicName", "first");
        draft.put("dateCreated", 5L);
        db.insertDraft(draft);
        // The same map is reused, so the second row also has dateCreated 5 and differs only in
        // type and topic.
        draft.put("type", 1);
        draft.put("topicName", "other type");
        db.insertDraft(draft);

        // -1 returns both rows, while 0 and 1 each return only their own type.
        ArrayList<Map<String, Object>> all = db.getDrafts(-1);
        assertEquals(2, all.size());
        assertEquals(1, db.getDrafts(0).size());
        assertEquals("other type", db.getDrafts(1).get(0).get("topicName"));

        // Entry 0 of the unfiltered list is the type-0 draft, since its rename shows up under
        // filter 0. Its map carries the id that updateDraft and deleteDraft use.
        Map<String, Object> first = all.get(0);
        first.put("topicName", "renamed");
        db.updateDraft(first);
        assertEquals("renamed", db.getDrafts(0).get(0).get("topicName"));
        // body was never put in the map, so it reads back as null.
        assertNull(db.getDrafts(0).get(0).get("body"));

        db.deleteDraft((Long) first.get("id"));
        assertEquals(0, db.getDrafts(0).size());
        // The type-1 draft remains, so hasDrafts is still true.
        assertTrue(db.hasDrafts());
    }
}
