/*
 * Builds an XmlChannelResSet from the SAX events of a channel answer. startElement creates the
 * result on ResponseInfo and turns text capture on for ResCode and ResMessage. characters
 * accumulates that text, and endElement stores it and turns capture off. endDocument rejects a
 * document that never opened ResponseInfo; getChannelResSet is read once the parse is over.
 */
package com.alrilio.net.txprotocol;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the answer to a channel enable or disable request: ResponseInfo with ResCode
 * and ResMessage. Names match ignoring case, on localName (XmlSaxParser is namespace-aware).
 */
public class XmlChannelResHandler extends DefaultHandler {
    private final String TAG = "XmlChannelResHandler";

    private final String ELEMENT_RESPONSE_INFO = "ResponseInfo";
    private final String ELEMENT_RES_CODE = "ResCode";
    private final String ELEMENT_RES_MESSAGE = "ResMessage";

    private XmlChannelResSet mXmlResSet;
    private String mStrRead;
    /**
     * True only while inside ResCode or ResMessage, so whitespace between other tags is never
     * collected.
     */
    private boolean mIsTagRead = false;

    public XmlChannelResHandler() {
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (mIsTagRead) {
            // SAX may deliver one text in several pieces, so they are appended: "SUCC" then "ESS"
            // give "SUCCESS".
            mStrRead += new String(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (localName.equalsIgnoreCase(ELEMENT_RES_CODE)) {
            mXmlResSet.setResCode(mStrRead);
        } else if (localName.equalsIgnoreCase(ELEMENT_RES_MESSAGE)) {
            mXmlResSet.setResMessage(mStrRead);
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

    public XmlChannelResSet getChannelResSet() {
        return mXmlResSet;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // Cleared at every start tag, so a stored value holds only the text of its own element,
        // untrimmed.
        mStrRead = "";
        mIsTagRead = false;
        if (localName.equalsIgnoreCase(ELEMENT_RESPONSE_INFO)) {
            mXmlResSet = new XmlChannelResSet();
        } else if (localName.equalsIgnoreCase(ELEMENT_RES_CODE) || localName.equalsIgnoreCase(ELEMENT_RES_MESSAGE)) {
            mIsTagRead = true;
        }
    }
}
