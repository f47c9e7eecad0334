/*
 * Records one speed measurement (network mode, hashed URL, byte size, interval and IP, plus an
 * optional CDN) and renders it as a tab-separated line tagged "s", followed by a fixed "o" field.
 */
package com.dorterix.nanopage.watch;

public class SpeedWatchData extends WatchData {
	private String networkMode;
	private String md5Url;
	private long size;
	private long interval;
	private String ip;
	/**
	 * Assigned only through setCdn, since neither constructor sets it.
	 */
	private String cdn;

	public SpeedWatchData(long timeStamp,
			String networkMode,
			String md5Url,
			long size,
			long interval,
			String ip) {
		super(timeStamp);
		this.networkMode = networkMode;
		this.md5Url = md5Url;
		this.size = size;
		this.interval = interval;
		this.ip = ip;
	}

	/**
	 * The timestamp comes from WatchData's no-argument constructor.
	 */
	public SpeedWatchData(String networkMode,
			String md5Url,
			long size,
			long interval,
			String ip) {
		this.networkMode = networkMode;
		this.md5Url = md5Url;
		this.size = size;
		this.interval = interval;
		this.ip = ip;
	}
	
	public String getNetworkMode() {
		return networkMode;
	}
	
	public String getMd5Url() {
		return md5Url;
	}
	
	public long getSize() {
		return size;
	}

	public long getIntervel() {
		return interval;
	}

	public String getIp() {
		return ip;
	}
	
	public void setNetworkMode(String networkMode) {
		this.networkMode = networkMode;
	}
	
	public void setMd5Url(String md5Url) {
		this.md5Url = md5Url;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setIntervel(long interval) {
		this.interval = interval;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getCdn() {
		return cdn;
	}

	public void setCdn(String cdn) {
		this.cdn = cdn;
	}

	@Override
	public String getFormattedData() {
		StringBuilder builder = new StringBuilder();
		builder.append("s").append("\t").append(sVersionCode).append("\t").append(timeStamp).append("\t").append("o").append("\t")
		        .append(this.networkMode).append("\t").append(md5Url).append("\t").append(size).append("\t").append(interval)
		        .append("\t").append(ip);
		// A null cdn drops that field entirely, so a line has nine fields without it and ten with
		// it; for example, size 2048 and interval 150 end the line as "\t2048\t150\t<ip>\n".
		if (this.cdn != null) {
		    builder.append("\t").append(cdn);
		}
		builder.append("\n");
		return builder.toString();
	}
}
