/*
 * A Resource holding a page's title and HTML body. Its link list is built on every call by passing
 * the current body to PageParseHelper.parseLinks, so it reflects any later setHtmlContent.
 */
package com.dorterix.nanopage.engine;

import java.util.List;

public class HtmlResource extends Resource {

    private String title = null;
    private String content = null;

    public HtmlResource(String url, long expires, String version, String title, String content) {
        super(url, expires, version);
        this.title = title;
        this.content = content;
    }

    public String getHtmlContent() {
        return content;
    }

    public void setHtmlContent(String htmlContent) {
        this.content = htmlContent;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<UrlWithAnchorText> getUrlWithAnchorTextList() {
        return PageParseHelper.parseLinks(content);
    }

}
