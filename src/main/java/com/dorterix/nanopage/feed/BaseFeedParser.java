package com.dorterix.nanopage.feed;

import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.common.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;

/**
 * Base class for the various implementations of a feed parser. Provides the
 * basic functionalities: XML reading, and implements the
 * {@link FeedParser} interface.
 * 
 */
public abstract class BaseFeedParser implements FeedParser {
	
	final String feedUrl;
	protected String feedContent;
	
	/**Raw bytes of this feed*/
	protected byte[] entity;
	
	private static final String LOG_TAG="BaseFeedParser";

	/**
	 * Creates a new instance of the parser class without a url; the content
	 * must be given through {@link #setBytes(byte[])}.
	 */
	protected BaseFeedParser() {
		this.feedUrl = null;
		this.entity=null;
	}


	/**
	 * Creates a new instance of the parser class, by passing it the url where
	 * the feed is located. Please make sure that given parameter is a valid
	 * url.
	 */
	protected BaseFeedParser(String feedUrl) {
		this.feedUrl = feedUrl;
		this.entity=null;
	}
	
	public void setBytes(byte[] entity)
	{
		this.entity=entity;
	}

	private static Pattern xmlEncodingPattern=Pattern.compile("<\\?xml.*?encoding=['|\"](.*?)['|\"].*?\\?>");
	/**
	 * Retrieves the XML content of the feed from a local file or the internet,
	 * unless no url is set, and wraps it with the detected encoding.
	 * 
	 * @return an input source reading the XML document
	 * @throws IOException
	 */
	protected InputSource getInputSource() throws IOException
	{
		InputSource is=null;
		
		//get entity content,while this.entity has been set
		if(feedUrl!=null)
		{
			//get data from local path
			if(feedUrl.startsWith("file:/"))
			{
				entity=Utils.readFileToBytes(feedUrl.substring(5));
			}
			//get data from internet
			else
			{
				entity=HttpAccess.http2bytes(feedUrl);
			}
		}
		
		feedContent=new String(entity);
		/*
		 *在有些时候，feed的内容的编码会和feed头部声明的编码不一致，
		 *为了避免该错误，在这里做强制的源内容的编码探测*/
		Matcher matcher=xmlEncodingPattern.matcher(feedContent);
		String encoding="UTF-8";
		if(matcher.find())
		{
			encoding=matcher.group(1);
		}
		
		int i=entity.length<2048?entity.length:2048;
		String detectEncoding=Utils.detectCharset(new java.io.ByteArrayInputStream(entity,0,i));
		if(!detectEncoding.equals("ASCII")&&!detectEncoding.equals("UNKNOWN")) encoding=detectEncoding;
		InputStreamReader streamReader=new InputStreamReader(
				new java.io.ByteArrayInputStream(entity),encoding
		);
		
		is=new InputSource(streamReader);
		return is;
	}
}
