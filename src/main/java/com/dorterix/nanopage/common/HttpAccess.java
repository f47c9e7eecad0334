package com.dorterix.nanopage.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The engine's HTTP layer: one shared, thread-safe client (pooled connections, redirects
 * followed, timeouts, the proxy set by setProxy). Every transfer is logged to TrafficCounter
 * under the URL the caller labelled.
 */
public class HttpAccess {
	private static final int CONNECT_TIMEOUT = 20 * 1000;
	private static final int SOCKET_TIMEOUT = 30 * 1000;
	private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d{1,12})");

	private static volatile HttpHost sProxy = null;
	private static final HttpClient sClient;

	static {
		PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", new PlainSocketFactory())
						.register("https", new TlsSocketFactory()).build());
		cm.setMaxTotal(40);
		cm.setDefaultMaxPerRoute(10);
		cm.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(SOCKET_TIMEOUT).build());
		RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(SOCKET_TIMEOUT).setConnectionRequestTimeout(CONNECT_TIMEOUT).build();
		sClient = HttpClients.custom().setConnectionManager(cm).setDefaultRequestConfig(config)
				.setRoutePlanner(new DefaultRoutePlanner(null) {
					@Override
					protected HttpHost determineProxy(HttpHost target, HttpRequest request, HttpContext context) {
						return sProxy;
					}
				}).build();
	}

	/**
	 * Under Robolectric the platform's legacy org.apache.http.conn classes shadow httpclient's:
	 * SSLConnectionSocketFactory then fails to load and ConnectTimeoutException lacks the
	 * constructor httpclient calls on a timeout. So TLS goes through the JDK (with host name
	 * checks) and a connect timeout is reported as a plain InterruptedIOException.
	 */
	private static class PlainSocketFactory extends PlainConnectionSocketFactory {
		@Override
		public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remote,
				InetSocketAddress local, HttpContext context) throws IOException {
			try {
				return super.connectSocket(connectTimeout, sock, host, remote, local, context);
			} catch (SocketTimeoutException e) {
				throw timedOut(remote, e);
			}
		}
	}

	private static class TlsSocketFactory implements LayeredConnectionSocketFactory {
		@Override
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remote,
				InetSocketAddress local, HttpContext context) throws IOException {
			Socket s = sock != null ? sock : new Socket();
			if (local != null) {
				s.bind(local);
			}
			try {
				s.connect(remote, connectTimeout);
				return createLayeredSocket(s, host.getHostName(), remote.getPort(), context);
			} catch (SocketTimeoutException e) {
				throw timedOut(remote, e);
			}
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket,
					target, port, true);
			SSLParameters params = ssl.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
			ssl.startHandshake();
			return ssl;
		}
	}

	private static InterruptedIOException timedOut(InetSocketAddress remote, SocketTimeoutException cause) {
		InterruptedIOException e = new InterruptedIOException("Connect to " + remote + " timed out");
		e.initCause(cause);
		return e;
	}

	public static HttpClient getHttpClient() {
		return sClient;
	}

	/**
	 * A null or empty host clears the proxy; a null port means the default port.
	 */
	public static void setProxy(String host, Integer port) {
		sProxy = (host == null || host.length() == 0) ? null : new HttpHost(host, port == null ? -1 : port);
	}

	/**
	 * GET with an optional If-None-Match validator and extra header. Any status is returned;
	 * expires is in epoch seconds (max-age, else Expires, else now); content is never null.
	 */
	public static Response http2Response(String url, String etag, Header extraHeader) throws IOException {
		HttpGet get = new HttpGet(url);
		if (etag != null && etag.length() > 0) {
			get.addHeader("If-None-Match", etag);
		}
		if (extraHeader != null) {
			get.addHeader(extraHeader);
		}
		HttpResponse resp = sClient.execute(get);
		byte[] body = readBody(url, get, resp);
		Header etagHeader = resp.getFirstHeader("ETag");
		return new Response(resp.getStatusLine().getStatusCode(), expiresOf(resp),
				etagHeader == null ? null : etagHeader.getValue(), body);
	}

	public static String http2Str(HttpUriRequest req) throws IOException {
		return new String(http2bytes(req), StandardCharsets.UTF_8);
	}

	/**
	 * Body of the answer; an IOException for a status of 400 or more.
	 */
	public static byte[] http2bytes(HttpUriRequest req) throws IOException {
		String url = req.getURI().toString();
		HttpResponse resp = sClient.execute(req);
		byte[] body = readBody(url, req, resp);
		int status = resp.getStatusLine().getStatusCode();
		if (status >= 400) {
			throw new IOException("Server returned HTTP response code: " + status + " for URL: " + url);
		}
		return body;
	}

	public static byte[] http2bytes(String url) throws IOException {
		return http2bytes(new HttpGet(url));
	}

	/**
	 * Saves url to filepath (via a temp file) and returns the path written. With autoNamed the
	 * path gets an extension from an image Content-Type. Without overwrite an existing file (for
	 * autoNamed also one with an extension) is returned without a request. 404/410 give
	 * FileNotFoundException.
	 */
	public static String downloadFile(String url, String filepath, boolean autoNamed, boolean overwrite)
			throws IOException {
		File target = new File(filepath);
		if (!overwrite) {
			if (target.exists()) {
				return filepath;
			}
			final String stem = target.getName() + ".";
			File[] named = autoNamed && target.getParentFile() != null ? target.getParentFile().listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.startsWith(stem) && !name.endsWith(".tmp");
				}
			}) : null;
			if (named != null && named.length > 0) {
				return named[0].getPath();
			}
		}
		HttpGet get = new HttpGet(url);
		HttpResponse resp = sClient.execute(get);
		int status = resp.getStatusLine().getStatusCode();
		if (status >= 400) {
			readBody(url, get, resp);
			if (status == 404 || status == 410) {
				throw new FileNotFoundException(url);
			}
			throw new IOException("Server returned HTTP response code: " + status + " for URL: " + url);
		}
		if (autoNamed) {
			Header type = resp.getFirstHeader("Content-Type");
			String t = type == null ? "" : type.getValue().toLowerCase().split("[;+]")[0].trim();
			if (t.startsWith("image/") && t.length() > 6) {
				target = new File(filepath + "." + (t.equals("image/jpeg") ? "jpg" : t.substring(6)));
			}
		}
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		File tmp = new File(target.getPath() + ".tmp");
		long length = 0;
		HttpEntity entity = resp.getEntity();
		if (entity != null) {
			InputStream in = entity.getContent();
			OutputStream out;
			try {
				out = new FileOutputStream(tmp);
			} catch (IOException e) {
				in.close();
				throw e;
			}
			try {
				length = Utils.copy(in, out);
			} finally {
				out.close();
				in.close();
			}
		} else {
			new FileOutputStream(tmp).close();
		}
		logTraffic(url, get, resp, length);
		if (!tmp.renameTo(target)) {
			throw new IOException("cannot move " + tmp + " to " + target);
		}
		return target.getPath();
	}

	/**
	 * Estimates the bytes on the wire (request line, headers and body up; status line, headers
	 * and contentLength down) and logs them for url.
	 */
	public static void logTraffic(String url, HttpRequest req, HttpResponse resp, long contentLength) {
		long upload = req.getRequestLine().toString().length() + 4 + headersLength(req.getAllHeaders());
		if (req instanceof HttpEntityEnclosingRequest) {
			HttpEntity entity = ((HttpEntityEnclosingRequest) req).getEntity();
			if (entity != null && entity.getContentLength() > 0) {
				upload += entity.getContentLength();
			}
		}
		long download = resp.getStatusLine().toString().length() + 4 + headersLength(resp.getAllHeaders())
				+ Math.max(contentLength, 0);
		TrafficCounter.getInstance().log(url, download, upload);
	}

	private static long headersLength(Header[] headers) {
		long n = 0;
		for (Header h : headers) {
			n += h.getName().length() + h.getValue().length() + 4;
		}
		return n;
	}

	private static byte[] readBody(String url, HttpRequest req, HttpResponse resp) throws IOException {
		HttpEntity entity = resp.getEntity();
		byte[] body = entity == null ? null : EntityUtils.toByteArray(entity);
		if (body == null) {
			body = new byte[0];
		}
		logTraffic(url, req, resp, body.length);
		return body;
	}

	private static long expiresOf(HttpResponse resp) {
		long now = System.currentTimeMillis() / 1000;
		Header cc = resp.getFirstHeader("Cache-Control");
		if (cc != null) {
			Matcher m = MAX_AGE.matcher(cc.getValue());
			if (m.find()) {
				return now + Long.parseLong(m.group(1));
			}
		}
		Header expires = resp.getFirstHeader("Expires");
		if (expires != null) {
			try {
				return Utils.parseRFC1123Date(expires.getValue()).getTime() / 1000;
			} catch (Utils.DateParseError e) {
				// an unreadable Expires means already expired
			}
		}
		return now;
	}
}
