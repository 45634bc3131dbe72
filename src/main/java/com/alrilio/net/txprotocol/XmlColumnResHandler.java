/*
 * Builds an XmlColumnResSet from the SAX events of a column's channel list. startElement creates
 * the result on ResponseInfo and a new XmlChannelSet on each Channel, and turns text capture on
 * for the five channel fields. endElement stores the captured text in the current channel and,
 * when Channel closes, appends that channel to the result's list. Channels therefore keep document
 * order, and endDocument fails the parse when ResponseInfo never appeared.
 */
package com.alrilio.net.txprotocol;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a column's channel list: ResponseInfo with Channels/Channel (ChannelID,
 * ChannelName, ChannelEnabled, ChannelURL, ChannelRes). Names match ignoring case, on localName
 * (XmlSaxParser is namespace-aware).
 */
public class XmlColumnResHandler extends DefaultHandler {
    private final String TAG = "XmlColumnResHandler";

    private final String ELEMENT_RESPONSE_INFO = "ResponseInfo";
    private final String ELEMENT_CHANNEL = "Channel";
    private final String ELEMENT_CHANNEL_ID = "ChannelID";
    private final String ELEMENT_CHANNEL_NAME = "ChannelName";
    private final String ELEMENT_CHANNEL_ENABLED = "ChannelEnabled";
    private final String ELEMENT_CHANNEL_URL = "ChannelURL";
    private final String ELEMENT_CHANNEL_RES = "ChannelRes";

    private XmlColumnResSet mXmlResSet;
    /** The channel being filled, non-null only between a Channel start tag and its end tag. */
    private XmlChannelSet mChannelSet;
    private String mStrRead;
    /**
     * True only inside one of the five field elements, so text between Channel tags is not
     * collected.
     */
    private boolean mIsTagRead = false;

    public XmlColumnResHandler() {
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (mIsTagRead) {
            // Pieces of one text are joined: "Ne" then "ws" give "News".
            mStrRead += new String(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (localName.equalsIgnoreCase(ELEMENT_CHANNEL_ID)) {
            mChannelSet.setChannelID(mStrRead);
        } else if (localName.equalsIgnoreCase(ELEMENT_CHANNEL_NAME)) {
            mChannelSet.setChannelName(mStrRead);
        } else if (localName.equalsIgnoreCase(ELEMENT_CHANNEL_ENABLED)) {
            mChannelSet.setChannelEnabled(mStrRead);
        } else if (localName.equalsIgnoreCase(ELEMENT_CHANNEL_URL)) {
            mChannelSet.setChannelURL(mStrRead);
        } else if (localName.equalsIgnoreCase(ELEMENT_CHANNEL_RES)) {
            mChannelSet.setChannelRes(mStrRead);
        } else if (localName.equalsIgnoreCase(ELEMENT_CHANNEL)) {
            // The channel is added only when it closes, after all its fields are set. Nulling it
            // afterwards marks that no channel is open.
            mXmlResSet.getListChannelSet().add(mChannelSet);
            mChannelSet = null;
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

    public XmlColumnResSet getColumnResSet() {
        return mXmlResSet;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // Reset at each start tag, so every field holds only its own element's text, including
        // surrounding whitespace, which is not trimmed.
        mStrRead = "";
        mIsTagRead = false;
        if (localName.equalsIgnoreCase(ELEMENT_RESPONSE_INFO)) {
            mXmlResSet = new XmlColumnResSet();
        } else if (localName.equalsIgnoreCase(ELEMENT_CHANNEL)) {
            mChannelSet = new XmlChannelSet();
        } else if (localName.equalsIgnoreCase(ELEMENT_CHANNEL_ID) || localName.equalsIgnoreCase(ELEMENT_CHANNEL_NAME)
                || localName.equalsIgnoreCase(ELEMENT_CHANNEL_ENABLED) || localName.equalsIgnoreCase(ELEMENT_CHANNEL_URL)
                || localName.equalsIgnoreCase(ELEMENT_CHANNEL_RES)) {
            mIsTagRead = true;
        }
    }
}
