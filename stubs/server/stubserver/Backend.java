/*
 * Stand-in for the maker's backend (gateway.service.example pick and the rn.php roots it hands out,
 * fallback.service.example): site lists from stubs/sites.txt, content pages transcoded from the web
 * store, offline zips, skins, update check, languages, stocks (stubs/stocks.txt), bk, ads, and /img
 * for the images the transcoded pages name.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

final class Backend {

	static final Set<String> HOSTS = Set.of("gateway.service.example", "fallback.service.example");

	/** The newest app build; older app_versions are offered it. /stub/latest?v= publishes another. */
	static volatile String latest = "2.0";

	private static final String NIGHT_CSS = "body{color:#e2e2e2;background:black;} .news_box{background:#273237;}";

	/** A line of stubs/sites.txt: id|category|name|logo|content_type|url|hl|lists. */
	static final class Site {
		String id, category, name, logo, type, url, hl, lists;
	}

	static List<Site> sites() throws IOException {
		List<Site> list = new ArrayList<Site>();
		for (String line : Files.readAllLines(StubServer.DIR.toPath().resolve("sites.txt"))) {
			String[] f = line.split("\\|", -1);
			if (!line.startsWith("#") && f.length == 8) {
				Site s = new Site();
				s.id = f[0];
				s.category = f[1];
				s.name = f[2];
				s.logo = f[3];
				s.type = f[4];
				s.url = f[5];
				s.hl = f[6];
				s.lists = f[7];
				list.add(s);
			}
		}
		return list;
	}

	/** The sites of the language hl asks for (zh_CN, zh-CN and zh all match zh-CN); the file's first language otherwise. */
	static List<Site> sites(String hl) throws IOException {
		List<Site> all = sites();
		String want = hl == null ? "" : hl.replace('_', '-').toLowerCase();
		String lang = null;
		for (Site s : all) {
			String h = s.hl.toLowerCase();
			if (h.equals(want)) {
				lang = s.hl;
				break;
			} else if (lang == null && h.startsWith(want.split("-")[0] + "-")) {
				lang = s.hl;
			}
		}
		lang = lang != null ? lang : all.get(0).hl;
		List<Site> list = new ArrayList<Site>();
		for (Site s : all) {
			if (s.hl.equals(lang)) {
				list.add(s);
			}
		}
		return list;
	}

	static void handle(HttpExchange ex, String host) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = StubServer.params(ex.getRequestURI().getRawQuery());
		if (path.equals("/img")) {
			byte[] data = q.get("u") == null ? null : StubServer.read(q.get("u"));
			if (data == null) {
				StubServer.send(ex, 404, "text/plain", "no image");
			} else {
				ex.getResponseHeaders().set("ETag", StubServer.etag(data));
				StubServer.send(ex, 200, StubServer.contentType(q.get("u"), data), data);
			}
			return;
		}
		Map<String, String> auth = StubServer.params(ex.getRequestHeaders().getFirst("X-DorteRix-Auth"));
		if (auth.get("device_id") == null || !(path.equals("/pick") || path.equals("/rn.php"))) {
			StubServer.send(ex, auth.get("device_id") == null ? 403 : 404, "text/plain", "refused");
			return;
		}
		String root = "http://" + host + "/rn.php?version=2_0";
		String action = q.getOrDefault("action", "");
		String json = "application/json; charset=utf-8";
		if (path.equals("/pick")) {
			StubServer.send(ex, 200, json, "{\"content_url_root\":\"" + root + "&url=\",\"action_url_root\":\"" + root
					+ "\",\"offline_url_root\":\"" + root + "\"}");
		} else if (action.isEmpty()) {
			content(ex, root, q.getOrDefault("url", ""), "chtml".equals(q.get("result_type")));
		} else if (action.equals("getlink")) {
			getlink(ex, q.get("site_list"), sites(q.get("hl")));
		} else if (action.equals("readoffline")) {
			readoffline(ex, q);
		} else if (action.equals("getstocknews")) {
			stocknews(ex, root, q.getOrDefault("codes", ""), "chtml".equals(q.get("result_type")));
		} else if (action.equals("getstockcode")) {
			Map<String, String> stocks = stocks();
			String version = StubServer.md5(stocks.toString()).substring(0, 8);
			StringBuilder sb = new StringBuilder("{\"stockversion\":\"").append(version).append('"');
			if (!version.equals(q.get("stockversion"))) {
				sb.append(",\"delete_all\":true,\"add\":[");
				for (Map.Entry<String, String> e : stocks.entrySet()) {
					sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"code\":\"").append(e.getKey())
							.append("\",\"name\":\"").append(e.getValue()).append("\"}");
				}
				sb.append(']');
			}
			StubServer.send(ex, 200, json, sb.append('}').toString());
		} else if (action.equals("getlang")) {
			StringBuilder sb = new StringBuilder();
			for (String code : new TreeSet<String>(sites().stream().map(s -> s.hl).toList())) {
				Locale l = Locale.forLanguageTag(code);
				sb.append(sb.length() == 0 ? "[" : ",").append("{\"code\":\"").append(code).append("\",\"name\":\"")
						.append(l.getDisplayName(l)).append("\"}");
			}
			StubServer.send(ex, 200, json, sb.append(']').toString());
		} else if (action.equals("getlatestversion")) {
			String body = "";
			String latest = Backend.latest;
			if (older(auth.getOrDefault("app_version", ""), latest)) {
				body = "<update>\n<link>http://" + host + "/download/nanopage-" + latest + ".apk</link>\n<tips>Version "
						+ latest + " is available.</tips>\n</update>\n";
			}
			StubServer.send(ex, 200, "text/xml; charset=utf-8", body);
		} else if (action.equals("getskin")) {
			String body = "<skins>\n<skin name=\"nightmode\"><![CDATA[" + NIGHT_CSS + "]]></skin>\n</skins>\n";
			String etag = StubServer.etag(body.getBytes(StandardCharsets.UTF_8));
			ex.getResponseHeaders().set("ETag", etag);
			String validator = ex.getRequestHeaders().getFirst("If-None-Match");
			if (validator != null && validator.replace("\"", "").equals(etag.replace("\"", ""))) {
				StubServer.send(ex, 304, null, new byte[0]);
			} else {
				StubServer.send(ex, 200, "text/xml; charset=utf-8", body);
			}
		} else if (action.equals("bk")) {
			String data = StubServer.params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("bk_data");
			if (data == null || !data.startsWith("{")) {
				StubServer.send(ex, 200, json, "{\"info\":{\"code\":1,\"msg\":\"bad bk_data\"}}");
			} else {
				StubServer.bk.add(auth.get("device_id") + " " + data);
				StubServer.send(ex, 200, json, "{\"info\":{\"code\":0,\"msg\":\"ok\"}}");
			}
		} else if (action.equals("adsslideshow")) {
			String expire = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(1));
			StringBuilder sb = new StringBuilder();
			for (Site s : sites(q.get("hl"))) {
				if (!s.logo.isEmpty()) {
					sb.append("<img src=\"").append(s.logo).append("\" title=\"").append(s.name).append("\" expire=\"").append(expire)
							.append("\" link=\"").append(s.url.replace("&", "&amp;")).append("\" />\n");
				}
			}
			StubServer.send(ex, 200, "text/html; charset=utf-8", sb.toString());
		} else {
			StubServer.send(ex, 400, "text/plain", "unknown action");
		}
	}

	/** Sites grouped in section divs by category, in file order; widget gives the first w site only. */
	private static void getlink(HttpExchange ex, String list, List<Site> sites) throws IOException {
		Map<String, StringBuilder> sections = new LinkedHashMap<String, StringBuilder>();
		for (Site s : sites) {
			boolean in = "moresites".equals(list) || ("favorites".equals(list) && s.lists.contains("f"))
					|| ("widget".equals(list) && s.lists.contains("w") && sections.isEmpty());
			if (in) {
				sections.computeIfAbsent(s.category, k -> new StringBuilder()).append("<a id=\"").append(s.id).append("\" logo=\"")
						.append(s.logo).append("\" content_type=\"").append(s.type).append("\" href=\"").append(s.url).append("\">")
						.append(s.name).append("</a>\n");
			}
		}
		StringBuilder sb = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body>\n");
		for (Map.Entry<String, StringBuilder> e : sections.entrySet()) {
			sb.append("<div name=\"section_").append(e.getKey()).append("\">\n").append(e.getValue()).append("</div>\n");
		}
		StubServer.send(ex, 200, "text/html; charset=utf-8", sb.append("</body></html>\n").toString());
	}

	private static Transcoder.Mapper online(String root) {
		String host = root.substring(0, root.indexOf("/rn.php"));
		return new Transcoder.Mapper() {
			public String link(String url) {
				return root + "&url=" + URLEncoder.encode(url, StandardCharsets.UTF_8);
			}

			public String image(String url) {
				return host + "/img?u=" + URLEncoder.encode(url, StandardCharsets.UTF_8);
			}
		};
	}

	private static void content(HttpExchange ex, String root, String url, boolean chtml) throws IOException {
		String page = url.isEmpty() ? null : Transcoder.transcode(url, chtml, online(root));
		if (page == null) {
			StubServer.send(ex, 404, "text/plain", "no such page");
			return;
		}
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("ETag", StubServer.etag(body));
		ex.getResponseHeaders().set("Expires", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(60)));
		StubServer.send(ex, 200, "text/html; charset=utf-8", body);
	}

	/** D1 layout: <id>/meta, <id>/index.html (relative hrefs), <id>/<n>.html per headline, <id>/img<n>.<ext> when img=1. */
	private static void readoffline(HttpExchange ex, Map<String, String> q) throws IOException {
		Site site = null;
		for (Site s : sites()) {
			site = s.id.equals(q.get("site_id")) ? s : site;
		}
		org.jsoup.nodes.Document d = site == null ? null : Transcoder.page(site.url);
		if (d == null) {
			StubServer.send(ex, 404, "text/plain", "no such site");
			return;
		}
		boolean img = "1".equals(q.get("img"));
		int count = Integer.parseInt(q.getOrDefault("count", "-1"));
		List<Transcoder.Headline> list = new ArrayList<Transcoder.Headline>();
		Map<String, String> names = new LinkedHashMap<String, String>();
		for (Transcoder.Headline h : Transcoder.headlines(d)) {
			if ((count < 0 || list.size() < count) && StubServer.storeFile(h.url) != null) {
				list.add(h);
				names.put(h.url, list.size() + ".html");
			}
		}
		String dir = site.id + "/";
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		Transcoder.Mapper m = new Transcoder.Mapper() {
			public String link(String url) {
				return names.getOrDefault(url, url);
			}

			public String image(String url) {
				try {
					byte[] data = img ? StubServer.read(url) : null;
					if (data == null) {
						return null;
					}
					String name = names.computeIfAbsent(url, k -> "img" + names.size() + k.substring(k.lastIndexOf('.')));
					entries.put(dir + name, data);
					return name;
				} catch (IOException e) {
					return null;
				}
			}
		};
		String result = img ? "chtml" : "shtml";
		entries.put(dir, new byte[0]);
		entries.put(dir + "meta", ("site_id=" + site.id + "\nsite_name=" + site.name + "\noriginal_url=" + site.url + "\nresult_type="
				+ result + "\nentry=index.html\ntime=" + System.currentTimeMillis() + "\n").getBytes(StandardCharsets.UTF_8));
		entries.put(dir + "index.html", Transcoder.headlines(site.name, list, img, m).getBytes(StandardCharsets.UTF_8));
		for (Transcoder.Headline h : list) {
			entries.put(dir + names.get(h.url), Transcoder.transcode(h.url, img, m).getBytes(StandardCharsets.UTF_8));
		}
		StubServer.send(ex, 200, "application/zip", StubServer.zip(entries));
	}

	/** D4: a headline list of the web store articles that name one of the codes or its stock name. */
	private static void stocknews(HttpExchange ex, String root, String codes, boolean chtml) throws IOException {
		Map<String, String> stocks = stocks();
		List<Transcoder.Headline> list = new ArrayList<Transcoder.Headline>();
		try (Stream<java.nio.file.Path> files = Files.walk(StubServer.DIR.toPath().resolve("web"))) {
			for (java.nio.file.Path p : files.filter(p -> p.toString().matches(".*\\.s?html")).sorted().toList()) {
				String url = "http://" + StubServer.DIR.toPath().resolve("web").relativize(p).toString().replace('\\', '/');
				String text = Transcoder.page(url).select("article").text();
				for (String code : codes.split(",")) {
					if (!code.isEmpty() && !text.isEmpty() && (text.contains(code) || text.contains(stocks.getOrDefault(code, code)))) {
						Transcoder.Headline h = new Transcoder.Headline();
						h.url = url;
						list.add(h);
						break;
					}
				}
			}
		}
		Transcoder.enrich(list);
		StubServer.send(ex, 200, "text/html; charset=utf-8", Transcoder.headlines("stocks " + codes, list, chtml, online(root)));
	}

	private static Map<String, String> stocks() throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String line : Files.readAllLines(StubServer.DIR.toPath().resolve("stocks.txt"))) {
			String[] f = line.split("\\|");
			if (!line.startsWith("#") && f.length == 2) {
				m.put(f[0], f[1]);
			}
		}
		return m;
	}

	private static boolean older(String version, String than) {
		String[] a = version.split("\\."), b = than.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length && a[i].matches("\\d+") ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length && b[i].matches("\\d+") ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x < y;
			}
		}
		return false;
	}
}
