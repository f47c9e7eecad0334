/*
 * Holder pairing a user's photo bitmap with its URL.
 */
package com.i9i8.nanopage.weibo;

import android.graphics.Bitmap;

public class WeiboUserPhoto
{
	public Bitmap mPhoto = null;
	public String mUrl = null;
}
