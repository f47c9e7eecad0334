/*
 * Holds a URL with its content text, plus a flag marking video content that is false unless given.
 */
package com.i9i8.nanopage;

class ContentWithUrl {
    String url;
    String content;
    boolean videoContent;

    ContentWithUrl(String u, String c) {
        url = u;
        content = c;
        videoContent = false;
    }

    ContentWithUrl(String u, String c, boolean vFlag) {
        url = u;
        content = c;
        videoContent = vFlag;
    }
}
