// Stands in for the Weibo service that the weibo4j library talks to: accounts, statuses, comments,
// favourites and follows, kept in memory for the life of the JVM and seeded with a few demo accounts.
package weibo4j;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import weibo4j.http.AccessToken;

/**
 * Shared state lives in these static maps, which Weibo reads and changes while holding LOCK. Post
 * ids come from one rising counter, so ordering POSTS by id orders them by creation, and statuses
 * walks the ids at or below maxId backwards to list the newest first. An access token is "at" plus
 * the account id, checked against a hex hash of the id and password. A PIN is six random digits
 * filed under "requestToken pin" and removed on exchange, so it works once. page counts from 1:
 * with five items and count 3, page 2 gives indices 3 and 4, and page 3 gives an empty list.
 */
final class Service {
	static final class Account {
		final int id;
		final String login, password, name;
		final boolean verified;
		final URL image;
		final Set<Integer> follows = new LinkedHashSet<Integer>();
		final Set<Long> favs = new LinkedHashSet<Long>();

		Account(int id, String login, String password, String name, boolean verified) {
			this.id = id;
			this.login = login;
			this.password = password;
			this.name = name;
			this.verified = verified;
			try {
				image = new URL(IMAGE_HOST + id + ".png");
			} catch (MalformedURLException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static final class Post {
		final long id = sNextId++;
		final int uid;
		final Date at;
		final String text;
		final Post rt;
		/** File name of the post's picture on the image host (three sizes), or null. */
		String pic;
		final List<Comment> comments = new ArrayList<Comment>();

		Post(int uid, String text, Post rt, Date at) {
			this.uid = uid;
			this.text = text;
			this.rt = rt;
			this.at = at;
		}
	}

	static final Object LOCK = new Object();
	static final Map<Integer, Account> ACCOUNTS = new LinkedHashMap<Integer, Account>();
	static final TreeMap<Long, Post> POSTS = new TreeMap<Long, Post>();
	static final String IMAGE_HOST = "http://img.weibo.example/";
	static final String AUTHORIZE_URL = "http://api.weibo.example/oauth/authorize?oauth_token=";
	/** "requestToken pin" -> account that authorized it. */
	private static final Map<String, Account> GRANTS = new HashMap<String, Account>();
	private static final Random RANDOM = new Random();
	private static long sNextId = 3500000001L;

	static {
		Account demo = add(new Account(1000001, "demo", "demo123", "demo", false));
		Account news = add(new Account(1767991252, "newsdesk", "newsdesk123", "NewsDesk", true));
		Account alice = add(new Account(1000002, "alice", "alice123", "Alice", false));
		Account bob = add(new Account(1000003, "bob", "bob123", "Bob", false));
		demo.follows.add(alice.id);
		demo.follows.add(bob.id);
		alice.follows.add(demo.id);
		alice.follows.add(news.id);
		bob.follows.add(news.id);
		long t = System.currentTimeMillis() - 8 * 3600000L;
		seed(news, "Morning headlines: markets open higher, rain expected tonight.", null, t);
		Post tip = seed(alice, "The offline mode of my news reader saves me on the subway.", null, t += 3600000L);
		seed(demo, "Hello from the demo account.", null, t += 3600000L);
		seed(bob, "@demo did you see the weather report for tomorrow?", null, t += 3600000L);
		seed(bob, "Good tip.", tip, t += 3600000L);
		seed(alice, "Lunch with @demo and @Bob at noon?", null, t += 3600000L);
		Post harbour = seed(alice, "Harbour at dusk.", null, t += 1200000L);
		harbour.pic = "harbour.png";
		seed(bob, "Lovely.", harbour, t += 1200000L);
		seed(bob, "Storm warning for the coast: http://sinaurl.cn/h4Xq2b", null, t += 1200000L);
		tip.comments.add(new Comment("Same here!", new User(bob, bob)));
		bob.favs.add(tip.id);
	}

	private static Account add(Account a) {
		ACCOUNTS.put(a.id, a);
		return a;
	}

	private static Post seed(Account a, String text, Post rt, long at) {
		Post p = new Post(a.id, text, rt, new Date(at));
		POSTS.put(p.id, p);
		return p;
	}

	static Post post(Account a, String text, Post rt) {
		return seed(a, text, rt, System.currentTimeMillis());
	}

	static Account login(String login, String password) throws WeiboException {
		for (Account a : ACCOUNTS.values())
			if (a.login.equals(login) && a.password.equals(password)) return a;
		throw new WeiboException("40302: wrong user name or password");
	}

	static String secret(Account a) {
		return Integer.toHexString((a.id + ":" + a.password).hashCode());
	}

	static Account byToken(String token, String secret) throws WeiboException {
		Account a = token.startsWith("at") ? ACCOUNTS.get(toInt(token.substring(2))) : null;
		if (a == null || !secret(a).equals(secret)) throw new WeiboException("40113: invalid access token");
		return a;
	}

	static String grant(String requestToken, Account a) {
		String pin = String.valueOf(100000 + RANDOM.nextInt(900000));
		GRANTS.put(requestToken + " " + pin, a);
		return pin;
	}

	static AccessToken exchange(String requestToken, String pin) {
		synchronized (LOCK) {
			Account a = GRANTS.remove(requestToken + " " + pin);
			return a == null ? null : new AccessToken("at" + a.id, secret(a));
		}
	}

	/** A user by numeric id or by screen name. */
	static Account user(String id) throws WeiboException {
		Account a = ACCOUNTS.get(toInt(id));
		for (Account o : ACCOUNTS.values())
			if (a == null && o.name.equals(id)) a = o;
		if (a == null) throw new WeiboException("20003: user does not exist: " + id);
		return a;
	}

	static Post status(String id) throws WeiboException {
		Post p = findStatus(id);
		if (p == null) throw new WeiboException("20101: status does not exist: " + id);
		return p;
	}

	static Post findStatus(String id) {
		try {
			return POSTS.get(Long.parseLong(id.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Statuses with id <= maxId that pass which, newest first. */
	static List<Status> statuses(Account viewer, long maxId, Predicate<Post> which) {
		List<Status> r = new ArrayList<Status>();
		for (Post p : POSTS.headMap(maxId, true).descendingMap().values())
			if (which.test(p)) r.add(new Status(p, viewer));
		return r;
	}

	static <T> List<T> page(List<T> all, int page, int count) {
		int from = Math.min(all.size(), Math.max(0, (page - 1) * count));
		return new ArrayList<T>(all.subList(from, Math.max(from, Math.min(all.size(), from + count))));
	}
}
