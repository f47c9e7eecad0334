/*
 * Buffers each element's text and, at its end, puts it on the open item or, outside items, into
 * the feed title; each closed item is added to the page.
 */
package com.dorterix.nanopage.feed;

import com.dorterix.nanopage.common.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * RSS 2.0 and 1.0 items into FeedItems, as AtomHandler does for Atom entries.
 */
public class RssHandler implements IFeedHandler {
	private StringBuilder builder = new StringBuilder();
	private FeedPage feedPage;
	private FeedItem currentItem = null;

	public RssHandler(FeedPage p) {
		this.feedPage = p;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (localName.equals("item")) {
			currentItem = new FeedItem();
		}
		// Clearing at every start and end keeps only text since the last tag.
		builder.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		String text = builder.toString().trim();
		if (currentItem == null) {
			// Only the first title outside any item becomes the feed title.
			if (localName.equals("title") && feedPage.getTitle() == null) {
				feedPage.setTitle(text);
			}
		} else if (localName.equals("title")) {
			currentItem.setTitle(text);
		} else if (localName.equals("link")) {
			currentItem.setUrl(text);
		} else if (localName.equals("description")) {
			// Summary: trimmed text cut to 150 chars; the untrimmed text becomes the description
			// unless an encoded element set it first.
			currentItem.setSummary(text.substring(0, Math.min(text.length(), 150)));
			if (currentItem.getDescriotion() == null) {
				currentItem.setDescription(builder.toString());
			}
		} else if (localName.equals("encoded")) {
			currentItem.setDescription(builder.toString());
		} else if (localName.equals("pubDate") || localName.equals("date")) {
			try {
				// A date element is parsed as an Atom date, pubDate as RFC 1123; a parse error is
				// only printed.
				currentItem.setUpdateTime(localName.equals("date") ? Utils.parseAtomDate(text)
						: Utils.parseRFC1123Date(text));
			} catch (Utils.DateParseError e) {
				e.printStackTrace();
			}
		} else if (localName.equals("item")) {
			// An item with no description gets its summary, or an empty string.
			if (currentItem.getDescriotion() == null) {
				String sum = currentItem.getSummary();
				currentItem.setDescription(sum == null ? "" : sum);
			}
			feedPage.addSnippet(currentItem);
			currentItem = null;
		}
		builder.setLength(0);
	}
}
