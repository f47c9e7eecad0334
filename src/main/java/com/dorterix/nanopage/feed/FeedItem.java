/*
 * Models one feed entry: the inherited url, title and summary, plus a full description and an
 * entry id. AtomHandler fills these through the no-argument constructor and the setters. If no
 * content was present, it falls back to the summary for the description. getTargetResource wraps
 * the title, the description and a link back to the url in a styled UTF-8 HTML page.
 */
package com.dorterix.nanopage.feed;

import com.dorterix.nanopage.common.Utils;
import com.dorterix.nanopage.engine.HtmlResource;
import com.dorterix.nanopage.engine.LinkSnippet;

import java.io.IOException;

/**
 * This class represents the object model of a feed item.
 * 
 */
public class FeedItem extends LinkSnippet {

	/**
	 * Holds raw entry HTML, which getTargetResource inserts without escaping.
	 */
	protected String description; // the whole description
	/**
	 * AtomHandler sets this from the first id element of an entry and keeps it if later id
	 * elements appear.
	 */
	protected String googleEntryID;


	public String getGoogleEntryID() {
		return googleEntryID;
	}



	public void setGoogleEntryID(String googleEntryID) {
		this.googleEntryID = googleEntryID;
	}



	/**
	 * Leaves url, title and summary null so that a parser can set them element by element.
	 */
	public FeedItem() {
		super(null,null,null);
	}

	/**
	 * Create a snippet,but not have the long description
	 * @param url url of the snippet
	 * @param title title of the snippet
	 * @param summary summary of the snippet
	 */
	public FeedItem(String url,String title,String summary)
	{
		super(url,title,summary);
	}

	/**
	 * 返回该条目的完整内容
	 * */
	public String getDescriotion()
	{
		return description;
	}

	@Override
	public HtmlResource getTargetResource() throws IOException {
		// The array pieces form one page in order: a fixed stylesheet, then the title in a
		// centered div, then the description and a "&gt;&gt;" link to the item's url. Title and
		// description go in as markup, not escaped text.
		String[] data=new String[]{
			"<html>",
			"<head>",
			"<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">",
			"<style>body, td, table{font-size:18px;font-family:\"微软雅黑\", \"黑体\";}",
			".articletitle{font-size:22px;font-family:\"微软雅黑\", \"黑体\";line-height:150%;font-weight:bold;text-align:center;}",
			".page_num{text-align:center;padding:5px;font-size:14px;margin-bottom:25px;}",
			".page_num a {margin:0 10px;font-size:14px!important;text-decoration:none!important;display:inline-block;border:1px solid #a7aeb4;color:#575d62;background:#c2c7cd;width:80px;height:28px;border-radius:5px;line-height:28px;}",
			".page_num span span{color:#4375a9;}",
			".page_num span{color:#616161;}",
			"#bbs p.title{font-size:25px;margin-bottom:12px;font-weight:bold;text-align:center;}",
			"#bbs div.authorinfo span.author{float:left;}",
			"#bbs div.authorinfo span.time{float:right;}",
			"#bbs div.authorinfo{border-top:1px solid #4DA1F7;background:#E4F6FF;padding:6px;font-size:18px;line-height:1.2;overflow:hidden;}",
			"#bbs p.post{margin:6px;font-size:18px;line-height: 1.5;word-break:break-all;white-space:normal;word-wrap:break-word;}",
			"img { border: none; }body {margin:0; padding:5px 0 35px 0;background:#dde5ef;}",
			".news_box{border:1px solid #aeb8c2;font-size:12px;border-radius:5px;margin:3px;padding:5px 3px;background:#fff;}",
			".news{font-size:18px;line-height:165%;word-wrap:break-word;overflow:hidden;}",

			".logo input{font-size:12px;border:1px solid #aeb8c2;-webkit-box-shadow:2px 2px 1px #e3e3e3;height:18px;padding:2px;width:99%;}",
			".logo img{border-right:1px solid #bfc9cc;padding-right:5px;margin-right:7px;}",
			".logo table{width:100%;margin:0;padding:0;}",
			".logo table td:first-child{width:80px;}",

			"</style> ", 
			"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> ", 
			"</head> ", 
			"<body>", 
			"<div class=\"articletitle\">",
			title,
			"</div>",
			"<div>",
			description,
			"<p><a href=\"",url,"\">&gt;&gt;</a></p>",
			"</div> ", 
			"</body> ", 
			"</html>"
		};
		// The pieces are joined with an empty separator. The item url serves as both the resource
		// url and, on the next line, its original url.
		HtmlResource r=new HtmlResource(url,0,"",title,Utils.join(data, ""));
		r.setOriginalUrl(url);
		return r;
	}



	public void setDescription(String description) {
		this.description = description;
	}



	/**
	 * Returns the entry's own link rather than any feed-level address.
	 */
	@Override
	public String getOriginalUrl() {
		return url;
	}


	@Override
	public String toString() {
		return "Url:"+this.url+"\ntitle="+this.title+"\nsummary:"+this.summary+";description="+this.description;
	}


}
