package weibo4j;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import weibo4j.http.AccessToken;
import weibo4j.http.RequestToken;

/** The weibo4j stand-in driven the way the app's Weibo screens drive it. */
public class WeiboTest {
	private static Weibo signIn(String user, String password) {
		Weibo w = new Weibo();
		w.setOAuthConsumer("key", "secret");
		w.setUserId(user);
		w.setPassword(password);
		return w;
	}

	@Test
	public void signInWithPasswordOrOAuth() throws Exception {
		assertEquals("demo", signIn("demo", "demo123").verifyCredentials().getName());
		try {
			signIn("demo", "wrong").verifyCredentials();
			fail("wrong password accepted");
		} catch (WeiboException expected) {
		}

		// BindWeiboActivity: request token, PIN from the authorize page, access token.
		Weibo w = new Weibo();
		w.setOAuthConsumer("key", "secret");
		RequestToken rt = w.getOAuthRequestToken("oob");
		try {
			w.getPin(rt.getAuthorizationURL(), rt.getToken(), "demo", "wrong");
			fail("wrong password accepted");
		} catch (WeiboException expected) {
		}
		AccessToken at = rt.getAccessToken(w.getPin(rt.getAuthorizationURL(), rt.getToken(), "demo", "demo123"));
		w.setOAuthAccessToken(at);
		int id = w.verifyCredentials().getId();

		// SinaWeiboActivity.loadWeiboAccount: the stored token pair on a new instance.
		Weibo restored = new Weibo();
		restored.setOAuthAccessToken(at.getToken(), at.getTokenSecret());
		assertEquals(id, restored.verifyCredentials().getId());
		restored.setOAuthAccessToken(at.getToken(), "forged");
		try {
			restored.verifyCredentials();
			fail("forged token accepted");
		} catch (WeiboException expected) {
		}
	}

	@Test
	public void postThenReadFriendsTimeline() throws Exception {
		Status posted = signIn("demo", "demo123").updateStatus("timeline test");
		// Another instance, another account that follows demo.
		List<Status> home = signIn("alice", "alice123").getFriendsTimeline();
		assertEquals(posted.getId(), home.get(0).getId());
		assertEquals("timeline test", home.get(0).getText());
		for (int i = 1; i < home.size(); i++)
			assertTrue(home.get(i - 1).getId() > home.get(i).getId());

		List<Status> older = signIn("alice", "alice123").getFriendsTimelineBefore(posted.getId() - 1, 2);
		assertEquals(2, older.size());
		assertEquals(home.get(1).getId(), older.get(0).getId());
	}

	@Test
	public void commentThenReadComments() throws Exception {
		Weibo w = signIn("demo", "demo123");
		String id = String.valueOf(w.getFriendsTimeline().get(0).getId());
		long before = w.getCounts(id).get(0).getComments();
		w.updateComment("nice one", id, null);
		assertEquals(before + 1, w.getCounts(id).get(0).getComments());
		Comment c = w.getComments(id, new Paging(1, 20)).get(0);
		assertEquals("nice one", c.getText());
		assertEquals("demo", c.getUser().getName());
	}

	@Test
	public void followAndUnfollow() throws Exception {
		Weibo w = signIn("demo", "demo123");
		String me = String.valueOf(w.verifyCredentials().getId());
		assertNotNull(w.createFriendship("1767991252"));
		assertTrue(w.existsFriendship(me, "1767991252"));
		assertNotNull(w.destroyFriendship("1767991252"));
		assertFalse(w.existsFriendship(me, "1767991252"));
	}
}
