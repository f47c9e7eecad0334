/*
 * Turns a link taken from a post into page content suited to a phone. getMobileVersion resolves
 * the link's redirect target itself and caches that target for ten days. It then picks a handler
 * by a substring of the target: three video URL shapes become a small HTML page with a Flash
 * embed, and every other link is fetched through the Baidu gateway with its footer hidden. Page
 * bodies come from the app's WebClient through retrieveContent. The remaining helpers rewrite
 * gateway pages and pull links out of text with the precompiled patterns.
 */
package com.i9i8.nanopage;

import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.engine.WebClient;
import com.dorterix.nanopage.engine.supercache.SuperCacheEntry;
import com.dorterix.nanopage.engine.supercache.SuperCacheManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class LinkContentFetchUtil {
    
    public static String LOG_TAG = "LinkContentFetchUtil";
    
    public static final String T_SINA_CN_ROOT = "http://t.sina.cn";
    
    public static final String T_SINA_CN_SINAL_URL_PREFIX = "http://t.sina.cn/dpool/ttt/sinaurlc.php?vt=3&u=";
    
    public static final String sH2WUrlPrefix = "http://h2w.iask.cn/html2wml?client=ms-sina-t_cmcc-cn&url=";
    
    public static final String sBaiduGateUrlPrefix = "http://gate.baidu.com/tc?from=opentc&src=";

    public static final String sGoogleH2WUrlPrefix = "http://www.google.com/gwt/x?u=";

    public static ContentWithUrl getMobileVersion(String sinaUrl) throws IOException {
        String redirectUrl = "";
        
        SuperCacheManager cm = (SuperCacheManager) Registry.get("SuperCacheManager");
        
        String key = sinaUrl + "_redirect";
        if (cm != null && cm.isCached(key)) {//利用cache筛选
            SuperCacheEntry cachEnt = cm.getCache(key);

            // The cache holds the target as UTF-8 bytes, the same encoding used when it is saved
            // below.
            redirectUrl = new String(cachEnt.data, "UTF8");

        } else {
           
            // Each call builds its own client with 5-second connect and read timeouts, so a slow
            // link service ends the call with an IOException from execute.
            BasicHttpParams addParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(addParams, 5000);
            HttpConnectionParams.setSoTimeout(addParams, 5000);     
            DefaultHttpClient httpClient = new DefaultHttpClient(addParams);  
            // With IgnoreRedirectHandler installed, the target is read from the location header of
            // this single response.
            httpClient.setRedirectHandler(new IgnoreRedirectHandler());

            HttpGet httpGet = new HttpGet(sinaUrl);

            try {
            HttpResponse response = httpClient.execute(httpGet);

            Header locHeader = response.getFirstHeader("location");
            
            
            // Only a response that carries a location header is cached; without one, the link is
            // requested again on the next call.
            if (locHeader != null) {

                redirectUrl = response.getFirstHeader("location").getValue();

                SuperCacheEntry entry = new SuperCacheEntry();
                entry.data = redirectUrl.getBytes("UTF8");
                entry.key = key;
                // 缓存有效期是10天
                if (cm != null) {
                    cm.saveCache(key, entry, System.currentTimeMillis() + 864000000, 1);
                }
            }
            } finally {
                // Runs on success and on failure, so the per-call client is shut down even when
                // execute throws.
                httpClient.getConnectionManager().shutdown();
            }
        } 
        
        Log.d(LOG_TAG, redirectUrl);
        Log.d(LOG_TAG, sinaUrl);
        
        // The literal is still in place when no location header came back, and then the original
        // link goes through the gateway. Otherwise the three substring checks run in order, the
        // first match wins, and a target matching none goes through the gateway.
        if(redirectUrl == ""){
            return getMobileVersionViaBaidu(sinaUrl);
        }
        
        else if(redirectUrl.contains("youku.com/")){
            return getMobileVersionViaYouku(redirectUrl);
        }else if(redirectUrl.contains("www.tudou.com/programs/view")){
            return getMobileVersionViaTudou(redirectUrl);
        }else if(redirectUrl.contains("video.sina.com.cn/")) {
            return getMobileVersionViaSinaVideo(redirectUrl);
        }else{
            return getMobileVersionViaBaidu(redirectUrl);
        }
    }
    /*
     * 获取指定地址内容的字符串形式
     */
    public static String retrieveContent(String contentUrl, String charSet) throws IOException {
        WebClient client = AppRuntime.getWebClient();
        // Asks the WebClient for the page with an expiry ten days ahead (864,000,000 ms) and
        // decodes the returned bytes with the caller's charset name, such as UTF8.
        SuperCacheEntry item = client.getData(contentUrl, false, false, 1, System.currentTimeMillis() + 864000000L);
        return new String(item.data, charSet);
    }
    
    //通过新浪h2w服务获取移动版内容
    public static ContentWithUrl getMobileVersionViaSina(String sinaLinkUrl) throws IOException {
        
        // The whole link is URL-encoded so that its own query string stays inside one parameter of
        // the h2w request. The h2w URL is also the URL returned with the content.
        String newsUrl = sH2WUrlPrefix + URLEncoder.encode(sinaLinkUrl, "UTF-8");
        String content = retrieveContent(newsUrl, "UTF8");
        return new ContentWithUrl(newsUrl, hideHeaderAndFooterForSina(content));
    }
    
    public static final Pattern sTudouUrlPattern = Pattern.compile("http://www.tudou.com/programs/view/([^/]*)(/|$)");

    
    public static ContentWithUrl getMobileVersionViaTudou(String tudouURL) throws IOException {
        Matcher matcher = sTudouUrlPattern.matcher(tudouURL);
        String content = "";
        
        Log.d(LOG_TAG,sTudouUrlPattern.pattern());
        Log.d(LOG_TAG+ " tudou" ,tudouURL);
        if (matcher.find()) {
            content = "<html><body>"
                + "<embed src='http://www.tudou.com/v/" + escapeAttribute(matcher.group(1)) + "/v.swf' type='application/x-shockwave-flash' allowscriptaccess='always' allowfullscreen='false' wmode='opaque' width='360' height='300'></embed>"
                + "</body></html>";
        }
        
        return new ContentWithUrl(tudouURL, content, true);
        
    }
    
    public static ContentWithUrl getMobileVideoContent(String videoUrl, String regex, int groupNo) throws IOException {
        
        ContentWithUrl cwu = null;
        String content = retrieveContent(videoUrl, "UTF8");
        
        // The regex is compiled on each call. Only its first match in the fetched page is used,
        // and groupNo selects the group that holds the player URL.
        Pattern reg = Pattern.compile(regex);
        Matcher matcher = reg.matcher(content);
        
        if (matcher.find()) {
            
            String swfUrl = matcher.group(groupNo);
            String hostUrl = videoUrl;

            StringBuilder sb = new StringBuilder();
            sb.append("<html><body>");
            sb.append("<embed  src=\"" + escapeAttribute(swfUrl) + "\" ");
            sb.append("quality='low' width='360' height='300' align='middle' ");
            sb.append("allowScriptAccess='allways' mode='transparent' ");
            sb.append("type='application/x-shockwave-flash'></embed> ");
            sb.append("</body></html>");
            
            String newHTML = sb.toString();
            
            cwu = new ContentWithUrl(hostUrl, newHTML, true);
        } else {
            cwu = new ContentWithUrl(videoUrl,"");
        }
        
        return cwu;
    }

    /**
     * Escapes all five HTML-special characters, so the result fits inside both single- and
     * double-quoted attributes. Example: a'b"c becomes a&#39;b&quot;c.
     */
    private static String escapeAttribute(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

   public static final Pattern sSinaVideoPattern = Pattern.compile("http://video.sina.com.cn/v/b/[.]*");
   
   public static ContentWithUrl getMobileVersionViaSinaVideo(String sinaVideoURL) throws IOException{
       
       return getMobileVideoContent(sinaVideoURL, "swfOutsideUrl:'([^']*)'", 1);
   }
   
   public static ContentWithUrl getMobileVersionViaYouku(String youkuURL) throws IOException{
       // The lazy group stops at the first double quote, so group 1 is the src value of the embed
       // tag found inside a value attribute.
       return getMobileVideoContent(youkuURL, "value='<embed src=\"(.*?)\"", 1);
    }
    
    
    public static ContentWithUrl getMobileVersionViaBaidu(String baiduLinkUrl) throws IOException {
       

        String newsUrl = sBaiduGateUrlPrefix + URLEncoder.encode(baiduLinkUrl, "UTF-8");

        String content = retrieveContent(newsUrl, "UTF8");
        
        // If the gateway page contains either marker string, the call ends with an IOException
        // instead of returning that page.
        if (content.indexOf("<title>网址无法访问</title>") >= 0) {
            throw new IOException("can't found the page");
        }
        if (content.indexOf("链接指向非网页文件") >= 0) {
            throw new IOException("not html");
        }

        return new ContentWithUrl(newsUrl, hideHeaderAndFooterForBaidu(content));
    }
    
    
    public static String hideHeaderAndFooterForBaidu(String content) {
        // Only that exact opening-tag text is matched. replace changes every occurrence, and each
        // div stays in the markup but hidden.
        return content.replace("<div class=\"footer\">", "<div class=\"footer\" style=\"display:none\">");
    }

    public static String hideHeaderAndFooterForSina(String content) {
        Pattern pattern = null;
        Matcher matcher = null;
        // Group 1 is the style attribute up to its closing quote, and group 2 starts with that
        // quote and the marker text. The replacement therefore appends ;display:none; at the end
        // of the style.
        pattern = Pattern.compile("(<div style='background-color:#eff3fa;.*?)('>\\s该网页)");
        matcher = pattern.matcher(content);
        int endIndex = 0;
        if (matcher.find()) {
            // endIndex is taken before the replacement, which only adds text after that point, so
            // it still points at this div's opening bracket.
            endIndex = matcher.start();
            content = matcher.replaceFirst("$1;display:none;$2");
        }

        // Splitting one character past that bracket leaves the first div's tag without its '<' in
        // c2, so the second pattern cannot match it again. With no first match, endIndex stays 0
        // and c1 is only the first character.
        String c1 = content.substring(0,endIndex+1);
        String c2 = content.substring(endIndex + 1);

        // DOTALL lets the lazy parts span line breaks, so the div is still found when its marker
        // and closing tag sit on later lines.
        pattern = Pattern.compile("(<div style='background-color:#eff3fa;.*?)('>.+?爱问搜索.+?</div>)",Pattern.DOTALL);
        matcher = pattern.matcher(c2);
        
        if (matcher.find()) {
            c2 = matcher.replaceFirst("$1;display:none;$2");
        }        
        
        return c1 + c2;
    }
    
    public static final Pattern sContinueLinkPattern = Pattern.compile("<a href=\"(.*?)\">继续</a>");
    
    public static final Pattern sH2WLinkPattern = Pattern.compile("<a href=\"(.*?)\">点击这里</a>");
    
    public static final Pattern sSinaUrlPattern = Pattern.compile("(http://sinaurl.cn/[a-zA-Z0-9]+)");

    public static String findSinaUrl(String s) {
        Matcher matcher = sSinaUrlPattern.matcher(s);

        // Returns the first sinaurl.cn link whose code runs up to the first character that is not
        // an ASCII letter or digit, or null when the text has none.
        return matcher.find() ? matcher.group(1) : null;
    }


}
