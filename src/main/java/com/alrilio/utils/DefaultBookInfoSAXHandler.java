/*
 * SAX callback that collects book metadata into a BookInfo: startDocument makes a fresh object,
 * startElement records the current element name, characters appends text when that name matches,
 * and endElement clears the name so text between elements is ignored. Of the tag names below only
 * name is matched in characters, so only BookInfo.name is written; getBookInfo is read once
 * parsing ends.
 */
package com.alrilio.utils;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DefaultBookInfoSAXHandler extends DefaultHandler {
    /**
     * Plain holder; each field stays null unless the handler writes it.
     */
    public static class BookInfo {
        public String type;
        public String name;
        public String filename;
        public String author;
        public String category_primary;
        public String category_secondary;
        public String icon;
        public String cover;
        public String screen;
        public String charset;
        public String summary;
    }

    private final String TAG_TYPE           = "type";
    private final String TAG_NAME           = "name";
    private final String TAG_FILENAME       = "filename";
    private final String TAG_AUTHOR         = "author";
    private final String TAG_CAT_PRIM       = "category-primary";
    private final String TAG_CAT_SEC        = "category-secondary";
    private final String TAG_ICON           = "icon";
    private final String TAG_COVER          = "cover";
    private final String TAG_SCREEN         = "screen";
    private final String TAG_CHARSET        = "charset";
    private final String TAG_SUMMARY        = "summary";

    /**
     * Name of the element whose text is being read, or null between elements.
     */
    private String   curTag;
    private BookInfo bookInfo;

    public DefaultBookInfoSAXHandler() {
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);

        // Text outside any open element has curTag null and is dropped.
        if (curTag != null) {
            String value = new String(ch, start, length);
            // The parser may hand one element's text over in several chunks; they are joined.
            if (!TextUtils.isEmpty(value)) {
                if (TAG_NAME.equals(curTag))
                    bookInfo.name = bookInfo.name == null ? value : bookInfo.name + value;
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        super.endElement(uri, localName, name);
        // Clearing rather than restoring the parent's name means text after a child's end tag is
        // not credited to the parent element.
        curTag = null;
    }

    /**
     * Null until startDocument has run; each new parse replaces the object.
     */
    public BookInfo getBookInfo() {
        return bookInfo;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // A new object per document, so reusing the handler for a second parse doesn't mix in the
        // first book's name.
        bookInfo = new BookInfo();
    }

    @Override
    public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);

        // Prefers the qualified name and falls back to the local name when it is empty, so a
        // prefixed tag such as x:name would not match TAG_NAME.
        curTag = TextUtils.isEmpty(name) ? localName : name;
    }
}
