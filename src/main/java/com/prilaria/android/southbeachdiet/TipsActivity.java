/*
 * Lists one module's tips, each row showing a title, a date and an asset thumbnail, and opens
 * ItemDescriptionActivity for the tapped tip. onCreate loads the module's items from settings and
 * appends a null entry, so the adapter always holds one more row than there are tips.
 * ImageRowAdapter draws that last row blank, and onListItemClick ignores it. Only the real tip
 * count, not the padded one, is passed on.
 */
package com.prilaria.android.southbeachdiet;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.prilaria.android.southbeachdiet.helpers.SbdActivityHelper;
import com.prilaria.android.southbeachdiet.helpers.SbdContentParserHandlerTipsGlossary.ListItem;
import com.prilaria.android.southbeachdiet.helpers.TextColorTextView;
import com.prilaria.android.southbeachdiet.templates.ActivityModuleHost;
import com.prilaria.android.southbeachdiet.templates.ModuleListActivity;

public class TipsActivity extends ModuleListActivity {

	private static final String LOGTAG = TipsActivity.class.getSimpleName();
	/**
	 * Starts empty so onListItemClick always has a length to compare against; onCreate replaces it
	 * with the module's items.
	 */
	ListItem[] listItems = new ListItem[0];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getIntent(), R.layout.module_main,
				"main_setting_name");

		getHelper().setTextViewStyledText(
				R.id.title,
				getSbdSettings().getString(getActivityPrefSet(), "title",
						"South Beach Diet"), "title_font", "title_font_color",
				"title_font_size");

		SouthBeachDietApplication.getInstance().logPage(
				getSbdSettings().getString(getActivityPrefSet(), "omniture",
						""),
				getSbdSettings().getString(getActivityPrefSet(), "channel", ""));

		listItems = getSbdSettings().getListItemsForModule(getModulePrefSetName());

		// add dummy record to fix list cut-off display bug, add null
		// as last entry so we can determine fix is
		// required

		ListItem itemsWithExtra[] = new ListItem[listItems.length + 1];

		System.arraycopy(listItems, 0, itemsWithExtra, 0, listItems.length);

		itemsWithExtra[listItems.length] = null;

		// listItems keeps only the real items, while the adapter gets the padded copy: for three
		// tips it holds four entries, the fourth null.
		this.setListAdapter(new ImageRowAdapter(this, itemsWithExtra));

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// the blank spacer row after the last tip opens nothing
		if (position >= listItems.length) return;

		// The receiver gets the module name, the tapped index and the tip count. This screen is
		// then finished, so going back does not return to it.
		Intent intent = new Intent(this, ItemDescriptionActivity.class);
		intent.putExtra("module_pname", getModulePrefSetName());
		intent.putExtra("item_index", position);
		intent.putExtra("list_item_count", listItems.length);
		startActivity(intent);

		finish();

	}

	@Override
	public boolean handleBackButton() {
		return false;
	}

	@Override
	public boolean showAds() {
		return true;
	}

	/**
	 * Draws each row from the adapter of the activity it was built with. That activity must be an
	 * ActivityModuleHost, because the styling helper takes one.
	 */
	public static class ImageRowAdapter extends ArrayAdapter<ListItem> {
		final ListActivity context;

		final ActivityModuleHost activityModuleHost;

		final int count;

		ImageRowAdapter(ListActivity context, ListItem[] listItems) {
			super(context, R.layout.list_row_image_title_subtitle, listItems);
			this.context = context;

			assert context instanceof ActivityModuleHost;

			activityModuleHost = (ActivityModuleHost) context;

			count = listItems.length;
		}

		/**
		 * A fresh row is inflated on every call; the passed-in view is never reused.
		 */
		public View getView(final int pos, View view, ViewGroup parent) {

			final ListItem listItem = (ListItem) context.getListAdapter()
					.getItem(pos);

			view = context.getLayoutInflater().inflate(
					R.layout.list_row_image_title_subtitle, null, false);

			// Two tips give an adapter count of 3. Row 0 is the top; row 1 fails 1 < 1 but equals
			// 3 - 2, so it gets the bottom shape; row 2 is blank.
			boolean blankRow = false;

			// With N real items the adapter holds N+1 rows: 0 is top, up to N-2 middle, N-1
			// bottom, N blank; with N=1 row 0 takes the top shape, and with N=0 row 0 is blank.
			if (pos == 0 && listItem != null) {

				view.setBackgroundResource(R.drawable.rounded_bg_top);

			} else if (pos < context.getListAdapter().getCount() - 2) {

				view.setBackgroundResource(R.drawable.rounded_bg_middle);

			} else if (pos == context.getListAdapter().getCount() - 2) {

				view.setBackgroundResource(R.drawable.rounded_bg_bottom);
			} else {
				blankRow = true;
				view.setBackgroundColor(Color.TRANSPARENT);
			}

			TextColorTextView ctv;

			ctv = (TextColorTextView) view.findViewById(R.id.item_title);

			// Blank rows get empty text. The null item is never dereferenced, because every use of
			// listItem sits inside a !blankRow branch.
			if (!blankRow) {
				SbdActivityHelper.setTextViewStyledText(activityModuleHost,
						ctv, listItem.title, "list_title_font",
						"list_title_font_color", "list_title_font_size");
			} else {
				ctv.setText("");
			}

			ctv = (TextColorTextView) view.findViewById(R.id.item_subtitle);

			if (!blankRow) {
				SbdActivityHelper.setTextViewStyledText(activityModuleHost,
						ctv, listItem.date, "list_subtitle_font",
						"list_subtitle_font_color", "list_subtitle_font_size");
			} else {
				ctv.setText("");
			}

			if (!blankRow) {
				// images are loaded from assets
				Bitmap bitmap = SbdActivityHelper.getAssetContentBitmap(context, listItem.thumbnail);

				// With no bitmap, the thumbnail view keeps whatever the layout gives it and only
				// the asset name is logged.
				if (bitmap != null) {

                	ImageView imageView = (ImageView) view.findViewById(R.id.item_thumbnail);
                	imageView.setImageBitmap(bitmap);

				} else {
					Log.e(LOGTAG, listItem.thumbnail);
				}

			}

			return view;
		}

	}

}
