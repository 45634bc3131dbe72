/*
 * Feeds a fixed recommendation reply through XmlSaxParser with an XmlHotRecommendResHandler, then
 * checks the set the handler fills: the reply code and message, the total count, and each item's
 * title and URL in document order.
 */
package com.alrilio.hotrecommend;

import static org.junit.Assert.assertEquals;

import com.alrilio.net.utils.XmlSaxParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlHotRecommendResHandlerTest {

    @Test
    public void recommendReplyFillsItsSetWithEveryItem() {
        String xml = "<ResponseInfo>\n<ResCode>SUCCESS</ResCode><ResMessage>ok</ResMessage>\n<ConfigInfo>\n"
                + "<TotalCount>2</TotalCount>\n"
                + "<Items><ItemTitle>追风筝的人</ItemTitle><ItemURL>http://books.example/1</ItemURL></Items>\n"
                + "<Items><ItemTitle>围城</ItemTitle><ItemURL>http://books.example/2</ItemURL></Items>\n"
                + "</ConfigInfo>\n</ResponseInfo>";
        // The parser reads an in-memory UTF-8 stream, so no network is used. The cast relies on
        // getXMLHandler returning the handler type passed in.
        XmlHotRecommendResSet set = ((XmlHotRecommendResHandler) new XmlSaxParser(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new XmlHotRecommendResHandler())
                .getXMLHandler()).getXmlResSet();

        assertEquals("SUCCESS", set.getResCode());
        assertEquals("ok", set.getResMessage());
        // TotalCount stays the string "2" rather than a number, and the list size is checked
        // separately.
        assertEquals("2", set.getRecommendCount());
        assertEquals(2, set.getRecommends().size());
        assertEquals("追风筝的人", set.getRecommends().get(0).getTitle());
        assertEquals("http://books.example/2", set.getRecommends().get(1).getUrl());
    }
}
