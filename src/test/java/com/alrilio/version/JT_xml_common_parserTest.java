/*
 * Feeds version-check replies to JT_xml_common_parser.parse and reads the CheckVersionBackData it
 * builds. Fields can come from child elements or from attributes of a product element, and an
 * upper-case root still parses. Indentation between elements does not disturb the reading. Text
 * that is not XML leaves the no-new-version code.
 */
package com.alrilio.version;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JT_xml_common_parserTest {

    @Test
    public void versionReplyIsReadFromElementsOrProductAttributes() {
        // The raw code 1 and force_update 1 are checked against the constants they map to, not as
        // text.
        CheckVersionBackData forced = new JT_xml_common_parser().parse("<response><code>1</code><message>ok</message>"
                + "<version>2.0</version><force_update>1</force_update><download_url>http://files.example/b.apk"
                + "</download_url><desc>必须更新</desc></response>");
        assertEquals(CheckVersionBackData.CODE_TYPE_HAVE_NEW_VERSION, forced.code);
        assertEquals(CheckVersionBackData.FORCE_UPDATE_TRUE, forced.force_update);
        assertEquals("2.0", forced.version);
        assertEquals("http://files.example/b.apk", forced.downloadUrl);
        assertEquals("必须更新", forced.description);

        // Here version and force_update are read from the product element's attributes, while
        // download_url is still taken from its child element.
        CheckVersionBackData product = new JT_xml_common_parser().parse("<RESPONSE><Code>1</Code>"
                + "<product version=\"1.1.0\" force_update=\"0\"><download_url>u</download_url></product></RESPONSE>");
        assertEquals("1.1.0", product.version);
        assertEquals(CheckVersionBackData.FORCE_UPDATE_FALSE, product.force_update);
        assertEquals("u", product.downloadUrl);
    }

    @Test
    public void indentedReplyIsRead() {
        CheckVersionBackData reply = new JT_xml_common_parser().parse("<response>\n  <code>1</code>\n"
                + "  <product version=\"1.1.0\" force_update=\"0\">\n    <download_url>u</download_url>\n  </product>\n</response>");
        assertEquals(CheckVersionBackData.CODE_TYPE_HAVE_NEW_VERSION, reply.code);
        assertEquals("u", reply.downloadUrl);
    }

    @Test
    public void unreadableReplyLeavesNoNewVersion() {
        // No exception escapes on input that is not XML; the result simply keeps
        // CODE_TYPE_NO_NEW_VERSION.
        assertEquals(CheckVersionBackData.CODE_TYPE_NO_NEW_VERSION, new JT_xml_common_parser().parse("not xml").code);
    }
}
