/*
 * SAX callbacks build an XmlHotRecommendResSet from a hot-recommendation XML response.
 * startElement clears the text buffer and turns on text capture only for the leaf elements: code,
 * message, count, item title and item URL. characters appends to that buffer, and endElement
 * stores it in the matching field. A ResponseInfo element creates the result, ConfigInfo creates
 * the item list and hands it to the result when it closes, and each Items element creates one
 * HotRecommendSet that joins the list when it closes. getXmlResSet is only meaningful after
 * parsing, and returns null if no ResponseInfo was seen.
 */
package com.alrilio.hotrecommend;

import com.sinovoice.util.debug.JTLog;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlHotRecommendResHandler extends DefaultHandler
{

	private final String				TAG								= "XmlHotRecommendResHandler";

	private final String				ELEMENT_RESPONSE_INFO			= "ResponseInfo";
	private final String				ELEMENT_RES_CODE				= "ResCode";
	private final String				ELEMENT_RES_MESSAGE				= "ResMessage";

	private final String				ELEMENT_CONFIG_INFO				= "ConfigInfo";
	private final String				ELEMENT_RECOMMEND_COUNT			= "TotalCount";
	private final String				ELEMENT_RECOMMEND_SET			= "Items";
	private final String				ELEMENT_RECOMMEND_TITLE			= "ItemTitle";
	private final String				ELEMENT_RECOMMEND_URL			= "ItemURL";

	/**
	 * Text of the current leaf element; it is reset to empty at every start tag, so it never
	 * carries text over from an earlier element.
	 */
	private String						mStrRead;

	private XmlHotRecommendResSet		mXmlResSet;

	// 定义热点推荐xml解析结果存放类
	private List<HotRecommendSet>		mListRecommends;
	private HotRecommendSet				mDataSet;

	private boolean						mIsTagRead						= false;

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (mIsTagRead)
		{

			// SAX may split one element's text across several calls, so the pieces are joined; for
			// example "ab" followed by "c" gives "abc".
			mStrRead = mStrRead + new String(ch, start, length);
			JTLog.e(TAG, "mStrRead = " + mStrRead);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (localName.equalsIgnoreCase(ELEMENT_RES_CODE))
		{
			mXmlResSet.setResCode(mStrRead);

		}
		else if (localName.equalsIgnoreCase(ELEMENT_RES_MESSAGE))
		{
			mXmlResSet.setResMessage(mStrRead);
		}
		else if (localName.equalsIgnoreCase(ELEMENT_RECOMMEND_COUNT))
		{
			mXmlResSet.setRecommendCount(mStrRead);
		}
		else if (localName.equalsIgnoreCase(ELEMENT_RECOMMEND_SET))
		{
			// ItemTitle and ItemURL close inside Items and write into this same mDataSet; clearing
			// it here lets the next Items start a fresh item.
			mListRecommends.add(mDataSet);
			mDataSet = null;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_RECOMMEND_TITLE))
		{
			mDataSet.setTitle(mStrRead);
		}
		else if (localName.equalsIgnoreCase(ELEMENT_RECOMMEND_URL))
		{
			mDataSet.setUrl(mStrRead);
		}
		else if (localName.equalsIgnoreCase(ELEMENT_CONFIG_INFO))
		{
			mXmlResSet.setRecommends(mListRecommends);
		}

	}

	public XmlHotRecommendResSet getXmlResSet()
	{
		return mXmlResSet;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
	{
		mStrRead = "";
		mIsTagRead = false;

		if (localName.equalsIgnoreCase(ELEMENT_RESPONSE_INFO))
		{
			mXmlResSet = new XmlHotRecommendResSet();
		}
		else if (localName.equalsIgnoreCase(ELEMENT_RES_CODE))
		{
			mIsTagRead = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_RES_MESSAGE))
		{
			mIsTagRead = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_CONFIG_INFO))
		{
			mListRecommends = new ArrayList<HotRecommendSet>();
		}
		else if (localName.equalsIgnoreCase(ELEMENT_RECOMMEND_COUNT))
		{
			mIsTagRead = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_RECOMMEND_SET))
		{
			mDataSet = new HotRecommendSet();
		}
		else if (localName.equalsIgnoreCase(ELEMENT_RECOMMEND_TITLE))
		{
			mIsTagRead = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_RECOMMEND_URL))
		{
			mIsTagRead = true;
		}
	}

}
