/*
 * Tests the forum list, a forum's topics, and a topic's thread page, including its paging, reply
 * links, Back button, recreation and empty responses. Each test runs against a ForumServer on its
 * default port. Tests either restart that server with different data or swap it for a silent
 * socket. titleAt and threadHtml are also used by ForumPostingTest.
 */
package com.prilaria.android.southbeachdiet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListAdapter;

import forumserver.ForumServer;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 9-11: forums list, a forum's posts, a topic's thread, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForumsTest extends ServerTestBase {
    /**
     * Any item that is not a forum entry is cast to a post entry, so another item type would throw
     * ClassCastException.
     */
    static String titleAt(ListAdapter adapter, int i) {
        Object item = adapter.getItem(i);
        return item instanceof com.prilaria.android.southbeachdiet.helpers.SbdFeedParserHandlerForums.Entry
                ? ((com.prilaria.android.southbeachdiet.helpers.SbdFeedParserHandlerForums.Entry) item).getTitle()
                : ((com.prilaria.android.southbeachdiet.helpers.SbdFeedParserHandlerPosts.Entry) item).getTitle();
    }

    /**
     * Returns the HTML from the last loadDataWithBaseURL; callers wait until one exists, since
     * before that the call yields null and reading data fails.
     */
    static String threadHtml(Activity thread) {
        return shadowOf((WebView) thread.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void forumsPostsThreadPagingReplyLinkAndBack() throws Exception {
        final ForumsActivity forums = (ForumsActivity) openModule(2);
        // 3 rows, the first two being the named forums.
        waitUntil(() -> forums.getListAdapter().getCount() == 3);
        assertEquals("Diet & Nutrition", titleAt(forums.getListAdapter(), 0));
        assertEquals("Fitness", titleAt(forums.getListAdapter(), 1));
        ModulesTest.spacerRowOpensNothing(forums);

        shadowOf(forums.getListView()).performItemClick(0);
        final PostsActivity posts = follow(forums);
        // The first forum lists 4 rows, with the topic used below at index 2.
        waitUntil(() -> posts.getListAdapter().getCount() == 4);
        assertEquals("Best breakfast ideas?", titleAt(posts.getListAdapter(), 2));
        ModulesTest.spacerRowOpensNothing(posts);

        shadowOf(posts.getListView()).performItemClick(2);
        final PostDescriptionActivity thread = follow(posts);
        waitUntil(() -> shadowOf((WebView) thread.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null);
        String html = threadHtml(thread);
        // The first page ends at post 20 and offers a More button.
        assertTrue(html.contains("Post #20") && !html.contains("Post #21"));
        assertTrue(html.contains("From: Anna") && html.contains("What do you eat in the morning?"));
        assertTrue(html.contains("Nov-01") && html.contains("<a href='/reply_to/0'><img src='file:///android_asset/Data/images/reply_button.png'"));
        assertTrue(html.contains("id='moreButton'"));
        assertTrue(html.contains("file:///android_asset/Data/images/more_posts_button.png"));
        assertTrue(html.contains("file:///android_asset/Data/images/background_image.png"));

        WebView webview = (WebView) thread.findViewById(R.id.webview);
        // The morebutton URL loads the next page; reaching post 25 with no More button means the
        // last page.
        shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "dummyscheme://dummypath/morebutton");
        waitUntil(() -> threadHtml(thread).contains("Post #25"));
        assertFalse(threadHtml(thread).contains("id='moreButton'"));

        // A reply link starts the reply editor with the post's author and the topic link as
        // extras.
        shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "dummyscheme://dummypath/reply_to/3");
        android.content.Intent reply = shadowOf(thread).getNextStartedActivity();
        assertEquals(PostNewReplyActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals("Ben", reply.getStringExtra("post_author"));
        assertTrue(reply.getStringExtra("post_link").matches("http://127.0.0.1:18765/forums/diet/topics/\\d+"));

        // a posted reply fetches the thread again from its first page
        shadowOf(thread).receiveResult(reply, Activity.RESULT_OK, null);
        waitUntil(() -> !threadHtml(thread).contains("Post #25"));
        assertTrue(threadHtml(thread).contains("Post #20") && threadHtml(thread).contains("What do you eat in the morning?"));

        // Back finishes the thread and starts the posts screen.
        thread.findViewById(R.id.navigation_back_button).performClick();
        assertTrue(thread.isFinishing());
        assertTrue(follow(thread) instanceof PostsActivity);
    }

    @Test
    public void rotationKeepsNewTopicWorkingAndTheThreadFromItsFirstPage() throws Exception {
        final ForumsActivity forums = (ForumsActivity) openModule(2);
        waitUntil(() -> forums.getListAdapter().getCount() == 3);
        shadowOf(forums.getListView()).performItemClick(0);
        Intent postsIntent = shadowOf(forums).getNextStartedActivity();

        // rotated while the posts are still loading (the server takes the request but does not answer yet)
        server.stop();
        try (ServerSocket silent = new ServerSocket(ForumServer.DEFAULT_PORT)) {
            ActivityController<PostsActivity> loading = Robolectric.buildActivity(PostsActivity.class, postsIntent).setup();
            PostsActivity rotated = loading.recreate().get();
            rotated.findViewById(R.id.post_new_topic_button).performClick();
            assertEquals(PostNewActivity.class.getName(), shadowOf(rotated).getNextStartedActivityForResult().intent.getComponent().getClassName());
        }
        // Once the socket closes, the pending request fails and shows an alert.
        waitUntil(() -> latestDialogMessage() != null);

        // The true flag starts the server with the forums the other tests expect; false, as in the
        // last test, starts it empty.
        server = new ForumServer(ForumServer.DEFAULT_PORT, true).start();
        final PostsActivity posts = (PostsActivity) start(postsIntent);
        waitUntil(() -> posts.getListAdapter().getCount() == 4);
        shadowOf(posts.getListView()).performItemClick(2);
        ActivityController<PostDescriptionActivity> thread = Robolectric.buildActivity(PostDescriptionActivity.class, shadowOf(posts).getNextStartedActivity()).setup();
        WebView webview = (WebView) thread.get().findViewById(R.id.webview);
        waitUntil(() -> shadowOf(webview).getLastLoadDataWithBaseURL() != null);
        shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "dummyscheme://dummypath/morebutton");
        waitUntil(() -> threadHtml(thread.get()).contains("Post #25"));

        // Recreating the thread after page two was loaded shows it again from page one.
        final PostDescriptionActivity rotated = thread.recreate().get();
        waitUntil(() -> shadowOf((WebView) rotated.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null);
        assertTrue(threadHtml(rotated).contains("Post #20") && threadHtml(rotated).contains("What do you eat in the morning?"));
    }

    @Test
    public void emptyForumAndEmptyFeedSayWhy() throws Exception {
        // An empty server yields 2 rows, led by "No forums found.".
        server.stop();
        server = new ForumServer(ForumServer.DEFAULT_PORT, false).start();
        final ForumsActivity none = (ForumsActivity) openModule(2);
        waitUntil(() -> none.getListAdapter().getCount() == 2);
        assertEquals("No forums found.", titleAt(none.getListAdapter(), 0));

        // A forum with no topics gives a single "No posts available." row.
        server.addForum("news", "News", "general:General");
        final ForumsActivity forums = (ForumsActivity) openModule(2);
        waitUntil(() -> forums.getListAdapter().getCount() == 2 && !"No forums found.".equals(titleAt(forums.getListAdapter(), 0)));
        shadowOf(forums.getListView()).performItemClick(0);
        final PostsActivity posts = follow(forums);
        waitUntil(() -> posts.getListAdapter().getCount() == 1);
        assertEquals("No posts available.", titleAt(posts.getListAdapter(), 0));
    }
}
