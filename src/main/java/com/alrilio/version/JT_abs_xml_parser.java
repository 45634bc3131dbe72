/*
 * Base for version-reply parsers: it holds the tag and attribute names a subclass matches and a
 * text buffer the subclass fills, and wraps the reply string as a stream.
 */
package com.alrilio.version;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public abstract class JT_abs_xml_parser
{
    protected StringBuilder m_Builder;

    public static final String CODE = "code";
    public static final String MESSAGE = "message";
    public static final String PRODUCT = "product";
    public static final String VERSION = "version";
    public static final String DOWNLOAD_URL = "download_url";
    public static final String DESCRIPTION = "desc";
    public static final String FORCE_UPDATE = "force_update";

    /**
     * Encodes the string with the platform default charset; a null argument throws
     * NullPointerException.
     */
    protected InputStream getInputStream(String serverVersionXmlCont)
    {
        return new ByteArrayInputStream(serverVersionXmlCont.getBytes());
    }
}
