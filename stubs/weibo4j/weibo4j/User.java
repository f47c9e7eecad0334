// Stands in for the weibo4j library (Sina Weibo client): an account as the signed-in viewer sees it.
package weibo4j;

import java.net.URL;

/**
 * Follower and status counts are tallied by scanning every account and post at construction, so
 * changes made later do not show.
 */
public class User {
	private final int mId, mFriends, mFavourites;
	private final String mName;
	private final URL mImage;
	private final boolean mVerified, mFollowing;
	private int mStatuses, mFollowers;

	User(Service.Account a, Service.Account viewer) {
		mId = a.id;
		mName = a.name;
		mImage = a.image;
		mVerified = a.verified;
		mFollowing = viewer.follows.contains(a.id);
		mFriends = a.follows.size();
		mFavourites = a.favs.size();
		for (Service.Account o : Service.ACCOUNTS.values())
			if (o.follows.contains(a.id)) mFollowers++;
		for (Service.Post p : Service.POSTS.values())
			if (p.uid == a.id) mStatuses++;
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getScreenName() {
		return mName;
	}

	public URL getProfileImageURL() {
		return mImage;
	}

	public boolean isVerified() {
		return mVerified;
	}

	/** Whether the signed-in user follows this one. */
	public boolean isFollowing() {
		return mFollowing;
	}

	public int getStatusesCount() {
		return mStatuses;
	}

	public int getFriendsCount() {
		return mFriends;
	}

	public int getFollowersCount() {
		return mFollowers;
	}

	public int getFavouritesCount() {
		return mFavourites;
	}
}
