/*
 * Feeds fixed XML replies through XmlSaxParser into the app-update and book-info SAX handlers and
 * checks every field they fill. The tests cover indented and inline markup, repeated child lists,
 * nested elements that share a tag name, and entity-split text.
 */
package com.alrilio.appupdate;

import static org.junit.Assert.assertEquals;

import com.alrilio.net.utils.XmlSaxParser;
import com.alrilio.utils.DefaultBookInfoSAXHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.helpers.DefaultHandler;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateParsersTest {

    /**
     * Encodes xml as UTF-8 bytes, parses it with the given handler and returns that handler, so
     * each test casts it back to the type it passed in.
     */
    private static DefaultHandler parse(String xml, DefaultHandler handler) {
        return new XmlSaxParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler)
                .getXMLHandler();
    }

    @Test
    public void appIdAndDownloadRepliesFillTheirSets() {
        // The AppId reply is indented. Exact-match asserts below prove that the whitespace between
        // elements does not leak into the values.
        XmlAppIdResSet appId = ((XmlAppIdResHandler) parse("<ResponseInfo>\n  <ResCode>SUCCESS</ResCode>\n"
                + "  <ResMessage>ok</ResMessage>\n  <AppId>25</AppId>\n  <AppVersion>1.1.0</AppVersion>\n"
                + "</ResponseInfo>", new XmlAppIdResHandler())).getXmlResSet();
        assertEquals("SUCCESS", appId.getResCode());
        assertEquals("ok", appId.getResMessage());
        assertEquals("25", appId.getAppId());
        assertEquals("1.1.0", appId.getAppVersion());

        // This reply mixes inline elements with newlines between groups. Its lowercase appId and
        // appVersion differ from the first reply's AppId and AppVersion, and Type appears under
        // media, Fee and License.
        XmlDownloadAppSet app = ((XmlDownloadResHandler) parse("<media>\n<ResCode>SUCCESS</ResCode>"
                + "<ResMessage>ok</ResMessage><DDVersion>1.0</DDVersion><Type>application</Type><Size>2048</Size>"
                + "<appId>25</appId><ObjectUrl>http://files.example/a.apk</ObjectUrl>"
                + "<installNotifyURL>http://files.example/notify</installNotifyURL><Name>有声书城</Name>"
                + "<Vendor>Alrilio</Vendor><IconUrl>http://files.example/icon.png</IconUrl><appVersion>1.1.0</appVersion>"
                + "<ClassID>7</ClassID><FeeVersion>2</FeeVersion>\n<Fees>\n"
                + "<Fee><Id>f1</Id><Type>month</Type><Cost>500</Cost></Fee>\n"
                + "<Fee><Id>f2</Id><Type>once</Type><Cost>100</Cost></Fee>\n</Fees>\n"
                + "<License><Type>trial</Type><Expire>2030-01-01</Expire><TrialMinutes>30</TrialMinutes></License>\n"
                + "</media>", new XmlDownloadResHandler())).getXmlResSet();
        assertEquals("SUCCESS", app.getResCode());
        assertEquals("ok", app.getResMessage());
        assertEquals("1.0", app.getDDVersion());
        assertEquals("application", app.getType());
        // Size stays the string "2048" rather than a number.
        assertEquals("2048", app.getSize());
        assertEquals("25", app.getId());
        assertEquals("http://files.example/a.apk", app.getObjectUrl());
        assertEquals("http://files.example/notify", app.getNotifyUrl());
        assertEquals("有声书城", app.getName());
        assertEquals("Alrilio", app.getVendor());
        assertEquals("http://files.example/icon.png", app.getIconUrl());
        assertEquals("1.1.0", app.getAppVersion());
        assertEquals("7", app.getClassID());
        assertEquals("2", app.getFeeVersion());
        // Two Fee elements must give two entries in document order. The second one is checked
        // field by field so that a handler keeping only one fee fails.
        assertEquals(2, app.getFees().size());
        assertEquals("f2", app.getFees().get(1).getId());
        assertEquals("once", app.getFees().get(1).getType());
        assertEquals("100", app.getFees().get(1).getCost());
        // License's Type must reach the license set while media's Type stays "application", so
        // nested tags with one name are told apart by their parent.
        assertEquals("trial", app.getLicenseSet().getType());
        assertEquals("2030-01-01", app.getLicenseSet().getExpire());
        assertEquals("30", app.getLicenseSet().getTrialMinutes());
    }

    @Test
    public void bookInfoNameKeepsEveryChunk() {
        DefaultBookInfoSAXHandler handler = new DefaultBookInfoSAXHandler();
        parse("<book><name>纸&amp;风筝</name></book>", handler);
        // The name must join every chunk rather than keep only the last one.
        assertEquals("纸&风筝", handler.getBookInfo().name);
    }
}
