package com.i9i8.nanopage;

/**
 * Job class describes a single background job.
 */
public class Job {

    String url;
    /**
     * JobQueue orders jobs by ascending value of this field.
     */
    int priority;
    int cachePriority;
    long cacheExptime;
    boolean needHead;
    boolean withChannel;

    /**
     * Creates a background job for the given URL with the given priority.
     *
     * @param url the URL
     * @param priority the priority
     */
    Job(String url, int priority, int cachePriority, long cacheExptime) {
        this.url = url;
        this.priority = priority;
        this.cachePriority = cachePriority;
        this.cacheExptime = cacheExptime;
        
        // This form fetches without head and without channel.
        needHead = false;
        withChannel = false;
    }
    
    Job(String url, int priority, int cachePriority, long cacheExptime, boolean needHead) {
        this.url = url;
        this.priority = priority;
        this.cachePriority = cachePriority;
        this.cacheExptime = cacheExptime;
        this.needHead = needHead;
        
        // This form always fetches with channel.
        withChannel = true;
    }
    
    Job(String url, int priority, int cachePriority, long cacheExptime, boolean needHead, boolean withChannel) {
        this.url = url;
        this.priority = priority;
        this.cachePriority = cachePriority;
        this.cacheExptime = cacheExptime;
        this.needHead = needHead;
        
        this.withChannel = withChannel;
    }
}
