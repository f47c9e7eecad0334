package com.dorterix.nanopage.watch;

/**
 * One statistics record; timeStamp is epoch ms. The app sets the network mode and version code.
 */
public abstract class WatchData {
	public static String sNetworkMode = null;
	public static String sVersionCode = null;

	protected long timeStamp;

	protected WatchData() {
		this(System.currentTimeMillis());
	}

	protected WatchData(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * One tab-separated line, ending with a newline.
	 */
	public abstract String getFormattedData();

	public void save() {
		WatchDog.getInstance().save(this);
	}
}
