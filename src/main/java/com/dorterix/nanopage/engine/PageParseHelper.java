/*
 * Pulls structured data out of server-supplied markup with precompiled regular expressions: page
 * titles and types, headline link lists, site catalogs, image lists, plain links, skins, update
 * notices and image ads. Each public method runs one pattern with find() over a string and copies
 * the captured groups into domain objects, which it either returns or appends to a page object
 * passed in. Headline blocks are parsed in two stages: an outer pattern isolates each headline
 * div, then the link, summary and thumbnail patterns run on that block's text alone. Bad optional
 * values such as dates or numbers are printed or reported and skipped, so the item is still kept,
 * while site parsing throws when a required field is missing.
 */
package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.common.Utils;
import com.dorterix.nanopage.engine.exception.EngineNotInitedException;
import com.dorterix.nanopage.engine.exception.InvalidServerResponseException;
import com.dorterix.nanopage.engine.exception.NoServerAvailableException;
import com.dorterix.nanopage.feed.FeedSite;
import com.dorterix.nanopage.watch.WatchDog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageParseHelper
{
    /**
     * Not compiled with DOTALL, so a title that spans a line break is not found.
     */
    private static Pattern titlePattern = Pattern.compile("<div class=\"articletitle\">(.*?)</div>");

    private static Pattern pageTypePattern = Pattern.compile("<meta name=\"nano_page_type\" content=\"(.*?)\" />");

    /**
     * The body group ends at the first closing div, so a section's site anchors must not be
     * wrapped in nested divs.
     */
    private static final Pattern sectionPattern = Pattern.compile("<div name=\"section_(.*?)\">(.*?)</div>", Pattern.DOTALL);
    /**
     * The URL may be in single or double quotes; anchor text must sit on one line because DOTALL
     * is not set.
     */
    private static final Pattern linkPattern = Pattern.compile("<a.*?href=[\"'](.+?)[\"'].*?>(.*?)</a>");
    // group 1 : url
    // group 2 : whole otime attribute
    // group 3 : otime string
    // group 4 : whole img attribute
    // group 5 : 0 or 1
    // group 6 : whole type attribute
    // group 7 : img type or apk type
    // group 8 : title
    private static final Pattern headlinePattern = Pattern
            .compile("<a.*?href=\"(.+?)\"(.*?otime=\"(.+?)\")?.*?(.*?img=\"(.+?)\")?.*?(.*?type=\"(.+?)\")?.*?>(.*?)</a>");
    // group 1, site id
    // group 2
    // group 3, logo url
    // group 4
    // group 5, content type
    // group 6, url
    // group 7, title
    private static final Pattern sitePattern = Pattern.compile("<a.*?id=\"(.+?)\"(.*?logo=\"(.*?)\")?(.*?content_type=\"(.*?)\")?.*?href=[\"'](.+?)[\"'].*?>(.*?)</a>");
    // group 1: whole ad feature
    // group 2: ad type
    // group 3: whole ad expire
    // group 4: ad expire text
    // group 5: whole properties group
    // group 6: headline content
    private static final Pattern chtmlHeadlinePattern = Pattern.compile("<div class=\"headline\"[^<>]*?(\\s+ad=\"([^\"<>]+?)\")?(\\s+ad_expire=\"([^\"<>]+?)\")?([^<>]*?)>(.*?)</div>", Pattern.DOTALL);
    private static final Pattern summaryPattern = Pattern.compile("<span class=\"summary\">(.*?)</span>", Pattern.DOTALL);
    // group 1: thumbnail url
    private static final Pattern thumbnailPattern = Pattern.compile("<img class=\"thumbnail\".*?src=\"(.*?)\"(.*?tw=\"(.*?)\")?(.*?th=\"(.*?)\")?.*?>", Pattern.DOTALL);
    // group 1: url
    // group 3: thumbnail id
    // group 5: original_url
    private static final Pattern imageItemPattern = Pattern.compile("<img\\s+p=\"1\"\\s+src=\"(.+?)\"(\\stid=\"(.+?)\")?(\\sosrc=\"(.+?)\")?[^>]*?>");

    private static final Pattern skinPattern = Pattern.compile("<skin name=\"(.*?)\">(.*?)<!\\[CDATA\\[(.*?)\\]\\]>(.*?)</skin>", Pattern.DOTALL);

    private static final Pattern updatePattern = Pattern.compile("<update>.*?<link>(.+?)</link>.*?<tips>(.+?)</tips>.*?</update>", Pattern.DOTALL);

    // group 1: image url
    // group 2: image title
    // group 3: expire
    // group 4: whole interact stuff
    // group 5: interact url
    private static final Pattern imageAdPattern = Pattern.compile("<img\\s+src=\"([^\"]+?)\"\\s+title=\"([^\"]+?)\"\\s+expire=\"([^\"]+?)\"(\\s+link=\"([^\"]+?)\")?[^>]*?>");

    /**
     * Returns the raw text of the first title div, with no entity decoding, or null when there is
     * none.
     */
    public static String parsePageTitle(String htmlContent)
    {
        Matcher matcher = titlePattern.matcher(htmlContent);
        if (matcher.find())
        {
            return matcher.group(1);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns an empty string rather than null when the meta tag is absent, so callers can compare
     * the result without a null check.
     */
    public static String getPageType(String htmlContent)
    {
        Matcher matcher = pageTypePattern.matcher(htmlContent);
        if (matcher.find())
        {
            return matcher.group(1);
        }
        else
        {
            return "";
        }
    }

    /**
     * Adds one LinkSnippet for each headline anchor found anywhere in the page HTML, in document
     * order; the parameter named List is the page object. A single Calendar is created up front
     * and reused for every otime parse.
     */
    public static void parseShtmlHeadlines(LinkSnippetListPage List)
    {
        Calendar cal = Calendar.getInstance();

        String htmlContent = List.getHtmlContent();
        Matcher matcher = headlinePattern.matcher(htmlContent);
        while (matcher.find())
        {
            String url = matcher.group(1);
            // Entities are decoded before resolving against the page URL, so the query string
            // reaches toAbsUrl with plain ampersands.
            url = url.replace("&amp;", "&");
            url = Utils.toAbsUrl(List.getUrl(), url);
            String otime = matcher.group(3);
            String isImageGroup = matcher.group(5);
            String type = matcher.group(7);
            String title = matcher.group(8);
            // Because the ampersand entity is decoded first, a doubly encoded title such as
            // "&amp;lt;b" becomes "&lt;b" and then "<b".
            title = title.replace("&amp;", "&");
            title = title.replace("&gt;", ">");
            title = title.replace("&lt;", "<");
            title = title.replace("&quot;", "\"");

            LinkSnippet item = new LinkSnippet(url, title);

            try
            {
                // An explicit type attribute takes priority over the img flag: type="apk" with
                // img="1" gives TYPE_APK, img="1" alone gives TYPE_IMAGE, and any other type value
                // keeps the snippet's default type.
                if (type != null)
                {
                    if (type.equals("apk"))
                    {
                        item.setType(LinkSnippet.TYPE_APK);
                    }
                    else if (type.equals("img"))
                    {
                        item.setType(LinkSnippet.TYPE_IMAGE);
                    }
                }
                else if (isImageGroup != null)
                {
                    int isImage = Integer.parseInt(isImageGroup);
                    if (isImage > 0)
                    {
                        item.setType(LinkSnippet.TYPE_IMAGE);
                    }
                }
            }
            catch (NumberFormatException ex)
            {
                // A non-numeric img flag such as img="yes" only prints the trace; the snippet is
                // still added with its default type.
                ex.printStackTrace();
            }

            try
            {
                // A bad otime leaves the update time unset, and the snippet is still added below.
                if (otime != null)
                {
                    Date otimeDate = Utils.parseOTime(otime, cal);
                    item.setUpdateTime(otimeDate);
                }
            }
            catch (Utils.DateParseError ex)
            {
                ex.printStackTrace();
            }

            List.addSnippet(item);
        }
    }

    /**
     * Walks each section_<name> div and turns every site anchor inside it into a Site, using the
     * section name as its category. Sites are returned in document order, and the first anchor
     * that lacks a URL, id or title aborts the whole parse with the section's content in the
     * message.
     */
    public static List<Site> parseSites(String sitePageContent) throws NoServerAvailableException, InvalidServerResponseException,
            EngineNotInitedException, IOException
    {
        Matcher sectionMatcher = sectionPattern.matcher(sitePageContent);
        List<Site> allSites = new ArrayList<Site>();
        while (sectionMatcher.find())
        {
            String category = sectionMatcher.group(1);
            String allSubSites = sectionMatcher.group(2);
            Matcher matcher = sitePattern.matcher(allSubSites);
            while (matcher.find())
            {
                String id = matcher.group(1);
                String logo = matcher.group(3);
                String type = matcher.group(5);
                String url = matcher.group(6);
                String title = matcher.group(7);
                if (url == null ||
                        id == null ||
                        title == null)
                {
                    throw new InvalidServerResponseException("Invalid Server Response, subcontent is : " + allSubSites);
                }
                Site site = null;
                // content_type "picture" gives a Site flagged as a picture site, and "rss" gives a
                // FeedSite built from title and URL only. Any other or absent value falls through
                // to the plain Site created below.
                if (type != null)
                {
                    if (type.equals("picture"))
                    {
                        site = new Site(id, title, category, null, url, logo);
                        site.isPicSite = true;
                    }
                    else if (type.equals("rss"))
                    {
                        // FeedSite is not given the id, so category and logo are set on its fields
                        // after construction.
                        site = new FeedSite(title, url);
                        site.category = category;
                        site.logoUrl = logo;
                    }
                }
                if (site == null)
                {
                    site = new Site(id, title, category, null, url, logo);
                }
                allSites.add(site);
            }
        }
        return allSites;
    }

    /**
     * Only img tags that have p="1" directly after the tag name are taken, and the attributes must
     * come in the order p, src, tid, osrc.
     */
    public static void parseImageList(ImageSnippetListPage imageSnippetList)
    {
        String htmlContent = imageSnippetList.getHtmlContent();
        Matcher matcher = imageItemPattern.matcher(htmlContent);
        while(matcher.find())
        {
            String url = matcher.group(1);
            url = Utils.toAbsUrl(imageSnippetList.getUrl(), url);
            url = url.replace("&amp;", "&");
            String thumbnailUrl = matcher.group(3);
            String originalUrl = matcher.group(5);
            // Download url is the url with "original=1"
            String downloadUrl = url + "&original=1";
            if (thumbnailUrl != null)
            {
                thumbnailUrl = url + "&tid=" + thumbnailUrl;
            }
            ImageSnippet imageSnippet = new ImageSnippet(url, thumbnailUrl, downloadUrl);
            if (originalUrl != null)
            {
                // The osrc value is stored as captured, without entity decoding or resolving
                // against the page URL.
                imageSnippet.setOriginalUrl(originalUrl);
            }
            imageSnippetList.addSnippet(imageSnippet);
        }
    }

    /**
     * Turns each headline div into one snippet: ad attributes come from the div tag, and the link,
     * summary and thumbnail come from the div's body. A block whose body has no anchor is skipped.
     */
    public static void parseChtmlHeadlines(LinkSnippetListPage list)
    {
        String htmlContent = list.getHtmlContent();
        Matcher matcher = chtmlHeadlinePattern.matcher(htmlContent);
        Calendar cal = Calendar.getInstance();
        while (matcher.find())
        {
            // Because the leading attribute run is lazy, ad and ad_expire are captured only when
            // they directly follow class="headline", in that order. Placed elsewhere in the tag,
            // they fall into group 5 and the headline is treated as a plain link.
            String adType = matcher.group(2);
            String adExpire = matcher.group(4);
            String subContent = matcher.group(6);
            // Only the first anchor in the block is used; any later anchors in the same headline
            // are ignored.
            Matcher matcherForLink = headlinePattern.matcher(subContent);
            LinkSnippet item = null;
            if (matcherForLink.find())
            {
                String url = matcherForLink.group(1);
                url = url.replace("&amp;", "&");
                url = Utils.toAbsUrl(list.getUrl(), url);
                String otime = matcherForLink.group(3);
                String isImageGroup = matcherForLink.group(5);
                String type = matcherForLink.group(7);
                String title = matcherForLink.group(8);
                title = title.replace("&amp;", "&");
                title = title.replace("&gt;", ">");
                title = title.replace("&lt;", "<");
                title = title.replace("&quot;", "\"");

                if (adType == null)
                {
                    item = new LinkSnippet(url, title);
                }
                else
                {
                    AdLinkSnippet adItem = new AdLinkSnippet(url, title);
                    // "rw" maps to ad type 2, while "wb" and every unrecognised value map to 1.
                    if (adType.equals("rw"))
                    {
                        adItem.setAdType(2);
                    }
                    else if (adType.equals("wb"))
                    {
                        adItem.setAdType(1);
                    }
                    else //default case
                    {
                        adItem.setAdType(1);
                    }
                    if (adExpire != null)
                    {
                        try
                        {
                            // Ad expiry goes through the single-argument parseOTime, while update
                            // times use the shared Calendar. An unparseable expiry leaves the
                            // expiry unset but keeps the ad.
                            Date expireDate = Utils.parseOTime(adExpire);
                            adItem.setAdExpire(expireDate);
                        }
                        catch (Utils.DateParseError ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                    item = adItem;
                }

                try
                {
                    if (type != null)
                    {
                        if (type.equals("apk"))
                        {
                            item.setType(LinkSnippet.TYPE_APK);
                        }
                        else if (type.equals("img"))
                        {
                            item.setType(LinkSnippet.TYPE_IMAGE);
                        }
                    }
                    else if (isImageGroup != null)
                    {
                        int isImage = Integer.parseInt(isImageGroup);
                        if (isImage > 0)
                        {
                            item.setType(LinkSnippet.TYPE_IMAGE);
                        }
                    }
                }
                catch (NumberFormatException ex)
                {
                    ex.printStackTrace();
                }

                try
                {
                    if (otime != null)
                    {
                        Date otimeDate = Utils.parseOTime(otime, cal);
                        item.setUpdateTime(otimeDate);
                    }
                }
                catch (Utils.DateParseError ex)
                {
                    ex.printStackTrace();
                }
            }

            // Reached with item still null only when the headline block had no matching anchor.
            if (item == null)
            {
                continue;
            }

            // The summary is kept as raw inner HTML, may span lines, and is not entity-decoded.
            Matcher summaryMatcher = summaryPattern.matcher(subContent);
            if (summaryMatcher.find())
            {
                String summary = summaryMatcher.group(1);
                item.setSummary(summary);
            }

            Matcher thumbnailMatcher = thumbnailPattern.matcher(subContent);
            if (thumbnailMatcher.find())
            {
                String thumbnailUrl = thumbnailMatcher.group(1);
                thumbnailUrl = thumbnailUrl.replace("&amp;", "&");
                thumbnailUrl = Utils.toAbsUrl(list.getUrl(), thumbnailUrl);
                item.setThumbnailUrl(thumbnailUrl);

                String thumbnailWidthString = thumbnailMatcher.group(3);
                String thumbnailHeightString = thumbnailMatcher.group(5);
                // Width and height are applied only when both tw and th are present. Width is
                // assigned first, so tw="120" th="x" stores a width of 120, reports the parse
                // error and leaves the height unchanged.
                if (thumbnailWidthString != null && thumbnailHeightString != null)
                {
                    try
                    {
                        item.thumbnailWidth = Integer.parseInt(thumbnailWidthString);
                        item.thumbnailHeight = Integer.parseInt(thumbnailHeightString);
                    }
                    catch (Exception ex)
                    {
                        WatchDog.saveExceptionWatchData(ex);
                    }
                }
            }

            list.addSnippet(item);
        }
    }
    
    /**
     * Collects every anchor's href and inner text as captured, with no entity decoding and no
     * resolving against a base URL.
     */
    public static ArrayList<UrlWithAnchorText> parseLinks(String htmlPage)
    {
        ArrayList<UrlWithAnchorText> links = new ArrayList<UrlWithAnchorText>();
        Matcher matcher = linkPattern.matcher(htmlPage);
        while (matcher.find())
        {
            String url = matcher.group(1);
            String text = matcher.group(2);
            links.add(new UrlWithAnchorText(url, text));
        }
        return links;
    }

    /**
     * Parses the widget page with the same site rules and returns the first site in document
     * order, ignoring any others. It throws when no site anchor is found.
     */
    public static Site parseWidgetPage(String widgetPageContent) throws NoServerAvailableException, InvalidServerResponseException, EngineNotInitedException,
            IOException
    {
        List<Site> sites = parseSites(widgetPageContent);
        if (sites.size() > 0)
        {
            return sites.get(0);
        }
        else
        {
            throw new InvalidServerResponseException("Widget site list length is 0.");
        }
    }

    /**
     * Appends to the caller's list rather than replacing it. The skin body is taken from the CDATA
     * section only, so text before or after it inside the skin element is dropped.
     */
    public static void parseSkins(String skinsRawContent, ArrayList<Skin> newSkins)
    {
        Matcher matcher = skinPattern.matcher(skinsRawContent);
        while (matcher.find())
        {
            Skin skin = new Skin(matcher.group(1), matcher.group(3));
            newSkins.add(skin);
        }
    }

    /**
     * Uses only the first update block, which needs a link element before a tips element; returns
     * null when no such block exists.
     */
    public static UpdateVersionInfo parseUpdateInfo(String updateRawContent)
    {
        Matcher updateMatcher = updatePattern.matcher(updateRawContent);
        if (updateMatcher.find())
        {
            UpdateVersionInfo info = new UpdateVersionInfo(updateMatcher.group(1), updateMatcher.group(2));
            return info;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Each ad img tag must list src, title and expire in that order, followed by an optional link.
     * Source and link URLs have ampersand entities decoded, while the title is kept as captured.
     */
    public static List<ImageAd> parseImageAds(String imageAdsRawContent)
    {
        List<ImageAd> result = new ArrayList<ImageAd>();
        Matcher matcher = imageAdPattern.matcher(imageAdsRawContent);
        while (matcher.find())
        {
            String url = matcher.group(1);
            url = url.replace("&amp;", "&");
            String title = matcher.group(2);
            String interactUrl = matcher.group(5);
            if (interactUrl != null)
            {
                interactUrl = interactUrl.replace("&amp;", "&");
            }
            ImageAd imageAd = new ImageAd(url, title, interactUrl);
            String expiration = matcher.group(3);
            try
            {
                // The expire value is read as an RFC 1123 date string. Any failure here prints the
                // trace and still adds the ad, with its expiration left as the constructor set it.
                Date expireDate = Utils.parseRFC1123Date(expiration);
                // The expiration is stored as epoch milliseconds taken from Date.getTime().
                imageAd.mExpiration = expireDate.getTime();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            result.add(imageAd);
        }
        return result;
    }
}
