/*
 * Reads a feed of forum entries with SAX and turns each entry element into an Entry with a title,
 * forum id, posts link and folder list. startElement records the name of the element just opened,
 * and characters appends text to the matching field of the current RawEntry. The end of each entry
 * converts that raw text into an Entry, trimming it and decoding HTML in the title and folder
 * names. Text outside an entry, or in elements other than the five field names, is dropped.
 */
package com.prilaria.android.southbeachdiet.helpers;

import android.text.Html;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SbdFeedParserHandlerForums extends DefaultHandler {
	public static final String LOGTAG = SbdFeedParserHandlerForums.class
			.getSimpleName();

	/**
	 * Collects raw text for each field while one entry is open; builders are needed because SAX
	 * can deliver an element's text in several pieces.
	 */
	private static class RawEntry {
		public StringBuilder folderDisplayNames = new StringBuilder();
		public StringBuilder folderIds = new StringBuilder();
		public StringBuilder forumId = new StringBuilder();
		public StringBuilder forumPostsLink = new StringBuilder();
		public StringBuilder title = new StringBuilder();

		@Override
		public String toString() {
			return "title=" + title + " " + "folderDisplayNames="
					+ folderDisplayNames + " folderIds=" + folderIds + " "
					+ "forumId=" + forumId + " forumPostsLink="
					+ forumPostsLink + " " + "title=" + title;
		}
	}

	public static class Entry {
		private List<Folder> folders;
		private String forumId;
		private String forumPostsLink;
		private String title;

		public Entry() {
		}

		/**
		 * Copies the folder list but shares its Folder objects; the source must already have
		 * folders set, or the copy fails.
		 */
		public Entry(Entry entry) {
			folders = new ArrayList<Folder>(entry.folders);
			forumId = entry.forumId;
			forumPostsLink = entry.forumPostsLink;
			title = entry.title;
		}

		public Entry(RawEntry rawEntry) {
			this.folders = new ArrayList<Folder>();
			// Both fields are comma-separated and paired by position; for example names "A,B,C"
			// with ids "1,2" give two folders, and the extra name is dropped; empty lists give none.
			String [] displayNames = rawEntry.folderDisplayNames.toString().trim().split(",");
			String [] ids = rawEntry.folderIds.toString().trim().split(",");
			final int idsCount = ids[0].isEmpty() ? 0 : Math.min(displayNames.length, ids.length);
			for(int i = 0; i < idsCount; ++i) {
				// Html.fromHtml decodes entities and strips markup in each display name, while ids
				// are only trimmed.
				folders.add(new Folder(Html.fromHtml(String.valueOf(displayNames[i]).trim()).toString(), ids[i].trim()));
			}
			
			this.forumId = rawEntry.forumId.toString().trim();
			this.forumPostsLink = rawEntry.forumPostsLink.toString().trim();
			this.title = Html.fromHtml(rawEntry.title.toString().trim()).toString();
		}

		public static class Folder {
			public Folder(String folderDisplayName, String folderId) {
				this.folderDisplayName = folderDisplayName;
				this.folderId = folderId;
			}

			private String folderDisplayName;

			private String folderId;

			public String getFolderDisplayName() {
				return folderDisplayName;
			}

			public String getFolderId() {
				return folderId;
			}
		}

		public void setFolders(List<Folder> folders) {
			this.folders = folders;
		}

		/**
		 * Returns a read-only view. An Entry made with the empty constructor needs setFolders
		 * first, since wrapping a null list throws.
		 */
		public List<Folder> getFolders() {
			return Collections.unmodifiableList(folders);
		}

		public void setForumId(String forumId) {
			this.forumId = forumId;
		}

		public String getForumId() {
			return forumId;
		}

		public void setForumPostsLink(String forumPostsLink) {
			this.forumPostsLink = forumPostsLink;
		}

		public String getForumPostsLink() {
			return forumPostsLink;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		// debug
		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			b.append("title=" + title + " forumId=" + forumId
					+ " forumPostsLink=" + forumPostsLink + " folders=[");
			for (Folder f : folders) {
				b.append("{id=" + f.getFolderId() + ",name="
						+ f.getFolderDisplayName() + "}");
			}
			b.append("]");
			return b.toString();
		}
	}

	public static final String FOLDERDISPLAYNAMES = "folderdisplaynames";
	public static final String FOLDERIDS = "folderids";
	public static final String FORUMID = "forumid";
	public static final String RECENT_POSTS = "recent_posts";
	public static final String TITLE = "title";
	public static final String ENTRY = "entry";

	private List<Entry> listItems;
	private RawEntry rawEntry;
	private String element;

	/**
	 * Returns a copy as an array, so callers cannot change the handler's list. It is only valid
	 * once a parse has started, because the list is created in startDocument.
	 */
	public Entry[] getListItems() {
		Entry [] entries = new Entry[listItems.size()];
		return listItems.toArray(entries);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		listItems = new ArrayList<Entry>();
	}

	/**
	 * Remembers the current element name and starts a new raw entry on
	 * each entry tag.
	 */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		// Remembered so that characters knows which field the following text belongs to.
		this.element = String.valueOf(localName);
		if (localName.equalsIgnoreCase(ENTRY)) {
			rawEntry = new RawEntry();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// Text is kept only while an entry is open; rawEntry is null before the first entry and
		// between entries.
		if (rawEntry != null) {
			if (element.equalsIgnoreCase(FOLDERDISPLAYNAMES)) {
				rawEntry.folderDisplayNames.append(ch, start, length);
			} else if (element.equalsIgnoreCase(FOLDERIDS)) {
				rawEntry.folderIds.append(ch, start, length);
			} else if (element.equalsIgnoreCase(FORUMID)) {
				rawEntry.forumId.append(ch, start, length);
			} else if (element.equalsIgnoreCase(RECENT_POSTS)) {
				rawEntry.forumPostsLink.append(ch, start, length);
			} else if (element.equalsIgnoreCase(TITLE)) {
				rawEntry.title.append(ch, start, length);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equalsIgnoreCase(ENTRY)) {
			// Each entry end produces one Entry; the raw entry is then dropped, so text up to the
			// next entry start is ignored.
			listItems.add(new Entry(rawEntry));
			rawEntry = null;
		}
		// Cleared after every closing tag so that whitespace after one field's end tag is not
		// appended to that field.
		element = "";
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		// Logs the current element and raw entry, then defers to the default handling, which does
		// not stop the parse for recoverable errors.
		Log.e(LOGTAG, "element=" + element + " rawEntry=" + rawEntry, e);
		super.error(e);
	}
}
