package com.dorterix.nanopage.feed;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The SAX events a feed format handler takes from FeedHandler.
 */
public interface IFeedHandler {

	void startDocument() throws SAXException;

	void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException;

	void characters(char ch[], int start, int length) throws SAXException;

	void endElement(String uri, String localName, String name) throws SAXException;
}
