/*
 * Turns a feed into a FeedPage, keeping I/O errors apart from non-feed documents.
 */
package com.dorterix.nanopage.feed;

import com.dorterix.nanopage.engine.exception.NotAFeedException;

import java.io.IOException;

public interface FeedParser {

	FeedPage parse() throws IOException, NotAFeedException;
}
