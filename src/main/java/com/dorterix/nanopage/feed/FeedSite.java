package com.dorterix.nanopage.feed;

import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.common.TrafficCounter;
import com.dorterix.nanopage.common.Utils;
import com.dorterix.nanopage.engine.DataFetchProfile;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.OfflineModeHelper;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.engine.exception.AbortDownloadException;
import com.dorterix.nanopage.engine.exception.InvalidOfflineFileException;
import com.dorterix.nanopage.engine.exception.InvalidServerResponseException;
import com.dorterix.nanopage.engine.exception.NoServerAvailableException;
import com.dorterix.nanopage.engine.exception.NotAFeedException;
import com.dorterix.nanopage.engine.exception.OfflineFileDownloadPathNotDefinedException;
import com.dorterix.nanopage.engine.supercache.SuperCacheEntry;
import com.dorterix.nanopage.engine.supercache.SuperCacheManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Represent a RSS feed site.
 */
public class FeedSite extends Site{
	
	/**
	 * Time in milliseconds during which a cached feed is considered fresh,
	 * so no request is made to the server.
	 *  */
	private static final int EXPIRE_TIME=60*5*1000;
	private static final String LOG_TAG="FeedSite";

	/**
	 * Creates a new {@link FeedSite} with the specified URL and name.
	 * 
	 * The name given as an argument will overwrite the name declared in the XML
	 * document.
	 * 
	 */
	public FeedSite(String siteName, String url) {
		this(siteName,url,0);
	}

	public FeedSite(String siteName, String url,int visitCount) {
		super(url,siteName,null,url,url,null,visitCount);
	}

	/**
	 * Creates a new {@link FeedSite} with the specified URL,name and category.
	 * 
	 * The name given as an argument will overwrite the name declared in the XML
	 * document.
	 */
	public FeedSite(String siteName, String url, String category) {
		this(siteName,url,category,0);
	}

	public FeedSite(String siteName, String url, String category,int visitCount) {
		super(url,siteName,category,url,url,null,visitCount);
	}

	@Override
	public LinkSnippetListPage getLinkSnippetListPage() throws IOException, InvalidServerResponseException
	{
		return getFeedPage();

	}

	/**
	 * Method used to get a feed page of this site, from the cache while it is
	 * still fresh, otherwise from the network.
	 * @return an object wrapping the feed page
	 * @throws NotAFeedException when the content is not a valid feed
	 * @throws IOException
	 */
	public FeedPage getFeedPage() throws NotAFeedException, IOException {

		FeedPage page;
		BaseFeedParser feedParser;
		
		String key=Utils.getCacheKey(url);
		SuperCacheManager cm=(SuperCacheManager) Registry.get("SuperCacheManager");
		if(cm==null||!cm.isCached(key))
		{
			page=getFeedPageFromNet();
		}
		else
		{
			SuperCacheEntry entry=cm.getCache(key);
			if(entry.serverExpireTime<System.currentTimeMillis()/1000)
			{
				page=getFeedPageFromNet();
			}
			else
			{
				feedParser=new SaxFeedParser(url);
				feedParser.setBytes(entry.data);
				page=feedParser.parse();
				page.setSiteName(siteName);
			}
		}
	
		Log.d(LOG_TAG,"getFeedPage() finish ");
		return page;
	}
	
	private FeedPage getFeedPageFromNet() throws NotAFeedException, IOException{
		SuperCacheManager cm=(SuperCacheManager) Registry.get("SuperCacheManager");
		TrafficCounter.getInstance().addLabel(url,"阅读",siteName);
		FeedPage page = new SaxFeedParser(url).parse();
		page.setSiteName(siteName);
		
		String key=Utils.getCacheKey(url);
		SuperCacheEntry entry=new SuperCacheEntry();
		entry.key=key;
		String content=page.getHtmlContent();
		entry.data=content.getBytes();
		entry.serverExpireTime=(System.currentTimeMillis()+EXPIRE_TIME)/1000;
		if(entry.serverVersion==null) entry.serverVersion="";
		if(cm!=null)
		{
			cm.saveCache(key,entry,System.currentTimeMillis()+3600000L,1);
			cm.saveMetaDb();
		}
		return page;
	}

	/**
	 * This method,when called,retrieves the feed file from the server 
	 * and stores it in the local download path, together with a meta file.
	 * If the download is aborted, the partially downloaded file is deleted.
	 * 
	 * @throws NoServerAvailableException
	 * @throws IOException 
	 * @throws OfflineFileDownloadPathNotDefinedException 
	 * @throws InvalidOfflineFileException 
	 */
	@Override
	public void downloadOfflineFile(int headlineCount,boolean withImage) throws NoServerAvailableException, 
	OfflineFileDownloadPathNotDefinedException, IOException, InvalidOfflineFileException {

		DataFetchProfile profile=(DataFetchProfile)Registry.get("DataFetchProfile");
		if(profile==null||profile.getOfflineFileDownloadPath()==null)
			throw new OfflineFileDownloadPathNotDefinedException("No Download Path defined.");

		TrafficCounter.getInstance().addLabel(url,"离线下载",siteName);
		String dirName=Utils.md5(this.url);
		File saveDir=new File(profile.getOfflineFileDownloadPath(),dirName);
		try{
			if(saveDir.exists()) Utils.deleteDirectory(saveDir);
			saveDir.mkdirs();
		}catch(Exception e){e.printStackTrace();}
		final String filePath=profile.getOfflineFileDownloadPath()+"/"+dirName+"/index.feed.xml";

		HttpGet hp=new HttpGet(url);
		HttpResponse hr=HttpAccess.getHttpClient().execute(hp);
		Header clHeader=hr.getFirstHeader("Content-Length");

		try{
			long contentLength=-1;
			if(clHeader!=null)
			{
				try{
					contentLength=Long.valueOf(clHeader.getValue());
				}catch(NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
			HttpAccess.logTraffic(url, hp, hr, contentLength);
			int respCode=hr.getStatusLine().getStatusCode();
			if(respCode>=400)
			{
				if(respCode==404/*Page not Found*/
						||respCode==410/*Page Gone*/)
					throw new FileNotFoundException(url.toString());
				else
					throw new IOException("Server returned HTTP response code: "
									+ respCode + " for URL: " + url.toString());
			}

			InputStream is=hr.getEntity().getContent();
			long lastNotifyBytes=0,notifyWindow,bytes=0;
			//设置在下载位置100,或者20分一的位置更新下载进度信息
			if(contentLength<=0||contentLength/20<100) notifyWindow=100;
			else notifyWindow=contentLength/20;

			bytes=0;//已下载的字节数
			FileOutputStream outs=null;
			try{
				notifyDownloadProgress(bytes,contentLength);
				outs=new FileOutputStream(filePath);
				byte[] buffer = new byte[10240];                        
				int ch = 0;                             
				while ((ch = is.read(buffer)) > 0) {        
					outs.write(buffer, 0, ch);        
					bytes+=ch;
					if((bytes-lastNotifyBytes)<notifyWindow&&bytes!=contentLength) continue;
					notifyDownloadProgress(bytes,contentLength);
					lastNotifyBytes=bytes;

				}
			}finally
			{
				is.close();
				if(outs!=null) outs.close();
			}
			File metaFile=new File(profile.getOfflineFileDownloadPath()+"/"+dirName+"/feedmeta");
			OfflineModeHelper.writeMetaFile(metaFile, siteName, url);
		}catch(AbortDownloadException e){
			//删除下载的文件
			File f=new File(filePath);
			if(f.exists()) f.delete();
		}
	}

}
