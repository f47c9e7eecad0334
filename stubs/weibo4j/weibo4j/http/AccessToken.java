// Stands in for the weibo4j library (Sina Weibo client): an OAuth access token pair.
package weibo4j.http;

public class AccessToken {
	private final String mToken, mSecret;

	public AccessToken(String token, String secret) {
		mToken = token;
		mSecret = secret;
	}

	public String getToken() {
		return mToken;
	}

	public String getTokenSecret() {
		return mSecret;
	}
}
