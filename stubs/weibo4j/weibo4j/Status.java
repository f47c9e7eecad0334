// Stands in for the weibo4j library (Sina Weibo client): a status as the signed-in viewer sees it.
package weibo4j;

import java.util.Date;

public class Status {
	private final long mId;
	private final User mUser;
	private final Date mCreatedAt;
	private final String mText, mPic;
	private final boolean mFavorited;
	private final Status mRetweet;

	Status(Service.Post p, Service.Account viewer) {
		mId = p.id;
		mUser = new User(Service.ACCOUNTS.get(p.uid), viewer);
		mCreatedAt = p.at;
		mText = p.text;
		mPic = p.pic;
		mFavorited = viewer.favs.contains(p.id);
		mRetweet = p.rt == null ? null : new Status(p.rt, viewer);
	}

	public long getId() {
		return mId;
	}

	public User getUser() {
		return mUser;
	}

	public Date getCreatedAt() {
		return mCreatedAt;
	}

	public String getText() {
		return mText;
	}

	/** The picture in the given size on the image host, or null without one. */
	private String pic(String size) {
		return mPic == null ? null : Service.IMAGE_HOST + size + "/" + mPic;
	}

	public String getThumbnail_pic() {
		return pic("thumbnail");
	}

	public String getBmiddle_pic() {
		return pic("bmiddle");
	}

	public String getOriginal_pic() {
		return pic("large");
	}

	public boolean isFavorited() {
		return mFavorited;
	}

	/** The original status when this one is a repost, else null. */
	public Status getRetweetStatus() {
		return mRetweet;
	}
}
