package com.dorterix.nanopage.feed;

import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.engine.exception.NotAFeedException;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A SAX based feed parser, which reads the feed document and builds a
 * {@link FeedPage} from it.
 * 
 */
public class SaxFeedParser extends BaseFeedParser {
	private static final String LOG_TAG="SaxFeedParser";

	/**
	 * Creates a new {@link SaxFeedParser} object for the feed at the given url.
	 * The parse method must be called once created this object,to parse and
	 * populate the feed page.
	 * 
	 * @param feedUrl
	 *            the url of the feed
	 */
	protected SaxFeedParser(String feedUrl) {
		super(feedUrl);
	}
	
	protected SaxFeedParser() {
		super();
	}

	@Override
	public FeedPage parse() throws IOException, NotAFeedException  {
		//parse
		
		SAXParserFactory factory=SAXParserFactory.newInstance();
		try {
			Log.d(LOG_TAG,"feed url is "+this.feedUrl);
			InputSource inp=getInputSource();
			factory.setFeature("http://xml.org/sax/features/namespaces", true);
			// don't resolve external entities where the parser supports turning them off
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
		
			SAXParser parser=factory.newSAXParser();
			FeedHandler handler=new FeedHandler(feedUrl);
			XMLReader reader=parser.getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(inp);
			FeedPage page=handler.getFeedPage();
			page.setHtmlContent(this.feedContent);
			return page;
		} catch (SAXException e) {
			e.printStackTrace();
			throw new NotAFeedException("Feed Format Error for url "
					+ this.feedUrl,e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new NotAFeedException("Config Error",e);
		}
	}

}
