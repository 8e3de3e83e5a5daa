package com.prilaria.android.southbeachdiet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.prilaria.android.southbeachdiet.helpers.SbdContentParserHandlerSettings;
import com.prilaria.android.southbeachdiet.helpers.SbdFeedParser;
import com.prilaria.android.southbeachdiet.helpers.SbdFeedParserHandlerForums;
import com.prilaria.android.southbeachdiet.helpers.SbdFeedParserHandlerPosts;
import com.prilaria.android.southbeachdiet.helpers.SbdSettings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings plist conversion and the feed handlers' rules. */
@RunWith(RobolectricTestRunner.class)
public class ParsingRulesTest extends AppTestBase {

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void settingsConvertColoursNumbersAndModuleSets() {
        String plist = "<plist><dict><key>Conv</key><dict>"
                + "<key>general</key><dict><key>start_page_index</key><string>2</string>"
                + "<key>modules</key><array><dict><key>Type</key><string>Tips</string></dict>"
                + "<dict><key>Type</key><string>About</string></dict></array></dict>"
                + "<key>appearance</key><dict><key>title_font_color</key><string>ff8800</string>"
                + "<key>text_font_color</key><string>80ff8800</string><key>title_font_size</key><string>14.5</string>"
                + "<key>flag</key><true/><key>header</key><string>h.png</string></dict>"
                + "</dict></dict></plist>";
        new SbdFeedParser(plist, new SbdContentParserHandlerSettings(RuntimeEnvironment.getApplication())).parse();

        SharedPreferences conv = prefs("Conv");
        assertEquals(2, conv.getInt("start_page_index", -1));
        assertEquals(0xffff8800, conv.getInt("title_font_color", 0));
        assertEquals(0x80ff8800, conv.getInt("text_font_color", 0));
        assertEquals(14.5f, conv.getFloat("title_font_size", 0), 0);
        assertEquals(true, conv.getBoolean("flag", false));
        assertEquals("h.png", conv.getString("header", null));
        assertEquals("Tips", prefs("module_v2_0").getString("Type", null));
        assertEquals("About", prefs("module_v2_1").getString("Type", null));
        SharedPreferences state = prefs(SbdContentParserHandlerSettings.PARSED_SETTINGS_STATE);
        assertEquals(2, state.getInt("module_count", 0));
        assertEquals(41121, state.getInt("___ok___", 0));
        SbdSettings read = new SbdSettings(RuntimeEnvironment.getApplication());
        read.initialize();
        assertEquals(Arrays.asList("Conv"), read.getPrefSetNames());
        assertEquals(Arrays.asList("module_v2_0", "module_v2_1"), read.getModulePrefSetNames());

        // a later parse that breaks off leaves the settings marked unparsed
        new SbdFeedParser(plist.substring(0, plist.length() / 2), new SbdContentParserHandlerSettings(RuntimeEnvironment.getApplication())).parse();
        assertFalse(state.contains("___ok___"));
    }

    @Test
    public void forumFeedDecodesEntitiesAndPairsFoldersByPosition() {
        SbdFeedParserHandlerForums handler = new SbdFeedParserHandlerForums();
        new SbdFeedParser("<feed><entry><title>Diet &amp;amp; More</title><folderids>1,2</folderids>"
                + "<folderdisplaynames>A &amp;lt;1&amp;gt;,B,C</folderdisplaynames></entry></feed>", handler).parse();
        SbdFeedParserHandlerForums.Entry entry = handler.getListItems()[0];
        assertEquals("Diet & More", entry.getTitle());
        assertEquals(2, entry.getFolders().size());
        assertEquals("A <1>", entry.getFolders().get(0).getFolderDisplayName());
        assertEquals("2", entry.getFolders().get(1).getFolderId());
    }

    @Test
    public void postsFeedKeepsOnlyRssLinks() {
        SbdFeedParserHandlerPosts handler = new SbdFeedParserHandlerPosts();
        new SbdFeedParser("<feed><folderids>7,8</folderids><entry><title>T</title>"
                + "<link href=\"http://h/forums/f/topics/1\"/><link href=\"http://h/forums/f/topics/1/rss\"/></entry></feed>", handler).parse();
        assertEquals("http://h/forums/f/topics/1/rss", handler.getListItems()[0].getPostDescriptionLink());
        assertEquals("7,8", handler.getFolderIds());
    }
}
