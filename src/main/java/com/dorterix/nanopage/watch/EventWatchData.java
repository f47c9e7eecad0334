package com.dorterix.nanopage.watch;

public class EventWatchData extends WatchData {
	private String networkMode;
	private String eventName;
	private String value;

	public EventWatchData(String networkMode, String eventName, String value) {
		this.networkMode = networkMode;
		this.eventName = eventName;
		this.value = value;
	}

	/**
	 * Record of type "v": version, time, network mode, event, value. Tabs and newlines inside the
	 * values become spaces.
	 */
	@Override
	public String getFormattedData() {
		StringBuilder builder = new StringBuilder();
		builder.append("v").append("\t").append(sVersionCode).append("\t").append(timeStamp)
				.append("\t").append(networkMode).append("\t").append(clean(eventName))
				.append("\t").append(clean(value)).append("\n");
		return builder.toString();
	}

	private static String clean(String s) {
		return s == null ? null : s.replaceAll("[\t\r\n]", " ");
	}
}
