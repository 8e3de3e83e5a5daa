package com.prilaria.android.southbeachdiet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.prilaria.android.southbeachdiet.helpers.SbdFeedParserHandlerForums;
import com.prilaria.android.southbeachdiet.helpers.SbdFeedParserHandlerPosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Every request with no server listening ends its progress dialog and says why. */
@RunWith(RobolectricTestRunner.class)
public class NetworkErrorTest extends AppTestBase {
    static final String NETWORK = "Network Status - This feature requires a wifi or wireless connection to the internet.";

    static void dismiss() {
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    static void waitForDialog() throws Exception {
        waitUntil(() -> latestDialogMessage() != null);
    }

    @Test
    public void eachScreenShowsItsNetworkErrorWithTheServerStopped() throws Exception {
        // ForumsActivity builds its dialogs in onCreateDialog(int, Bundle), which Robolectric's
        // showDialog does not call: the dialog asked for is checked, then built as Android would.
        final ForumsActivity forums = (ForumsActivity) openModule(2);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, (int) shadowOf(forums).getLastShownDialogId());
        AlertDialog alert = (AlertDialog) forums.onCreateDialog(0, null);
        alert.show();
        assertEquals(NETWORK, latestDialogMessage());

        SbdFeedParserHandlerForums.Entry forum = new SbdFeedParserHandlerForums.Entry();
        forum.setFolders(new java.util.ArrayList<SbdFeedParserHandlerForums.Entry.Folder>());
        forum.setForumPostsLink("http://127.0.0.1:18765/forums/diet/rss");
        settings().setCurrentForumEntry(forum);
        dismiss();
        start(new Intent(forums, PostsActivity.class).putExtra("module_pname", "module_v2_2"));
        waitForDialog();
        assertEquals(NETWORK, latestDialogMessage());

        SbdFeedParserHandlerPosts.Entry topic = new SbdFeedParserHandlerPosts.Entry();
        topic.setPostDescriptionLink("http://127.0.0.1:18765/forums/diet/topics/1/rss");
        settings().setCurrentPostEntry(topic);
        start(new Intent(forums, PostDescriptionActivity.class).putExtra("module_pname", "module_v2_2"));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(NETWORK, ShadowToast.getTextOfLatestToast());

        dismiss();
        Activity login = start(new Intent(forums, ForumLoginActivity.class).putExtra("module_pname", "module_v2_2"));
        login.findViewById(R.id.login_button).performClick();
        waitForDialog();
        assertEquals(NETWORK, latestDialogMessage());

        settings().setUserLoggedIn();
        dismiss();
        Activity topicEditor = start(new Intent(forums, PostNewActivity.class).putExtra("module_pname", "module_v2_2")
                .putExtra("FolderIds", "1").putExtra("FolderDisplayNames", "General"));
        ((EditText) topicEditor.findViewById(R.id.post_topic)).setText("t");
        ((EditText) topicEditor.findViewById(R.id.post_message)).setText("m");
        topicEditor.findViewById(R.id.post_button).performClick();
        waitForDialog();
        assertEquals("Creating new post failed. Check your network connection and try again.", latestDialogMessage());

        dismiss();
        Activity replyEditor = start(new Intent(forums, PostNewReplyActivity.class).putExtra("module_pname", "module_v2_2")
                .putExtra("post_link", "http://127.0.0.1:18765/forums/diet/topics/1"));
        replyEditor.findViewById(R.id.post_button).performClick();
        waitForDialog();
        assertEquals(NETWORK, latestDialogMessage());

        dismiss();
        java.util.List<Activity> started = launch();
        Activity prompt = started.get(started.size() - 1);
        ((EditText) prompt.findViewById(R.id.enter_email)).setText("anna@example.com");
        prompt.findViewById(R.id.signup_button).performClick();
        waitForDialog();
        assertEquals(NETWORK, latestDialogMessage());
        assertEquals(null, shadowOf(prompt).getNextStartedActivity());
    }
}
