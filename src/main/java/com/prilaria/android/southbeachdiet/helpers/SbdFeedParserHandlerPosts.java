/*
 * Parses a feed listing forum posts with SAX into Entry objects. Each Entry holds a post's folder
 * id and name, forum id, date, title and the link to its post description feed, and the handler
 * also collects three folder lists given outside the entries. Callbacks run in parser order:
 * startDocument resets the list and folder builders, startElement opens a RawEntry per entry and
 * records the current element name, characters routes text into the open RawEntry or, when none is
 * open, into the folder builders, and endElement converts the finished RawEntry into an Entry.
 * Results are read afterwards through getListItems and the folder getters.
 */
package com.prilaria.android.southbeachdiet.helpers;

import android.text.Html;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SbdFeedParserHandlerPosts extends DefaultHandler
{
    public static final String LOGTAG = SbdFeedParserHandlerPosts.class.getSimpleName();

    public static final String FOLDERDISPLAYNAMES = "folderdisplaynames";
    public static final String FOLDERID = "folderid";
    public static final String FOLDERIDS = "folderids";
    public static final String FOLDERNAME = "foldername";
    public static final String FOLDERNAMES = "foldernames";
    public static final String ENTRY = "entry";
    public static final String FORUMID = "forumid";
    public static final String LINK = "link";
    public static final String PUBDATE = "pubDate";
    public static final String TITLE = "title";

    /**
     * Most recently opened element name, cleared at each end tag so that whitespace after a closed
     * element is not appended to it.
     */
    private String element;

    /**
     * Text of the feed-level folder list elements, created in startDocument and appended across
     * every occurrence of their element.
     */
    private StringBuilder folderdisplaynames;
    private StringBuilder folderids;
    private StringBuilder foldernames;

    private List<Entry> listItems;

    /**
     * Non-null only between an entry's start and end tags; characters uses it to decide whether
     * text belongs to the entry or to the feed-level folder lists.
     */
    private RawEntry rawEntry;

    /**
     * Returns a new array in document order. startDocument must have run first, because the list
     * is null before then.
     */
    public Entry[] getListItems()
    {
        Entry[] entries = new Entry[listItems.size()];
        return listItems.toArray(entries);
    }

    /**
     * Returns an empty string instead of null before any parse. The text is returned untrimmed.
     */
    public String getFolderIds()
    {
        return folderids != null ? folderids.toString() : "";
    }

    public String getFolderNames()
    {
        return foldernames != null ? foldernames.toString() : "";
    }

    public String getFolderDisplayNames()
    {
        return folderdisplaynames != null ? folderdisplaynames.toString() : "";
    }

    @Override
    public void startDocument() throws SAXException
    {
        super.startDocument();

        // All four are replaced for each document, so a reused handler starts clean.
        listItems = new ArrayList<Entry>();
        folderids = new StringBuilder();
        foldernames = new StringBuilder();
        folderdisplaynames = new StringBuilder();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String name, Attributes attributes) throws SAXException
    {
        super.startElement(namespaceURI, localName, name, attributes);

        element = String.valueOf(localName);

        // A link is stored only when its href ends in "rss": one ending "/thread.rss" is kept,
        // while one ending "/thread.html" is skipped. The value is read from the attribute, not
        // from element text.
        if (localName.equalsIgnoreCase(ENTRY))
            rawEntry = new RawEntry();
        else if (rawEntry != null && localName.equalsIgnoreCase(LINK) && attributes.getValue("href").endsWith("rss"))
            rawEntry.postDescriptionLink.append(attributes.getValue("href"));
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        super.characters(ch, start, length);

        // Inside an entry, only the per-entry fields are matched, so folder list elements there
        // are ignored; outside an entry, only the folder lists are matched.
        if (rawEntry != null)
        {
            // Text can arrive in several chunks, so it is appended per field. Names not listed,
            // including the empty name after an end tag, are dropped.
            if (element.equalsIgnoreCase(FOLDERID))
                rawEntry.folderId.append(ch, start, length);
            else if (element.equalsIgnoreCase(FOLDERNAME))
                rawEntry.folderName.append(ch, start, length);
            else if (element.equalsIgnoreCase(FORUMID))
                rawEntry.forumId.append(ch, start, length);
            else if (element.equalsIgnoreCase(PUBDATE))
                rawEntry.pubDate.append(ch, start, length);
            else if (element.equalsIgnoreCase(TITLE))
                rawEntry.title.append(ch, start, length);
        }
        else
        {
            if (element.equalsIgnoreCase(FOLDERIDS))
                folderids.append(ch, start, length);
            else if (element.equalsIgnoreCase(FOLDERNAMES))
                foldernames.append(ch, start, length);
            else if (element.equalsIgnoreCase(FOLDERDISPLAYNAMES))
                folderdisplaynames.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String name) throws SAXException
    {
        super.endElement(namespaceURI, localName, name);

        // Every entry end tag adds an Entry and then clears rawEntry, so following text goes to
        // the folder branch again. If no RawEntry is open, new Entry(null) yields an Entry with
        // all fields null.
        if (localName.equalsIgnoreCase(ENTRY))
        {
            listItems.add(new Entry(rawEntry));
            rawEntry = null;
        }

        element = "";
    }

    @Override
    public void error(SAXParseException e) throws SAXException
    {
        // Logs context, then defers to DefaultHandler, which ignores recoverable errors, so
        // parsing goes on.
        Log.e(LOGTAG, "element=" + element + " rawEntry=" + rawEntry, e);
        super.error(e);
    }

    /**
     * Holder of one post's fields as final strings; when built from a RawEntry, elements missing
     * from the entry give empty strings rather than null.
     */
    public static class Entry
    {
        private String folderId;
        private String folderName;
        private String forumId;
        private String postDescriptionLink;
        private String pubDate;
        private String title;

        public Entry()
        {
        }

        /**
         * Folder name and title are HTML-decoded after trimming, which removes tags and turns
         * entities such as &amp; into &. Ids, link and date are only trimmed. A null rawEntry
         * leaves all fields null.
         */
        public Entry(RawEntry rawEntry)
        {
            if (rawEntry != null)
            {
                setFolderId(rawEntry.folderId.toString().trim());
                setFolderName(Html.fromHtml(rawEntry.folderName.toString().trim()).toString());
                setForumId(rawEntry.forumId.toString().trim());
                setPostDescriptionLink(rawEntry.postDescriptionLink.toString().trim());
                setPubDate(rawEntry.pubDate.toString().trim());
                setTitle(Html.fromHtml(rawEntry.title.toString().trim()).toString());
            }
        }

        /**
         * Copies the field references directly; a null source leaves all fields null.
         */
        public Entry(Entry entry)
        {
            if (entry != null)
            {
                setFolderId(entry.folderId);
                setFolderName(entry.folderName);
                setForumId(entry.forumId);
                setPostDescriptionLink(entry.postDescriptionLink);
                setPubDate(entry.pubDate);
                setTitle(entry.title);
            }
        }

        public void setFolderId(String folderId)
        {
            this.folderId = folderId;
        }

        public String getFolderId()
        {
            return folderId;
        }

        public void setFolderName(String folderName)
        {
            this.folderName = folderName;
        }

        public String getFolderName()
        {
            return folderName;
        }

        public void setForumId(String forumId)
        {
            this.forumId = forumId;
        }

        public String getForumId()
        {
            return forumId;
        }

        public void setPostDescriptionLink(String postDescriptionLink)
        {
            this.postDescriptionLink = postDescriptionLink;
        }

        public String getPostDescriptionLink()
        {
            return postDescriptionLink;
        }

        public void setPubDate(String pubDate)
        {
            this.pubDate = pubDate;
        }

        public String getPubDate()
        {
            return pubDate;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        public String getTitle()
        {
            return title;
        }

        @Override
        public String toString()
        {
            return "folderId=" + folderId +
                " folderName=" + folderName +
                " forumId=" + forumId +
                " postDescriptionLink=" + postDescriptionLink +
                " pubDate=" + pubDate +
                " title=" + title;
        }
    }

    /**
     * Per-entry accumulator with one empty StringBuilder per field, filled by startElement and
     * characters and consumed once by the Entry constructor.
     */
    private static class RawEntry
    {
        public StringBuilder folderId = new StringBuilder();
        public StringBuilder folderName = new StringBuilder();
        public StringBuilder forumId = new StringBuilder();
        public StringBuilder postDescriptionLink = new StringBuilder();
        public StringBuilder pubDate = new StringBuilder();
        public StringBuilder title = new StringBuilder();

        public RawEntry()
        {
        }

        @Override
        public String toString()
        {
            return "folderId=" + folderId +
                " folderName=" + folderName +
                " forumId=" + forumId +
                " postDescriptionLink=" + postDescriptionLink +
                " pubDate=" + pubDate +
                " title=" + title;
        }
    }
}
