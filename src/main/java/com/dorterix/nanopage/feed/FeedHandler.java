package com.dorterix.nanopage.feed;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Picks the format by the root element (Atom "feed", RSS "rss" or RSS 1.0 "RDF") and hands the
 * document to its handler; any other root is no feed.
 */
public class FeedHandler extends DefaultHandler {
	private FeedPage feedPage;
	private IFeedHandler handler = null;

	public FeedHandler(String feedUrl) {
		feedPage = new FeedPage(feedUrl);
	}

	public FeedPage getFeedPage() {
		return feedPage;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (handler == null) {
			if (localName.equals("feed")) {
				handler = new AtomHandler(feedPage);
			} else if (localName.equals("rss") || localName.equals("RDF")) {
				handler = new RssHandler(feedPage);
			} else {
				throw new SAXException("not a feed, root element is " + name);
			}
			handler.startDocument();
		}
		handler.startElement(uri, localName, name, attributes);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (handler != null) {
			handler.characters(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		handler.endElement(uri, localName, name);
	}
}
