/*
 * Parses a feed of forum posts with SAX into an array of Entry objects, each holding one post's
 * author, creator, description, ids, date, title and link. The parser drives the callbacks in
 * order: startDocument creates the result list, startElement opens a RawEntry when an entry begins
 * and records the current element name, characters appends text to the RawEntry builder matching
 * that name, and endElement turns the finished RawEntry into a trimmed Entry and clears the
 * current name. The fields element, rawEntry and listItems are shared across callbacks, and
 * startDocument replaces the list, so a second parse with the same instance drops earlier results.
 * getListItems reads the result afterwards.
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

public class SbdFeedParserHandlerPostDescription extends DefaultHandler
{
    public static final String LOGTAG = SbdFeedParserHandlerPostDescription.class.getSimpleName();

    public static final String AUTHOR = "author";
    public static final String CREATOR = "creator";
    public static final String DESCRIPTION = "description";
    public static final String ENTRY = "entry";
    public static final String FORUMID = "forumid";
    public static final String LINK = "link";
    public static final String MESSAGEID = "messageId";
    public static final String PUBDATE = "pubDate";
    public static final String THREADID = "threadId";
    public static final String TITLE = "title";

    /**
     * Name of the most recently opened element, which characters uses to pick the field that
     * receives text.
     */
    private String element;

    /**
     * Created in startDocument and null until a parse begins.
     */
    private List<Entry> listItems;

    /**
     * The entry being built, non-null only between an entry start tag and its end tag, which keeps
     * text outside entries from being collected.
     */
    private RawEntry rawEntry;

    /**
     * Returns the collected entries as a new array in document order. Calling it before any parse
     * throws NullPointerException, because the list is only created in startDocument.
     */
    public Entry[] getListItems()
    {
        Entry[] entries = new Entry[listItems.size()];
        return listItems.toArray(entries);
    }

    @Override
    public void startDocument() throws SAXException
    {
        super.startDocument();

        // A fresh list per document, so results of an earlier parse on this handler are discarded.
        listItems = new ArrayList<Entry>();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String name, Attributes attributes) throws SAXException
    {
        super.startElement(namespaceURI, localName, name, attributes);

        element = String.valueOf(localName);

        if (localName.equalsIgnoreCase(ENTRY))
            rawEntry = new RawEntry();
        else if (element.equalsIgnoreCase(LINK) && rawEntry != null && attributes != null)
        {
            // The link comes from the href attribute, not from element text, and each link inside
            // an open entry appends its href to the same builder.
            String value = attributes.getValue("href");
            rawEntry.link.append(value);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        super.characters(ch, start, length);

        // Text is only collected inside an entry, so feed-level title or link text is ignored.
        if (rawEntry != null)
        {
            // SAX may deliver one element's text in several chunks, so each chunk is appended; for
            // example, chunks "Hel" and "lo" build "Hello". Element names not listed here, and the
            // empty name set after an end tag, fall through and are dropped.
            if (element.equalsIgnoreCase(AUTHOR))
                rawEntry.author.append(ch, start, length);
            else if (element.equalsIgnoreCase(CREATOR))
                rawEntry.creator.append(ch, start, length);
            else if (element.equalsIgnoreCase(DESCRIPTION))
                rawEntry.description.append(ch, start, length);
            else if (element.equalsIgnoreCase(FORUMID))
                rawEntry.forumId.append(ch, start, length);
            else if (element.equalsIgnoreCase(MESSAGEID))
                rawEntry.messageId.append(ch, start, length);
            else if (element.equalsIgnoreCase(PUBDATE))
                rawEntry.pubDate.append(ch, start, length);
            else if (element.equalsIgnoreCase(THREADID))
                rawEntry.threadId.append(ch, start, length);
            else if (element.equalsIgnoreCase(TITLE))
                rawEntry.title.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String name) throws SAXException
    {
        super.endElement(namespaceURI, localName, name);

        // Only a closing entry with an open RawEntry produces an Entry. The RawEntry is then
        // cleared so that no text is collected until the next entry starts.
        if (rawEntry != null && localName.equalsIgnoreCase(ENTRY))
        {
            listItems.add(new Entry(rawEntry));
            rawEntry = null;
        }

        // Cleared on every end tag, including those of fields inside the entry, so whitespace
        // after a closing title tag is not appended to the title.
        element = "";
    }

    @Override
    public void error(SAXParseException e) throws SAXException
    {
        // Logs the current element and the partial entry for context, then defers to
        // DefaultHandler, which ignores recoverable errors, so parsing continues.
        Log.e(LOGTAG, "element=" + element + " rawEntry=" + rawEntry, e);
        super.error(e);
    }

    /**
     * Holder of one post's fields as final strings; when built from a RawEntry, a field whose
     * element was missing is an empty string rather than null.
     */
    public static class Entry
    {
        private String author;
        private String creator;
        private String description;
        private String forumId;
        private String link;
        private String messageId;
        private String pubDate;
        private String threadId;
        private String title;

        /**
         * Leaves every field null.
         */
        public Entry()
        {
        }

        /**
         * Author, creator, description and title go through Html.fromHtml, which strips tags and
         * decodes entities, so raw title text " <b>Hi</b> " becomes "Hi". Ids, date and link are
         * only trimmed. A null rawEntry leaves all fields null.
         */
        public Entry(RawEntry rawEntry)
        {
            if (rawEntry != null)
            {
                // Trimming comes before HTML decoding, so whitespace produced by decoding, such as
                // from a "&nbsp;" entity, can remain.
                setAuthor(Html.fromHtml(rawEntry.author.toString().trim()).toString());
                setCreator(Html.fromHtml(rawEntry.creator.toString().trim()).toString());
                setDescription(Html.fromHtml(rawEntry.description.toString().trim()).toString());
                setForumId(rawEntry.forumId.toString().trim());
                setMessageId(rawEntry.messageId.toString().trim());
                setPubDate(rawEntry.pubDate.toString().trim());
                setThreadId(rawEntry.threadId.toString().trim());
                setTitle(Html.fromHtml(rawEntry.title.toString().trim()).toString());
                setLink(rawEntry.link.toString().trim());
            }
        }

        /**
         * Copy constructor: Strings are immutable, so sharing the references is enough. A null
         * source leaves every field null.
         */
        public Entry(Entry entry)
        {
            if (entry != null)
            {
                setAuthor(entry.getAuthor());
                setCreator(entry.getCreator());
                setDescription(entry.getDescription());
                setForumId(entry.getForumId());
                setMessageId(entry.getMessageId());
                setPubDate(entry.getPubDate());
                setThreadId(entry.getThreadId());
                setTitle(entry.getTitle());
                setLink(entry.getLink());
            }
        }

        public void setAuthor(String author)
        {
            this.author = author;
        }

        public String getAuthor()
        {
            return author;
        }

        public void setCreator(String creator)
        {
            this.creator = creator;
        }

        public String getCreator()
        {
            return creator;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        public String getDescription()
        {
            return description;
        }

        public void setForumId(String forumId)
        {
            this.forumId = forumId;
        }

        public String getForumId()
        {
            return forumId;
        }

        public void setMessageId(String messageId)
        {
            this.messageId = messageId;
        }

        public String getMessageId()
        {
            return messageId;
        }

        public void setThreadId(String threadId)
        {
            this.threadId = threadId;
        }

        public String getThreadId()
        {
            return threadId;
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

        public String getLink()
        {
            return link;
        }

        public void setLink(String link)
        {
            this.link = link;
        }

        /**
         * Fields that are still null print as "null".
         */
        @Override
        public String toString()
        {
            return "author=" + getAuthor() +
                " creator=" + getCreator() +
                " description=" + getDescription() +
                " forumId=" + forumId +
                " messageId=" + getMessageId() +
                " pubDate=" + pubDate +
                " threadId=" + getThreadId() +
                " title=" + title +
                " link=" + link;
        }
    }

    /**
     * Mutable per-entry accumulator with one StringBuilder per field, all starting empty. It is
     * filled by startElement and characters and consumed once by the Entry constructor.
     */
    private static class RawEntry
    {
        public StringBuilder author = new StringBuilder();
        public StringBuilder creator = new StringBuilder();
        public StringBuilder description = new StringBuilder();
        public StringBuilder forumId = new StringBuilder();
        public StringBuilder messageId = new StringBuilder();
        public StringBuilder pubDate = new StringBuilder();
        public StringBuilder threadId = new StringBuilder();
        public StringBuilder title = new StringBuilder();
        public StringBuilder link = new StringBuilder();

        public RawEntry()
        {
        }

        /**
         * This text is what error() logs as rawEntry while an entry is open.
         */
        @Override
        public String toString()
        {
            return "author=" + author +
                " creator=" + creator +
                " description=" + description +
                " forumId=" + forumId +
                " messageId=" + messageId +
                " pubDate=" + pubDate +
                " threadId=" + threadId +
                " title=" + title +
                " link=" + link;
        }
    }
}
