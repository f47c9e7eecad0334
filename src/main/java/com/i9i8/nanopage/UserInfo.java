/*
 * Holds one user's profile fields, fills them from a weibo4j User, and inserts them as a row into
 * the provider's WeiboUser table. Every field starts at -1 or null to mark it unset. The two flags
 * use 1 for true and -1 for false, not 0.
 */
package com.i9i8.nanopage;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.i9i8.provider.Nanopage;

import weibo4j.User;

public class UserInfo {

   public int id = -1;
   public String name = null;
   public String imageURL = null;
   public int isVerified = -1;
   public int isFollowed = -1;
   public int weiboCount = -1;
   public int focusCount = -1;
   public int favoriteCount = -1;

   public int getId() {
      return id;
   }

   public void setId(int id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getImageURL() {
      return imageURL;
   }

   public void setImageURL(String imageURL) {
      this.imageURL = imageURL;
   }

   public int getIsVerified() {
      return isVerified;
   }

   public void setIsVerified(int isVerified) {
      this.isVerified = isVerified;
   }

   public int getIsFollowed() {
      return isFollowed;
   }

   public void setIsFollowed(int isFollowed) {
      this.isFollowed = isFollowed;
   }

   public int getWeiboCount() {
      return weiboCount;
   }

   public void setWeiboCount(int weiboCount) {
      this.weiboCount = weiboCount;
   }

   public int getFocusCount() {
      return focusCount;
   }

   public void setFocusCount(int focusCount) {
      this.focusCount = focusCount;
   }

   public int getFavoriteCount() {
      return favoriteCount;
   }

   public void setFavoriteCount(int favoritecount) {
      this.favoriteCount = favoritecount;
   }

   /**
    * Each field goes to a column of its own, and focusCount is written to follower_count. Insert
    * failures are printed and otherwise ignored, so the caller gets no sign that the row was not
    * stored.
    */
   public void writeUserInfoToDB(ContentResolver mContentResolver) {
      ContentValues values = new ContentValues();
      values.put("user_id", id);
      values.put("name", name);
      values.put("profile_image_url", imageURL);
      values.put("verified", isVerified);
      values.put("following", isFollowed);
      values.put("weibo_count", weiboCount);
      values.put("follower_count", focusCount);
      values.put("favorite_count", favoriteCount);
      try {
         mContentResolver.insert(Nanopage.WeiboUser.CONTENT_URI, values);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   UserInfo() {
   }

   UserInfo(User user) {
      id = user.getId();
      name = user.getScreenName();
      // The user must have a profile image URL; toString on a null one throws here.
      imageURL = user.getProfileImageURL().toString();
      // A false flag is stored as -1, the same value as unset, so the two cannot be told apart
      // later.
      isVerified = user.isVerified() ? 1 : -1;
      isFollowed = user.isFollowing() ? 1 : -1;
      weiboCount = user.getStatusesCount();
      // focusCount takes the friends count and favoriteCount the favourites count.
      focusCount = user.getFriendsCount();
      favoriteCount = user.getFavouritesCount();
   }
}
