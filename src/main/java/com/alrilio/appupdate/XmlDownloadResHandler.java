/*
 * Builds an XmlDownloadAppSet from the SAX events of an app download response. startElement
 * decides for each element whether its text is collected, and it opens nested Fee and License
 * objects. characters appends text while collection is on. endElement stores the collected text in
 * the app object, the current fee or the current license, and it closes the nested objects. These
 * callbacks share state through instance fields, so one instance serves one parse at a time, and
 * getXmlResSet should be read after parsing ends.
 */
package com.alrilio.appupdate;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlDownloadResHandler extends DefaultHandler
{

	/********** 所有元素的名称 ***********/
	// 根元素名称
	private final String ELEMENT_MEDIA = "media";
	/**
	 * Each name is compared with equalsIgnoreCase against localName, so a tag written as resCode
	 * or RESCODE still matches.
	 */
	private final String ELEMENT_RES_CODE = "ResCode";
	private final String ELEMENT_RES_MESSAGE = "ResMessage";
	private final String ELEMENT_DDVERSION = "DDVersion";
	private final String ELEMENT_TYPE = "Type";
	private final String ELEMENT_SIZE = "Size";
	private final String ELEMENT_APP_ID = "appId";
	private final String ELEMENT_OBJECT_URL = "ObjectUrl";
	private final String ELEMENT_NOTIFY_URL = "installNotifyURL";
	private final String ELEMENT_NAME = "Name";
	private final String ELEMENT_VENDOR = "Vendor";
	private final String ELEMENT_ICON_URL = "IconUrl";
	private final String ELEMENT_APP_VERSION = "appVersion";
	private final String ELEMENT_CLASS_ID = "ClassID";
	private final String ELEMENT_FEE_VERSION = "FeeVersion";
	private final String ELEMENT_FEES = "Fees";
	private final String ELEMENT_FEE = "Fee";
	/**
	 * Id and Cost are written to mFeeSet in endElement. That object exists only between the start
	 * and end of a Fee, so these elements must sit inside a Fee.
	 */
	private final String ELEMENT_FEE_ID = "Id";
	private final String ELEMENT_FEE_COST = "Cost";
	private final String ELEMENT_LICENSE = "License";
	/**
	 * Expire and TrialMinutes are written to mLicenseSet, so they must appear inside a License
	 * element.
	 */
	private final String ELEMENT_EXPIRE = "Expire";
	private final String ELEMENT_TRIALMINUTES = "TrialMinutes";

	// 当前正在处理的元素内容
	private String mStrContent;
	// 当前元素的文本内容是否需要读取
	private boolean mTagRead = false;
	/**
	 * These flags are set while inside a Fee or a License. endElement uses them to send a Type
	 * value to the fee first, then to the license, and otherwise to the app.
	 */
	private boolean mTagFee = false;
	private boolean mTagLicense = false;
	// 解析结果
	private XmlDownloadAppSet mXmlResSet;
	/**
	 * These are the objects being built. startElement creates one at the start of a Fee or
	 * License, its child elements fill it, and endElement hands it on and sets the field back to
	 * null.
	 */
	private XmlDownloadFeeSet mFeeSet;
	private XmlDownloadLicenseSet mLicenseSet;

	/**
	 * The list exists only between the start and end of Fees. Each closing Fee adds to it, and the
	 * closing Fees passes it to the app object.
	 */
	private List<XmlDownloadFeeSet> mListFees;

	public XmlDownloadResHandler()
	{
		super();
		// This makes getXmlResSet return a non-null object even when the document has no media
		// element. A media start replaces this object.
		mXmlResSet = new XmlDownloadAppSet();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException
	{
		if (mTagRead)
		{
			// SAX may split one text node across several characters calls, so the chunks are
			// appended rather than assigned. For example, "12" followed by "34" gives "1234".
			mStrContent = mStrContent + new String(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		// Collection is cleared first so that whitespace between this end tag and the next start
		// tag is not added to mStrContent.
		mTagRead = false;
		if (localName.equalsIgnoreCase(ELEMENT_RES_CODE))
		{
			mXmlResSet.setResCode(mStrContent);
		}
		else if (localName.equalsIgnoreCase(ELEMENT_RES_MESSAGE))
		{
			mXmlResSet.setResMessage(mStrContent);
		}
		else if (localName.equalsIgnoreCase(ELEMENT_DDVERSION))
		{
			mXmlResSet.setDDVersion(mStrContent);
		}
		else if (localName.equalsIgnoreCase(ELEMENT_TYPE))
		{
			// 最外层的 Type 和 Fee 里面那层的解析不同。 判断给出两个布尔变量来进行判定
			if (mTagFee)
			{
				mFeeSet.setType(mStrContent);
			}
			else if (mTagLicense)
			{
				mLicenseSet.setType(mStrContent);
			}

			else
			{
				mXmlResSet.setType(mStrContent);
			}
		}
		else if (localName.equalsIgnoreCase(ELEMENT_SIZE))
		{
			mXmlResSet.setSize(mStrContent);
		}
		else if (localName.equalsIgnoreCase(ELEMENT_APP_ID))
		{
			mXmlResSet.setId(mStrContent);
		}
		else if (localName.equalsIgnoreCase(ELEMENT_OBJECT_URL))
		{
			mXmlResSet.setObjectUrl(mStrContent);
		}
		else if (localName.equalsIgnoreCase(ELEMENT_NOTIFY_URL))
		{
			mXmlResSet.setNotifyUrl(mStrContent);
		}
		else if (localName.equalsIgnoreCase(ELEMENT_NAME))
		{
			mXmlResSet.setName(mStrContent);
		}
		else if (localName.equalsIgnoreCase(ELEMENT_VENDOR))
		{
			mXmlResSet.setVendor(mStrContent);
		}
		else if (localName.equalsIgnoreCase(ELEMENT_ICON_URL))
		{
			mXmlResSet.setIconUrl(mStrContent);
		}
		else if (localName.equalsIgnoreCase(ELEMENT_CLASS_ID))
		{
			mXmlResSet.setClassID(mStrContent);
		}
		else if (localName.equalsIgnoreCase(ELEMENT_APP_VERSION))
		{
			mXmlResSet.setAppVersion(mStrContent);
		}
		else if (localName.equalsIgnoreCase(ELEMENT_FEE_VERSION))
		{
			mXmlResSet.setFeeVersion(mStrContent);
		}
		else if (localName.equalsIgnoreCase(ELEMENT_FEES))
		{
			// The list is handed over and the handler drops its own reference. A later Fees
			// element therefore starts a fresh list instead of adding to this one.
			mXmlResSet.setFees(mListFees);
			mListFees = null;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_FEE))
		{
			// This step needs an enclosing Fees element, because mListFees is only created when a
			// Fees element starts.
			mListFees.add(mFeeSet);
			mTagFee = false;
			mFeeSet = null;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_FEE_ID))
		{
			mFeeSet.setId(mStrContent);
		}
		else if (localName.equalsIgnoreCase(ELEMENT_FEE_COST))
		{
			mFeeSet.setCost(mStrContent);
		}
		else if (localName.equalsIgnoreCase(ELEMENT_LICENSE))
		{
			// The finished license is attached to the app object, and the license state is reset
			// so that a later License element starts empty.
			mXmlResSet.setLicenseSet(mLicenseSet);
			mLicenseSet = null;
			mTagLicense = false;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_EXPIRE))
		{
			mLicenseSet.setExpire(mStrContent);

		}
		else if (localName.equalsIgnoreCase(ELEMENT_TRIALMINUTES))
		{
			mLicenseSet.setTrialMinutes(mStrContent);
		}
	}

	public XmlDownloadAppSet getXmlResSet()
	{
		// Returns the object built from the last media element, or the empty object from the
		// constructor if no media element was seen.
		return mXmlResSet;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException
	{
		// Every element start resets collection and empties the buffer, so only the text of the
		// element just opened is gathered. Container elements such as Fees, Fee or License leave
		// mTagRead false and collect none.
		mTagRead = false;
		mStrContent = "";
		// Matching relies on localName, which a SAX parser fills in only when namespace processing
		// is on.
		if (localName.equalsIgnoreCase(ELEMENT_MEDIA))
		{
			// A media element starts a new result and discards anything built before it.
			mXmlResSet = new XmlDownloadAppSet();
		}
		else if (localName.equalsIgnoreCase(ELEMENT_RES_CODE))
		{
			mTagRead = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_RES_MESSAGE))
		{
			mTagRead = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_DDVERSION))
		{
			mTagRead = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_TYPE))
		{
			mTagRead = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_SIZE))
		{
			mTagRead = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_APP_ID))
		{
			mTagRead = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_OBJECT_URL))
		{
			mTagRead = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_NOTIFY_URL))
		{
			mTagRead = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_NAME))
		{
			mTagRead = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_VENDOR))
		{
			mTagRead = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_ICON_URL))
		{
			mTagRead = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_APP_VERSION))
		{
			mTagRead = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_CLASS_ID))
		{
			mTagRead = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_FEE_VERSION))
		{
			mTagRead = true;
		}

		else if (localName.equalsIgnoreCase(ELEMENT_FEES))
		{
			mListFees = new ArrayList<XmlDownloadFeeSet>();
		}
		else if (localName.equalsIgnoreCase(ELEMENT_FEE))
		{
			// A Fee sets mTagFee but not mTagRead. Its own text is ignored, and only its Id, Cost
			// and Type children are collected.
			mFeeSet = new XmlDownloadFeeSet();
			mTagFee = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_FEE_ID))
		{
			mTagRead = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_FEE_COST))
		{
			mTagRead = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_LICENSE))
		{
			mLicenseSet = new XmlDownloadLicenseSet();
			mTagLicense = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_EXPIRE))
		{
			mTagRead = true;
		}
		else if (localName.equalsIgnoreCase(ELEMENT_TRIALMINUTES))
		{
			mTagRead = true;
		}
	}
}
