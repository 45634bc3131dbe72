/*
 * Parses XML with SAX at construction time, from either a stream or a URL, and feeds the events to
 * the given handler, which collects the results. Afterwards, getXMLHandler returns that same
 * handler when parsing succeeded, or null after any failure, so a null return is the only sign of
 * an error.
 */
package com.alrilio.net.utils;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlSaxParser {
    private final String TAG = "XML SAX Parser";

    /**
     * This field is set to null by any exception during setup or parsing, so a handler that was
     * partly filled before the error is not handed out.
     */
    private DefaultHandler mXMLHandler;
    private String mStrURL;

    /**
     * The stream is read to the end but not closed here, so the caller still owns it and must
     * close it.
     */
    public XmlSaxParser(InputStream stream, DefaultHandler handler) {
        mXMLHandler = handler;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true); // the handlers match localName, which only a namespace-aware parser fills
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // do not resolve external entities
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xr.setContentHandler(mXMLHandler);
            // The parse runs synchronously, so the constructor returns only when the whole
            // document has been handled.
            xr.parse(new InputSource(stream));

        } catch (Exception e) {
            Log.e(TAG, "XML Parsing Excpetion = " + e);
            mXMLHandler = null;
        }
    }

    public XmlSaxParser(String strURL, DefaultHandler handler) {
        mStrURL = strURL;
        mXMLHandler = handler;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true); // the handlers match localName, which only a namespace-aware parser fills
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // A malformed address throws here and ends in the catch block, so the handler is
            // reported as null.
            URL url = new URL(mStrURL);

            // do not resolve external entities
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xr.setContentHandler(mXMLHandler);
            // openStream makes a blocking network connection inside the constructor.
            InputStream is = url.openStream();
            try {
                xr.parse(new InputSource(is));
            } finally {
                // The stream is closed even when the parse throws, and the exception still reaches
                // the catch block below.
                is.close();
            }

        } catch (Exception e) {
            Log.e(TAG, "XML Parsing Excpetion = " + e);
            mXMLHandler = null;
        }
    }

    public DefaultHandler getXMLHandler() {
        return mXMLHandler;
    }
}
