/*
 * Reads the three settings of the config file through SAX, starting from built-in defaults that
 * the file's elements override. The getters are read after the parse.
 */
package com.alrilio.net.txprotocol;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for assets/config.xml:
 * &lt;config&gt;&lt;vendor/&gt;&lt;channelid/&gt;&lt;mobilepackage/&gt;&lt;/config&gt;. Names match
 * ignoring case; a missing element keeps the default HttpHeader sends without the file.
 */
public class XmlConfigHandler extends DefaultHandler {
    private final String ELEMENT_VENDOR = "vendor";
    private final String ELEMENT_CHANNEL_ID = "channelid";
    private final String ELEMENT_MOBILE_PACKAGE = "mobilepackage";

    private String mVendor = "ExampleVendor";
    private String mChannelId = "0";
    private String mMobilePackage = "android-common";

    /**
     * Cleared at every start and end tag, so at a leaf element's end tag it holds exactly that
     * element's text.
     */
    private StringBuilder mStrRead = new StringBuilder();

    public XmlConfigHandler() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        mStrRead.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        mStrRead.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Trimmed, so spaces and line breaks from indented XML are dropped. An element that is
        // present but empty stores the empty string instead of keeping the default.
        String value = mStrRead.toString().trim();
        // Any other element, such as config itself, is ignored.
        if (localName.equalsIgnoreCase(ELEMENT_VENDOR)) {
            mVendor = value;
        } else if (localName.equalsIgnoreCase(ELEMENT_CHANNEL_ID)) {
            mChannelId = value;
        } else if (localName.equalsIgnoreCase(ELEMENT_MOBILE_PACKAGE)) {
            mMobilePackage = value;
        }
        mStrRead.setLength(0);
    }

    public String getVendor() {
        return mVendor;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public String getMobilePackage() {
        return mMobilePackage;
    }
}
