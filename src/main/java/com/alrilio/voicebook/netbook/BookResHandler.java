/*
 * Builds a DirDataSet from a SAX-parsed XML listing. A dir or result element starts a new
 * DirDataSet and a fresh entry list. Each cDir element becomes a directory entry, taken from its
 * attributes. Each file element becomes a book entry, filled from the text of its child elements,
 * which characters() gathers into mReadStr. mFile holds the entry being built until its end tag
 * adds it to the list, and the closing dir or result tag attaches the list. Call getDatas only
 * after the parse has finished.
 */
package com.alrilio.voicebook.netbook;

import android.os.Environment;

import com.sinovoice.util.debug.JTLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BookResHandler extends DefaultHandler
{
	/**
	 * Log tag used when each cDir entry is logged.
	 */
	private static final String TAG = "XML Handler";		
	
	/**
	 * Element names are matched with equalsIgnoreCase, so "Id" also matches "id"; attribute
	 * lookups through Attributes.getValue use these strings as written.
	 */
	private final static String XML_TAG_RESULT = "result";	
	private final static String XML_TAG_ID = "Id";
	private final static String XML_TAG_NAME = "name";
	private final static String XML_TAG_PIC = "pic";
	private final static String XML_TAG_PAGES = "pages";
	private final static String XML_TAG_INDEX = "index";
	private final static String XML_TAG_PDIR = "pDir";
	
	private final static String XML_TAG_DIR = "dir";	
	private final static String XML_TAG_CDIR= "cDir";
	private final static String XML_TAG_FILE= "file";
	
	private final static String XML_TAG_AUTHOR = "author";
	private final static String XML_TAG_SIZE = "size";	
	private final static String XML_TAG_RANK = "rank";
	private final static String XML_TAG_ABSTRUCT = "abstruct";
	
	private boolean mIsDirTag = false;
	private boolean mIsFileTag = false;
	
	private FileDataSet mFile;
	private DirDataSet mData;
	/**
	 * Name attribute of the current dir element, copied into the mSort of every entry created
	 * under it.
	 */
	private String mSort;
	private ArrayList<FileDataSet> mFiles;
	/**
	 * Text of the current element; startElement replaces it, so at an end tag it holds only what
	 * followed the most recent start tag.
	 */
	private StringBuffer mReadStr;
	
	private String changeUrl(String urlStr)
	{
		String ret = null;
		if(urlStr != null && !"".equals(urlStr))
		{
			StringBuffer stringBuffer = new StringBuffer();
			for(int i = 0; i < urlStr.length(); i++)
			{
				char c = urlStr.charAt(i);
				if(c == '$')
					stringBuffer.append('&');
				else 
					stringBuffer.append(c);
			}
			ret = stringBuffer.toString();
		}
		
		return ret;
	}
	
	/**
	 * Puts the book at baseDir + name + ".txt", e.g. "Tale" gives ".../netbook/Tale.txt". Both
	 * paths are made canonical, and the file must sit strictly inside the base directory. A name
	 * such as "../x" resolves outside it and throws SAXException, which ends the whole parse.
	 */
	private static String bookPath(String bookName) throws SAXException
	{
		String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
				"/example/VoiceBook/netbook/";
		String path = baseDir + bookName + ".txt";
		try
		{
			String basePath = new File(baseDir).getCanonicalPath();
			String filePath = new File(path).getCanonicalPath();
			if(!filePath.startsWith(basePath + File.separator))
			{
				throw new SAXException("Invalid book name: " + bookName);
			}
		}
		catch(IOException e)
		{
			throw new SAXException(e);
		}
		return path;
	}
	
	private String parserUrl(String id, String urlStr)
	{
		String[] paramValue = urlStr.split("&");
		StringBuffer sb = new StringBuffer();
		for(String str : paramValue)
		{
			if(str.startsWith(NetConst.PARAM_NAME_ID + "="))
			{
				sb.append((id));
			}
			
			if(str.startsWith("type="))
			{
				sb.append(".");
				sb.append(str.substring(5));
			}
		}
		
		return sb.toString();
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException 
	{
		// SAX may deliver one text node in several chunks, so the chunks are appended, not
		// assigned.
		mReadStr.append(new String(ch, start, length));		
	}

	@Override
	public void endDocument() throws SAXException
	{
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException 
	{	
		if(XML_TAG_DIR.equalsIgnoreCase(localName)
				|| XML_TAG_RESULT.equalsIgnoreCase(localName))
		{
			// Hands the list built since the matching start tag to the current DirDataSet.
			mData.mFiles = mFiles;
		}
		else if(XML_TAG_CDIR.equalsIgnoreCase(localName))
		{
			// A cDir entry already has its fields from attributes, so it only needs adding here.
			mFiles.add(mFile);
		}
		else if(XML_TAG_FILE.equalsIgnoreCase(localName))
		{
			// The path is set at the closing tag because the name child element has been read by
			// then.
			mFile.mPath =  bookPath(mFile.mName);
			
			mFiles.add(mFile);
		}
		else if(XML_TAG_ID.equalsIgnoreCase(localName))
		{			
			// Id, rank and size are parsed from the element text, so surrounding whitespace or an
			// empty value makes parsing throw NumberFormatException.
			mFile.mId = Integer.parseInt(mReadStr.toString());
		}
		else if(XML_TAG_NAME.equalsIgnoreCase(localName))
		{
			mFile.mName = mReadStr.toString();
		}
		else if(XML_TAG_PIC.equalsIgnoreCase(localName))
		{
			mFile.mPic = mReadStr.toString();
		}
		else if(XML_TAG_AUTHOR.equalsIgnoreCase(localName))
		{
			mFile.mAuthor = mReadStr.toString();
		}
		else if(XML_TAG_RANK.equalsIgnoreCase(localName))
		{
			mFile.mRank = Integer.parseInt(mReadStr.toString());
		}
		else if(XML_TAG_SIZE.equalsIgnoreCase(localName))
		{
			mFile.mSize = Long.parseLong(mReadStr.toString());
		}
		else if(XML_TAG_ABSTRUCT.equalsIgnoreCase(localName))
		{
			mFile.mAbstruct = mReadStr.toString();
		}
	}
	
	public DirDataSet getDatas()
	{
		return mData;
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException 
	{
		mReadStr = new StringBuffer();
	
		if(XML_TAG_DIR.equalsIgnoreCase(localName)
				|| XML_TAG_RESULT.equalsIgnoreCase(localName))
		{
			mData = new DirDataSet();
			// Id and pDir are optional and keep the default 0 when absent.
			if(attributes.getValue(XML_TAG_ID) != null)
			mData.mId = (Integer.parseInt(attributes.getValue(XML_TAG_ID)));
			
			if(attributes.getValue(XML_TAG_PDIR) != null)
			{				
				mData.mPId = Integer.parseInt(attributes.getValue(XML_TAG_PDIR));
			}
			
			mSort = attributes.getValue(XML_TAG_NAME);
			mData.mPic = attributes.getValue(XML_TAG_PIC); 
			// Pages and index are required: a missing attribute passes null to parseInt, which
			// throws.
			mData.mPages = Integer.parseInt(attributes.getValue(XML_TAG_PAGES));
			mData.mIndex = Integer.parseInt(attributes.getValue(XML_TAG_INDEX));
			mFiles = new ArrayList<FileDataSet>();
			mIsDirTag = true;
		}
		else if(XML_TAG_CDIR.equalsIgnoreCase(localName))
		{
			int id = Integer.parseInt(attributes.getValue(XML_TAG_ID));
			String dirName = attributes.getValue(XML_TAG_NAME);
			String pic = attributes.getValue(XML_TAG_PIC);
			
			mFile = new FileDataSet();
			mFile.mIsDir = true;
			mFile.mId = id;
			mFile.mName = dirName;
			mFile.mPic = pic;
			mFile.mSort = mSort;
			
			// The entry is logged at error level as id, name and pic run together.
			JTLog.e(TAG, mFile.toString());
		}
		else if(XML_TAG_FILE.equalsIgnoreCase(localName))
		{
			mIsFileTag = true;
			mFile = new FileDataSet();
			mFile.mIsDir = false;
			mFile.mSort = mSort;
		}
		else
		{
			mReadStr = new StringBuffer();
		}
	}
}
