/*
 * Shows one Tips or Glossary item of a module. onCreate hands the layout and settings name to the
 * base activity and logs the page view, and onResume fills the views once per instance. The
 * module's Type setting decides where the item comes from. For Tips it is the module list entry at
 * item_index; for Glossary it is subcategory item_index of the category at
 * glossary_list_item_index. The up and down arrows replace this activity with a new instance one
 * index away, carrying the same module name, count and category index, and the back control
 * reopens the list screen that matches the type.
 */
package com.prilaria.android.southbeachdiet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.prilaria.android.southbeachdiet.helpers.MultiversionAndroid;
import com.prilaria.android.southbeachdiet.helpers.SbdContentParserHandlerTipsGlossary;
import com.prilaria.android.southbeachdiet.templates.ModuleActivity;

/**
 * This is the item description class for our module activities.
 *
 */
public class ItemDescriptionActivity extends ModuleActivity {
	private static final String LOGTAG = ItemDescriptionActivity.class.getSimpleName();
    private static final String TIPS_TITLE_PREFIX = "Tip for ";
	
	/**
	 * Position of the shown item: in the module list for Tips, or among the category's
	 * subcategories for Glossary.
	 */
	private int itemIndex;
	/**
	 * Category position in the module list. Only Glossary reads it, but the arrows and the back
	 * control still pass it on.
	 */
	private int glossaryListItemIndex;
	/**
	 * Module Type setting, compared ignoring case. Any value other than Tips or Glossary makes
	 * onResume throw, while handleBackButton treats every non-Glossary value as Tips.
	 */
	private String type;
	/**
	 * Entry whose title, copy, image and link fill the page.
	 */
	private SbdContentParserHandlerTipsGlossary.ListItem item;
	/**
	 * Glossary category that holds item; its title heads the page instead of a tip date.
	 */
	private SbdContentParserHandlerTipsGlossary.ListItem glossaryListItem;
	
	/**
	 * Set to false at the end of the first onResume, so later resumes (for example, returning from
	 * the browser) do not reload the views or add listeners again.
	 */
	boolean firstLaunch = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		final Intent intent = getIntent();
		
		super.onCreate(savedInstanceState, intent, R.layout.module_description, "description_setting_name");

		// Analytics is set up before logging. The page and channel names come from the activity's
		// settings and are empty strings when unset.
		SouthBeachDietApplication.getInstance().initOmniture();
		SouthBeachDietApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""), getSbdSettings().getString(getActivityPrefSet(), "channel", ""));
	}

	public void onResume() {
		super.onResume();
		
		if (firstLaunch == true) {
            Intent intent = getIntent();

            // Type comes from the module settings, not the intent; the intent only carries
            // positions.
            type = getModulePrefSet().getString("Type", "");
            itemIndex = intent.getIntExtra("item_index", 0);
            // Without list_item_count, the count defaults to itemIndex, so itemIndex < count - 1
            // fails and the down arrow is disabled. For example, itemIndex 2 gives count 2, and 2
            // < 1 is false.
            int count = intent.getIntExtra("list_item_count", itemIndex);
            glossaryListItemIndex = intent.getIntExtra("glossary_list_item_index", 0);
            
            if (type.equalsIgnoreCase("Tips")) {
	            item = getSbdSettings().getListItemForModule(getModulePrefSetName(), itemIndex);
	            // Tips use "Tip for " plus the item's date as the page title, styled by the date_*
	            // settings.
	            getHelper().setTextViewStyledText(R.id.title, TIPS_TITLE_PREFIX + item.date, "date_font", "date_font_color", "date_font_size");
	        }
	        else if (type.equalsIgnoreCase("Glossary")) {
	            glossaryListItem = getSbdSettings().getListItemForModule(getModulePrefSetName(), glossaryListItemIndex);
	
	            Log.v(SouthBeachDietApplication.LOGTAG, String.format("modulePrefSet: %s, glossaryListItemIndex: %d, itemIndex: %d, count: %d", getModulePrefSetName(), glossaryListItemIndex, itemIndex, count));
	            
	            SbdContentParserHandlerTipsGlossary.ListItem[] subcategories = glossaryListItem.getSubcategories();
	            assert itemIndex < subcategories.length;
	            // An itemIndex past the end of the subcategories is logged with the module name
	            // and both positions rather than thrown.
	            try  {
	            	item = subcategories[itemIndex];
	            } catch (ArrayIndexOutOfBoundsException e) {
	            	Log.e(LOGTAG, "" + getModulePrefSetName() + " " + glossaryListItemIndex + " " + itemIndex);
	            }
	            getHelper().setTextViewStyledText(R.id.title, glossaryListItem.title, "category_font", "category_font_color", "category_font_size");
	        }
	        else {
	            throw new IllegalArgumentException(type);
	        }
	        
	        getHelper().setTextViewStyledText(R.id.item_title, item.title, "title_font", "title_font_color", "title_font_size");

	        getHelper().setTextViewStyledText(R.id.item_copy, item.copy, "text_font", "text_font_color", "text_font_size");
	        
	        // When no bitmap is found for item.image, the image view is left untouched and the
	        // asset name is logged.
	        Bitmap bitmap = getHelper().getAssetContentBitmap(item.image);
	        if (bitmap != null) {
		        ImageView imageView = (ImageView)findViewById(R.id.item_image);
		        imageView.setBackgroundColor(Color.WHITE);
		        // The 3-pixel padding over the white background draws a white frame around the
		        // stretched image.
		        imageView.setPadding(3, 3, 3, 3);
		        imageView.setImageBitmap(bitmap);
		        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	        }
	        else {
	            Log.e(LOGTAG, item.image);
	        }

	        TextView textView = (TextView)findViewById(R.id.item_linktext);
	        textView.setPadding(0, 20, 0, 0);
	        // Link will not work without calling this method
	        textView.setMovementMethod(LinkMovementMethod.getInstance());
	        getHelper().setTextViewStyledText(R.id.item_linktext, item.linktext, "link_font", "link_font_color", "link_font_size");
	        // A tap anywhere on the link text hands item.linkurl to whichever app handles
	        // ACTION_VIEW.
	        textView.setOnClickListener(new View.OnClickListener() {
	        			@Override
	                    public void onClick(View arg0) {
	                            Intent browserIntent =
	                                    new Intent(Intent.ACTION_VIEW,
	                                            Uri.parse(item.linkurl));
	                            startActivity(browserIntent);
	                     }
	             });
	        
	        ScrollView scrollView = (ScrollView)findViewById(R.id.item_scrollview);
	        scrollView.setVerticalScrollBarEnabled(false);
	        scrollView.setHorizontalScrollBarEnabled(false);

	        String modulePrefsName = getModulePrefSetName();
	        
	    	Log.v(SouthBeachDietApplication.LOGTAG, String.format("Module name: %s", modulePrefsName));
	        // The back button image name is read from the module's description_setting_name set,
	        // the same name onCreate passed to the base class.
	        SharedPreferences myPrefs = getSbdSettings().getModulePrefSet(modulePrefsName, "description_setting_name");
	        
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

	        ImageView buttonUp = (ImageView)findViewById(R.id.option_up_button);
	        buttonUp.setImageResource(R.drawable.up_navigation_button_sel);
	        // Up is wired only from the second item on; at itemIndex 0 the arrow is disabled.
	        if (itemIndex > 0) {
	        	buttonUp.setOnClickListener(new View.OnClickListener() {
	        			@Override
	        			public void onClick(View arg0) {
		        			Intent intent = new Intent(ItemDescriptionActivity.this, ItemDescriptionActivity.class);
		        			intent.putExtra("module_pname", getModulePrefSetName());
		        			intent.putExtra("item_index", itemIndex - 1);
		        			intent.putExtra("list_item_count", count);
		        			intent.putExtra("glossary_list_item_index", glossaryListItemIndex);
		        			startActivity(intent);
		        			
		        			// Finishing keeps a single description screen on the back stack, and
		        			// the zero animations replace the default transition between the two
		        			// instances.
		        			finish();
		                    MultiversionAndroid.getInstance().activityOverridePendingTransition(ItemDescriptionActivity.this, 0, 0);
		            		}
		                 });
	        }
	        else {
	        	buttonUp.setEnabled(false);
	        }

	        ImageView buttonDown = (ImageView)findViewById(R.id.option_down_button);
	        buttonDown.setImageResource(R.drawable.down_navigation_button_sel);
	        // Down needs a following item. With count 5, indices 0 to 3 enable it and index 4
	        // disables it.
	        if (itemIndex < count - 1) {
	        	buttonDown.setOnClickListener(new View.OnClickListener() {
	        		@Override
	        		public void onClick(View arg0) {
	        			Intent intent = new Intent(ItemDescriptionActivity.this, ItemDescriptionActivity.class);
	        			intent.putExtra("module_pname", getModulePrefSetName());
	        			intent.putExtra("item_index", itemIndex + 1);
	        			intent.putExtra("list_item_count", count);
	        			intent.putExtra("glossary_list_item_index", glossaryListItemIndex);
	        			startActivity(intent);
	        			
                        finish();
                        MultiversionAndroid.getInstance().activityOverridePendingTransition(ItemDescriptionActivity.this, 0, 0);
	        		}
	        	});
	        }
	        else {
	        	buttonDown.setEnabled(false);
	        }
	  
	        String backgroundImageName = getHelper().getString("option_buttons_background", null);	// Set top and bottom navigation bar
	        // A null or unknown image name goes through the same drawable lookup as the back
	        // button.
	        int resId = SouthBeachDietApplication.getResourceFromDrawableName(backgroundImageName, this);
	        getHelper().setViewBackground(R.id.option_buttons_background, resId);
	                	        
	        firstLaunch = false;
		}
	}


    @Override
    public boolean handleBackButton() {
        // Chooses the list screen from type, passes the current positions back to it, then
        // finishes so this screen is not left beneath it.
        Class<?> targetActivity = null;
        if (type.equalsIgnoreCase("Glossary")) {
            targetActivity = GlossarySubcategoryActivity.class;
        }
        else {
            targetActivity = TipsActivity.class;
        }
        
        Intent intent = new Intent(ItemDescriptionActivity.this, targetActivity);
        intent.putExtra("module_pname", getModulePrefSetName());
        intent.putExtra("item_index", itemIndex);
        intent.putExtra("glossary_list_item_index", glossaryListItemIndex);
        startActivity(intent);
        
        finish();
        return true;
    }

    @Override
    public boolean showAds() {
        return true;
    }
}
