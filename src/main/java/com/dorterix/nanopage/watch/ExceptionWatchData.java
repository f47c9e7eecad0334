/*
 * Holds one captured exception (network mode, exception type and stack trace) and renders it as a
 * tab-separated line tagged "e". For a fixed set of network-related exception types,
 * getFormattedData replaces the trace with Utils.md5 of it on about nine calls in ten, so only
 * about one such record in ten keeps the full trace.
 */
package com.dorterix.nanopage.watch;

import com.dorterix.nanopage.common.Utils;

import java.util.Random;

public class ExceptionWatchData extends WatchData {
	private String networkMode;
	private String statckTrace;
	private String exceptionType;
	
	/**
	 * Shared by all instances; each formatting call draws from it to decide whether a matching
	 * trace is hashed.
	 */
	private static final Random RANDOM = new Random();
	
	public ExceptionWatchData(long timeStamp,
			String networkMode,
			String exceptionType,
			String statckTrace) {
		super(timeStamp);
		this.networkMode = networkMode;
		this.exceptionType = exceptionType;
		this.statckTrace = statckTrace;
	}
	
	
	/**
	 * The timestamp is left to WatchData's no-argument constructor.
	 */
	public ExceptionWatchData(String networkMode,
			String exceptionType,
			String statckTrace) {
		this.networkMode = networkMode;
		this.exceptionType = exceptionType;
		this.statckTrace = statckTrace;
	}
	
	public String getNetworkMode() {
		return networkMode;
	}
	
	public String getStatckTrace() {
		return statckTrace;
	}
	
	public String getExceptionType() {
		return this.exceptionType;
	}
	
	public void setNetworkMode(String networkMode) {
		this.networkMode = networkMode;
	}
	
	public void setStatckTrace(String statckTrace) {
		this.statckTrace = statckTrace;
	}

	public void setExceptionType(String exceptionType) {
		this.exceptionType = exceptionType;
	}
	
	@Override
	public String getFormattedData() {
	    // nextInt(10) gives 0 to 9, so r != 0 holds with probability 9/10; a type such as
	    // "java.net.SocketTimeoutException" is hashed unless r is 0.
	    int r = RANDOM.nextInt(10);
	    // exceptionType must be non-null, because indexOf is called on it whenever r is not 0.
	    String trac = this.statckTrace;
	    // 对一些错误的堆栈取md5s
        if (r != 0
                && (exceptionType.indexOf("UnknownHostException") != -1
                || exceptionType.indexOf("SocketTimeoutException") != -1
                || exceptionType.indexOf("SocketException") != -1
                || exceptionType.indexOf("TotalFailureExpcetion") != -1
                || exceptionType.indexOf("ConnectTimeoutException") != -1
                || exceptionType.indexOf("SpeedTestFailException") != -1
                || exceptionType.indexOf("ConnectTimeoutException") != -1
                || exceptionType.indexOf("ConnectTimeoutException") != -1
                || exceptionType.indexOf("HttpHostConnectException") != -1)) {
	        trac = Utils.md5(this.statckTrace);
	    }
		// Field order is e, version code, timestamp, network mode, type, trace; values must not
		// contain tabs or newlines, or the line splits wrongly.
		StringBuilder builder = new StringBuilder();
		builder.append("e").append("\t").append(sVersionCode).append("\t").append(timeStamp)
		        .append("\t").append(this.networkMode).append("\t")
				.append(this.exceptionType).append("\t").append(trac).append("\n");
		return builder.toString();
	}
}
