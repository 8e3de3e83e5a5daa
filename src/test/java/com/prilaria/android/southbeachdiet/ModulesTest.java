package com.prilaria.android.southbeachdiet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaria.android.southbeachdiet.helpers.SbdContentParserHandlerTipsGlossary.ListItem;
import com.prilaria.android.southbeachdiet.helpers.SbdSettings;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2-6: tab bar, daily tips, item detail, glossary, about. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest extends AppTestBase {

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String rowTitle(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The blank spacer row at the end of a list opens nothing and keeps the list open. */
    static void spacerRowOpensNothing(ListActivity list) {
        shadowOf(list.getListView()).performItemClick(list.getListAdapter().getCount() - 1);
        assertNull(shadowOf(list).getNextStartedActivity());
        assertFalse(list.isFinishing());
    }

    @Test
    public void tabOpensItsModuleAndClosesTheCurrentOne() {
        Activity tips = openModule(0);
        ViewGroup tabs = (ViewGroup) tips.findViewById(R.id.tab_buttons);
        assertEquals(4, tabs.getChildCount());
        assertEquals("Glossary", ((TextView) tabs.getChildAt(1)).getText().toString());

        tabs.getChildAt(1).performClick();
        Intent next = shadowOf(tips).getNextStartedActivity();
        assertEquals(GlossaryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("module_v2_1", next.getStringExtra("module_pname"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(tips.isFinishing());
    }

    @Test
    public void tipsStartWithTodayAndDetailMovesToNeighbours() {
        SbdSettings settings = settings();
        ListItem[] tips = settings.getListItemsForModule("module_v2_0");
        TipsActivity list = (TipsActivity) openModule(0);
        assertEquals(60, tips.length);
        String today = rowTitle(list.getListView(), 0, R.id.item_subtitle);
        assertEquals(tips[0].date, today);
        assertEquals(tips[0].title, rowTitle(list.getListView(), 0, R.id.item_title));

        spacerRowOpensNothing(list);

        shadowOf(list.getListView()).performItemClick(0);
        assertTrue(list.isFinishing());
        Activity detail = follow(list);
        assertEquals("Tip for " + today, text(detail, R.id.title));
        assertEquals(tips[0].copy, text(detail, R.id.item_copy));
        assertFalse(detail.findViewById(R.id.option_up_button).isEnabled());

        detail.findViewById(R.id.option_down_button).performClick();
        Activity second = follow(detail);
        assertEquals("Tip for " + tips[1].date, text(second, R.id.title));
        assertTrue(second.findViewById(R.id.option_up_button).isEnabled());

        second.findViewById(R.id.navigation_back_button).performClick();
        assertTrue(follow(second) instanceof TipsActivity);
    }

    /**
     * The 60-day window ends at entry (day of year - 1) of the 366-entry file, labelled by a common
     * year with entry 365 a second December 31, and runs back one entry a row, wrapping from
     * January 1 to December 31 early in the year. The JDK's Calendar reads the real clock, so the
     * window is checked for the day the test runs on.
     */
    @Test
    public void tipsWindowEndsTodayAndWrapsToDecember() {
        ListItem[] window = settings().getListItemsForModule("module_v2_0");
        assertEquals(60, window.length);
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        SimpleDateFormat label = new SimpleDateFormat("MMMM d", Locale.US);
        Calendar commonYear = Calendar.getInstance();
        for (int i = 0; i < window.length; i++) {
            int entry = ((day - 1 - i) % 366 + 366) % 366;
            commonYear.clear();
            commonYear.set(Calendar.YEAR, 2026);
            commonYear.set(Calendar.DAY_OF_YEAR, Math.min(entry, 364) + 1);
            assertEquals(label.format(commonYear.getTime()), window[i].date);
        }
    }

    @Test
    public void glossaryCategoryToSubcategoryToDetailAndBack() {
        GlossaryActivity categories = (GlossaryActivity) openModule(1);
        assertEquals("Glossary", text(categories, R.id.title));
        assertEquals("Phase 1", rowTitle(categories.getListView(), 1, R.id.item_subtitle));
        spacerRowOpensNothing(categories);

        shadowOf(categories.getListView()).performItemClick(1);
        GlossarySubcategoryActivity subcategories = follow(categories);
        assertEquals("Proteins", text(subcategories, R.id.title));
        assertEquals("Salmon", rowTitle(subcategories.getListView(), 1, R.id.item_title));
        spacerRowOpensNothing(subcategories);

        shadowOf(subcategories.getListView()).performItemClick(1);
        Activity detail = follow(subcategories);
        assertEquals("Proteins", text(detail, R.id.title));
        assertEquals("Salmon", text(detail, R.id.item_title));
        assertEquals("Nutrition facts", text(detail, R.id.item_linktext));

        detail.findViewById(R.id.navigation_back_button).performClick();
        GlossarySubcategoryActivity back = follow(detail);
        assertEquals("Proteins", text(back, R.id.title));
        back.findViewById(R.id.navigation_back_button).performClick();
        assertTrue(follow(back) instanceof GlossaryActivity);
    }

    @Test
    public void emptyTipsAndGlossaryShowOnlyTheBlankSpacerRow() {
        SbdSettings settings = settings();
        for (String module : new String[] {"module_v2_0", "module_v2_1"}) {
            settings.getModulePrefSet(module, "main_setting_name").edit().putString("content_file_name", "Missing.plist").commit();
        }
        settings.initializeListItems();
        for (int index = 0; index < 2; index++) {
            ListActivity list = (ListActivity) openModule(index);
            assertEquals(1, list.getListAdapter().getCount());
            assertEquals("", rowTitle(list.getListView(), 0, R.id.item_title));
        }
    }

    @Test
    public void aboutShowsCopyWithTheImageInPlaceOfTheMarker() {
        Activity about = openModule(3);
        assertEquals("About", text(about, R.id.title));
        String html = shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("src=\"file:///android_asset/Data/images/about_content_image.png\""));
        assertFalse(html.contains("%@"));
    }

    @Test
    public void iosStringFormatFilterReplacesMarkersInOrder() {
        assertEquals("a/1/b/2", new AboutActivity.IosStringFormatFilter("a/%@/b/%@", new String[] {"1", "2"}).filter().toString());
        assertEquals("x 1 y %@", new AboutActivity.IosStringFormatFilter("x %@ y %@", new String[] {"1"}).filter().toString());
        assertEquals("none", new AboutActivity.IosStringFormatFilter("none", new String[] {"1"}).filter().toString());
    }
}
