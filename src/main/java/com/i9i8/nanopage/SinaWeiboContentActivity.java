/*
 * Shows one microblog status in detail, built from the launching intent's extras or from saved
 * instance state, which onSaveInstanceState writes under the same keys. onCreate fills the views
 * and then starts background work: AsyncTasks for the author photo, the comment and repost counts
 * and a thumbnail, and a thread that fetches a mobile page for a short link found in the text.
 * Results reach the UI through onPostExecute, View.post or the mHander handler. A favorite toggle
 * flips the local flag at once, calls the remote API on a thread, reverts through the handler on
 * failure, and reports the new state in the result intent.
 */
package com.i9i8.nanopage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.i9i8.provider.Nanopage;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weibo4j.Count;
import weibo4j.Weibo;

public class SinaWeiboContentActivity extends CustomActivity
{

	/**
	 * NetWork
	 */
	public static final int NETWORK_WIFI_STATE = 1;
	/**
	 * Values returned by getNetworkState; callers only test for the wifi value.
	 */
	public static final int NETWORK_MOBILE_STATE = 2;

	/**
	 * Other consts
	 */
	static final String COMMENT_COUNT = "comment_count";
	static final String REPOST = "repost";
	public static final int REQUEST_CODE_FAV_CHANGED = 1;

	/**
	 * Message
	 */
	private static final int MSG_ADD_FAV_DONE = 0;
	/**
	 * What codes mHander handles; ToggleFavThread posts them from its worker thread.
	 */
	private static final int MSG_REMOVEE_FAV_DONE = 1;
	private static final int MSG_CHANGE_FAV_FAIL = 2;

	/**
	 * Stays null only when there is neither saved state nor any intent extras, and onCreate then
	 * finishes the activity.
	 */
	private Long mStatusId = null;
	private Integer mUserId = null;
	private String mUserName = null;
	private String mText = null;
	private String mImageUrl = null;
	private Boolean mIsVip = null;
	private Boolean mIsFollowing = null;
	private Integer mFollowerCount = null;
	private Long mCreateAt = null;
	private String mMiddlePicUrl = null;
	private String mOriginalPicUrl = null;
	private Long mRtStatusId = null;
	private Boolean mIsFavorited = null;
	private String mRtMiddlePicUrl = null;
	private String mRtOriginalPicUrl = null;
	/**
	 * Text of the reposted status. When non-null, onCreate shows the quoted layout and shareFull
	 * appends it.
	 */
	private String mRefWeibo = null;
	private View mLinkContentLayout = null;
	private TextView mFavBtn = null;

	private Weibo mWeibo = null;
	/**
	 * Both counts start at 0 and change only in LoadCommentsCountTask.onPostExecute, so a new
	 * instance always shows the blank placeholder first.
	 */
	private long mCommentsCount = 0;
	private long mRepostsCount = 0;

	private WebView mLinkContentView = null;
	/**
	 * Written by LoadLinkContentTaskThread and read in onStart to reload the page that onStop
	 * cleared.
	 */
	private ContentWithUrl mContentWithUrl = null;
	/**
	 * Each of these two fields is non-null only while its task runs; loadThumbnail and
	 * loadLinkContent start nothing new while it is set.
	 */
	LoadThumbnailTask mLoadThumbnailTask = null;
	LoadLinkContentTaskThread mLoadLinkContentThread = null;

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may show toasts and change the favorite icon.
	 */
	private final Handler mHander = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{
			try
			{
				switch (msg.what)
				{
				case MSG_ADD_FAV_DONE:
					Toast.makeText(SinaWeiboContentActivity.this, getString(R.string.weibo_msg_add_fav), Toast.LENGTH_SHORT).show();
					break;

				case MSG_REMOVEE_FAV_DONE:
					Toast.makeText(SinaWeiboContentActivity.this, getString(R.string.weibo_msg_remove_fav), Toast.LENGTH_SHORT).show();
					break;

				case MSG_CHANGE_FAV_FAIL:
					// Undoes the optimistic toggle: onlyLocal true flips the flag and icon back
					// without starting another remote call.
					toggleFav(true);
					break;

				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	};

	/**
	 * Fetches the mobile version of a link off the main thread and hands the HTML to the WebView
	 * through webView.post. uiActiveFlag is volatile because onDestory clears it from the main
	 * thread while this thread reads it.
	 */
	class LoadLinkContentTaskThread extends Thread
	{
		WebView webView = null;
		String sinaUrl = null;
		ProgressBar progressBar = null;
		private volatile boolean uiActiveFlag = true;

		public LoadLinkContentTaskThread(String sinaUrl, WebView webView, ProgressBar progressBar)
		{
			this.webView = webView;
			this.sinaUrl = sinaUrl;
			this.progressBar = progressBar;
		}

		public void setUIActiveFlag(boolean flag)
		{
			uiActiveFlag = flag;
		}

		@Override
		public void run()
		{

			try
			{
				// A null or empty URL skips the fetch, so mContentWithUrl keeps whatever value it
				// already had.
				if ((null != sinaUrl) && !sinaUrl.equals(""))
				{
					mContentWithUrl = LinkContentFetchUtil.getMobileVersion(sinaUrl);
				}

				// video content is only shown over wifi
				if (mContentWithUrl.videoContent)
				{
					// Video pages over a non-wifi connection are replaced by a near-empty HTML
					// body rather than the fetched content.
					if (getNetworkState() != NETWORK_WIFI_STATE)
					{
						mContentWithUrl.content = "<html></body><body></html>";
					}
				}
				// After onDestory clears the flag, nothing is posted, so no view work is queued
				// for a destroyed activity.
				if (uiActiveFlag)
				{
					webView.post(new Runnable()
					{
						@Override
						public void run()
						{
							progressBar.setVisibility(View.GONE);
							webView.setVisibility(View.VISIBLE);

							// The fetched page URL is the base URL, so relative links and
							// resources in the content resolve against it.
							webView.loadDataWithBaseURL(mContentWithUrl.url, mContentWithUrl.content, "text/html", "UTF-8", "");
						}
					});
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Any failure, including a failed fetch, hides the whole link area along with the
				// spinner and WebView.
				if (uiActiveFlag)
				{
					webView.post(new Runnable()
					{
						@Override
						public void run()
						{
							mLinkContentLayout.setVisibility(View.GONE);
							progressBar.setVisibility(View.GONE);
							webView.setVisibility(View.GONE);
						}
					});
				}
			}
			finally
			{
				// Clears the guard from this worker thread so loadLinkContent can start another
				// fetch.
				mLoadLinkContentThread = null;
			}
		}
	}

	/**
	 * Calls the remote API first, then writes the provider row. Any exception from either step
	 * sends MSG_CHANGE_FAV_FAIL, which reverts the in-memory flag and icon.
	 */
	class ToggleFavThread extends Thread
	{
		Context context;
		Weibo weibo;
		long statusId;
		boolean isFavorited;

		/**
		 * isFavorite is the target state after the toggle, not the state before it.
		 */
		public ToggleFavThread(Context context, Weibo weibo, long statusId, boolean isFavorite)
		{
			this.context = context;
			this.weibo = weibo;
			this.statusId = statusId;
			this.isFavorited = isFavorite;
		}

		@Override
		public void run()
		{
			try
			{
				ContentResolver resolver = context.getContentResolver();

				ContentValues values = new ContentValues();
				// The stored column mirrors the target state: true is written as 1 and false as 0.
				values.put("is_favorited", isFavorited ? 1 : 0);
				if (!isFavorited)
				{
					// The remote call comes first. If it throws, no toast is sent and the provider
					// row is not touched.
					weibo.destroyFavorite(statusId);
					mHander.sendEmptyMessage(MSG_REMOVEE_FAV_DONE);
				}
				else
				{
					weibo.createFavorite(statusId);
					mHander.sendEmptyMessage(MSG_ADD_FAV_DONE);
				}
				// Runs only after the remote call and its toast succeeded. The selection is built
				// by concatenation, for example "status_id = 12345". An exception here still sends
				// MSG_CHANGE_FAV_FAIL, which reverts the local flag even though the success toast
				// was already queued.
				resolver.update(Nanopage.WeiboStatus.CONTENT_URI, values, "status_id = " + statusId, null);
			}
			catch (Exception e)
			{
				mHander.sendEmptyMessage(MSG_CHANGE_FAV_FAIL);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the shared account if it is missing, asks the API for the counts of this one status
	 * id, and keeps only the first entry of the returned list.
	 */
	class LoadCommentsCountTask extends AsyncTask<Object, Object, Count>
	{

		@Override
		protected Count doInBackground(final Object... params)
		{
			Count count = null;

			try
			{
				if (SinaWeiboActivity.mWeibo == null)
				{
					// Uses the application context because this runs on a background thread, apart
					// from the activity's lifecycle.
					SinaWeiboActivity.loadWeiboAccount(getApplicationContext());
				}

				List<Count> counts = SinaWeiboActivity.mWeibo.getCounts(String.valueOf(mStatusId));
				// A null or empty list, or any exception, yields null, and onPostExecute then
				// leaves the blank placeholders in place.
				if (counts != null && counts.size() > 0)
				{
					count = counts.get(0);
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return count;
		}

		@Override
		protected void onPostExecute(final Count result)
		{
			if (result != null)
			{
				// Each count is put into its string resource; for example, 5 comments formats
				// sina_weibo_comment_count with 5.
				mCommentsCount = result.getComments();
				mRepostsCount = result.getRt();
				TextView commentView = (TextView) findViewById(R.id.comment);
				commentView.setText(Utils.simpleFormat(getString(R.string.sina_weibo_comment_count), new Object[] { Long.valueOf(mCommentsCount) }));

				TextView repostView = (TextView) findViewById(R.id.repost);
				repostView.setText(Utils.simpleFormat(getString(R.string.sina_weibo_repost_count), new Object[] { Long.valueOf(mRepostsCount) }));

			}
		}
	}

	/**
	 * Loads the author avatar from mImageUrl. A null result, including one caused by a caught
	 * exception, shows the y_portrait drawable instead.
	 */
	class LoadUserPhotoTask extends AsyncTask<Object, Object, Bitmap>
	{

		@Override
		protected Bitmap doInBackground(final Object... params)
		{
			Bitmap bitmap = null;
			try
			{
				bitmap = Utils.getBitmapByUrl(Utils.Weibo_UserIcon_Path, mImageUrl, true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(final Bitmap result)
		{
			ImageView imageView = (ImageView) findViewById(R.id.photo);
			if (result == null)
			{
				imageView.setImageResource(R.drawable.y_portrait);
			}
			else
			{
				imageView.setImageBitmap(result);
			}
		}

	}

	/**
	 * Expects params[0] to be the picture URL and params[1] the target ImageView. The view is kept
	 * in a field so onPostExecute can reach it.
	 */
	class LoadThumbnailTask extends AsyncTask<Object, Object, Bitmap>
	{

		ImageView imageView = null;

		@Override
		protected Bitmap doInBackground(final Object... params)
		{
			Bitmap bitmap = null;
			try
			{
				String url = (String) params[0];
				imageView = (ImageView) params[1];

				bitmap = Utils.getBitmapByUrl(Utils.Weibo_Photo_SD_Path, url, false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(final Bitmap result)
		{
			// On failure the view stays visible but empty. Both branches clear mLoadThumbnailTask
			// so another thumbnail load can start.
			if (result == null)
			{
				mLoadThumbnailTask = null;
				return;
			}
			else
			{
				// Adjusting view bounds lets the ImageView take the bitmap's aspect ratio.
				imageView.setAdjustViewBounds(true);
				imageView.setImageBitmap(result);
				mLoadThumbnailTask = null;
			}
		}

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		// The theme is set before setContentView so the layout inflates with it.
		setTheme(R.style.Theme_Light_CustomeTitleBar);
		setContentView(R.layout.weibo_content);

		setTitle(getString(R.string.sina_weibo));
		installBackButtonCallback();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Saved state takes priority over the intent, so a recreated activity restores the copy
		// written by onSaveInstanceState.
		if (savedInstanceState != null)
		{
			mStatusId = savedInstanceState.getLong("status_id");
			mUserId = savedInstanceState.getInt("user_id");
			mUserName = savedInstanceState.getString("name");
			mImageUrl = savedInstanceState.getString("profile_image_url");
			mIsVip = savedInstanceState.getBoolean("verified");
			mRefWeibo = savedInstanceState.getString("ref_weibo");
			mText = savedInstanceState.getString("text");
			mMiddlePicUrl = savedInstanceState.getString("middle_pic_url");
			mOriginalPicUrl = savedInstanceState.getString("original_pic_url");
			mRtMiddlePicUrl = savedInstanceState.getString("rt_middle_pic_url");
			mRtOriginalPicUrl = savedInstanceState.getString("rt_original_pic_url");
			mCreateAt = savedInstanceState.getLong("created_at");
			mRtStatusId = savedInstanceState.getLong("rt_status_id");
			mIsFavorited = savedInstanceState.getBoolean("is_favorited");
			mIsFollowing = savedInstanceState.getBoolean("following");
			mFollowerCount = savedInstanceState.getInt("follower_count");
		}
		else
		{
			// Bundle.getLong and getInt return 0 for absent keys, so with extras present but no
			// status_id the id becomes 0, not null. Only a missing bundle leaves every field null.
			mStatusId = bundle != null ? Long.valueOf(bundle.getLong("status_id")) : null;
			mUserId = bundle != null ? Integer.valueOf(bundle.getInt("user_id")) : null;
			mUserName = bundle != null ? bundle.getString("name") : null;
			mImageUrl = bundle != null ? bundle.getString("profile_image_url") : null;
			mIsVip = bundle != null ? Boolean.valueOf(bundle.getBoolean("verified")) : null;
			mRefWeibo = bundle != null ? bundle.getString("ref_weibo") : null;
			mText = bundle != null ? bundle.getString("text") : null;
			mMiddlePicUrl = bundle != null ? bundle.getString("middle_pic_url") : null;
			mOriginalPicUrl = bundle != null ? bundle.getString("original_pic_url") : null;
			mRtMiddlePicUrl = bundle != null ? bundle.getString("rt_middle_pic_url") : null;
			mRtOriginalPicUrl = bundle != null ? bundle.getString("rt_original_pic_url") : null;
			mCreateAt = bundle != null ? Long.valueOf(bundle.getLong("created_at")) : null;
			mRtStatusId = bundle != null ? Long.valueOf(bundle.getLong("rt_status_id")) : null;
			mIsFavorited = bundle != null ? Boolean.valueOf(bundle.getBoolean("is_favorited")) : null;
			mIsFollowing = bundle != null ? Boolean.valueOf(bundle.getBoolean("following")) : null;
			mFollowerCount = bundle != null ? Integer.valueOf(bundle.getInt("follower_count")) : null;
		}

		if (mStatusId == null)
		{
			// finish() does not return early; the else branch is what keeps the view setup from
			// running.
			finish();
		}
		else
		{
			// The shared static account is loaded on demand, then cached in mWeibo for
			// ToggleFavThread.
			if (SinaWeiboActivity.mWeibo == null)
			{
				SinaWeiboActivity.loadWeiboAccount(this);
			}

			mWeibo = SinaWeiboActivity.mWeibo;

			if (mText != null)
			{
				final Time time = new Time();
				// mCreateAt is unboxed as epoch milliseconds. The format below gives month-day
				// hour:minute, such as "03-07 14:05".
				time.set(mCreateAt);

				// Both tasks run in the background. Their results replace the photo and count text
				// later, on the main thread.
				new LoadUserPhotoTask().execute();
				new LoadCommentsCountTask().execute();

				TextView userView = (TextView) findViewById(R.id.user);
				userView.setText(mUserName);

				TextView timeView = (TextView) findViewById(R.id.time);
				timeView.setText(time.format("%m-%d %H:%M"));

				TextView contentView = (TextView) findViewById(R.id.content);
				SpannableString contentSpans = new SpannableString(mText);
				// @mentions become clickable links to the user page
				String patternStr = "@([\\w\\-\\u4e00-\\u9fa5]+)";
				Pattern pattern = Pattern.compile(patternStr);
				Matcher matcher = pattern.matcher(mText);
				while (matcher.find())
				{
					String userName = matcher.group(1);
					contentSpans.setSpan(new UserSpan(userName), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				contentView.setText(contentSpans);

				// Without LinkMovementMethod the TextView would not pass touches to the
				// ClickableSpans.
				contentView.setMovementMethod(LinkMovementMethod.getInstance());
				TextView commentView = (TextView) findViewById(R.id.comment);
				if (mCommentsCount == 0)
				{
					commentView.setText(Utils.simpleFormat(getString(R.string.sina_weibo_comment_count), new Object[] { " " }));
				}
				else
				{
					commentView.setText(Utils.simpleFormat(getString(R.string.sina_weibo_comment_count), new Object[] { Long.valueOf(mCommentsCount) }));
				}

				commentView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						// The count label passes type 2, and the comment button passes 1;
						// comment() forwards the value as the "Type" extra.
						comment(2);
					}
				});

				TextView repostView = (TextView) findViewById(R.id.repost);
				if (mRepostsCount == 0)
				{
					repostView.setText(Utils.simpleFormat(getString(R.string.sina_weibo_repost_count), new Object[] { " " }));
				}
				else
				{
					repostView.setText(Utils.simpleFormat(getString(R.string.sina_weibo_repost_count), new Object[] { Long.valueOf(mRepostsCount) }));
				}

				ImageView vipView = (ImageView) findViewById(R.id.is_vip);
				// mIsVip is unboxed here. It is non-null because mStatusId being non-null means
				// either the saved state or a bundle was read.
				if (mIsVip)
				{
					vipView.setVisibility(View.VISIBLE);
				}
				else
				{
					vipView.setVisibility(View.GONE);
				}

				ImageView thumbnailView = (ImageView) findViewById(R.id.thumbnail);
				if ((mMiddlePicUrl != null) && !mMiddlePicUrl.equals(""))
				{
					thumbnailView.setVisibility(View.VISIBLE);
					// The main picture is requested first. Because loadThumbnail starts only when
					// no thumbnail task is pending, a later call for the reposted picture does
					// nothing while this one runs.
					loadThumbnail(mMiddlePicUrl, thumbnailView);
				}
				else
				{
					thumbnailView.setVisibility(View.GONE);
				}

				LinearLayout refWeiboLayout = (LinearLayout) findViewById(R.id.ref_weibo_layout);
				TextView refWeiboView = (TextView) findViewById(R.id.ref_weibo);
				ImageView oriWbImgView = (ImageView) findViewById(R.id.rt_thumbnail);
				if (mRefWeibo != null)
				{
					refWeiboLayout.setVisibility(View.VISIBLE);
					// Applies the same mention spans to the reposted text, reusing the compiled
					// pattern.
					contentSpans = new SpannableString(mRefWeibo);
					matcher = pattern.matcher(mRefWeibo);
					while (matcher.find())
					{
						String userName = matcher.group(1);
						contentSpans.setSpan(new UserSpan(userName), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					refWeiboView.setText(contentSpans);
					refWeiboView.setMovementMethod(LinkMovementMethod.getInstance());

					if ((mRtMiddlePicUrl != null) && !mRtMiddlePicUrl.equals(""))
					{
						oriWbImgView.setVisibility(View.VISIBLE);
						loadThumbnail(mRtMiddlePicUrl, oriWbImgView);
					}
					else
					{
						oriWbImgView.setVisibility(View.GONE);
					}
				}
				else
				{
					refWeiboLayout.setVisibility(View.GONE);
				}

				LinearLayout titleLayout = (LinearLayout) findViewById(R.id.title_layout);
				titleLayout.setClickable(true);
				titleLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						// Opens the author's profile with the author fields as extras; IsHost
						// false marks it as another user's page.
						final Intent i = new Intent(getApplicationContext(), SinaWeiboUserActivity.class);
						i.putExtra("name", mUserName);
						i.putExtra("user_id", mUserId);
						i.putExtra("profile_image_url", mImageUrl);
						i.putExtra("verified", mIsVip);
						i.putExtra("following", mIsFollowing);
						i.putExtra("follower_count", mFollowerCount);
						i.putExtra("IsHost", false);

						SinaWeiboContentActivity.this.startActivity(i);
					}
				});

				TextView weiboCommentBtn = (TextView) findViewById(R.id.weibo_comment);
				weiboCommentBtn.setClickable(true);
				weiboCommentBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						comment(1);
					}
				});

				TextView weiboRePostBtn = (TextView) findViewById(R.id.weibo_repost);
				weiboRePostBtn.setClickable(true);
				weiboRePostBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						repost();
					}
				});

				mFavBtn = (TextView) findViewById(R.id.weibo_fav);
				mFavBtn.setClickable(true);

				// The starting icon follows the initial favorite state, and toggleFav keeps the
				// icon in step afterward.
				if (mIsFavorited)
				{
					mFavBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.y_detail_fav_highlight, 0, 0);
				}
				else
				{
					mFavBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.y_detail_fav_icon, 0, 0);
				}

				mFavBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						// false means the toggle is also sent to the remote API, not only applied
						// locally.
						toggleFav(false);
					}
				});

				TextView weiboMoreBtn = (TextView) findViewById(R.id.weibo_more);
				weiboMoreBtn.setClickable(true);
				weiboMoreBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						shareFull();
					}
				});

				mLinkContentLayout = findViewById(R.id.weibo_link_content_layout);

				mLinkContentView = (WebView) findViewById(R.id.link_content);
				// JavaScript is enabled for the fetched mobile page shown in this WebView.
				mLinkContentView.getSettings().setJavaScriptEnabled(true);

				final ProgressBar linkContentLoadingProgressBar = (ProgressBar) findViewById(R.id.weibo_link_content_loading_progress);

				final Button openURL = (Button) findViewById(R.id.openLinkURL);
				openURL.setVisibility(View.GONE);

				// The status's own text is searched first, then the reposted text. Only one URL is
				// ever loaded.
				String url = LinkContentFetchUtil.findSinaUrl(mText);
				if (url == null && mRefWeibo != null)
				{
					url = LinkContentFetchUtil.findSinaUrl(mRefWeibo);
				}
				if (url != null)
				{
					final String sinaUrl = url;

					mLinkContentLayout.setVisibility(View.VISIBLE);

					loadLinkContent(sinaUrl, mLinkContentView, linkContentLoadingProgressBar);
				}
			}
			else
			{
				finish();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Delegates to onDestory, which clears the link thread's UI flag before calling
		// super.onDestroy.
		onDestory();
	}

	public void onDestory()
	{
		// Copies the field to a local first because the worker's finally block may set it to null
		// at any moment.
		LoadLinkContentTaskThread thread = mLoadLinkContentThread;
		if (thread != null)
		{
			thread.setUIActiveFlag(false);
		}
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		// Empties the WebView when the activity is hidden. onStart reloads the page from
		// mContentWithUrl.
		mLinkContentView.loadData("", "", "UTF8");
		super.onStop();
	}

	@Override
	protected void onStart()
	{
		// mContentWithUrl stays null until a fetch has run, so a start before that reloads
		// nothing.
		if (mContentWithUrl != null)
		{
			mLinkContentView.loadDataWithBaseURL(mContentWithUrl.url, mContentWithUrl.content, "text/html", "UTF-8", "");
		}
		super.onStart();
	}

	protected int getNetworkState()
	{
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Compares the wifi state's name with "CONNECTED". Any other wifi state, including
		// connecting, is reported as mobile even when no mobile network exists.
		NetworkInfo.State wifiState = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (wifiState.toString().equals("CONNECTED"))
		{
			return NETWORK_WIFI_STATE;
		}
		else
		{
			return NETWORK_MOBILE_STATE;
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Each put unboxes its field. The keys must match those read back in onCreate.
		outState.putLong("status_id", mStatusId);
		outState.putInt("user_id", mUserId);
		outState.putString("name", mUserName);
		outState.putString("profile_image_url", mImageUrl);
		outState.putBoolean("verified", mIsVip);
		outState.putString("ref_weibo", mRefWeibo);
		outState.putString("text", mText);
		outState.putString("middle_pic_url", mMiddlePicUrl);
		outState.putString("original_pic_url", mOriginalPicUrl);
		outState.putString("rt_middle_pic_url", mRtMiddlePicUrl);
		outState.putString("rt_original_pic_url", mRtOriginalPicUrl);
		outState.putLong("created_at", mCreateAt);
		outState.putLong("rt_status_id", mRtStatusId);
		outState.putBoolean("is_favorited", mIsFavorited);
		outState.putBoolean("following", mIsFollowing);
		outState.putInt("follower_count", mFollowerCount);

	}

	protected void comment(int type)
	{
		Intent intent = new Intent(this, SinaWeiboCommentActivity.class);
		// Prefills the text as " //@name:text"; for example, user "ab" with text "hi" gives "
		// //@ab:hi".
		intent.putExtra(android.content.Intent.EXTRA_TEXT, " //@" + mUserName + ":" + mText);
		intent.putExtra("status_id", mStatusId);
		intent.putExtra(COMMENT_COUNT, mCommentsCount);
		intent.putExtra("Type", type);

		// The repost id is forwarded only when positive, since a missing extra arrives as 0
		// through getLong's default.
		if ((mRtStatusId != null) && (mRtStatusId > 0))
		{
			intent.putExtra("rt_status_id", mRtStatusId);
		}

		startActivity(intent);
	}

	protected void repost()
	{
		Intent intent = new Intent(this, SinaWeiboCommentActivity.class);

		intent.putExtra(REPOST, true);

		// The quoted text and original id are added only when this status is itself a repost.
		// Otherwise the editor opens with just the REPOST flag and the ids.
		if ((mRtStatusId != null) && (mRtStatusId > 0))
		{
			intent.putExtra(android.content.Intent.EXTRA_TEXT, " //@" + mUserName + ":" + mText);

			intent.putExtra("rt_status_id", mRtStatusId);
		}

		intent.putExtra("status_id", mStatusId);
		intent.putExtra(COMMENT_COUNT, mCommentsCount);

		startActivity(intent);
	}

	protected void toggleFav(boolean onlyLocal)
	{
		// Flips the flag and icon first, so the UI responds at once. The thread receives the new
		// target state.
		mIsFavorited = !mIsFavorited;

		if (mIsFavorited)
		{
			mFavBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.y_detail_fav_highlight, 0, 0);
		}
		else
		{
			mFavBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.y_detail_fav_icon, 0, 0);
		}

		if (!onlyLocal)
		{
			ToggleFavThread thread = new ToggleFavThread(this, mWeibo, mStatusId, mIsFavorited);
			thread.start();
		}

		// The result is set on every toggle, including a revert, so the caller sees the final
		// state when this activity finishes.
		Intent i = new Intent();
		i.putExtra("status_id", mStatusId);
		i.putExtra("is_favorited", mIsFavorited);
		setResult(RESULT_OK, i);
	}

	protected void shareFull()
	{
		// For example, user "ab", text "hi" and reposted text "ref" produce " @ab: hi //ref".
		StringBuilder builder = new StringBuilder(" @");

		builder.append(mUserName).append(": ").append(mText);

		if (mRefWeibo != null)
		{
			builder.append(" //").append(mRefWeibo);
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_weibo));
		shareIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
		startActivity(Intent.createChooser(shareIntent, getString(R.string.weibo_more)));
	}

	void loadThumbnail(final String url, final ImageView imageView)
	{
		// Only one thumbnail task runs at a time; a call made while one is pending is dropped.
		if (mLoadThumbnailTask == null)
		{
			mLoadThumbnailTask = new LoadThumbnailTask();
			mLoadThumbnailTask.execute(url, imageView);
		}
	}

	void loadLinkContent(final String url, final WebView webView, final ProgressBar progressBar)
	{
		if (mLoadLinkContentThread == null)
		{
			mLinkContentLayout.setVisibility(View.VISIBLE);
			// hide the link content area if it is still loading after 10 seconds
			mLinkContentLayout.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The two checks together mean the spinner is still VISIBLE. In that case the
					// area is hidden even if the fetch later succeeds and shows the WebView.
					if (progressBar.getVisibility() != View.GONE && progressBar.getVisibility() == View.VISIBLE)
					{
						mLinkContentLayout.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);
					}
				}
			}, 10000L);
			progressBar.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			// The thread is kept in the field so onDestory can clear its UI flag and repeated
			// calls are ignored.
			mLoadLinkContentThread = new LoadLinkContentTaskThread(url, webView, progressBar);
			mLoadLinkContentThread.start();
		}
	}

	static class UserSpan extends ClickableSpan
	{
		final String mUserName;

		public UserSpan(String userName)
		{
			mUserName = userName;
		}

		@Override
		public void onClick(View widget)
		{
			Context context = widget.getContext();
			Intent i = new Intent(context, SinaWeiboUserActivity.class);
			i.putExtra("name", mUserName);
			context.startActivity(i);
		}
	}
}
