/*
 * Represents one image with two remote forms: a full-size source file at sourceFileUrl and a
 * best-view file at the inherited url. Each has its own download method that stores the resulting
 * local path in the matching field, which the getters then expose. A URL starting with "file:/"
 * that points to a readable local file is used in place without downloading. Otherwise the target
 * path is either given by the caller or built from the DataFetchProfile in the Registry. When
 * built, both names come from the md5 of sourceFileUrl.
 */
package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.common.TrafficCounter;
import com.dorterix.nanopage.common.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 图片资源类，表示一张图片
 */
public class ImageResource extends Resource{
	
	private static final String LOG_TAG = "ImageResource";
	
	///////////////////////////////
	// 字段
	///////////////////////////////
	protected String sourceFileUrl = null;
	/**
	 * Null until downloadSourceFile succeeds or the setter is called.
	 */
	protected String sourceFileLocalPath = null;
	protected String bestViewFileLocalPath = null;
	
	///////////////////////////////
	// 构造方法
	///////////////////////////////
	public ImageResource(String url, String sourceFileUrl) { 
		// The inherited url is the best-view URL, which getBestViewFileUrl returns and
		// downloadBestViewFile fetches.
		super(url,0,null);
		this.sourceFileUrl = sourceFileUrl;
	}
	
	///////////////////////////////
	// get,set方法
	///////////////////////////////
	public String getSourceFileUrl() {
		return sourceFileUrl;
	}
	public String getSourceFileLocalPath() {
		return sourceFileLocalPath;
	}
	public void setSourceFileLocalPath(String sourceFileLocalPath) {
		this.sourceFileLocalPath = sourceFileLocalPath;
	}
	public String getBestViewFileLocalPath() {
		return bestViewFileLocalPath;
	}
	public String getBestViewFileUrl() {
		return url;
	}
	public void setBestViewFileLocalPath(String bestViewFileLocalPath) {
		this.bestViewFileLocalPath = bestViewFileLocalPath;
	}
	
	///////////////////////////////
	// 数据获取
	///////////////////////////////
	protected String makeSourceFilePath(String targetDirectory) {
		// The directory is joined to the name with no separator, so it must end with one; for
		// example "/img/" gives "/img/" + md5 + "_source".
		StringBuilder filepathSB = new StringBuilder(targetDirectory);
		filepathSB.append(Utils.md5(sourceFileUrl)).append("_source");
		String filepath = filepathSB.toString();
		return filepath;
	}


	protected String makeBestViewFilePath(String targetDirectory) {
		StringBuilder filepathSB = new StringBuilder(targetDirectory);
		// This also hashes sourceFileUrl rather than url, so both files of one image share a name
		// prefix and differ only by the suffix.
		filepathSB.append(Utils.md5(sourceFileUrl)).append("_best");
		String filepath = filepathSB.toString();
		return filepath;
	}
	
	/**
	 * 下载全尺寸图片源文件
	 * @param targetPath 指定下载的文件路径(文件夹+文件名)。如果此参数非null，则使用此路径，而忽略配置文件指定的路径和文件命名规则
	 * @param force 是否覆盖本地已有的文件
	 * @return 下载并保存成功返回true
	 */
	public boolean downloadSourceFile(String targetPath, boolean force) {
		// 如果是file:/开头的,说明是手机本地的文件,直接使用
		if(sourceFileUrl != null && sourceFileUrl.startsWith("file:/"))
		{
			// 去掉前面的"file:/"
			File file = new File(sourceFileUrl.substring("file:/".length()));
			// If the local file is missing or unreadable, control falls through and the "file:/"
			// URL is passed to the download path below.
			if(file.exists() == true && file.canRead() == true)
			{
				this.sourceFileLocalPath = file.getAbsolutePath();
				return true;
			}
		}
		
		if(sourceFileUrl != null) {
			String filepath = null;
			
			//确定下载目录
			if(targetPath == null) {
				// With no profile or no ImageDownloadPath, filepath stays null and the method logs
				// and returns false.
				DataFetchProfile profile = (DataFetchProfile)Registry.get("DataFetchProfile");
				if(profile != null) {
					//根据ImageDownloadPath设置，自动命名
					String dirName = profile.getImageDownloadPath();
					if(dirName != null)
						filepath = makeSourceFilePath(dirName);
				}
				if(filepath == null){
					Log.e(LOG_TAG, "ImageDownloadPathNotDefined");
					return false;
				}
			} else {
				filepath = targetPath;
			}
			
			//开始下载
			try {
				/**通信处理，消耗流量显示**/
				TrafficCounter.getInstance().addLabel(this.url,"阅读",this.siteName);
				// The path HttpAccess returns is the one stored, not necessarily the path passed
				// in.
				if(targetPath == null)
					filepath = HttpAccess.downloadFile(sourceFileUrl, filepath, true, force);
				else
					filepath = HttpAccess.downloadFile(sourceFileUrl, filepath, false, force);
				this.sourceFileLocalPath = filepath;
				return true;
			} catch (FileNotFoundException e) {
				// Download failures are only printed; the method returns false and
				// sourceFileLocalPath keeps its old value.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	
	/**
	 * 下载可自动根据手机分辨率确定最适合显示的图片
	 * @param targetPath 指定下载的文件路径(文件夹+文件名)。如果此参数非null，则使用此路径，而忽略配置文件指定的路径和文件命名规则
	 * @param force 是否覆盖本地已有的文件
	 * @return 下载并保存成功返回true
	 */
	public boolean downloadBestViewFile(String targetPath, boolean force) {
		// Same flow as downloadSourceFile, but it fetches url, fills bestViewFileLocalPath and
		// records no traffic label.
		if(url != null && url.startsWith("file:/"))
		{
			// 去掉前面的"file:/"
			File file = new File(url.substring("file:/".length()));
			if(file.exists() && file.canRead())
			{
				this.bestViewFileLocalPath = file.getAbsolutePath();
				return true;
			}
		}
		
		if(url != null) {
			String filepath = null;
			
			//确定下载目录
			if(targetPath == null) {
				DataFetchProfile profile = (DataFetchProfile)Registry.get("DataFetchProfile");
				if(profile != null) {
					//根据ImageDownloadPath设置，自动命名
					String dirName = profile.getImageDownloadPath();
					if(dirName != null)
						filepath = makeBestViewFilePath(dirName);
				}
				
				if(filepath == null) {
					Log.e(LOG_TAG, "ImageDownloadPathNotDefined");
					return false;
				}
			} else {
				filepath = targetPath;
			}
			
			//开始下载
			try {
				if(targetPath == null)
					filepath = HttpAccess.downloadFile(url, filepath, true, force);
				else
					filepath = HttpAccess.downloadFile(url, filepath, false, force);
				this.bestViewFileLocalPath = filepath;
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
}
