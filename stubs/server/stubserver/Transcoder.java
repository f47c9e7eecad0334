/*
 * Stand-in for the maker's page transcoder: turns a web store page into the markup the engine's
 * PageParseHelper reads. An RSS/Atom feed or a page without <article> or class="gallery" becomes a
 * NANOPAGE_HEADLINES list (its items / its links), a page with class="gallery" a NANOPAGE_IMAGES
 * page, a page with <article> an article (articletitle, paragraphs, images with src + osrc). A
 * headline linking an .apk file gets type="apk" and keeps its own href.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;

final class Transcoder {

	/** Where links and images of a transcoded page point; image returns null to leave an image out. */
	interface Mapper {
		String link(String url);

		String image(String url);
	}

	static final class Headline {
		String url, title, summary, thumb;
		Date time;
		boolean gallery;
	}

	/** The web store page at url, parsed (feeds as XML), or null when the store has none. */
	static Document page(String url) throws IOException {
		byte[] b = StubServer.read(url);
		if (b == null) {
			return null;
		}
		String s = new String(b, StandardCharsets.UTF_8);
		return s.startsWith("<?xml") ? Jsoup.parse(s, url, Parser.xmlParser()) : Jsoup.parse(s, url);
	}

	static boolean isFeed(Document d) {
		return d.outputSettings().syntax() == Document.OutputSettings.Syntax.xml;
	}

	static String transcode(String url, boolean chtml, Mapper m) throws IOException {
		Document d = page(url);
		if (d == null) {
			return null;
		} else if (isFeed(d) || (d.selectFirst("article") == null && d.selectFirst(".gallery") == null)) {
			return headlines(title(d), headlines(d), chtml, m);
		} else if (d.selectFirst(".gallery") != null) {
			StringBuilder sb = head(title(d), "NANOPAGE_IMAGES");
			for (Element img : d.select(".gallery img[src]")) {
				String src = m.image(img.absUrl("src"));
				if (src != null) {
					sb.append("<img p=\"1\" src=\"").append(attr(src)).append(src.contains("?") ? "\" tid=\"s" : "")
							.append("\" osrc=\"").append(attr(img.absUrl("src"))).append("\" />\n");
				}
			}
			return sb.append("</body></html>\n").toString();
		}
		String title = title(d);
		StringBuilder sb = head(title, null);
		sb.append("<div class=\"articletitle\">").append(esc(title)).append("</div>\n<div class=\"news_box\"><div class=\"news\">\n");
		for (Element e : d.select("article p, article img[src]")) {
			if (e.tagName().equals("p")) {
				sb.append("<p>");
				for (Node n : e.childNodes()) {
					if (n instanceof TextNode) {
						sb.append(esc(((TextNode) n).text()));
					} else if (n instanceof Element && ((Element) n).tagName().equals("a")) {
						sb.append("<a href=\"").append(attr(m.link(n.absUrl("href")))).append("\">").append(esc(((Element) n).text())).append("</a>");
					} else if (n instanceof Element) {
						sb.append(esc(((Element) n).text()));
					}
				}
				sb.append("</p>\n");
			} else {
				String src = m.image(e.absUrl("src"));
				if (src != null) {
					sb.append("<p><img src=\"").append(attr(src)).append("\" osrc=\"").append(attr(e.absUrl("src"))).append("\" /></p>\n");
				}
			}
		}
		return sb.append("</div></div>\n</body></html>\n").toString();
	}

	static String title(Document d) {
		Element h = isFeed(d) ? d.selectFirst("channel > title, feed > title")
				: d.selectFirst(d.selectFirst(".gallery") != null ? "h1" : "article h1");
		return h != null ? h.text() : d.title();
	}

	/** The headlines of a feed (its items) or front page (its links), each filled in from its target page. */
	static List<Headline> headlines(Document d) throws IOException {
		List<Headline> list = new ArrayList<Headline>();
		if (isFeed(d)) {
			for (Element e : d.select("item, entry")) {
				Headline h = new Headline();
				h.title = text(e, "title");
				Element link = e.selectFirst("link[href]");
				h.url = link != null ? link.attr("href") : text(e, "link");
				h.summary = Jsoup.parse(text(e, "description, summary")).text();
				h.time = date(text(e, "pubDate, updated"));
				list.add(h);
			}
		} else {
			for (Element a : d.select("a[href]")) {
				Headline h = new Headline();
				h.url = a.absUrl("href");
				h.title = a.text();
				if (h.url.startsWith("http") && !h.title.isEmpty()) {
					list.add(h);
				}
			}
		}
		return enrich(list);
	}

	/** Fills in time, summary, thumbnail and the gallery flag of each headline from its target page. */
	static List<Headline> enrich(List<Headline> list) throws IOException {
		for (Headline h : list) {
			Document t = page(h.url);
			if (t == null || isFeed(t)) {
				continue;
			}
			Element body = t.selectFirst(".gallery");
			h.gallery = body != null;
			body = body != null ? body : t.selectFirst("article");
			if (body != null) {
				Element x = t.selectFirst("time[datetime]");
				h.time = x != null ? date(x.attr("datetime")) : h.time;
				x = body.selectFirst("p");
				h.summary = x != null ? x.text() : h.summary;
				x = body.selectFirst("img[src]");
				h.thumb = x != null ? x.absUrl("src") : null;
				h.title = h.title != null ? h.title : title(t);
			}
		}
		return list;
	}

	static String headlines(String title, List<Headline> list, boolean chtml, Mapper m) {
		StringBuilder sb = head(title, "NANOPAGE_HEADLINES");
		SimpleDateFormat otime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (Headline h : list) {
			// a link to an app package is offered as a download (type="apk"), not transcoded
			boolean apk = h.url.endsWith(".apk");
			String a = "<a href=\"" + attr(apk ? h.url : m.link(h.url)) + "\"" + (h.time != null ? " otime=\"" + otime.format(h.time) + "\"" : "")
					+ (h.gallery ? " img=\"1\"" : "") + (apk ? " type=\"apk\"" : "") + ">" + esc(h.title) + "</a>";
			if (!chtml) {
				sb.append(a).append("<br/>\n");
				continue;
			}
			sb.append("<div class=\"headline\">\n").append(a).append('\n');
			if (h.summary != null && !h.summary.isEmpty()) {
				sb.append("<span class=\"summary\">").append(esc(h.summary)).append("</span>\n");
			}
			String thumb = h.thumb != null ? m.image(h.thumb) : null;
			if (thumb != null) {
				sb.append("<img class=\"thumbnail\" src=\"").append(attr(thumb)).append("\" />\n");
			}
			sb.append("</div>\n");
		}
		return sb.append("</body></html>\n").toString();
	}

	static StringBuilder head(String title, String type) {
		StringBuilder sb = new StringBuilder("<html><head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
		if (type != null) {
			sb.append("<meta name=\"nano_page_type\" content=\"").append(type).append("\" />\n");
		}
		return sb.append("<title>").append(esc(title)).append("</title></head><body>\n");
	}

	static String text(Element e, String query) {
		Element x = e.selectFirst(query);
		return x != null ? x.text() : "";
	}

	/** RFC 1123 (RSS) or ISO 8601 (Atom, <time>) dates; null when neither. */
	static Date date(String s) {
		try {
			return Date.from(s.matches("\\d.*") ? OffsetDateTime.parse(s).toInstant()
					: ZonedDateTime.parse(s, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
		} catch (RuntimeException e) {
			return null;
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String attr(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;");
	}
}
