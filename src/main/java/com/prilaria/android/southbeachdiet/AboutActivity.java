/*
 * Shows an about page whose HTML copy comes from settings and is drawn in a transparent,
 * scroll-bar-free web view. On the first resume only, the title is styled and any "%@" placeholder
 * in the copy is replaced with an img tag pointing at a bundled asset image. Page views are logged
 * twice: once in onCreate from the module preference set and again on every onResume from the
 * activity preference set. The nested filter is a small regex helper that substitutes "%@" markers
 * in order from a list of strings.
 */
package com.prilaria.android.southbeachdiet;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import com.prilaria.android.southbeachdiet.helpers.SbdActivityHelper;
import com.prilaria.android.southbeachdiet.templates.ModuleActivity;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AboutActivity extends ModuleActivity {

  /**
   * Ensures init runs once per instance. onResume fires each time the activity returns to the
   * foreground, so without this flag the title and web view would be rebuilt on every return.
   */
  boolean firstLaunch = true;
  
  @Override
  public boolean showAds() {
    return true;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, getIntent(), R.layout.about,
        "main_setting_name");
    
    // omniture

    SouthBeachDietApplication.getInstance().logPage(getModulePrefSet().getString("omniture", ""), getModulePrefSet().getString("channel", ""));
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    // omniture
    
    SouthBeachDietApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""), getSbdSettings().getString(getActivityPrefSet(), "channel", ""));
    
    if (firstLaunch) {
      init();
      firstLaunch = false;
    }
  }
  
  private void init() {
    SbdActivityHelper h = getHelper();
    h.setTextViewStyledText(R.id.title, getSbdSettings().getString(getActivityPrefSet(), "title", "South Beach Diet"), "title_font", "title_font_color", "title_font_size");
    WebView webview = (WebView) findViewById(R.id.webview);
    webview.setBackgroundColor(Color.TRANSPARENT);
    webview.setVerticalScrollBarEnabled(false);
    webview.setHorizontalScrollBarEnabled(false);
    // The first "%@" in this copy receives the image tag built below. Any later "%@" stays as
    // literal text, because only one replacement is supplied.
    String html = h.getString("copy", "<p>About South Beach Diet.</p>");
    String aboutContentImageName = h.getString("about_content_image", null);
    int aboutContentImageResource = SouthBeachDietApplication.getResourceFromDrawableName(aboutContentImageName, this);
    String aboutContentImageFilepath = getSbdSettings().getAssetFilepathForResourceId(aboutContentImageResource) + aboutContentImageName;
    IosStringFormatFilter topImageFilter = new IosStringFormatFilter(html, new String[] {
        "<img style=\"margin-left : 8px;border: 2px solid #FFFFFF;\"" +
        "src=\"file:///android_asset/" + aboutContentImageFilepath + "\"/>"
    }
);
    
    StringBuffer filteredHtml = topImageFilter.filter();
    // Prepended after filtering so links in the copy render without underlines.
    filteredHtml.insert(0, "<style> a { text-decoration: none; } </style>");
    webview.loadDataWithBaseURL("dummyscheme://dummypath", filteredHtml.toString(), "text/html", "utf-8", "");
  }
  
  @Override
  public boolean handleBackButton() {
    return false;
  }

  /**
   * Given a html string with occurrences of the string "%@", replace each
   * occurrence with corresponding strings from an array of strings. Very
   * similar to android's java.lang.String.format(), except using the iOS
   * pattern of %@ instead of %?.
   */
  public static class IosStringFormatFilter {
    private static final String PATTERN_STR = "%@";
    /**
     * "%@" has no regex metacharacters, so the pattern matches the two characters literally.
     */
    private static final Pattern PATTERN = Pattern.compile(PATTERN_STR);

    private Matcher matcher;
    private List<String> replacements;
    private StringBuffer buffer = new StringBuffer();

    public IosStringFormatFilter(final String string,
        final List<String> replacements) {
      matcher = PATTERN.matcher(string);
      this.replacements = replacements;
    }

    public IosStringFormatFilter(final String string,
        final String[] replacementsArray) {
      // Arrays.asList wraps the array as a fixed-size list, which is enough here because the list
      // is only read.
      this(string, Arrays.asList(replacementsArray));
    }

    /**
     * Each match is replaced in order by the next list entry until matches or entries run out, and
     * appendTail then copies the rest of the input unchanged. For example, "A %@ B %@" with ["X"]
     * gives "A X B %@". The matcher and buffer are fields consumed by this call, so each instance
     * serves one filter run.
     */
    public StringBuffer filter() {
      for (int i = 0; matcher.find() && i < replacements.size(); i++) {
        final String replacement = replacements.get(i);
        matcher.appendReplacement(buffer, replacement);
      }
      matcher.appendTail(buffer);
      return buffer;
    }
  }

}
