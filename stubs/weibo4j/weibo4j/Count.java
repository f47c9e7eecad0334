// Stands in for the weibo4j library (Sina Weibo client): comment and repost counts of a status.
package weibo4j;

public class Count {
	private final long mComments;
	private long mRt;

	Count(Service.Post p) {
		mComments = p.comments.size();
		for (Service.Post o : Service.POSTS.values())
			if (o.rt == p) mRt++;
	}

	public long getComments() {
		return mComments;
	}

	public long getRt() {
		return mRt;
	}
}
