/*
 * Talks to the Google Reader web API through jsoup. It logs in with ClientLogin to get an auth
 * key, lists the user's subscriptions as FeedSite objects, and marks entries as read or starred.
 * The key is kept in the static auth_key field and in the property store under "google_authkey".
 * getRSS and editTag first try the stored key; when that fails in a way treated as an expired key,
 * they log in again with the username and password, store the new key and retry once. Each edit
 * also fetches a fresh action token with the key.
 */
package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.common.IPropertyStore;
import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.engine.exception.GoogleReaderLoginFailureException;
import com.dorterix.nanopage.feed.FeedSite;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class GoogleReader {

	private static final String LOG_TAG = "GoogleReader";

	/**
	 * 连接超时时间
	 */
	private final static int _TIMEOUT = 20 * 1000;

	/**
	 * Set by every method here that loads or fetches a key; being static, it is shared by all
	 * callers.
	 */
	public static String auth_key;

	/**
	 * Prefix for the Authorization header; the key is appended directly after it.
	 */
	public static final String _AUTHPARAMS = "GoogleLogin auth=";

	private static final String _GOOGLE_LOGIN_URL = "https://www.google.com/accounts/ClientLogin";

	private static final String _TOKEN_URL = "https://www.google.com/reader/api/0/token";

	private static final String _USER_INFO_URL = "https://www.google.com/reader/api/0/user-info";

	private static final String _READER_BASE_URL = "https://www.google.com/reader/";

	private static final String _API_URL = _READER_BASE_URL + "api/0/";

	private static final String _EDIT_TAG_URL = _API_URL + "edit-tag";

	private static final String _SUBSCRIPTION_LIST_URL = _API_URL
			+ "subscription/list";

	private static final String _STATE_COM_GOOGLE_STARRED = "/state/com.google/starred";

	public static final int _MAX_RSS = 30;

	/**
	 * Action codes passed to editTag; getEditTagFromNet maps them to state tags.
	 */
	private final static int EDIT_TAG_ACTION_READ = 0;

	private final static int EDIT_TAG_ACTION_STARRED = 1;

	private final static String _STATE_COMGOOGLE = "state/com.google/";

	private final static String _READING_LIST = "reading-list";

	public final static String _ALL_RSS_FEED_URL = _READER_BASE_URL + "atom/"
			+ "user/-/" + _STATE_COMGOOGLE + _READING_LIST;

	public final static String _ATOM_USER = "atom/user/";

	public final static String _GROUP_FEED_URL = _READER_BASE_URL + _ATOM_USER;

	public final static String _NUMBER_EQUAL = "?n=";

	public final static String _LABEL = "/label/";

	/**
	 * Forgets the key in memory and, when a store is given, overwrites its stored entry with null,
	 * so later calls find no key as long as the store returns null for it.
	 */
	public static void clearGoogleAuthKey(IPropertyStore propertyStore) {
		auth_key = null;
		if (propertyStore != null)
			propertyStore.put("google_authkey", null);
	}

	/**
	 * 从网络获取Google AuthKey
	 * 
	 * @param _USERNAME
	 *            谷歌账号
	 * @param _PASSWORD
	 *            谷歌密码
	 * @param propertyStore
	 *            数据存储对象
	 * @return Google AuthKey
	 * @throws IOException
	 */
	private static String getGoogleAuthKeyFromNet(String _USERNAME,
			String _PASSWORD, IPropertyStore propertyStore) throws IOException {
		String _AUTHKEY;

		// Stores the key before returning so later calls can reuse it through
		// getGoogleAuthKeyFromPreferences; propertyStore must not be null here.
		_AUTHKEY = getGoogleAuthKey(_USERNAME, _PASSWORD);

		propertyStore.put("google_authkey", _AUTHKEY);
		auth_key = _AUTHKEY;

		return auth_key;
	}

	/**
	 * 从数据存储对象中获取Google AuthKey
	 * 
	 * @param propertyStore
	 *            数据存储对象
	 * @return 如果在数据存储对象中找到了Google AuthKey，则返回Google AuthKey，否则返回null。
	 */
	private static String getGoogleAuthKeyFromPreferences(
			IPropertyStore propertyStore) {
		// Logs only whether a key is present, never its value.
		Log.d(LOG_TAG, "google_authkey:"
				+ (propertyStore.get("google_authkey") != null ? "set" : "null"));
		// Overwrites auth_key with the stored value, even when that value is null.
		auth_key = propertyStore.get("google_authkey");
		return auth_key;
	}

	/**
	 * @param _USERNAME
	 *            谷歌账号
	 * @param _PASSWORD
	 *            谷歌密码
	 * @return Google AuthKey
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public static String getGoogleAuthKey(String _USERNAME, String _PASSWORD)
			throws UnsupportedEncodingException, IOException {
		SocketAddress addr = new InetSocketAddress("localhost", 8888);
		Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);

		Document doc = Jsoup.connect(_GOOGLE_LOGIN_URL)
				.data("accountType", "GOOGLE", "Email", _USERNAME, "Passwd",
						_PASSWORD, "service", "reader",
						"source", "&lt;moregoodnews&gt;")
				.userAgent("&lt;moregoodnews&gt;").timeout(_TIMEOUT).post();
		String result;
		result = doc.body().text();
		// Keeps everything from "Auth=" to the end of the reply text and strips the marker; if the
		// reply has no "Auth=", indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException.
		auth_key = result.substring(result.indexOf("Auth="), result.length())
				.replace("Auth=", "");
		return auth_key;
	}

	private static String getGoogleTokenFromNet(String auth_key)
			throws IOException {
		String _TOKEN = null;
		Document doc = Jsoup.connect(_TOKEN_URL)
				.header("Authorization", _AUTHPARAMS + auth_key)
				.userAgent("&lt;your app name").timeout(_TIMEOUT).get();
		// The token comes back as plain text and is read from the body.
		_TOKEN = doc.body().text();
		return _TOKEN;
	}

	public static ArrayList<FeedSite> getRSS(String _USERNAME,
			String _PASSWORD, int max_rss, IPropertyStore propertyStore)
			throws UnsupportedEncodingException,
			GoogleReaderLoginFailureException, IOException {
		String _AUTH_KEY = null;
		_AUTH_KEY = getGoogleAuthKeyFromPreferences(propertyStore);

		// Tries the stored key first; only a login failure or a failure whose message contains "403"
		// falls through to a fresh login, and any other failure becomes a new IOException.
		if (_AUTH_KEY != null) {
			try {
				Log.d(LOG_TAG, "getRSS() from preferences");
				return getRSSFromNet(_AUTH_KEY, max_rss);
			} catch (Exception e) {
				if (!(e instanceof GoogleReaderLoginFailureException)
						&& !e.getMessage().contains("403")) {// 不是由于授权密钥过期引起的异常
					throw new IOException();
				}
			}
		}

		// Reached when there is no stored key or the stored one was rejected; the new key is
		// stored and the list is fetched once more, and failures now propagate to the caller.
		_AUTH_KEY = getGoogleAuthKeyFromNet(_USERNAME, _PASSWORD, propertyStore);
		Log.d(LOG_TAG, "getRSS() from net");
		return getRSSFromNet(_AUTH_KEY, max_rss);
	}

	public final static ArrayList<FeedSite> getRSSFromNet(String _AUTH_KEY,
			int max_rss) throws UnsupportedEncodingException,
			GoogleReaderLoginFailureException, IOException {

		ArrayList<FeedSite> siteList = new ArrayList<FeedSite>();
		
		Document document;
		// Any I/O failure on the list request, including an HTTP error status that jsoup raises as
		// an IOException, is reported as a login failure, which getRSS treats as a cue to log in
		// again.
		try {
		document = Jsoup.connect(_SUBSCRIPTION_LIST_URL)
				.header("Authorization", _AUTHPARAMS + _AUTH_KEY)
				.userAgent("&lt;moregoodnews&gt;").timeout(_TIMEOUT).get();
		} catch(IOException e) {
			e.printStackTrace();
			throw new GoogleReaderLoginFailureException();
		}

		String title = null;
		String url = null;
		String catagory = null;

		// The subscription list is parsed as HTML, and the element whose name attribute is
		// "subscriptions" holds one child per feed; get(0) throws if no such element exists.
		Element element = document.getElementsByAttributeValue("name",
				"subscriptions").get(0);

		// Each child is one subscription; the fields are reset so values from the previous feed
		// never carry over.
		for (Node node : element.childNodes()) {
			title = null;
			url = null;
			catagory = null;
			for (Node child : node.childNodes()) {
				if (child.nodeName().equals("string")) {
					String name = child.attributes().get("name");

					if (name.equals("title")) {
						// The text node prints in escaped form, so common entities are turned back
						// by hand; &amp; is replaced last so that "&amp;lt;" becomes "&lt;" and
						// not "<".
						title = child.childNode(0).toString();
						title = title.replace("&lt;", "<")
								.replace("&gt;", ">").replace("&nbsp;", " ")
								.replace("&quot;", "\"").replace("&amp;", "&");
					} else if (name.equals("id")) {
						String innerText = child.childNode(0).toString().trim();
						if (innerText.indexOf("feed/") == 0) {
							url = innerText.substring(5);
						}
					}
				} else if (child.nodeName().equals("list")) {
					// A list child holds the feed's labels. Each label has its newlines and
					// slashes removed and gets a trailing slash, so the labels "Tech" and "News"
					// give "Tech/News/"; a feed without a list keeps a null category.
					catagory = "";
					for (Node categoriesNode : child.childNodes()) {
						for (Node categoryNode : categoriesNode.childNodes()) {
							if (categoryNode.nodeName().equals("string")) {
								String attrName = categoryNode.attributes().get("name");
								if (attrName.equals("label")) {
									String value = categoryNode.childNode(0)
											.toString();
									value = value.replace("\n", "").replace("/", "");
									catagory += value + "/";
								}
							}
						}
					}
				}
			}
			// Entries that lack either a title or a feed URL are dropped.
			if (!(title == null || url == null)) {
				siteList.add(new FeedSite(title.trim(), url, catagory));
			}
		}
		
		return siteList;
	}

	/**
	 * 标记文件已阅读
	 * 
	 * @param _USERNAME
	 *            谷歌账号
	 * @param _PASSWORD
	 *            谷歌密码
	 * @param entryID
	 *            文件ID
	 * @param propertyStore
	 *            数据存储对象
	 * @throws IOException
	 */
	public static void setArticleRead(String _USERNAME, String _PASSWORD,
			String entryID, IPropertyStore propertyStore)
			throws UnsupportedEncodingException, IOException {

		// Both public edit methods go through editTag, which handles key reuse and the fresh
		// login.
		editTag(_USERNAME, _PASSWORD, EDIT_TAG_ACTION_READ, entryID,
				propertyStore);
	}

	/**
	 * 标记文章是否为星点
	 * 
	 * @param _USERNAME
	 *            谷歌账号
	 * @param _PASSWORD
	 *            谷歌密码
	 * @param entryID
	 *            文件ID
	 * @param propertyStore
	 *            数据存储对象
	 * @throws IOException
	 */
	public static void setArticleStarred(String _USERNAME, String _PASSWORD,
			String entryID, IPropertyStore propertyStore)
			throws UnsupportedEncodingException, IOException {

		editTag(_USERNAME, _PASSWORD, EDIT_TAG_ACTION_STARRED, entryID,
				propertyStore);
	}

	private static void getEditTagFromNet(String _AUTH_KEY, int action,
			String entryID) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		// a is the state to add and i the entry id; an unknown action leaves out a, so only the
		// id, token and async flag are sent.
		switch (action) {
		case EDIT_TAG_ACTION_READ:
			map.put("a", "user/-/state/com.google/read");
			break;
		case EDIT_TAG_ACTION_STARRED:
			map.put("a", "user/-/state/com.google/starred");
			break;
		default:
			break;
		}
		map.put("i", entryID);

		// A new token is fetched with the same key on every edit.
		String _TOKEN = getGoogleTokenFromNet(_AUTH_KEY);

		map.put("T", _TOKEN);
		map.put("async", "true");
		// The response document is only printed to standard output and is not checked.
		Document doc = Jsoup.connect(_EDIT_TAG_URL + "?client=scroll")
				.header("Authorization", _AUTHPARAMS + _AUTH_KEY)
				.userAgent("&lt;moregoodnews&gt;").timeout(_TIMEOUT)
				.data(map).post();
		System.out.print(doc);
	}

	private static void editTag(String _USERNAME, String _PASSWORD, int action,
			String entryID, IPropertyStore propertyStore) throws IOException {
		String _AUTH_KEY = null;

		_AUTH_KEY = getGoogleAuthKeyFromPreferences(propertyStore);

		// 本地授权密钥存在
		if (_AUTH_KEY != null) {
			try {
				getEditTagFromNet(_AUTH_KEY, action, entryID);
				Log.d(LOG_TAG, "editTag() from preferences");
				return;
			} catch (Exception e) {
				// Unlike getRSS, only a message containing "403" leads to a fresh login; any other
				// failure becomes an IOException.
				if (!e.getMessage().contains("403")) {
					throw new IOException();
				}
			}
		}

		_AUTH_KEY = getGoogleAuthKeyFromNet(_USERNAME, _PASSWORD, propertyStore);

		if (_AUTH_KEY != null) {
			getEditTagFromNet(_AUTH_KEY, action, entryID);
			Log.d(LOG_TAG, "editTag() from net");
		}
	}

	/**
	 * Manual entry point that performs one login and discards the returned key.
	 */
	public static void main(String[] args) throws UnsupportedEncodingException,
			IOException {
		String _USERNAME = "reader.user@mail.example";
		String _PASSWORD = "PASSWORD_PLACEHOLDER";

		getGoogleAuthKey(_USERNAME, _PASSWORD);
	}

}
