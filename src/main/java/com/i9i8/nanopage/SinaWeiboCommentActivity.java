/*
 * Shows the comments on one Weibo status and lets the user comment on it or repost it, optionally
 * doing both at once. onCreate reads the status ids, comment count and mode from saved state or
 * from the launching intent, then starts LoadCommentsThread. That thread fetches one page of
 * comments off the UI thread and posts the rows to mHandler. The handler appends them to mItems
 * and refreshes CommentListAdapter, whose trailing 'more' row starts the next page. The text box
 * is checked against a 140-unit limit while typing, and pressing the button hands the text to
 * UpdateStatusThread and closes the screen, so the outcome is reported only through broadcasts.
 */
package com.i9i8.nanopage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import weibo4j.Comment;
import weibo4j.Count;
import weibo4j.Paging;
import weibo4j.WeiboException;

public class SinaWeiboCommentActivity extends Activity implements
        View.OnClickListener {

    /**
     * Limit compared against Utils.getCharCount in both updateCharCount and onClick; going over it
     * only warns and asks for confirmation, it never blocks publishing.
     */
    private static final int MAX_WEIBO_STATUS_LENGTH = 140;
    /**
     * Ids for onCreateDialog; showDialog builds each dialog once and reuses it on later calls.
     */
    private final static int DIALOG_CONFIRM_EXCEED_CHAR_COUNT = 0;
    private final static int DIALOG_NETWORK_ERROR = 1;

    /**
     * Bundle key for the checkbox state; the other saved-state keys are literals that must match
     * between onSaveInstanceState and onCreate.
     */
    private static final String ALSO_POST = "also_post";

    private EditText mStatusText;
    private TextView mLeftWordTipText;

    private CheckBox mCheckBox;
    private RelativeLayout mWriteCommentView;

    private ListView mListView = null;
    private CommentListAdapter mAdapter = null;
    /**
     * Filled on the UI thread with LoadCommentsThread results and read by the adapter; the list
     * view renders it with one extra "more" row while fewer than mCommentsCount comments are
     * loaded.
     */
    private final ArrayList<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();

    /**
     * When true the button reposts and the checkbox adds a comment; when false the button comments
     * and the checkbox adds a repost.
     */
    private boolean mIsRepost = false;
    /**
     * Both ids default to -1 when the intent carries no extras; a positive mRtStatusId makes
     * UpdateStatusThread repost and comment on that status instead of mStatusId.
     */
    private long mStatusId = -1;
    private long mRtStatusId = -1;
    /**
     * Shown in the title and used by the adapter to decide whether a 'more' row is needed; zero or
     * below makes LoadCommentsThread ask the server for the total first.
     */
    private long mCommentsCount = -1;
    /**
     * Appended after the user's text when a comment is also posted as a status and mRtStatusId is
     * positive.
     */
    private String mExtraText = null;
    private int mType = 1;

    private TextWatcher mTextWatcher;

    /**
     * Null until the first page is requested; LoadCommentsThread then advances it one page per
     * load and steps it back when a request fails.
     */
    private Paging mPaging = null;

    private static final int MSG_COMMENTS_LOADED = 0;
    private static final int MSG_COMMENTS_LOAD_FAILED = 1;

    /**
     * Non-null while a load is running, which makes loadComments ignore further calls; the thread
     * clears it itself when it ends.
     */
    LoadCommentsThread mLoadCommentsThread = null;

    /**
     * Runs on the UI thread, and mItems is only modified here, so the adapter never sees the list
     * change during a layout pass.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            try {
                switch (msg.what) {
                case MSG_COMMENTS_LOADED: {
                    final RelativeLayout loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
                    loadingLayout.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    // A null payload adds nothing, but the spinner is still hidden and the title
                    // still refreshed.
                    if (msg.obj != null)
                        mItems.addAll((List<HashMap<String, Object>>) msg.obj);
                    // Rewritten because the loader may have replaced a count of zero or below with
                    // the server's figure.
                    TextView commentTitle = (TextView) findViewById(R.id.comment_title);
                    commentTitle.setText(" " + mCommentsCount
                            + getString(R.string.sina_weibo_comment_label));
                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                    break;
                }
                case MSG_COMMENTS_LOAD_FAILED: {
                    final RelativeLayout loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
                    loadingLayout.setVisibility(View.GONE);
                    // Any page request that failed has already been stepped back, so a later load
                    // asks for the same page again.
                    showDialog(DIALOG_NETWORK_ERROR);
                    break;
                }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate but before setContentView so the layout inflates with this
        // theme.
        this.setTheme(R.style.Theme_Light_CustomeTitleBar);
        setContentView(R.layout.weibo_comment);

        Bundle extras = getIntent().getExtras();

        mLeftWordTipText = (TextView) findViewById(R.id.left_word_count_tip);
        mStatusText = (EditText) findViewById(R.id.status_text);
        mCheckBox = (CheckBox) findViewById(R.id.rb_forward);
        mWriteCommentView = (RelativeLayout) findViewById(R.id.writeCommentView);

        // Saved state wins over the intent so a recreated screen keeps the draft text, the
        // checkbox and any count fetched earlier; without extras the ids fall back to -1 and the
        // mode to commenting.
        if (savedInstanceState != null) {
            mIsRepost = savedInstanceState.getBoolean("repost");
            mStatusId = savedInstanceState.getLong("status_id");
            mRtStatusId = savedInstanceState.getLong("rt_status_id");
            mCommentsCount = savedInstanceState.getLong("comment_count");
            mExtraText = savedInstanceState.getString(Intent.EXTRA_TEXT);

            mCheckBox.setChecked(savedInstanceState.getBoolean(ALSO_POST));
            String text = savedInstanceState.getString("text");
            mType = savedInstanceState.getInt("Type");
            mStatusText.setText(text);
        } else {
            mIsRepost = extras != null ? extras.getBoolean("repost") : false;
            mStatusId = extras != null ? extras.getLong("status_id") : -1;
            mRtStatusId = extras != null ? extras.getLong("rt_status_id") : -1;
            mCommentsCount = extras != null ? extras.getLong("comment_count")
                    : -1;
            mExtraText = extras != null ? extras.getString(Intent.EXTRA_TEXT)
                    : null;
            mType = extras != null ? extras.getInt("Type") : 1;
        }

        Button commentButton = (Button) findViewById(R.id.comment_btn);
        commentButton.setOnClickListener(this);
        // The labels follow the mode so the checkbox always offers the other action.
        if (mIsRepost) {
            mCheckBox.setText(R.string.weibo_repost_also_as_comment);
            commentButton.setText(R.string.weibo_repost);
        } else {
            mCheckBox.setText(R.string.weibo_comment_also_as_repost);
            commentButton.setText(R.string.weibo_comment);
        }

        mListView = (ListView) findViewById(R.id.comment_list);
        mAdapter = new CommentListAdapter(this, R.layout.weibo_comment_item,
                R.id.user, mItems);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int pos,
                    long id) {
                // Only the trailing row reacts, because its position equals the number of loaded
                // items; the adapter adds that row only while fewer than mCommentsCount comments
                // are loaded.
                if (mItems != null && pos == mItems.size()) {
                    loadComments();
                }
            }
        });

        mTextWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Recounts only when the replaced and inserted lengths differ, e.g. typing one
                // character (before 0, count 1) or deleting one (before 1, count 0).
                if (before != count)
                    updateCharCount();
            }
        };
        mStatusText.addTextChangedListener(mTextWatcher);
        // Shows the remaining count for any restored draft before the user types.
        updateCharCount();

        // The title first shows the count known at launch, which can be -1 until the loader fills
        // it in.
        final RelativeLayout loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        TextView commentTitle = (TextView) findViewById(R.id.comment_title);
        StringBuilder builder = new StringBuilder(" ");
        String baseStr = builder.append(mCommentsCount)
                .append(this.getString(R.string.sina_weibo_comment_label))
                .toString();
        mStatusText.setVisibility(View.VISIBLE);
        mWriteCommentView.setVisibility(View.VISIBLE);
        commentTitle.setText(baseStr);
        commentTitle.setClickable(false);

        mStatusText.setVisibility(View.VISIBLE);
        mWriteCommentView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        // The spinner stays visible until mHandler receives a success or a failure message.
        loadComments();
        mListView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("repost", mIsRepost);
        outState.putLong("status_id", mStatusId);
        outState.putLong("rt_status_id", mRtStatusId);
        outState.putLong("comment_count", mCommentsCount);
        outState.putString(Intent.EXTRA_TEXT, mExtraText);
        outState.putBoolean(ALSO_POST, mCheckBox.isChecked());
        outState.putString("text", mStatusText.getText().toString());
        outState.putInt("Type", mType);
    }

    /**
     * Called from onCreate and from the 'more' row; it returns at once, and results arrive through
     * mHandler.
     */
    void loadComments() {
        if (mLoadCommentsThread == null) {
            mLoadCommentsThread = new LoadCommentsThread();
            mLoadCommentsThread.start();
        }
    }

    /**
     * Fetches the comment total if unknown and then the next page; it touches no views, so results
     * go back only as handler messages.
     */
    class LoadCommentsThread extends Thread {
        @Override
        public void run() {
            try {
                // The shared account client may not be loaded yet when this screen is opened
                // directly.
                if (SinaWeiboActivity.mWeibo == null) {
                    SinaWeiboActivity
                            .loadWeiboAccount(getApplicationContext());
                }

                String statusId = String.valueOf(mStatusId);

                // The total is taken from the first Count returned; a null or empty answer is
                // reported as a failure and no comments are requested.
                if (mCommentsCount <= 0) {
                    List<Count> counts = SinaWeiboActivity.mWeibo
                            .getCounts(statusId);
                    if (counts != null && counts.size() > 0)
                        mCommentsCount = counts.get(0).getComments();
                    else {
                        mHandler.sendEmptyMessage(MSG_COMMENTS_LOAD_FAILED);
                        return;
                    }
                }

                ArrayList<HashMap<String, Object>> loaded = new ArrayList<HashMap<String, Object>>();
                // A total of zero skips the request and sends an empty list, which still clears
                // the spinner.
                if (mCommentsCount > 0) {
                    // Pages hold 20 comments: the first load asks for page 1, later loads ask for
                    // 2, 3 and so on.
                    if (mPaging == null) {
                        mPaging = new Paging(1, 20);
                    } else {
                        mPaging.setPage(mPaging.getPage() + 1);
                    }
                    List<Comment> comments;
                    try {
                        comments = SinaWeiboActivity.mWeibo
                                .getComments(statusId, mPaging);
                    } catch (Exception e) {
                        // Example: if page 3 fails, the page goes back to 2 so the next load asks
                        // for 3 again; if page 1 fails, the paging is discarded and rebuilt at
                        // page 1.
                        if (mPaging.getPage() > 1)
                            mPaging.setPage(mPaging.getPage() - 1);
                        else
                            mPaging = null;
                        throw e;
                    }

                    for (Comment comment : comments) {
                        // The raw timestamp is kept beside the formatted 'time' string that the
                        // adapter displays.
                        long createdAt = comment.getCreatedAt().getTime();

                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("name", comment.getUser().getName());
                        map.put("text", comment.getText());
                        map.put("created_at", createdAt);
                        map.put("time", Utils.weiboBeautifulDate(
                                SinaWeiboCommentActivity.this, createdAt));
                        // Items are collected here and added to mItems on the UI thread when
                        // MSG_COMMENTS_LOADED is handled, before notifyDataSetChanged.
                        loaded.add(map);
                    }
                }
                // Empty lists are sent too, so the handler hides the spinner on every success.
                mHandler.obtainMessage(MSG_COMMENTS_LOADED, loaded).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(MSG_COMMENTS_LOAD_FAILED);
            }
            // Cleared after success and failure alike, so the next loadComments call can start a
            // new thread.
            mLoadCommentsThread = null;
        }
    }

    /**
     * Wraps mItems, but getView and getCount read mItems directly and add one extra position for
     * the 'more' row.
     */
    class CommentListAdapter extends ArrayAdapter<HashMap<String, Object>> {
        private final Context mContext;

        public CommentListAdapter(Context context, int resource,
                int textViewResourceId, List<HashMap<String, Object>> objects) {
            super(context, resource, textViewResourceId, objects);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view may come from either row kind, so both branches set the visibility
            // of both layouts.
            if (convertView == null)
                convertView = View.inflate(mContext,
                        R.layout.weibo_comment_item, null);

            // The position equal to the item count is the extra row that getCount adds.
            if (position == mItems.size()) {
                LinearLayout itemLayout = (LinearLayout) convertView
                        .findViewById(R.id.weibo_item_layout);
                itemLayout.setVisibility(View.GONE);

                RelativeLayout moreLayout = (RelativeLayout) convertView
                        .findViewById(R.id.weibo_more_item_layout);
                moreLayout.setVisibility(View.VISIBLE);

                TextView more = (TextView) convertView.findViewById(R.id.more);
                more.setText(R.string.sina_weibo_more);
            } else {
                LinearLayout itemLayout = (LinearLayout) convertView
                        .findViewById(R.id.weibo_item_layout);
                itemLayout.setVisibility(View.VISIBLE);

                RelativeLayout moreLayout = (RelativeLayout) convertView
                        .findViewById(R.id.weibo_more_item_layout);
                moreLayout.setVisibility(View.GONE);

                HashMap<String, Object> map = mItems.get(position);

                TextView user = (TextView) convertView.findViewById(R.id.user);
                user.setText((String) map.get("name"));

                TextView time = (TextView) convertView.findViewById(R.id.time);
                time.setText((String) map.get("time"));

                TextView content = (TextView) convertView
                        .findViewById(R.id.content);
                content.setText((String) map.get("text"));
            }

            return convertView;
        }

        @Override
        public int getCount() {
            int count = mItems.size();
            if (count <= 0) {
                return count;
            } else {
                return count < mCommentsCount ? (count + 1) : count;
            }
        }
    }

    /**
     * Shows how many units are left in the theme colour, or how many are over in red; e.g. 150
     * counted gives leftCount -10 and shows the exceed tip followed by 10.
     */
    protected synchronized void updateCharCount() {
        final int charCount = Utils.getCharCount(mStatusText.getText()
                .toString());
        final int leftCount = MAX_WEIBO_STATUS_LENGTH - charCount;
        if (leftCount < 0) {
            mLeftWordTipText.getTextColors();
            mLeftWordTipText
                    .setTextColor(getResources().getColor(R.color.red));
            mLeftWordTipText.setText(getString(R.string.weibo_share_exceed_word_tip)
                    + String.valueOf(-leftCount));
        } else {
            // Falls back to black when the theme does not define that attribute.
            final TypedArray a = obtainStyledAttributes(R.styleable.Nanopage_Theme);
            // theme attribute at index 14 holds the text color reference
            final int textColor = a.getResourceId(14, R.color.black);
            final int color = getResources().getColor(textColor);
            a.recycle();
            mLeftWordTipText.setTextColor(color);
            mLeftWordTipText.setText(getString(R.string.weibo_share_left_word_tip)
                    + String.valueOf(leftCount));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.comment_btn:
            int charCount = Utils.getCharCount(mStatusText.getText()
                    .toString());
            int leftCount = MAX_WEIBO_STATUS_LENGTH - charCount;
            if (leftCount < 0) {
                showDialog(DIALOG_CONFIRM_EXCEED_CHAR_COUNT);
            } else {
                publish();
            }
            break;
        }
    }

    /**
     * The activity closes right after starting the thread, so success or failure is reported only
     * by the broadcasts the thread sends.
     */
    private void publish() {
        String comment = mStatusText.getText().toString();
        new UpdateStatusThread(comment, mCheckBox.isChecked()).start();
        finish();
    }

    /**
     * Captures the text and checkbox state when created, but reads the mode, ids and extra text
     * from the activity fields when it runs.
     */
    private class UpdateStatusThread extends Thread {
        String mComment;
        boolean mAlsoPost;

        public UpdateStatusThread(String comment, boolean also) {
            mComment = comment;
            mAlsoPost = also;
        }

        @Override
        public void run() {
            if (mIsRepost) {
                try {
                    Context context = getApplicationContext();

                    if (SinaWeiboActivity.mWeibo == null) {
                        SinaWeiboActivity.loadWeiboAccount(context);
                    }

                    String statusId = String.valueOf(mStatusId);

                    // A positive mRtStatusId makes that status the target of both the repost and
                    // the optional comment, otherwise mStatusId is used; the extra comment is
                    // skipped when the text is empty.
                    if (mRtStatusId > 0) {
                        String rtStatusId = String.valueOf(mRtStatusId);
                        SinaWeiboActivity.mWeibo.repost(rtStatusId,
                                mComment);

                        if (mAlsoPost && mComment != null
                                && !mComment.equals("")) {
                            SinaWeiboActivity.mWeibo.updateComment(mComment,
                                    rtStatusId, null);
                        }
                    } else {
                        SinaWeiboActivity.mWeibo.repost(statusId, mComment);

                        if (mAlsoPost && mComment != null
                                && !mComment.equals("")) {
                            SinaWeiboActivity.mWeibo.updateComment(mComment,
                                    statusId, null);
                        }
                    }

                    // The return skips the failure broadcast below; an exception from either call
                    // falls through to it, even if the repost itself was already sent.
                    sendBroadcast(new Intent("com.i9i8.nanopage.weibo.publish.success"));
                    return;
                } catch (WeiboException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sendBroadcast(new Intent("com.i9i8.nanopage.weibo.publish.fail"));
            } else {
                try {
                    Context context = getApplicationContext();

                    if (SinaWeiboActivity.mWeibo == null) {
                        SinaWeiboActivity.loadWeiboAccount(context);
                    }

                    String statusId = String.valueOf(mStatusId);

                    // The comment always goes to mStatusId; with the checkbox set, the same text
                    // is also posted as a status tied to mStatusId, with mExtraText appended when
                    // mRtStatusId is positive.
                    SinaWeiboActivity.mWeibo.updateComment(mComment, statusId,
                            null);

                    if (mAlsoPost) {
                        if (mRtStatusId > 0) {
                            SinaWeiboActivity.mWeibo.updateStatus(mComment
                                    + mExtraText, mStatusId);
                        } else {
                            SinaWeiboActivity.mWeibo.updateStatus(mComment,
                                    mStatusId);
                        }
                    }

                    // The comment branch uses its own success and failure actions, so listeners
                    // can tell it apart from a repost.
                    sendBroadcast(new Intent("com.i9i8.nanopage.weibo.comment.success"));
                    return;
                } catch (WeiboException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sendBroadcast(new Intent("com.i9i8.nanopage.weibo.comment.fail"));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog msgDialog = null;
        switch (id) {
        case DIALOG_CONFIRM_EXCEED_CHAR_COUNT:
            msgDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.weibo_share_exceed_word_count_confirm_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(
                            R.string.weibo_share_exceed_word_count_confirm_msg)
                    .setNegativeButton(R.string.alert_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                    .setPositiveButton(R.string.weibo_share_publish,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Confirming sends the over-limit text unchanged, down the
                                    // same path as the button.
                                    publish();
                                }
                            }).create();
            break;
        case DIALOG_NETWORK_ERROR:
            msgDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.no_connection_title)
                    .setMessage(R.string.no_connection_tip)
                    .setNegativeButton(R.string.alert_dialog_close,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    try {
                                        // dismissDialog keeps the managed dialog, so a later load
                                        // failure can show it again.
                                        dismissDialog(DIALOG_NETWORK_ERROR);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).create();
            break;
        default:
            msgDialog = super.onCreateDialog(id);
            break;
        }
        return msgDialog;
    }
}
