// Stands in for the weibo4j library (Sina Weibo client): the calls the app makes, answered by the
// in-memory Service. Every call signs in again with the instance's token or name and password.
package weibo4j;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import weibo4j.http.AccessToken;
import weibo4j.http.RequestToken;

/**
 * Calls that reach the service hold Service.LOCK and build fresh Status, User and Comment objects
 * from its data, so each result is a snapshot. setOAuthConsumer keeps only the key and drops the
 * secret, unlike weibo4j, which keeps both to sign requests; here the key only has to be set
 * before getOAuthRequestToken. While a token is set, sign-in uses it; otherwise it uses the name
 * and password, and setUserId clears the token. The request token's exchange lambda turns a PIN
 * from getPin for that same token into an access token, once. The timeline and mention calls
 * always return the first page of up to count statuses with id at most maxId.
 */
public class Weibo {
	private String mConsumerKey;
	private String mUserId, mPassword, mToken, mTokenSecret;

	public Weibo() {
	}

	public void setOAuthConsumer(String key, String secret) {
		mConsumerKey = key;
	}

	public void setOAuthAccessToken(String token, String tokenSecret) {
		mToken = token;
		mTokenSecret = tokenSecret;
	}

	public void setOAuthAccessToken(AccessToken token) {
		setOAuthAccessToken(token.getToken(), token.getTokenSecret());
	}

	/** Name-and-password sign-in; it replaces any access token. */
	public void setUserId(String userId) {
		mUserId = userId;
		mToken = null;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	private Service.Account me() throws WeiboException {
		return mToken != null ? Service.byToken(mToken, mTokenSecret) : Service.login(mUserId, mPassword);
	}

	public RequestToken getOAuthRequestToken(String callbackUrl) throws WeiboException {
		if (mConsumerKey == null) throw new WeiboException("40101: no consumer key");
		final String token = UUID.randomUUID().toString();
		return new RequestToken(token, Service.AUTHORIZE_URL + token, pin -> Service.exchange(token, pin));
	}

	/** Signs in on the authorize page and returns the verifier (PIN) the page shows. */
	public String getPin(String authorizeUrl, String requestToken, String userId, String password) throws WeiboException {
		synchronized (Service.LOCK) {
			return Service.grant(requestToken, Service.login(userId, password));
		}
	}

	public User verifyCredentials() throws WeiboException {
		synchronized (Service.LOCK) {
			Service.Account me = me();
			return new User(me, me);
		}
	}

	public User endSession() throws WeiboException {
		User u = verifyCredentials();
		mUserId = mPassword = mToken = mTokenSecret = null;
		return u;
	}

	public List<Status> getFriendsTimeline() throws WeiboException {
		return getFriendsTimelineBefore(Long.MAX_VALUE, 20);
	}

	public List<Status> getFriendsTimelineBefore(long maxId, int count) throws WeiboException {
		synchronized (Service.LOCK) {
			Service.Account me = me();
			return Service.page(Service.statuses(me, maxId, p -> p.uid == me.id || me.follows.contains(p.uid)), 1, count);
		}
	}

	public List<Status> getMentions() throws WeiboException {
		return getMentionsBefore(Long.MAX_VALUE, 20);
	}

	public List<Status> getMentionsBefore(long maxId, int count) throws WeiboException {
		synchronized (Service.LOCK) {
			Service.Account me = me();
			return Service.page(Service.statuses(me, maxId, p -> p.text.contains("@" + me.name)), 1, count);
		}
	}

	public List<Status> getUserTimeline(String userId, Paging paging) throws WeiboException {
		synchronized (Service.LOCK) {
			Service.Account me = me(), u = Service.user(userId);
			return Service.page(Service.statuses(me, Long.MAX_VALUE, p -> p.uid == u.id), paging.getPage(), paging.getCount());
		}
	}

	/** The signed-in user's favourites, last added first, 20 a page. */
	public List<Status> getFavorites(int page) throws WeiboException {
		synchronized (Service.LOCK) {
			Service.Account me = me();
			List<Status> all = new ArrayList<Status>();
			for (Long id : me.favs)
				all.add(0, new Status(Service.POSTS.get(id), me));
			return Service.page(all, page, 20);
		}
	}

	public List<Count> getCounts(String ids) throws WeiboException {
		synchronized (Service.LOCK) {
			me();
			List<Count> r = new ArrayList<Count>();
			for (String id : ids.split(",")) {
				Service.Post p = Service.findStatus(id);
				if (p != null) r.add(new Count(p));
			}
			return r;
		}
	}

	/** Comments on a status, newest first. */
	public List<Comment> getComments(String statusId, Paging paging) throws WeiboException {
		synchronized (Service.LOCK) {
			me();
			List<Comment> all = new ArrayList<Comment>(Service.status(statusId).comments);
			Collections.reverse(all);
			return Service.page(all, paging.getPage(), paging.getCount());
		}
	}

	public Status updateStatus(String text) throws WeiboException {
		synchronized (Service.LOCK) {
			Service.Account me = me();
			return new Status(Service.post(me, text, null), me);
		}
	}

	/** A new status in reply to another; the service keeps no reply link. */
	public Status updateStatus(String text, long inReplyToStatusId) throws WeiboException {
		return updateStatus(text);
	}

	/** Reposts a status; a repost of a repost points at the first original. */
	public Status repost(String statusId, String text) throws WeiboException {
		synchronized (Service.LOCK) {
			Service.Account me = me();
			Service.Post orig = Service.status(statusId);
			return new Status(Service.post(me, text == null ? "" : text, orig.rt != null ? orig.rt : orig), me);
		}
	}

	public Comment updateComment(String text, String statusId, String replyCommentId) throws WeiboException {
		synchronized (Service.LOCK) {
			Service.Account me = me();
			Comment c = new Comment(text, new User(me, me));
			Service.status(statusId).comments.add(c);
			return c;
		}
	}

	public Status createFavorite(long id) throws WeiboException {
		return favorite(id, true);
	}

	public Status destroyFavorite(long id) throws WeiboException {
		return favorite(id, false);
	}

	private Status favorite(long id, boolean add) throws WeiboException {
		synchronized (Service.LOCK) {
			Service.Account me = me();
			Service.Post p = Service.status(String.valueOf(id));
			if (add) me.favs.add(id);
			else me.favs.remove(id);
			return new Status(p, me);
		}
	}

	public boolean existsFriendship(String userA, String userB) throws WeiboException {
		synchronized (Service.LOCK) {
			me();
			return Service.user(userA).follows.contains(Service.user(userB).id);
		}
	}

	public User createFriendship(String id) throws WeiboException {
		return friendship(id, true);
	}

	public User destroyFriendship(String id) throws WeiboException {
		return friendship(id, false);
	}

	private User friendship(String id, boolean follow) throws WeiboException {
		synchronized (Service.LOCK) {
			Service.Account me = me(), u = Service.user(id);
			if (follow) me.follows.add(u.id);
			else me.follows.remove(u.id);
			return new User(u, me);
		}
	}

	/** The users that userId follows. */
	public List<User> getFriendsStatuses(String userId, Paging paging) throws WeiboException {
		synchronized (Service.LOCK) {
			Service.Account me = me();
			List<User> all = new ArrayList<User>();
			for (Integer id : Service.user(userId).follows)
				all.add(new User(Service.ACCOUNTS.get(id), me));
			return Service.page(all, paging.getPage(), paging.getCount());
		}
	}

	public User showUser(String id) throws WeiboException {
		synchronized (Service.LOCK) {
			Service.Account me = me();
			return new User(Service.user(id), me);
		}
	}

	public User showUserByScreenName(String screenName) throws WeiboException {
		return showUser(screenName);
	}
}
