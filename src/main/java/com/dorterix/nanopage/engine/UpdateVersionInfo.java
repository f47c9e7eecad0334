package com.dorterix.nanopage.engine;

/**
 * A newer app build: its download link and the tips shown about it.
 */
public class UpdateVersionInfo {
	private String url;
	private String tip;

	public UpdateVersionInfo(String url, String tip) {
		this.url = url;
		this.tip = tip;
	}

	public String getUrl() {
		return url;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}
}
