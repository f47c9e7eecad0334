/*
 * Stand-in for Google Reader on www.google.com (the calls GoogleReader.java and the Reader atom
 * URLs make): ClientLogin, token, subscription list, edit-tag, the reading-list and label feeds.
 * The subscriptions are the content_type rss sites of stubs/sites.txt (web store feeds), labelled
 * with their category.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Reader {

	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/** The auth keys ClientLogin has given; any other key is refused, as an expired one. */
	private static final Set<String> keys = ConcurrentHashMap.newKeySet();
	/** Item id -> the tags edit-tag has put on it. */
	static final Map<String, Set<String>> tags = new ConcurrentHashMap<String, Set<String>>();

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = StubServer.params(ex.getRequestURI().getRawQuery());
		String text = "text/plain; charset=utf-8";
		if (path.equals("/accounts/ClientLogin")) {
			Map<String, String> f = StubServer.params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Any non-empty Email and Passwd pass here when service is reader, unlike Google's
			// ClientLogin, which checked them against the account. The key is the MD5 of Email
			// plus Passwd, so the same pair always gets the same Auth.
			if (f.getOrDefault("Email", "").isEmpty() || f.getOrDefault("Passwd", "").isEmpty() || !"reader".equals(f.get("service"))) {
				StubServer.send(ex, 403, text, "Error=BadAuthentication\n");
			} else {
				String key = StubServer.md5(f.get("Email") + f.get("Passwd"));
				keys.add(key);
				StubServer.send(ex, 200, text, "SID=" + key.substring(0, 8) + "\nLSID=" + key.substring(8, 16) + "\nAuth=" + key + "\n");
			}
			return;
		}
		if (path.startsWith("/reader/api/")) {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.startsWith("GoogleLogin auth=") || !keys.contains(auth.substring("GoogleLogin auth=".length()))) {
				StubServer.send(ex, 401, text, "Unauthorized");
				return;
			}
		}
		List<Backend.Site> feeds = new ArrayList<Backend.Site>();
		for (Backend.Site s : Backend.sites()) {
			if (s.type.equals("rss")) {
				feeds.add(s);
			}
		}
		if (path.equals("/reader/api/0/token")) {
			String token = StubServer.md5(System.nanoTime() + "").substring(0, 16);
			tokens.add(token);
			StubServer.send(ex, 200, text, token);
		} else if (path.equals("/reader/api/0/subscription/list")) {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><object><list name=\"subscriptions\">");
			for (Backend.Site s : feeds) {
				sb.append("<object><string name=\"id\">feed/").append(xml(s.url)).append("</string><string name=\"title\">").append(xml(s.name))
						.append("</string><list name=\"categories\"><object><string name=\"id\">user/-/label/").append(xml(s.category))
						.append("</string><string name=\"label\">").append(xml(s.category)).append("</string></object></list></object>");
			}
			StubServer.send(ex, 200, "text/xml; charset=utf-8", sb.append("</list></object>").toString());
		} else if (path.equals("/reader/api/0/edit-tag") && "POST".equals(ex.getRequestMethod())) {
			Map<String, String> f = StubServer.params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			boolean known = false;
			for (Item i : items(feeds, null)) {
				known |= i.id.equals(f.get("i"));
			}
			if (!known || f.get("a") == null || !tokens.remove(f.getOrDefault("T", ""))) {
				StubServer.send(ex, 400, text, "Error");
			} else {
				// Only the a parameter is applied, one tag on one item. Google Reader's edit-tag
				// also took r to remove a tag, which this stub ignores, so a tag once added here
				// stays.
				tags.computeIfAbsent(f.get("i"), k -> ConcurrentHashMap.newKeySet()).add(f.get("a"));
				StubServer.send(ex, 200, text, "OK");
			}
		} else if (path.equals("/reader/atom/user/-/state/com.google/reading-list") || path.startsWith("/reader/atom/user/-/label/")) {
			String label = path.startsWith("/reader/atom/user/-/label/") ? path.substring("/reader/atom/user/-/label/".length()) : null;
			int n = Integer.parseInt(q.getOrDefault("n", "20"));
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>")
					.append(xml(label != null ? label : "reading-list")).append("</title>");
			DateTimeFormatter iso = DateTimeFormatter.ISO_INSTANT;
			for (Item i : items(feeds, label).stream().limit(n).toList()) {
				Transcoder.Headline h = i.h;
				sb.append("<entry><id>").append(i.id).append("</id><title>").append(xml(h.title)).append("</title><link rel=\"alternate\" href=\"")
						.append(xml(h.url)).append("\"/>").append(h.time != null ? "<updated>" + iso.format(h.time.toInstant().atOffset(ZoneOffset.UTC)) + "</updated>" : "")
						.append("<summary>").append(xml(h.summary)).append("</summary><content type=\"html\">").append(xml("<p>" + xml(h.summary) + "</p>"))
						.append("</content></entry>");
			}
			StubServer.send(ex, 200, "application/atom+xml; charset=utf-8", sb.append("</feed>").toString());
		} else {
			StubServer.send(ex, 404, text, "not found");
		}
	}

	private static final class Item {
		String id;
		Transcoder.Headline h;
	}

	/** The items of the subscribed feeds (one label, or all), newest first. */
	private static List<Item> items(List<Backend.Site> feeds, String label) throws IOException {
		List<Item> items = new ArrayList<Item>();
		for (Backend.Site s : feeds) {
			if (label == null || label.equals(s.category)) {
				for (Transcoder.Headline h : Transcoder.headlines(Transcoder.page(s.url))) {
					Item i = new Item();
					i.id = "tag:google.com,2005:reader/item/" + StubServer.md5(h.url).substring(0, 16);
					i.h = h;
					items.add(i);
				}
			}
		}
		items.sort(Comparator.comparing((Item i) -> i.h.time != null ? i.h.time : new Date(0)).reversed());
		return items;
	}

	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
