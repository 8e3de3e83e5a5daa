/*
 * Turns a plist-style XML document into a list of ListItem records, acting as a SAX handler. Each
 * dict becomes one item, and each string value in it is routed by the key read just before it. A
 * key named subcategories switches the handler into nested mode: the dicts in the array that
 * follows become child items, which are queued in a side list and attached to the enclosing item
 * when its dict ends. Text is gathered in one builder that endElement empties after every closing
 * tag, so each value is the trimmed text since the previous closing tag. Structural mistakes are
 * only logged and parsing carries on.
 */
package com.prilaria.android.southbeachdiet.helpers;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SbdContentParserHandlerTipsGlossary extends DefaultHandler {
	public static final String LOGTAG = SbdContentParserHandlerTipsGlossary.class.getSimpleName();
	
	// XML tag defs.
	public static final String PHASE = "phase";
	public static final String THUMBNAIL = "thumbnail";
	public static final String COPY = "copy";
	public static final String IMAGE = "image";
	public static final String LINKURL = "linkurl";
	public static final String LINKTEXT = "linktext";
	public static final String DATE = "date";
	public static final String SORTINDEX = "sortindex";
	public static final String SUBCATEGORIES = "subcategories";
	public static final String TITLE = "title";

	// Result type.
	public static class ListItem {
		public String title;
		public String phase;
		public String thumbnail;
		public String copy;
		public String image;
		public String linkurl;
		public String linktext;
		public String date;
		/**
		 * Starts as an empty array rather than null, so items without subcategories, and dump, see
		 * a zero-length array.
		 */
		public ListItem[] subcategories = new ListItem[0];
		
		public void setTitle(String title) { this.title = title; }
		public void setPhase(String phase) { this.phase = phase; }
		public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
		public void setCopy(String copy) { this.copy = copy; }
		public void setImage(String image) { this.image = image; }
		public void setLinkurl(String linkurl) { this.linkurl = linkurl; }
		public void setLinktext(String linktext) { this.linktext = linktext; }
		public void setDate(String date) { this.date = date; }
		public void setSubcategories(final ListItem[] subcategories) { this.subcategories = subcategories; }
		public ListItem[] getSubcategories() { return subcategories; }
		
		/**
		 * Logs every field at verbose level, then recurses into each subcategory item, so a
		 * glossary entry prints its children after its own fields.
		 */
		public void dump() {
			Log.v(LOGTAG, "title=" + title);
			Log.v(LOGTAG, "phase=" + phase);
			Log.v(LOGTAG, "thumbnail=" + thumbnail);
			Log.v(LOGTAG, "copy=" + copy);
			Log.v(LOGTAG, "image=" + image);
			Log.v(LOGTAG, "linkurl=" + linkurl);
			Log.v(LOGTAG, "linktext=" + linktext);
			Log.v(LOGTAG, "date=" + date);
			final ListItem [] subcategories = getSubcategories();
			if(subcategories != null) {
				Log.v(LOGTAG, "subcategories...");
				for (ListItem i : subcategories) {
					i.dump();
				}
			} else {
				Log.v(LOGTAG, "subcategories=null");
			}
		}
	}

	// Transient parser state.
	private StringBuilder builder;
	/**
	 * Item being filled for the current top-level dict; it is replaced at each dict start outside
	 * subcategories and added to listItems when that dict ends.
	 */
	private ListItem currentListItem;
	/**
	 * Child item for the current dict inside a subcategories array.
	 */
	private ListItem currentSubcategoriesListItem;
	/**
	 * Never cleared, so reusing one handler for a second document appends to the first document's
	 * items.
	 */
	List<ListItem> listItems = new ArrayList<ListItem>();
	/**
	 * Children queued for the enclosing dict; they are copied into it and this list is emptied
	 * when that dict ends.
	 */
	List<ListItem> subcategories = new ArrayList<ListItem>();
	private boolean inPlist = false;
	private boolean inArray = false;
	private boolean inDict = false;
	private boolean inKVPair = false;
	private boolean inKey = false;
	/**
	 * Name of the last key read. It is reset to empty after each string value, so a string with no
	 * key in front of it is logged as a bad key.
	 */
	private String currentKey = "";
	private boolean inString = false;
	private boolean inSubcategories = false;
	private boolean inSubcategoriesArray = false;
	private boolean inSubcategoriesDict = false;
	// Only glossary content is expected to contain subcategories.
	private boolean glossary;
	
	
	/**
	 * The glossary flag only feeds the consistency checks: subcategory dicts or arrays seen while
	 * it is false are logged but still collected.
	 */
	public SbdContentParserHandlerTipsGlossary(final boolean glossary){
		this.glossary = glossary;
	}
	
	/**
	 * Returns a read-only view of the live list, so items added by a later parse show through it.
	 */
	public List<ListItem> getListItems() { return Collections.unmodifiableList(listItems); }

	/* 
	 * SAX event api.
	 */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// A fresh builder for each document; characters appends to it and endElement empties it.
		builder = new StringBuilder();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);
		
		if(localName.equalsIgnoreCase("key")) {
			if(!inDict) {
				// error
				Log.e(LOGTAG, "key not in dict");
			}
			inKey = true;
			inKVPair = true;
		} else 
		if(localName.equalsIgnoreCase("string")) {
			if(!inKVPair) {
				// error
				Log.e(LOGTAG, "string not in KV pair");
			}
			inString = true;
		} else 
		if(localName.equalsIgnoreCase("dict")) {
			if(!inPlist) {
				// error
				Log.e(LOGTAG, "dict not in plist");
			}
			// Inside a subcategories block a dict starts a child item; otherwise it starts a new
			// top-level item.
			if(inSubcategories) {
				currentSubcategoriesListItem = new ListItem();
				inSubcategoriesDict = true;
			} else {
				currentListItem = new ListItem();
				inDict = true;
			}
		} else 
		if(localName.equalsIgnoreCase("array")) {
			if(!inPlist) {
				// error
				Log.e(LOGTAG, "array not in plist");
			}
			if(inSubcategories) {
				inSubcategoriesArray = true;
			} else {
				inArray = true;
			}
		} else 
		if(localName.equalsIgnoreCase("plist")) {
			inPlist = true;
		} else {
			Log.i(LOGTAG, "unhandled item=" + localName);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		// SAX may split one text run across several calls, so text is appended rather than
		// assigned. Whitespace between tags also lands here and is removed later by trim.
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		if(localName.equalsIgnoreCase("key")) {
			if(!inKey) {
				// illegal state: error
				Log.e(LOGTAG, "illegal state KEY");
			}
			currentKey = builder.toString().trim();
			inKey = false;
			// A subcategories key has no string value of its own; instead it opens nested mode for
			// the array that follows. Its key and pair flags are cleared so the next string is not
			// taken as its value.
			if(currentKey.equalsIgnoreCase(SUBCATEGORIES)) {
				if(!inDict) {
					// error
					Log.e(LOGTAG, "subcategories not in dict");
				}
				inSubcategories = true;
				currentKey = "";
				inString = false;
				inKVPair = false;
			}
		} else 
		if(localName.equalsIgnoreCase("string")) {
			if(!inString) {
				// illegal state: error
				Log.e(LOGTAG, "illegal state STRING");
			}
			// This local name shadows the field: in nested mode values go to the child item,
			// otherwise to the top-level one.
			final ListItem currentListItem = inSubcategories ? currentSubcategoriesListItem : this.currentListItem;
			if(currentListItem != null) {
				if(currentKey.equalsIgnoreCase(TITLE)) {
					currentListItem.setTitle(builder.toString().trim());
				} else 
				if(currentKey.equalsIgnoreCase(PHASE)) {
					currentListItem.setPhase(builder.toString().trim());
				} else 
				if(currentKey.equalsIgnoreCase(THUMBNAIL)) {
					currentListItem.setThumbnail(builder.toString().trim());
				} else 
				if(currentKey.equalsIgnoreCase(COPY)) {
					currentListItem.setCopy(builder.toString().trim());
				} else 
				if(currentKey.equalsIgnoreCase(IMAGE)) {
					currentListItem.setImage(builder.toString().trim());
				} else 
				if(currentKey.equalsIgnoreCase(LINKURL)) {
					currentListItem.setLinkurl(builder.toString().trim());
				} else 
				if(currentKey.equalsIgnoreCase(LINKTEXT)) {
					currentListItem.setLinktext(builder.toString().trim());
				} else 
				if(currentKey.equalsIgnoreCase(DATE)) {
					currentListItem.setDate(builder.toString().trim());
				} else 
				if(currentKey.equalsIgnoreCase(SORTINDEX)) {
					// sortindex is ignored
				} else {
					Log.e(LOGTAG, "bad key " + currentKey);
	            }
			} else {
				// error: illegal state
				Log.e(LOGTAG, "illegal state; currentListItem null");
			}
			// Clearing the key and pair flags closes the key/value pair, so the next string needs
			// a new key in front of it.
			currentKey = "";
			inString = false;
			inKVPair = false;
		} else 
		if(localName.equalsIgnoreCase("dict")) {
			// Closing a child dict only queues it; it is attached to its parent when the outer
			// dict closes.
			if(inSubcategoriesDict) {
				if(!glossary || !inSubcategoriesArray) {
					// error: bad state
					Log.e(LOGTAG, "bad state; should be glossary");
				}
				subcategories.add(currentSubcategoriesListItem);
				inSubcategoriesDict = false;
			} else {
				// Copies the queued children into the item's array; with none queued the item gets
				// a zero-length array. Clearing afterwards keeps these children from leaking into
				// the next item.
				final ListItem [] tempListItems = new ListItem[subcategories.size()];
				subcategories.toArray(tempListItems);
				currentListItem.setSubcategories(tempListItems);
				subcategories.clear();
				listItems.add(currentListItem);
				inDict = false;
			}
		} else 
		if(localName.equalsIgnoreCase("array")) {
			// Ending the subcategories array leaves nested mode, so later keys in the same outer
			// dict fill the outer item again.
			if(inSubcategoriesArray) {
				if(!glossary || !inSubcategories) {
					// error: bad state
					Log.e(LOGTAG, "bad state; should be glossary");
				}
				inSubcategoriesArray = false;
				inSubcategories = false;
			} else {
				inArray = false;
			}
		} else 
		if(localName.equalsIgnoreCase("plist")) {
			// We should have processed all nested XML elements.  
			assert !inArray && !inDict;
			inPlist = false;
		} else {
			Log.i(LOGTAG, "unhandled item=" + localName);
		}
		// Emptying the builder after every closing tag, handled or not, keeps one element's text
		// out of the next value.
		builder.setLength(0);
	}
	
}
