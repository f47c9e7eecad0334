/*
 * Pairs a thumbnail URL with an ImageResource built from the same url and sourceFileUrl, which
 * getTargetResource returns.
 */
package com.dorterix.nanopage.engine;

/**
 * 用于展示一个图片缩略图，链接到全尺寸的原图
 */
public class ImageSnippet extends Snippet {
	//////////////////////////////////////////
	// 字段(成员变量)
	//////////////////////////////////////////
	protected ImageResource targetImage = null;
	
	//////////////////////////////////////////
	// 构造方法
	//////////////////////////////////////////
	public ImageSnippet(String url,String thumbnailUrl,String sourceFileUrl) {
		super(url, null);
		this.setThumbnailUrl(thumbnailUrl);
		targetImage = new ImageResource(url,sourceFileUrl);
	}

	@Override
	public ImageResource getTargetResource() {
		return targetImage;
	}
	
	/**
	 * targetImage的originalUrl，要与this的同步
	 */
	@Override
	public void setOriginalUrl(String originalUrl) {
		// Both objects are updated so the snippet and its image report the same original URL.
		this.originalUrl = originalUrl;
		this.targetImage.setOriginalUrl(originalUrl);
	}
}
