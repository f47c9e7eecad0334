// Stands in for the weibo4j library (Sina Weibo client): an OAuth request token, traded for an access token.
package weibo4j.http;

import java.util.function.Function;

import weibo4j.WeiboException;

public class RequestToken {
	private final String mToken, mAuthorizationUrl;
	private final Function<String, AccessToken> mExchange;

	/** exchange gives the access token for a verifier (PIN), or null if the service refuses it. */
	public RequestToken(String token, String authorizationUrl, Function<String, AccessToken> exchange) {
		mToken = token;
		mAuthorizationUrl = authorizationUrl;
		mExchange = exchange;
	}

	public String getToken() {
		return mToken;
	}

	public String getAuthorizationURL() {
		return mAuthorizationUrl;
	}

	public AccessToken getAccessToken(String pin) throws WeiboException {
		AccessToken t = mExchange.apply(pin);
		if (t == null) throw new WeiboException("invalid oauth_verifier");
		return t;
	}
}
