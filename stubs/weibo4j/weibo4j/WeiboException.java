// Stands in for the weibo4j library (Sina Weibo client): its checked error.
package weibo4j;

public class WeiboException extends Exception {
	public WeiboException(String message) {
		super(message);
	}
}
