package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.common.Utils;
import com.dorterix.nanopage.engine.exception.EngineNotInitedException;
import com.dorterix.nanopage.engine.exception.InvalidServerResponseException;
import com.dorterix.nanopage.engine.exception.NoServerAvailableException;

import java.io.IOException;

/**
 * News about the user's stocks: a headline page the server builds from the stock codes. The site
 * id doubles as original URL, so its cached items have a key of their own.
 */
public class StockSite extends Site {
	private String[] stockCodes;

	public StockSite(String siteId, String siteName, String[] stockCodes) {
		super(siteId, siteName, null, null, siteId, null);
		this.stockCodes = stockCodes;
	}

	@Override
	public String getUrl() throws NoServerAvailableException, EngineNotInitedException, IOException {
		if (url == null) {
			ApiUrlMaker apiUrlMaker = (ApiUrlMaker) Registry.get(ApiUrlMaker.class.getSimpleName());
			url = apiUrlMaker.makeActionRequestUrl("&action=getstocknews&codes=" + Utils.join(stockCodes, ","));
		}
		return url;
	}

	@Override
	public LinkSnippetListPage getLinkSnippetListPage() throws IOException, InvalidServerResponseException,
			NoServerAvailableException, EngineNotInitedException {
		getUrl();
		return super.getLinkSnippetListPage();
	}

	@Override
	public String getLinkSnippetListPageUrl() throws NoServerAvailableException, EngineNotInitedException,
			IOException {
		getUrl();
		return super.getLinkSnippetListPageUrl();
	}
}
