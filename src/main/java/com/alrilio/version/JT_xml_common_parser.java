/*
 * Turns a version-check XML reply into a CheckVersionBackData with a SAX parser. Each parse call
 * gets a fresh handler. Its startDocument allocates the result object and the inherited text
 * buffer. Character data is collected between tags, and each closing tag whose local name matches
 * a known key stores the collected text into the matching field. The result lives in an instance
 * field, so parse returns whatever object the latest parse built.
 */
package com.alrilio.version;

import com.sinovoice.util.debug.JTLog;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class JT_xml_common_parser extends JT_abs_xml_parser
{
    private final String TAG = JT_xml_common_parser.class.getSimpleName();

    /**
     * Set by startDocument, so it stays null if parsing fails before the document starts.
     */
    private CheckVersionBackData checkVersionBackData;

    public JT_xml_common_parser()
    {
    }

    class CheckVersionBackDataHandler extends DefaultHandler
    {

        /**
         * Answers every external entity lookup with an empty source, so a DTD or entity reference
         * in the reply never causes a fetch.
         */
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException
        {
            // 不加载外部实体
            return new InputSource(new StringReader(""));
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            super.characters(ch, start, length);
            // SAX may deliver one element's text in several chunks, so chunks are appended rather
            // than assigned.
            m_Builder.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            super.endElement(uri, localName, qName);
            JTLog.v(TAG, "localName:" + localName);
            // Names compare case-insensitively; for example, <Code>1</Code> sets code to 1. Text
            // that isn't an integer makes parseInt throw, which stops parsing and is caught in
            // parse.
            if (localName.equalsIgnoreCase(CODE))
            {
                checkVersionBackData.code = Integer.parseInt(m_Builder.toString());
            }else if (localName.equalsIgnoreCase(MESSAGE)){
                checkVersionBackData.message = m_Builder.toString();
            }else if (localName.equalsIgnoreCase(VERSION )){
                checkVersionBackData.version = m_Builder.toString();
            }else if (localName.equalsIgnoreCase(DOWNLOAD_URL)){
                checkVersionBackData.downloadUrl = m_Builder.toString();
            }else if (localName.equalsIgnoreCase(DESCRIPTION)){
                checkVersionBackData.description = m_Builder.toString();
            }else if (localName.equalsIgnoreCase(FORCE_UPDATE)){
                checkVersionBackData.force_update = Integer.parseInt(m_Builder.toString());
            }

            // Clearing after every closing tag keeps the text of a closed element from prefixing
            // the next element's text.
            m_Builder.setLength(0);
        }

        @Override
        public void startDocument() throws SAXException
        {
            super.startDocument();
            checkVersionBackData = new CheckVersionBackData();
            m_Builder = new StringBuilder();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            super.startElement(uri, localName, qName, attributes);
            m_Builder.setLength(0); // drop the indentation before a child element
            // A product element carries version and force_update as attributes. If force_update is
            // missing, parseInt gets null and throws. A later version element overwrites the
            // version taken from this attribute.
            if (localName.equalsIgnoreCase(PRODUCT))
            {
                checkVersionBackData.version = attributes.getValue(VERSION);
                checkVersionBackData.force_update = Integer.parseInt(attributes.getValue(FORCE_UPDATE));
            }
        }
    }

    public CheckVersionBackData parse(String xml_serverVersion)
    {
        //解析xml
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true); // the handler matches localName, which only a namespace-aware parser fills
        try
        {
            SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(getInputStream(xml_serverVersion), new CheckVersionBackDataHandler());
            // A parse error lands in the catch below, so the returned object may be only partly
            // filled, or null.
            checkVersionBackData.printInfo();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return checkVersionBackData;
    }
}
