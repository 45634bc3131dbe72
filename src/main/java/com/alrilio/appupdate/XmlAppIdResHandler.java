/*
 * Fills an XmlAppIdResSet from a ResponseInfo element whose ResCode, ResMessage, AppId and
 * AppVersion children hold text, as a SAX callback. startElement clears the text buffer and turns
 * capture on only for those four tags, characters appends text while capture is on, and endElement
 * passes the buffer to the matching setter. The result is read with getXmlResSet once parsing
 * ends.
 */
package com.alrilio.appupdate;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlAppIdResHandler extends DefaultHandler {
    private final String TAG = "XmlAppIdResHandler";

    private final String ELEMENT_RESPONSE_INFO = "ResponseInfo";
    private final String ELEMENT_RES_CODE = "ResCode";
    private final String ELEMENT_RES_MESSAGE = "ResMessage";
    private final String ELEMENT_APP_ID = "AppId";
    private final String ELEMENT_APP_VERSION = "AppVersion";

    private XmlAppIdResSet mXmlResSet;
    private String mStrRead;
    /**
     * True only between the start of one of the four field tags and the next startElement; any
     * other element, nested ones included, turns it off and empties the buffer.
     */
    private boolean mIsTagRead = false;

    public XmlAppIdResHandler() {
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (mIsTagRead) {
            // The parser may split one text node across several calls, so pieces such as "12" and
            // "34" are joined into "1234".
            mStrRead += new String(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // Tag names match case-insensitively, and ResponseInfo must have opened before any field
        // closes, since the setters are called on mXmlResSet.
        if (localName.equalsIgnoreCase(ELEMENT_RES_CODE)) {
            mXmlResSet.setResCode(mStrRead);
        } else if (localName.equalsIgnoreCase(ELEMENT_RES_MESSAGE)) {
            mXmlResSet.setResMessage(mStrRead);
        } else if (localName.equalsIgnoreCase(ELEMENT_APP_ID)) {
            mXmlResSet.setAppId(mStrRead);
        } else if (localName.equalsIgnoreCase(ELEMENT_APP_VERSION)) {
            mXmlResSet.setAppVersion(mStrRead);
        }
    }

    public XmlAppIdResSet getXmlResSet() {
        return mXmlResSet;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        mStrRead = "";
        mIsTagRead = false;
        if (localName.equalsIgnoreCase(ELEMENT_RESPONSE_INFO)) {
            // A new object per ResponseInfo, so if several appear, only the last one's fields are
            // returned.
            mXmlResSet = new XmlAppIdResSet();
        } else if (localName.equalsIgnoreCase(ELEMENT_RES_CODE)) {
            mIsTagRead = true;
        } else if (localName.equalsIgnoreCase(ELEMENT_RES_MESSAGE)) {
            mIsTagRead = true;
        } else if (localName.equalsIgnoreCase(ELEMENT_APP_ID)) {
            mIsTagRead = true;
        } else if (localName.equalsIgnoreCase(ELEMENT_APP_VERSION)) {
            mIsTagRead = true;
        }
    }
}
