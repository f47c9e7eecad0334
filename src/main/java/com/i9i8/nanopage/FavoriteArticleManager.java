package com.i9i8.nanopage;

import com.i9i8.provider.Nanopage;

public class FavoriteArticleManager extends ArticleCollectionManager{
	private static final FavoriteArticleManager instance = new FavoriteArticleManager();

	private FavoriteArticleManager(){
		super(Nanopage.FavoriteArticleItemTable.CONTENT_URI);
	}
	
	protected static FavoriteArticleManager getInstance(){
		return instance;
	}
	
	synchronized int addItem(ArticleItem newItem)
	{	
		// The list is capped at 100 items; when full, nothing is added and 1 is returned.
		return mArticleItems.size() < 100 ? super.addItem(newItem) : 1;
	}
	
	protected boolean isValidItem(ArticleItem item) {
		boolean isValid = true;
		if (item.type == 3) {			
			if(!item.siteId.equals("sc://mystocks")) {
				try {
					Integer.parseInt(item.siteId);
				} catch (Exception e) {
					isValid = false;
				}
			}
		}
		
		return isValid;
	}
}
