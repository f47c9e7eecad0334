/*
 * Keeps the parent's paging, rows and status opening, and changes only the title count extra and
 * the page source, which becomes the signed-in account's favourites.
 */
package com.i9i8.nanopage;

import android.os.Bundle;

import java.util.List;

import weibo4j.Status;
import weibo4j.WeiboException;

/**
 * The signed-in user's favourite statuses, listed like SinaWeiboUserWeiboActivity lists a user's.
 */
public class SinaWeiboUserFavActivity extends SinaWeiboUserWeiboActivity {

	@Override
	protected String readExtras(Bundle extras) {
		mCount = extras.getInt(SinaWeiboUserActivity.FAV_COUNT);
		return Utils.simpleFormat(getString(R.string.sina_weibo_user_fav), new Object[] {mCount});
	}

	@Override
	protected List<Status> loadPage(int page) throws WeiboException {
		// Unlike the parent, it does not use mUserId; paging starts from 1 as there.
		return SinaWeiboActivity.mWeibo.getFavorites(page);
	}
}
