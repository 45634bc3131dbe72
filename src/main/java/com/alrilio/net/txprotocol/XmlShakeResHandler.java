/*
 * Builds an XmlShakeResSet from the SAX events of the shake-hands answer. startElement creates the
 * result on ResponseInfo and a fresh XmlColumnSet on each Column, and turns text capture on for
 * the five value elements. endElement writes the captured text either to the result (ResCode,
 * UserID, Password) or to the current column, and appends the column to the list when Column
 * closes. Columns keep document order, and endDocument fails the parse when ResponseInfo never
 * appeared.
 */
package com.alrilio.net.txprotocol;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the shake-hands answer:
 * ResponseInfo with ResCode, UserID, Password and Columns/Column (ColumnName, ColumnURL).
 * Names match ignoring case, on localName (XmlSaxParser is namespace-aware).
 */
public class XmlShakeResHandler extends DefaultHandler {
    private final String TAG = "XmlShakeResHandler";

    private final String ELEMENT_RESPONSE_INFO = "ResponseInfo";
    private final String ELEMENT_RES_CODE = "ResCode";
    private final String ELEMENT_USER_ID = "UserID";
    private final String ELEMENT_PASSWORD = "Password";
    private final String ELEMENT_COLUMN = "Column";
    private final String ELEMENT_COLUMN_NAME = "ColumnName";
    private final String ELEMENT_COLUMN_URL = "ColumnURL";

    private XmlShakeResSet mXmlResSet;
    /** The column being filled, non-null only between a Column start tag and its end tag. */
    private XmlColumnSet mColumnSet;
    private String mStrRead;
    /**
     * True only inside one of the five value elements, so whitespace between tags is not
     * collected.
     */
    private boolean mIsTagRead = false;

    public XmlShakeResHandler() {
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (mIsTagRead) {
            // Text can arrive in several pieces; they are concatenated so endElement stores the
            // whole value, for example "ab" and "12" give "ab12".
            mStrRead += new String(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (localName.equalsIgnoreCase(ELEMENT_RES_CODE)) {
            mXmlResSet.setResCode(mStrRead);
        } else if (localName.equalsIgnoreCase(ELEMENT_USER_ID)) {
            mXmlResSet.setUserID(mStrRead);
        } else if (localName.equalsIgnoreCase(ELEMENT_PASSWORD)) {
            mXmlResSet.setPassword(mStrRead);
        } else if (localName.equalsIgnoreCase(ELEMENT_COLUMN_NAME)) {
            mColumnSet.setColumnName(mStrRead);
        } else if (localName.equalsIgnoreCase(ELEMENT_COLUMN_URL)) {
            mColumnSet.setColumnURL(mStrRead);
        } else if (localName.equalsIgnoreCase(ELEMENT_COLUMN)) {
            // Appended only once its end tag is reached, when its name and URL are set. It is then
            // cleared to mark that no column is open.
            mXmlResSet.getListColumnSet().add(mColumnSet);
            mColumnSet = null;
        }
        mIsTagRead = false;
    }

    @Override
    public void endDocument() throws SAXException {
        // An answer without ResponseInfo (an error page, say) is not one: the parse fails.
        if (mXmlResSet == null) {
            throw new SAXException("no " + ELEMENT_RESPONSE_INFO);
        }
    }

    public XmlShakeResSet getShakeResSet() {
        return mXmlResSet;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // Reset at each start tag, so each value holds only its own element's text, stored
        // untrimmed.
        mStrRead = "";
        mIsTagRead = false;
        if (localName.equalsIgnoreCase(ELEMENT_RESPONSE_INFO)) {
            mXmlResSet = new XmlShakeResSet();
        } else if (localName.equalsIgnoreCase(ELEMENT_COLUMN)) {
            mColumnSet = new XmlColumnSet();
        } else if (localName.equalsIgnoreCase(ELEMENT_RES_CODE) || localName.equalsIgnoreCase(ELEMENT_USER_ID)
                || localName.equalsIgnoreCase(ELEMENT_PASSWORD) || localName.equalsIgnoreCase(ELEMENT_COLUMN_NAME)
                || localName.equalsIgnoreCase(ELEMENT_COLUMN_URL)) {
            mIsTagRead = true;
        }
    }
}
