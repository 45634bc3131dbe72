/*
 * Wraps SAX parsing of an XML stream behind one shared instance. Callers pass their own
 * DefaultHandler and get it back filled, or null.
 */
package com.alrilio.utils;

import com.alrilio.net.utils.XmlSaxParser;

import java.io.InputStream;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML stream with a SAX handler. Parse errors are logged by XmlSaxParser and leave the
 * handler with what it had read.
 */
public class SAXHelper {
    /**
     * Created lazily by getInstance.
     */
    private static SAXHelper sInstance;

    private SAXHelper() {
    }

    /**
     * Synchronized, so two first calls made at the same time still create just one instance.
     */
    public static synchronized SAXHelper getInstance() {
        if (sInstance == null) {
            sInstance = new SAXHelper();
        }
        return sInstance;
    }

    /**
     * Returns the handler, or null when the stream could not be parsed.
     */
    public DefaultHandler parse(InputStream in, DefaultHandler handler) {
        // A new XmlSaxParser is built for each call, so this shared object keeps no parse state
        // between calls.
        return new XmlSaxParser(in, handler).getXMLHandler();
    }
}
