/*
 * Stand-in for the outside world of the engine's jobs: the maker's backend (gateway/fallback pick,
 * content, action and offline roots, stats host), the web (stubs/web/<host>/<path>) and Google
 * Reader; also the short-link service sinaurl.cn (a store file there ends with the target url, answered
 * as a redirect), the gate.baidu.com transcoding gateway (/tc?src=url: the store page's text as a
 * light page) and the feeds.example fakerss service (rn.php?action=fakerss&rss=name: the store's
 * feeds.example/name.xml). One server on 127.0.0.1:80 and :443 (HTTPS) answers by the request's
 * Host; stubs/hosts points every host name here. Control endpoints on Host localhost: /stub/down,
 * /stub/up, /stub/stats, /stub/bk, /stub/reader (Google Reader's edit-tag marks), /stub/latest?v= (the
 * newest app build the backend offers).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements HttpHandler {

	static final String STAT_HOST = "stat.service.example";
	static final File DIR = new File(System.getProperty("stubs.dir", "stubs"));

	static volatile boolean down = false;
	static final List<String> stats = new CopyOnWriteArrayList<String>();
	static final List<String> bk = new CopyOnWriteArrayList<String>();
	private static final List<HttpServer> servers = new ArrayList<HttpServer>();

	/** Starts the server once per JVM (any class loader); ports already taken are left to their owner. */
	public static synchronized void start() throws Exception {
		if (System.getProperty("stubserver.started") != null) {
			return;
		}
		System.setProperty("stubserver.started", "true");
		SSLContext ssl = sslContext();
		try {
			servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50));
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			servers.add(https);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			for (HttpServer s : servers) {
				s.createContext("/", new StubServer());
				s.setExecutor(Executors.newCachedThreadPool());
				s.start();
			}
		} catch (BindException e) {
			System.err.println("stub server: ports 80/443 in use, using the server already there");
			stop();
		}
	}

	public static synchronized void stop() {
		for (HttpServer s : servers) {
			s.stop(0);
		}
		servers.clear();
	}

	public static void main(String[] args) throws Exception {
		start();
	}

	private static SSLContext sslContext() throws Exception {
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "stubpass").toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub-keystore.jks"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		// Under Robolectric, Conscrypt becomes the first security provider and the JDK's own TLS
		// server then fails its handshakes; so the server speaks Conscrypt's TLS when it is there.
		SSLContext ctx;
		try {
			ctx = SSLContext.getInstance("TLS", (java.security.Provider) Class.forName("org.conscrypt.OpenSSLProvider").getConstructor().newInstance());
		} catch (ClassNotFoundException e) {
			ctx = SSLContext.getInstance("TLS");
		}
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
			boolean backend = Backend.HOSTS.contains(host) || host.equals(STAT_HOST);
			if (host.equals("localhost") || host.equals("127.0.0.1")) {
				control(ex);
			} else if (backend && down) {
				return; // no answer: the connection is closed
			} else if (host.equals(STAT_HOST)) {
				stat(ex);
			} else if (backend) {
				Backend.handle(ex, host);
			} else if (host.equals("www.google.com") && ex.getRequestURI().getPath().matches("/(accounts|reader)/.*")) {
				Reader.handle(ex);
			} else if (host.equals("gate.baidu.com")) {
				gate(ex);
			} else {
				String url = "http://" + host + ex.getRequestURI().getRawPath();
				String query = ex.getRequestURI().getRawQuery();
				byte[] data = read(query == null ? url : url + "?" + query);
				if (data == null) {
					send(ex, 404, "text/plain", "not found");
				} else if (host.equals("sinaurl.cn")) {
					String[] lines = new String(data, StandardCharsets.UTF_8).trim().split("\n");
					ex.getResponseHeaders().set("Location", lines[lines.length - 1].trim());
					send(ex, 302, null, new byte[0]);
				} else if (etag(data).equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
					send(ex, 304, null, new byte[0]);
				} else {
					ex.getResponseHeaders().set("ETag", etag(data));
					send(ex, 200, contentType(url, data), data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private static void control(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/stub/down") || path.equals("/stub/up")) {
			down = path.endsWith("down");
			send(ex, 200, "text/plain", down ? "down" : "up");
		} else if (path.equals("/stub/latest")) {
			Backend.latest = params(ex.getRequestURI().getRawQuery()).getOrDefault("v", "2.0");
			send(ex, 200, "text/plain", Backend.latest);
		} else if (path.equals("/stub/stats") || path.equals("/stub/bk")) {
			send(ex, 200, "text/plain; charset=utf-8", String.join("\n", path.endsWith("stats") ? stats : bk));
		} else if (path.equals("/stub/reader")) {
			StringBuilder sb = new StringBuilder();
			Reader.tags.forEach((item, tags) -> sb.append(item).append(' ').append(tags).append('\n'));
			send(ex, 200, "text/plain; charset=utf-8", sb.toString());
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	/** The stats upload: a run of gzip members, one record each; kept as "# query" plus the records. */
	private static void stat(HttpExchange ex) throws IOException {
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		if (!ex.getRequestURI().getPath().equals("/c.php") || !"POST".equals(ex.getRequestMethod()) || q.get("device_id") == null) {
			send(ex, 400, "text/plain", "bad request");
			return;
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		String text;
		try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(body))) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			text = new String(body, StandardCharsets.UTF_8);
		}
		stats.add("# " + ex.getRequestURI().getRawQuery() + "\n" + text);
		send(ex, 200, "text/plain", "ok");
	}

	/** The transcoding gateway: the page at src as title, headings and paragraphs, or its error page. */
	private static void gate(HttpExchange ex) throws IOException {
		String src = params(ex.getRequestURI().getRawQuery()).get("src");
		org.jsoup.nodes.Document d = src == null ? null : Transcoder.page(src);
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>");
		if (d == null) {
			sb.append("网址无法访问</title></head><body>");
		} else {
			sb.append(d.title()).append("</title></head><body>");
			for (org.jsoup.nodes.Element e : d.select("h1, h2, p")) {
				sb.append('<').append(e.tagName()).append('>').append(e.text()).append("</").append(e.tagName()).append('>');
			}
		}
		send(ex, 200, "text/html; charset=utf-8", sb.append("<div class=\"footer\">gate</div></body></html>").toString());
	}

	// ---- web store: http://host/path?query -> stubs/web/host/path (index.html for a directory), query ignored
	// but for fakerss; 304 when If-None-Match names the file's ETag

	static File storeFile(String url) {
		URI u = URI.create(url.replace(" ", "%20"));
		String path = u.getPath() == null || u.getPath().isEmpty() ? "/" : u.getPath();
		Map<String, String> q = "feeds.example".equals(u.getHost()) ? params(u.getRawQuery()) : new HashMap<String, String>();
		if ("fakerss".equals(q.get("action"))) {
			path = "/" + q.get("rss") + ".xml"; // the feed its rss parameter names
		}
		if (u.getHost() == null || path.contains("..")) {
			return null;
		}
		File f = new File(new File(DIR, "web/" + u.getHost().toLowerCase()), path);
		if (f.isDirectory()) {
			f = new File(f, "index.html");
		}
		return f.isFile() ? f : null;
	}

	static byte[] read(String url) throws IOException {
		File f = storeFile(url);
		return f == null ? null : Files.readAllBytes(f.toPath());
	}

	static String contentType(String name, byte[] data) {
		String n = name.toLowerCase();
		if (n.endsWith(".png")) {
			return "image/png";
		} else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (n.endsWith(".gif")) {
			return "image/gif";
		}
		return new String(data, 0, Math.min(5, data.length), StandardCharsets.UTF_8).equals("<?xml")
				? "text/xml; charset=utf-8" : "text/html; charset=utf-8";
	}

	// ---- helpers

	static Map<String, String> params(String raw) {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return m;
	}

	static String md5(String s) {
		return md5(s.getBytes(StandardCharsets.UTF_8));
	}

	static String md5(byte[] b) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
				sb.append(String.format("%02x", x));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String etag(byte[] data) {
		return "\"" + md5(data).substring(0, 16) + "\"";
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}

	static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(bos)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				z.putNextEntry(new java.util.zip.ZipEntry(e.getKey()));
				z.write(e.getValue());
				z.closeEntry();
			}
		}
		return bos.toByteArray();
	}
}
