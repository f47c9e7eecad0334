package com.i9i8.nanopage;

// TODO the name JobResult may be confusing, this is used in the listened callback
// and is not the result of a Job, it's the result of http
public class JobResult {
    /**
     * Result of one fetch, passed to the JobFinishListener.
     */
    public String url;
    public byte[] data;
    /**
     * Server expiry time taken from the cache entry.
     */
    long expiration;
    String version;
    public JobResult(String url, byte[] data, long expiration, String version) {
        super();
        this.url = url;
        this.data = data;
        this.expiration = expiration;
        this.version = version;
    }
}
