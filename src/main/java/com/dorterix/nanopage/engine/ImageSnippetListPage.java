/*
 * Keeps a page's image snippets in insertion order, fetching each handed-out snippet's thumbnail
 * first when the registered DataFetchProfile asks; the no-argument getSnippets returns the list
 * itself without fetching.
 */
package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.common.Registry;

import java.util.ArrayList;
import java.util.List;

/**
 * A NANOPAGE_IMAGES page: a gallery of ImageSnippets. Thumbnails are fetched on access when the
 * DataFetchProfile asks for image snippet thumbnails.
 */
public class ImageSnippetListPage extends HtmlResource implements ISnippetListable<ImageSnippet> {
	protected ArrayList<ImageSnippet> snippets = new ArrayList<ImageSnippet>();

	public ImageSnippetListPage(String url, long expires, String version, String title, String content) {
		super(url, expires, version, title, content);
	}

	public void addSnippet(ImageSnippet snippet) {
		snippet.setSiteName(this.siteName);
		snippets.add(snippet);
	}

	@Override
	public List<ImageSnippet> getSnippets() {
		return snippets;
	}

	@Override
	public List<ImageSnippet> getSnippets(int start, int size) {
		// A view capped at the list's end: with 10 snippets, start 8 and size 5 give indexes 8 and
		// 9; a start past the end throws.
		List<ImageSnippet> list = snippets.subList(start, Math.min(start + size, snippets.size()));
		for (ImageSnippet s : list) {
			downloadThumbnailIfWanted(s);
		}
		return list;
	}

	@Override
	public ImageSnippet getSnippet(int index) {
		return downloadThumbnailIfWanted(snippets.get(index));
	}

	@Override
	public int getSnippetCount() {
		return snippets.size();
	}

	private ImageSnippet downloadThumbnailIfWanted(ImageSnippet s) {
		// Looked up on every call; with no profile registered nothing is fetched.
		DataFetchProfile profile = (DataFetchProfile) Registry.get("DataFetchProfile");
		if (profile != null && profile.isDownloadImageSnippetThumbnail()) {
			s.downloadThumbnail(null, false);
		}
		return s;
	}
}
