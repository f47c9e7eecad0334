// Stands in for the weibo4j library (Sina Weibo client): a comment on a status.
package weibo4j;

import java.util.Date;

public class Comment {
	private final Date mCreatedAt = new Date();
	private final String mText;
	private final User mUser;

	Comment(String text, User user) {
		mText = text;
		mUser = user;
	}

	public Date getCreatedAt() {
		return mCreatedAt;
	}

	public String getText() {
		return mText;
	}

	public User getUser() {
		return mUser;
	}
}
