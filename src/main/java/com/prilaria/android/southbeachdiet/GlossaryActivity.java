/*
 * Lists a module's glossary categories, read from the settings under the name from
 * getModulePrefSetName, and opens GlossarySubcategoryActivity for the chosen one. The adapter
 * array ends with a null spacer row, which ImageRowAdapter draws blank and onListItemClick
 * ignores. GlossarySubcategoryActivity uses the same ImageRowAdapter for its subcategory rows.
 */
package com.prilaria.android.southbeachdiet;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.prilaria.android.southbeachdiet.helpers.SbdActivityHelper;
import com.prilaria.android.southbeachdiet.helpers.SbdContentParserHandlerTipsGlossary;
import com.prilaria.android.southbeachdiet.helpers.TextColorTextView;
import com.prilaria.android.southbeachdiet.templates.ActivityModuleHost;
import com.prilaria.android.southbeachdiet.templates.ModuleListActivity;

public class GlossaryActivity extends ModuleListActivity {
    
    private static final String LOGTAG = GlossaryActivity.class.getSimpleName();
    
    /**
     * Categories without the spacer; its length bounds which positions open a screen.
     */
    private SbdContentParserHandlerTipsGlossary.ListItem[] listItems
    	= new SbdContentParserHandlerTipsGlossary.ListItem[0];

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, getIntent(), R.layout.module_main, "main_setting_name");
        
        SouthBeachDietApplication.getInstance().logPage(
                getSbdSettings().getString(getActivityPrefSet(), "omniture", ""),
                getSbdSettings().getString(getActivityPrefSet(), "channel", ""));
        
        // set title from settings
        getHelper().setTextViewStyledText(R.id.title,
        		getSbdSettings().getString(getActivityPrefSet(), "title", "South Beach Diet"),
        		"title_font", "title_font_color", "title_font_size");

        // list of categories
        listItems = getSbdSettings().getListItemsForModule(getModulePrefSetName());
        // Same spacer scheme as the forum list: n categories give an adapter of n+1 rows, the last
        // of them null.
        SbdContentParserHandlerTipsGlossary.ListItem[] itemsWithExtra =
        		new SbdContentParserHandlerTipsGlossary.ListItem[listItems.length + 1];
        System.arraycopy(listItems, 0, itemsWithExtra, 0, listItems.length);
        itemsWithExtra[listItems.length] = null;
        setListAdapter(new ImageRowAdapter(this, itemsWithExtra));
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }

    /**
     * Called when the list item is selected
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // the blank spacer row after the last category opens nothing
        if (position >= listItems.length) return;

        // start subcategory activity using selected list item
        Intent intent = new Intent(this, GlossarySubcategoryActivity.class);
        intent.putExtra("module_pname", getModulePrefSetName());
        // The position indexes the module's categories; GlossarySubcategoryActivity reads it back
        // under the same key to load that category.
        intent.putExtra("glossary_list_item_index", position);
        startActivity(intent);
        finish();
    }
    
    /**
     * Builds each row fresh. Items with a non-empty phase use the layout with a subtitle, and all
     * others the title-only layout. Backgrounds follow the row position as in the forum adapter,
     * and row count−1 is left blank and invisible.
     */
    public static class ImageRowAdapter extends ArrayAdapter<SbdContentParserHandlerTipsGlossary.ListItem> {
        final ListActivity context;
        final ActivityModuleHost activityModuleHost;
        
        ImageRowAdapter(ListActivity context, SbdContentParserHandlerTipsGlossary.ListItem[] items) {
            super(context, R.layout.list_row_image_title_subtitle, items);
            this.context = context;
            assert context instanceof ActivityModuleHost;
            activityModuleHost = (ActivityModuleHost)context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SbdContentParserHandlerTipsGlossary.ListItem item =
            		(SbdContentParserHandlerTipsGlossary.ListItem)context.getListAdapter().getItem(position);

            boolean blankCell = false;

            // Stays false for the null spacer, so the spacer gets the title-only layout.
            boolean hasPhase = false;
            if (item != null) {
            	if (TextUtils.isEmpty(item.phase)) {
            		hasPhase = false;
            	}
            	else {
            		hasPhase = true;
            	}
            }
            LayoutInflater inflater = context.getLayoutInflater();
            
            View view;
            if (hasPhase) {
	            view = inflater.inflate(R.layout.list_row_image_title_subtitle, null, false);
            }
            else {
	            view = inflater.inflate(R.layout.list_row_image_title, null, false);
            }
            
            // Row 0 of an empty list is the spacer itself.
            if (position == 0 && item != null) {
                view.setBackgroundResource(R.drawable.rounded_bg_top);
            }
            else if (position >= context.getListAdapter().getCount()-2) {
                // For an empty list the count is 1, so row 0 lands here; it is not equal to −1 and
                // so becomes the blank spacer.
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
                // list item title
                TextColorTextView textView = (TextColorTextView) view.findViewById(R.id.item_title);
                SbdActivityHelper.setTextViewStyledText(activityModuleHost,
                		textView, item.title,
                		"list_title_font", "list_title_font_color", "list_title_font_size");
                // list item subtitle (phase)
                if (hasPhase) {
	                TextColorTextView subtitleView = (TextColorTextView) view.findViewById(R.id.item_subtitle);
	                SbdActivityHelper.setTextViewStyledText(activityModuleHost,
	                		subtitleView, item.phase,
	                		"list_subtitle_font", "list_subtitle_font_color", "list_subtitle_font_size");
                }

                // The thumbnail is loaded from the app's assets by name; when none is found, the
                // layout's own image stays and the name is logged as an error.
                Bitmap bitmap =
	                SbdActivityHelper.getAssetContentBitmap(context, item.thumbnail);
                if (bitmap != null) {
                    ImageView image = (ImageView)view.findViewById(R.id.item_thumbnail);
                    image.setImageBitmap(bitmap);
                }
                else {
                    Log.e(LOGTAG,item.thumbnail);
                }
            }
            else {
                view.setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }

    @Override
    public boolean handleBackButton() {
        return false;
    }
    
    @Override
    public boolean showAds() {
    	return true;
    }
}
