/*
 * Plain data holder for one Weibo post, its retweeted post's text and image, and its counters.
 */
package com.i9i8.nanopage;

public class SinaWeiboEntry {
  public String text;
  public String imageUrl;

  public String rtText;
  public String rtImageUrl;

  public String pageUrl;
  public int numComments;
  public int numRetweets; 
  public int numFollowers;
}
