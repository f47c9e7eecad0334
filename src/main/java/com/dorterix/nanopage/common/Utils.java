package com.dorterix.nanopage.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;
import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsPSMDetector;

/**
 * Static helpers of the engine: hashing, URL and query rules, dates, files and text.
 */
public class Utils {

	public static class DateParseError extends Exception {
		public DateParseError(String msg) {
			super(msg);
		}

		public DateParseError(String msg, Throwable cause) {
			super(msg, cause);
		}
	}

	/**
	 * 32 lower-case hex digits of the MD5 of the UTF-8 bytes.
	 */
	public static String md5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return toHex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	/**
	 * AES with the first 16 UTF-8 bytes of key (zero padded); hex output. Null on null input or
	 * any failure.
	 */
	public static String AESEncrypt(String plain, String key) {
		try {
			return toHex(aes(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
	}

	public static String AESDecrypt(String cipherHex, String key) {
		try {
			byte[] in = new byte[cipherHex.length() / 2];
			for (int i = 0; i < in.length; i++) {
				in[i] = (byte) Integer.parseInt(cipherHex.substring(2 * i, 2 * i + 2), 16);
			}
			return new String(aes(Cipher.DECRYPT_MODE, key).doFinal(in), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static Cipher aes(int mode, String key) throws Exception {
		byte[] k = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "AES"));
		return c;
	}

	/**
	 * Super cache key of a request URL: the URL without its result_type parameter, so the shtml
	 * and chtml fetches of one page and the plain snippet URL share one key.
	 */
	public static String getCacheKey(String url) {
		int q = url.indexOf('?');
		if (q < 0) {
			return url;
		}
		int f = url.indexOf('#', q);
		String query = f < 0 ? url.substring(q + 1) : url.substring(q + 1, f);
		StringBuilder sb = new StringBuilder();
		for (String pair : query.split("&")) {
			if (!pair.equals("result_type") && !pair.startsWith("result_type=")) {
				sb.append(sb.length() == 0 ? "" : "&").append(pair);
			}
		}
		String rest = f < 0 ? "" : url.substring(f);
		return url.substring(0, q) + (sb.length() == 0 ? "" : "?" + sb) + rest;
	}

	private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");
	// scheme, "//authority" (optional), path, query (optional); the fragment is dropped
	private static final Pattern URL_PARTS = Pattern.compile("^([^:/?#]+:)(//[^/?#]*)?([^?#]*)(\\?[^#]*)?");

	/**
	 * Resolves url against baseUrl as RFC 3986 does. Keeps the base's "file://" form; a null base
	 * or an absolute url gives url unchanged.
	 */
	public static String toAbsUrl(String baseUrl, String url) {
		if (baseUrl == null || SCHEME.matcher(url).find()) {
			return url;
		}
		Matcher m = URL_PARTS.matcher(baseUrl);
		if (!m.find()) {
			return url;
		}
		String scheme = m.group(1);
		String authority = m.group(2) == null ? "" : m.group(2);
		String path = m.group(3);
		String query = m.group(4) == null ? "" : m.group(4);
		if (url.startsWith("//")) {
			return scheme + url;
		}
		if (url.length() == 0 || url.startsWith("#")) {
			return scheme + authority + path + query + url;
		}
		if (url.startsWith("?")) {
			return scheme + authority + path + url;
		}
		int end = url.length();
		for (char c : new char[] { '?', '#' }) {
			int i = url.indexOf(c);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		String refPath = url.substring(0, end);
		if (!refPath.startsWith("/")) {
			if (authority.length() > 0 && path.length() == 0) {
				refPath = "/" + refPath;
			} else {
				refPath = path.substring(0, path.lastIndexOf('/') + 1) + refPath;
			}
		}
		return scheme + authority + removeDotSegments(refPath) + url.substring(end);
	}

	private static String removeDotSegments(String path) {
		String[] segs = path.split("/", -1);
		java.util.LinkedList<String> out = new java.util.LinkedList<String>();
		for (int i = 0; i < segs.length; i++) {
			String s = segs[i];
			boolean last = i == segs.length - 1;
			if (s.equals(".")) {
				if (last) {
					out.add("");
				}
			} else if (s.equals("..")) {
				if (out.size() > 1) {
					out.removeLast();
				}
				if (last) {
					out.add("");
				}
			} else {
				out.add(s);
			}
		}
		return join(out.toArray(new String[out.size()]), "/");
	}

	private static final Pattern OTIME = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2}) (\\d{1,2}):(\\d{1,2}):(\\d{1,2})");

	/**
	 * Server times: "yyyy-MM-dd HH:mm:ss" in the default time zone, or all digits as epoch seconds
	 * (up to 11 digits) or milliseconds. cal is cleared and refilled.
	 */
	public static Date parseOTime(String otime, Calendar cal) throws DateParseError {
		String s = otime == null ? "" : otime.trim();
		if (s.matches("\\d{1,18}")) {
			long v = Long.parseLong(s);
			return new Date(s.length() > 11 ? v : v * 1000);
		}
		Matcher m = OTIME.matcher(s);
		if (!m.matches()) {
			throw new DateParseError("bad time: " + otime);
		}
		cal.clear();
		cal.setLenient(false);
		cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
		try {
			return cal.getTime();
		} catch (IllegalArgumentException e) {
			throw new DateParseError("bad time: " + otime, e);
		}
	}

	public static Date parseOTime(String otime) throws DateParseError {
		return parseOTime(otime, Calendar.getInstance());
	}

	/**
	 * RFC 3339 ("2012-03-01T08:30:00Z", "...+08:00", optional fraction). The zone becomes an RFC
	 * 822 one ("+0000", "+0800") and the fraction is dropped, so SimpleDateFormat reads it.
	 */
	public static Date parseAtomDate(String s) throws DateParseError {
		String text = s == null ? "" : s.trim().replaceFirst("\\.\\d+", "").replaceFirst("[zZ]$", "+0000")
				.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		return parseDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US), text);
	}

	/**
	 * "Thu, 01 Mar 2012 08:30:00 GMT".
	 */
	public static Date parseRFC1123Date(String s) throws DateParseError {
		return parseDate(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US), s);
	}

	private static Date parseDate(SimpleDateFormat format, String s) throws DateParseError {
		try {
			return format.parse(s == null ? "" : s);
		} catch (ParseException e) {
			throw new DateParseError("bad date: " + s, e);
		}
	}

	/**
	 * URL-decoded value of the first parameter called name, or null.
	 */
	public static String getQueryParam(String url, String name) {
		int q = url == null ? -1 : url.indexOf('?');
		if (q < 0) {
			return null;
		}
		int f = url.indexOf('#', q);
		String query = f < 0 ? url.substring(q + 1) : url.substring(q + 1, f);
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			if (key.equals(name)) {
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				try {
					return URLDecoder.decode(value, "UTF-8");
				} catch (Exception e) {
					return value;
				}
			}
		}
		return null;
	}

	/**
	 * Replaces the value of parameter name, or appends it; value is URL-encoded.
	 */
	public static String setQueryParam(String url, String name, String value) {
		String encoded;
		try {
			encoded = URLEncoder.encode(value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		int f = url.indexOf('#');
		String rest = f < 0 ? "" : url.substring(f);
		String head = f < 0 ? url : url.substring(0, f);
		int q = head.indexOf('?');
		if (q < 0) {
			return head + "?" + name + "=" + encoded + rest;
		}
		String[] pairs = head.substring(q + 1).split("&", -1);
		boolean found = false;
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].equals(name) || pairs[i].startsWith(name + "=")) {
				pairs[i] = name + "=" + encoded;
				found = true;
			}
		}
		String query = join(pairs, "&");
		if (!found) {
			query += (query.length() == 0 || query.endsWith("&") ? "" : "&") + name + "=" + encoded;
		}
		return head.substring(0, q + 1) + query + rest;
	}

	public static String getFileContents(String filepath) throws IOException {
		return new String(readFileToBytes(filepath), StandardCharsets.UTF_8);
	}

	public static byte[] readFileToBytes(String path) throws IOException {
		FileInputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Copies in to out up to its end; returns the number of bytes. */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		long length = 0;
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
			length += n;
		}
		return length;
	}

	/**
	 * Deletes dir and everything below it; true when it is gone afterwards.
	 */
	public static boolean deleteDirectory(File dir) {
		if (dir == null) {
			return true;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteDirectory(c);
			}
		}
		dir.delete();
		return !dir.exists();
	}

	/**
	 * "ASCII" when every byte is ASCII, else the detected charset, or "UNKNOWN" when none usable
	 * was found.
	 */
	public static String detectCharset(InputStream in) throws IOException {
		nsDetector det = new nsDetector(nsPSMDetector.ALL);
		CharsetDetectionObserver observer = new CharsetDetectionObserver();
		det.Init(observer);
		byte[] buf = new byte[1024];
		boolean isAscii = true;
		int len;
		while ((len = in.read(buf)) > 0) {
			if (isAscii) {
				isAscii = det.isAscii(buf, len);
			}
			if (!isAscii && det.DoIt(buf, len, false)) {
				break;
			}
		}
		det.DataEnd();
		if (isAscii) {
			return "ASCII";
		}
		String charset = observer.found ? observer.contentCharset : null;
		if (charset == null) {
			String[] probable = det.getProbableCharsets();
			charset = probable.length > 0 ? probable[0] : null;
		}
		try {
			if (charset != null && !charset.equals("nomatch") && Charset.isSupported(charset)) {
				return charset;
			}
		} catch (IllegalArgumentException e) {
			// illegal charset name
		}
		return "UNKNOWN";
	}

	public static String join(String[] parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			if (parts[i] != null) {
				sb.append(parts[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Plain text of an HTML page: no scripts or styles, a line per block or br, entities decoded.
	 */
	public static String html2Text(String html) {
		Element body = Jsoup.parse(html).body();
		body.select("script,style").remove();
		final StringBuilder sb = new StringBuilder();
		NodeTraversor.traverse(new NodeVisitor() {
			public void head(Node node, int depth) {
				if (node instanceof TextNode) {
					sb.append(((TextNode) node).text());
				} else if (node.nodeName().equals("br")) {
					sb.append('\n');
				}
			}

			public void tail(Node node, int depth) {
				if (node instanceof Element && ((Element) node).isBlock()) {
					sb.append('\n');
				}
			}
		}, body);
		return sb.toString().replaceAll("[ \\t\\u00a0]+", " ").replaceAll(" ?\n ?", "\n")
				.replaceAll("\n{2,}", "\n").trim();
	}
}
