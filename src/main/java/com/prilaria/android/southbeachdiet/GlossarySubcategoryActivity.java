/*
 * Shows the subcategories of one glossary category, chosen by the module name and category index
 * in the launching intent, and opens ItemDescriptionActivity for the selected subcategory. Rows
 * reuse GlossaryActivity.ImageRowAdapter with the same trailing null spacer. Both the on-screen
 * back button and handleBackButton return to a fresh GlossaryActivity.
 */
package com.prilaria.android.southbeachdiet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.prilaria.android.southbeachdiet.helpers.SbdContentParserHandlerTipsGlossary;
import com.prilaria.android.southbeachdiet.templates.ModuleListActivity;

public class GlossarySubcategoryActivity extends ModuleListActivity {

    private int glossaryListItemIndex;
    private SbdContentParserHandlerTipsGlossary.ListItem glossaryListItem;

    private SbdContentParserHandlerTipsGlossary.ListItem[] listItems
    	= new SbdContentParserHandlerTipsGlossary.ListItem[0];
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        super.onCreate(savedInstanceState, intent, R.layout.module_list, "list_setting_name");
        
        SouthBeachDietApplication.getInstance().logPage(
                getSbdSettings().getString(getActivityPrefSet(), "omniture", ""),
                getSbdSettings().getString(getActivityPrefSet(), "channel", ""));

        // per-module title app setting
        String modulePrefSetName = intent.getStringExtra("module_pname");
        // A missing or empty module name falls back to this activity's own module.
        if ((modulePrefSetName == null) || (modulePrefSetName.length() == 0)) {
        	modulePrefSetName = getModulePrefSetName();
        }
        // Defaults to the first category when the extra is absent.
        glossaryListItemIndex = intent.getIntExtra("glossary_list_item_index", 0);
        glossaryListItem = getSbdSettings().getListItemForModule(modulePrefSetName, glossaryListItemIndex);
        getHelper().setTextViewStyledText(R.id.title,
        		glossaryListItem.title,
        		"title_font", "title_font_color", "title_font_size");

        // list of subcategories
        listItems = glossaryListItem.getSubcategories();
        SbdContentParserHandlerTipsGlossary.ListItem[] itemsWithExtra =
        		new SbdContentParserHandlerTipsGlossary.ListItem[listItems.length + 1];
        System.arraycopy(listItems, 0, itemsWithExtra, 0, listItems.length);
        itemsWithExtra[listItems.length] = null;
        // Rows are the n subcategories plus the null spacer.
        setListAdapter(new GlossaryActivity.ImageRowAdapter(this, itemsWithExtra));
        
        // configure navigation back button
        ImageView imageView = (ImageView)findViewById(R.id.navigation_back_button);
        // The back button's drawable is looked up by the name stored in the navigation_back_button
        // setting.
        String resourceName = getHelper().getString("navigation_back_button", null);
        int resId = SouthBeachDietApplication.getResourceFromDrawableName(resourceName, this);
        imageView.setImageResource(resId);
        
        imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBackButton();
			}
        });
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

        // the blank spacer row after the last subcategory opens nothing
        if (position >= listItems.length) return;

        // start detail activity using selected list item
        Intent intent = new Intent(this, ItemDescriptionActivity.class);
        // The detail screen receives the module, the category index, the subcategory position and
        // the subcategory count.
        intent.putExtra("module_pname", getModulePrefSetName());
        intent.putExtra("glossary_list_item_index", glossaryListItemIndex);
        intent.putExtra("item_index", position);
        intent.putExtra("list_item_count", listItems.length);
        startActivity(intent);
        finish();
    }

    /**
     * Starts a new GlossaryActivity for the same module, finishes this one and returns true.
     */
    @Override
    public boolean handleBackButton() {
        Intent intent = new Intent(this, GlossaryActivity.class);
        intent.putExtra("module_pname", getModulePrefSetName());
        startActivity(intent);
        finish();
        return true;
    }
    
    @Override
    public boolean showAds() {
    	return true;
    }
}
