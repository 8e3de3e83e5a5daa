/*
 * Gives a host activity, which must also be an ActivityModuleHost, shared setup for its window
 * title, view backgrounds, styled text, ad image and a horizontally scrolling strip of module tab
 * buttons. Settings are read through the app-wide SbdSettings against the host's activity
 * preference set, and each drawable name read there is turned into a resource id by
 * SouthBeachDietApplication. setupTabButtonScroller builds the strip, keeps the arrow views and
 * the tab container in fields, and registers this helper as the scroll view's delegate, so later
 * scroll and layout callbacks reuse those fields to show or hide the arrows. Static helpers also
 * load bitmaps from assets and turn UTC feed timestamps into local display text.
 */
package com.prilaria.android.southbeachdiet.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaria.android.southbeachdiet.AboutActivity;
import com.prilaria.android.southbeachdiet.ForumsActivity;
import com.prilaria.android.southbeachdiet.GlossaryActivity;
import com.prilaria.android.southbeachdiet.R;
import com.prilaria.android.southbeachdiet.SouthBeachDietApplication;
import com.prilaria.android.southbeachdiet.TipsActivity;
import com.prilaria.android.southbeachdiet.templates.ActivityModuleHost;
import com.prilaria.android.southbeachdiet.templates.ModuleActivity;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as the tab scroll view's delegate so it hears every scroll change and each finished layout
 * of the tab strip.
 */
public class SbdActivityHelper implements TrackingHorizontalScrollView.TrackingHorizontalScrollViewDelegate {
	public static final int DEFAULT_ITEM_INDEX = 0;
	public static final String DEFAULT_TITLE = "South Beach Diet";
	public static final String LOGTAG= SbdActivityHelper.class.getSimpleName();
	
	/**
	 * Intent extra keys shared between activities; in this class only the module preference set
	 * key is written, by the tab buttons.
	 */
	public static final String INTENT_EXTRA_GLOSSARY_LIST_ITEM_INDEX = "glossary_list_item_index";
	public static final String INTENT_EXTRA_GLOSSARY_LIST_ITEM_TITLE = "glossary_list_item_title";
	public static final String INTENT_EXTRA_ITEM_INDEX = "item_index";
	public static final String INTENT_EXTRA_LIST_ITEM_COUNT = "list_item_count";
	public static final String INTENT_EXTRA_MODULE_PREF_SET_NAME= "module_pname";
	public static final String INTENT_EXTRA_POST_AUTHOR = "post_author";
	public static final String INTENT_EXTRA_POST_CREATOR = "post_creator";
	public static final String INTENT_EXTRA_POST_DRAFT_FOLDER = "post_draft_folder";
	public static final String INTENT_EXTRA_POST_DRAFT_TEXT = "post_draft_text";
	public static final String INTENT_EXTRA_POST_DRAFT_TOPIC_NAME = "post_draft_topic_name";
	public static final String INTENT_EXTRA_POST_LINK = "post_link";
	public static final String INTENT_EXTRA_POST_MESSAGE_ID = "post_message_id";
	
	//	Format of stored time (GMT timezone)
	private static final SimpleDateFormat feedDateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
	/**
	 * Shows month abbreviation, day and a 12-hour time, so a feed time of 14:07:00 UTC shows as
	 * 3:07 PM on a device set to UTC+1.
	 */
	private static final SimpleDateFormat displayDateFormat= new SimpleDateFormat("MMM-dd h:mm a");
	/**
	 * These three views are set only by setupTabButtonScroller, and checkTabScrollOrigin
	 * dereferences them, so the delegate callbacks depend on that setup having found the
	 * tab_buttons layout.
	 */
	private View mTabScrollLeftButton= null;
	private View mTabScrollRightButton= null;
	private View mTabButtonsView= null;
	private String mAboutModulePname= null;
	private View selectedTabView;
	
	private final Activity activity;
	private final ActivityModuleHost activityModuleHost;
	private final Context applicationContext;
	
	/**
	 * The assert is checked only when assertions are enabled; without them a host that is not an
	 * ActivityModuleHost fails at the cast with a ClassCastException.
	 */
	public SbdActivityHelper(Activity hostActivity) {
		assert (hostActivity instanceof ActivityModuleHost);
		activity= hostActivity;
		activityModuleHost= (ActivityModuleHost)activity;
		applicationContext= activity.getApplicationContext();
		// The zones are set on the shared static formats, so the static feedToDisplayDate reads
		// timestamps as GMT once any helper has been constructed.
		feedDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		displayDateFormat.setTimeZone(TimeZone.getDefault());
	}
	
	public static SouthBeachDietApplication getSbdApp() {
		return SouthBeachDietApplication.getInstance();
	}
	
	public static SbdSettings getSbdSettings() {
		return getSbdApp().getSbdSettings();
	}
	
	private Context getApplicationContext() {
		return applicationContext;
	}

	/**
	 * Each typed getter forwards to SbdSettings with the preference set the host returns at call
	 * time, along with the caller's default.
	 */
	public boolean getBoolean(String key, boolean defValue) {
		return getSbdSettings().getBoolean(activityModuleHost.getActivityPrefSet(), key, defValue);
	}

	public float getFloat(String key, float defValue) {
		return getSbdSettings().getFloat(activityModuleHost.getActivityPrefSet(), key, defValue);
	}

	public int getInt(String key, int defValue) {
		return getSbdSettings().getInt(activityModuleHost.getActivityPrefSet(), key, defValue);
	}

	public String getString(String key, String defValue) {
		return getSbdSettings().getString(activityModuleHost.getActivityPrefSet(), key, defValue);
	}

	/**
	 * Matches the type without regard to case, so "Forum" and "FORUM" both give ForumsActivity;
	 * any other string, including an empty one, throws IllegalArgumentException with the type as
	 * its message.
	 */
	public static Class<?> getActivityClassForType(String type) {
		Class<?> activityClass;
		
		if (type.equalsIgnoreCase("tips")) {
			activityClass= TipsActivity.class;
		}
		else if (type.equalsIgnoreCase("glossary")) {
			activityClass= GlossaryActivity.class;
		}
		else if (type.equalsIgnoreCase("forum")) {
			activityClass= ForumsActivity.class;
		}
		else if (type.equalsIgnoreCase("about")) {
			activityClass= AboutActivity.class;
		}
		else {
			throw new IllegalArgumentException(type);
		}
		
		return activityClass;
	}

	public static Class<?> getActivityClassForModule(String modulePrefSetName) {
		// A module preference set with no "Type" entry yields an empty string, which
		// getActivityClassForType rejects with IllegalArgumentException.
		return getActivityClassForType(getSbdSettings().getModulePrefSet(modulePrefSetName).getString("Type", ""));
	}

	/**
	 * Window features have to be requested before setContentView, which is why the request comes
	 * first; Android rejects a feature request made after the content is set.
	 */
	public void setupContentViewAndWindow(int contentViewLayoutId, int orientation) {
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		else {
			// Any orientation other than portrait gets no title bar, so there is no header image
			// to set.
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		activity.setContentView(contentViewLayoutId);

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Installing the custom title layout inflates window_title, and only after that can
			// header_image be looked up.
			activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
			String resourceName= getString("header", null);
			int resid= SouthBeachDietApplication.getResourceFromDrawableName(resourceName, applicationContext);
			ImageView imageView= (ImageView)activity.findViewById(R.id.header_image);
			imageView.setImageResource(resid);
		}
	}
	
	/**
	 * Uses the drawable named by this activity's "background" setting.
	 */
	public void setViewBackground(int viewResId) {
		String resourceName= getString("background", null);
		int drawableResId= SouthBeachDietApplication.getResourceFromDrawableName(resourceName, applicationContext);
		setViewBackground(viewResId, drawableResId);
	}

	public void setViewBackground(int viewResId, int drawableResId) {
		View v= activity.findViewById(viewResId);
		// A layout without the view is skipped silently.
		if (v != null) v.setBackgroundResource(drawableResId);
	}
	
	public void setupTabButtonScroller() {
		int orientation= activity.getResources().getConfiguration().orientation;
		
		View leftSpace= activity.findViewById(R.id.tab_scroll_leftspace);
		if (leftSpace != null) {
			// The spacer on the left takes up room only in landscape; in portrait it is removed
			// from the layout.
			leftSpace.setVisibility( (orientation == Configuration.ORIENTATION_LANDSCAPE) ? View.VISIBLE : View.GONE);
		}
		
		String resourceName= getString("scroller_background", null);
		int resid= SouthBeachDietApplication.getResourceFromDrawableName(resourceName, applicationContext);
		ImageView backgroundView= (ImageView)activity.findViewById(R.id.tab_scroll_background_image);
		if (backgroundView != null) {
			backgroundView.setImageResource(resid);
		}

		// Build the tab buttons if the layout is present
		LinearLayout ll= (LinearLayout)activity.findViewById(R.id.tab_buttons);
		// Without a tab_buttons layout nothing else is built, the arrow fields stay null and no
		// scroll delegate is registered.
		if (ll != null) {
			mTabButtonsView= ll;
			
			ImageView imageView;

			imageView= (ImageView)activity.findViewById(R.id.scroll_left_button);
			resourceName= getString("scroller_left_button", null);
			resid= SouthBeachDietApplication.getResourceFromDrawableName(resourceName, applicationContext);
			imageView.setImageResource(resid);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// Moves the host's tab scroll view one arrow step to the left.
							activityModuleHost.getTabButtonScrollView().arrowScroll(View.FOCUS_LEFT);
						}
					});
				}
			});
			mTabScrollLeftButton= imageView;
			
			imageView= (ImageView)activity.findViewById(R.id.scroll_right_button);
			resourceName= getString("scroller_right_button", null);
			resid= SouthBeachDietApplication.getResourceFromDrawableName(resourceName, applicationContext);
			imageView.setImageResource(resid);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// Same as the left arrow, one step to the right.
							activityModuleHost.getTabButtonScrollView().arrowScroll(View.FOCUS_RIGHT);
						}
					});
				}
			});
			mTabScrollRightButton= imageView;
			
			// Populate the tab button scroll view
			setTabScrollButtons();

			// Setup the scroll view and initialize the scroll buttons visibility accordingly
			HorizontalScrollView tabScrollView= (HorizontalScrollView) activity.findViewById(R.id.tab_scroll);
			tabScrollView.setSmoothScrollingEnabled(true);
			if (tabScrollView instanceof TrackingHorizontalScrollView) {
				TrackingHorizontalScrollView trackingTabScrollView= (TrackingHorizontalScrollView) tabScrollView;
				trackingTabScrollView.setDelegate(this);
				// Runs a first check at scroll offset 0 so the left arrow starts hidden; views may
				// still report zero widths before layout, so the layout-complete callback checks
				// again.
				checkTabScrollOrigin(trackingTabScrollView, 0, 0);
			}
		}
	}
	
	public ActivityModuleHost getActivityModuleHost() {
		return activityModuleHost;
	}
	
	/**
	 * Appends one button per module preference set name, in the order SbdSettings returns them,
	 * without clearing the container first, so a second call adds a second set of buttons; the
	 * R.id.title tag keeps each button's module name.
	 */
	public void setTabScrollButtons() {
		LinearLayout tabButtons= (LinearLayout)activity.findViewById(R.id.tab_buttons);

		List<String> modulePnames= getSbdSettings().getModulePrefSetNames();
		for (String modulePname : modulePnames) {
			Button button= newTabButton(modulePname);
			button.setTag(R.id.title, modulePname);
			tabButtons.addView(button);
		}
		
	}

	/**
	 * Shows the ad image and makes a tap open a fixed web page in a viewer, but only when the
	 * layout has both the ad_box and ad views.
	 */
	public void setupAdView() {
		View view= activity.findViewById(R.id.ad_box);
		if (view != null) {
			ImageView frame= (ImageView)activity.findViewById(R.id.ad);
			if (frame != null) {
				frame.setVisibility(View.VISIBLE);
				frame.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, 
								Uri.parse("http://www.health-portal.example/publicsite/mobile-redirect.aspx")));
					}
				});
			}
		}
	}
	
	public String getAboutModulePname() {
		return mAboutModulePname;
	}
	
	/**
	 * Reads the module's SharedPreferences straight from the activity by module name; the title
	 * falls back to that name and the type picks the activity that the button opens.
	 */
	private Button newTabButton(final String modulePname) {
		final Class<?> tabActivityClass;
		SharedPreferences modulePrefSet= activity.getSharedPreferences(modulePname, Context.MODE_PRIVATE);
		String tabTitle= modulePrefSet.getString("tab_title", modulePname);
		String resourceName= modulePrefSet.getString("tab_button_image", null);
		int tabButtonImage= SouthBeachDietApplication.getResourceFromDrawableName(resourceName, applicationContext);
		String type= modulePrefSet.getString("Type", "");
		
		if (type.equalsIgnoreCase("About")) {
			tabActivityClass= AboutActivity.class;
		}
		else if (type.equalsIgnoreCase("Forum")) {
			tabActivityClass= ForumsActivity.class;
		}
		else if (type.equalsIgnoreCase("Glossary")) {
			tabActivityClass= GlossaryActivity.class;
		}
		else if (type.equalsIgnoreCase("Tips")) {
			tabActivityClass= TipsActivity.class;
		}
		else {
			tabActivityClass= null;
		}
		
		// An unknown type throws here, and the exception stops the loop in setTabScrollButtons, so
		// the tabs after it are not added.
		if (tabActivityClass == null) {
			throw new IllegalArgumentException(type);
		}
	
		Button tabButton= new Button(activity);
		tabButton.setBackgroundColor(Color.TRANSPARENT);

		Drawable drawable= getApplicationContext().getResources().getDrawable(tabButtonImage);
		// Stores the image's intrinsic width as a string in the R.id.tab_scroll tag.
		tabButton.setTag(R.id.tab_scroll, String.valueOf(drawable.getIntrinsicWidth()));
		tabButton.setGravity(Gravity.CENTER);

		// The current module's tab shows only its image, sized to the drawable, and has no click
		// listener; every other module gets a white text button that opens that module.
		if (modulePname.equalsIgnoreCase(activityModuleHost.getModulePrefSetName())) {
			tabButton.setWidth(drawable.getMinimumWidth());
			tabButton.setHeight(drawable.getMinimumHeight());
			tabButton.setBackgroundDrawable(drawable);
		}
		else {
			tabButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
			tabButton.setTypeface(Typeface.DEFAULT);
			tabButton.setTextColor(Color.WHITE);
			tabButton.setTextSize(14.0f);
			tabButton.setText(tabTitle);
			tabButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HorizontalScrollView tabScrollView= (HorizontalScrollView) activity.findViewById(R.id.tab_scroll);
					// Subtracting the scroll offset turns content positions into visible
					// positions: a button at left 300 with scrollX 250 sits at 50, and if the left
					// arrow ends at 60, scrollBy(-10) brings the button out from under the arrow.
					int left= v.getLeft() - tabScrollView.getScrollX();
					int right= v.getRight() - tabScrollView.getScrollX();
					
					View leftButton= activity.findViewById(R.id.scroll_left_button);
					Log.e(LOGTAG, "leftButton.getRight()=" + leftButton.getRight() + " v.getLeft()=" + left);
					if (left < leftButton.getRight()) {
						tabScrollView.scrollBy(left - leftButton.getRight(), 0);
					}
					View rightButton= activity.findViewById(R.id.scroll_right_button);
					// Likewise scrolls right by however far the button's right edge reaches past
					// the right arrow's left edge.
					if (right > rightButton.getLeft()) {
						tabScrollView.scrollBy(right - rightButton.getLeft(), 0);
					}
					
					// Starts the module's activity with its preference set name, then finishes the
					// host after a delay and turns off the transition animation, so the tab switch
					// shows no animation.
					final Intent intent= new Intent(activity, tabActivityClass);
					intent.putExtra(INTENT_EXTRA_MODULE_PREF_SET_NAME, modulePname);
					activity.startActivity(intent);
					
					ModuleActivity.delayedFinish(activity);
					MultiversionAndroid.getInstance().activityOverridePendingTransition(activity, 0, 0);
				}
			});
		}
		
		return tabButton;
	}
	
	/**
	 * Reads images from the Data/content/images/ asset folder; an asset that cannot be opened is
	 * logged and gives null, and the stream is closed in every case.
	 */
	public static Bitmap getAssetContentBitmap(Context context, String assetName) {
		AssetManager assetManager= context.getAssets();
		InputStream in= null;
		Bitmap bitmap= null;
		final String assetPath= "Data/content/images/"+assetName;
		try {
			in= assetManager.open(assetPath);
			bitmap= BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			Log.e(LOGTAG, assetPath, e);
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) {}
				in= null;
			}
		}
		return bitmap;
	}
	
	public Bitmap getAssetContentBitmap(String assetName) {
		return getAssetContentBitmap(getApplicationContext(), assetName);
	}
	
	/**
	 * Casts the found view to TextColorTextView, so this path applies color through
	 * setTextColorForDrawing.
	 */
	public void setTextViewStyledText(int resid, CharSequence text, String fontPrefsKey, String colorPrefsKey, String sizePrefsKey) {
		TextColorTextView textView= (TextColorTextView)activity.findViewById(resid);
		setTextViewStyledText(activityModuleHost, textView, text, fontPrefsKey, colorPrefsKey, sizePrefsKey);
	}
	
	/**
	 * Because tv is declared as TextView, the call below binds at compile time to the TextView
	 * overload even if the view is a TextColorTextView; a missing view only logs a warning.
	 */
	public static void setTextViewStyledText(ActivityModuleHost activityModuleHost, Activity activity, int textViewResourceId, CharSequence text, String fontPrefsKey, String colorPrefsKey, String sizePrefsKey) {
		TextView tv= (TextView)activity.findViewById(textViewResourceId);
		if (tv != null) {
			setTextViewStyledText(activityModuleHost, tv, text, fontPrefsKey, colorPrefsKey, sizePrefsKey);
		}
		else {
			Log.w(SouthBeachDietApplication.LOGTAG, String.format("TextView not found to style. fontPrefsKey: %s", fontPrefsKey));
		}
	}

	/**
	 * A missing font key gives "Arial", a missing size gives 14, and a missing color gives 0,
	 * which as an ARGB color int is fully transparent.
	 */
	public static void setTextViewStyledText(ActivityModuleHost activityModuleHost, TextColorTextView textView, CharSequence text, String fontPrefsKey, String colorPrefsKey, String sizePrefsKey) {
		final SharedPreferences activityPrefSet= activityModuleHost.getActivityPrefSet();
		final String typefaceName= getSbdSettings().getString(activityPrefSet, fontPrefsKey, "Arial");
		final int color= getSbdSettings().getInt(activityPrefSet, colorPrefsKey, 0);
		final float size= getSbdSettings().getFloat(activityPrefSet, sizePrefsKey, 14.0f);
		// Bold style is chosen only when the font name contains "Bold" with that exact case.
		Typeface typeface= Typeface.create(typefaceName, typefaceName.contains("Bold") ? Typeface.BOLD : Typeface.NORMAL);
		textView.setTypeface(typeface);
		textView.setTextColorForDrawing(color);
		// TextView.setTextSize(float) takes the size in scaled pixels (sp).
		textView.setTextSize(size);
		textView.setText(text);
	}

	/**
	 * The same as the overload above, except that it uses the standard setTextColor.
	 */
	public static void setTextViewStyledText(ActivityModuleHost activityModuleHost, TextView textView, CharSequence text, String fontPrefsKey, String colorPrefsKey, String sizePrefsKey) {
		final SharedPreferences activityPrefSet= activityModuleHost.getActivityPrefSet();
		final String typefaceName= getSbdSettings().getString(activityPrefSet, fontPrefsKey, "Arial");
		final int color= getSbdSettings().getInt(activityPrefSet, colorPrefsKey, 0);
		final float size= getSbdSettings().getFloat(activityPrefSet, sizePrefsKey, 14.0f);
		Typeface typeface= Typeface.create(typefaceName, typefaceName.contains("Bold") ? Typeface.BOLD : Typeface.NORMAL);
		textView.setTypeface(typeface);
		textView.setTextColor(color);
		textView.setTextSize(size);
		textView.setText(text);
	}

	/**
	 * Looks up the asset name under the given key, finds the asset folder for its resource id, and
	 * joins the two after the android_asset file scheme with no separator added between them.
	 */
	public String getFileUrlForAsset(String assetKey) {
		String resourceName= getString(assetKey, null);
		int resId= SouthBeachDietApplication.getResourceFromDrawableName(resourceName, applicationContext);
		return "file:///android_asset/"+getSbdSettings().getAssetFilepathForResourceId(resId)+resourceName;
	}
	
	/**
	 * Input that does not parse gives an empty string rather than an exception.
	 */
	public static String feedToDisplayDate(String feedDate) {
		String s= "";
		try {
			Date date= feedDateFormat.parse(feedDate);
			s= displayDateFormat.format(date);
		}
		catch (ParseException e) {
		}
		return s;
	}
	
	/**
	 * Returns the shared instance itself, so a caller that changes it also changes the output of
	 * feedToDisplayDate.
	 */
	public static SimpleDateFormat getDisplayDateFormat() {
		return displayDateFormat;
	}
	
	@Override
	public void TrackingHorizontalScrollViewChanged(TrackingHorizontalScrollView scrollView, int l, int t, int oldl, int oldt) {
		checkTabScrollOrigin(scrollView, l, t);
	}
	
	/**
	 * The left arrow hides while the offset is at most the arrow's width; the right arrow hides
	 * once the offset reaches the tab row width minus the view width minus the right arrow width,
	 * so with an 800 px row, a 320 px view and a 30 px arrow it hides from offset 450.
	 */
	private void checkTabScrollOrigin(TrackingHorizontalScrollView scrollView, int l, int t) {
		// Set visibility of both arrows depending on where we are in the scroll range
		if (l <= mTabScrollLeftButton.getWidth()) {
			mTabScrollLeftButton.setVisibility(View.INVISIBLE);
		}
		else {
			mTabScrollLeftButton.setVisibility(View.VISIBLE);
		}
		Log.v("DevTemp", String.format("width=%d   scrollrightbuttonwidth=%d   l=%d", scrollView.getWidth(), mTabScrollRightButton.getWidth(), l));
		if (l >= mTabButtonsView.getWidth() - scrollView.getWidth() - mTabScrollRightButton.getWidth()) {
			mTabScrollRightButton.setVisibility(View.INVISIBLE);
		}
		else {
			mTabScrollRightButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void TrackingHorizontalScrollViewLayoutComplete(TrackingHorizontalScrollView scrollView, int l, int t, int r, int b) {
		checkTabScrollOrigin(scrollView, scrollView.getScrollX(), scrollView.getScrollY());
	}



}
