/*
 * Composes a text post, either new or a repost of the status whose id arrives as RT_STATUS_ID, and
 * shows how many characters are left against a limit of 140. onCreate wires the views and a text
 * watcher that calls updateCharCount. If no account loads, it opens BindWeiboActivity after 500
 * ms, and onActivityResult closes this screen unless binding then succeeds. The text comes from
 * saved state or from the intent's subject and text. Either button runs the same length check; an
 * over-limit post is confirmed through a dialog before publish starts an UpdateStatusThread, which
 * reports back by broadcast.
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
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.i9i8.provider.Nanopage.WeiboStatus;

import weibo4j.Weibo;
import weibo4j.WeiboException;

public class WriteWeiboActivity extends Activity implements View.OnClickListener
{
	private static final String LOG_TAG = "WRITE_WEIBO";
	/**
	 * Bundle key under which onSaveInstanceState stores the checkbox state and onCreate reads it
	 * back.
	 */
	public static final String EXTRA_KEY_ALSO_AS_COMMENT = "also_as_commnet";
	
	/**
	 * Matched in onActivityResult to recognise the return from BindWeiboActivity.
	 */
	private static final int REQUEST_CODE_BIND_RESULT = 0;
	/**
	 * Compared with Utils.getCharCount: a count of 150 gives leftWord -10, which turns the tip red
	 * and makes publishing ask for confirmation.
	 */
	private static final int MAX_WEIBO_STATUS_LENGTH = 140;
	/**
	 * Dialog id handled in onCreateDialog.
	 */
	private static final int DIALOG_CONFIRM_EXCEED_CHAR_COUNT = 0;
	private Weibo mWeibo;
	private Button mPublishButton;
	private Button mRepostButton;
	private TextView mLeftWordTipText;
	private EditText mStatusText;
	private CheckBox mAlsoAsCommentChk;
	/**
	 * Id of the status being reposted; 0 or less means a new post, and it selects both the visible
	 * button row and the thread mode.
	 */
	private long mRepostSId = 0;
	private TextWatcher mTextWatcher;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_Light_CustomeTitleBar);
		setContentView(R.layout.write_weibo);
		mPublishButton = (Button)findViewById(R.id.publish_btn);
		mPublishButton.setOnClickListener(this);
		mLeftWordTipText = (TextView)findViewById(R.id.left_word_count_tip);
		mStatusText = (EditText)findViewById(R.id.status_text);
		mRepostButton = (Button)findViewById(R.id.repost_btn);
		mRepostButton.setOnClickListener(this);
		mAlsoAsCommentChk = (CheckBox)findViewById(R.id.weibo_repost_also_as_reply);
		
		mTextWatcher = new TextWatcher()
		{

			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s,
					int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s,
					int start, int before, int count)
			{
				// Replacing a span with one of equal length skips the recount; for example "ab"
				// replaced by "cd" gives before 2 and count 2.
				if(before != count)
					updateCharCount();
			}
		};
		mStatusText.addTextChangedListener(mTextWatcher);
		
		//authenticated
		boolean bindResult = loadWeiboAccount();
		if(!bindResult)
		{
			// Posted on the edit view with a 500 ms delay rather than started at once from
			// onCreate.
			mStatusText.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					Intent intent = new Intent(WriteWeiboActivity.this, BindWeiboActivity.class);
					startActivityForResult(intent, REQUEST_CODE_BIND_RESULT);
				}
			}, 500);
		}
		
		Intent intent = getIntent();
		// Saved state wins over the intent, so a recreated screen keeps the user's edits instead
		// of refilling from the extras.
		if(savedInstanceState != null)
		{
			mRepostSId = savedInstanceState.getLong(WeiboStatus.RT_STATUS_ID);
			String text = savedInstanceState.getString("text");
			mStatusText.setText(text);
			mAlsoAsCommentChk.setChecked(savedInstanceState.getBoolean(EXTRA_KEY_ALSO_AS_COMMENT));
		}
		else
		{
			if(intent!=null)
			{
				Bundle bundle = intent.getExtras();
				if(bundle!=null)
				{
					String subject = bundle.getString(Intent.EXTRA_SUBJECT);
					String text = bundle.getString(Intent.EXTRA_TEXT);
					// getLong yields 0 when the extra is absent, which means a plain new post.
					mRepostSId = bundle.getLong(WeiboStatus.RT_STATUS_ID);
					// Subject "A" and text "B" give "A\nB"; with both absent, the box is set to an
					// empty string.
					String origText = "";
					if (subject != null)
					{
						origText += subject;
						origText += "\n";
					}
					if (text != null)
					{
						origText += text;
					}
					mStatusText.setText(origText);
				}
			}
		}
		
		if(mRepostSId > 0)
		{
			findViewById(R.id.normal_pub_line).setVisibility(View.GONE);
			findViewById(R.id.repost_pub_line).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.normal_pub_line).setVisibility(View.VISIBLE);
			findViewById(R.id.repost_pub_line).setVisibility(View.GONE);
		}
		
		// Called once here because the watcher only reacts to changes, so an unchanged empty box
		// would otherwise show no tip.
		updateCharCount();
		// Posted so it runs after the setup above, putting the cursor at the start of any
		// prefilled text.
		mStatusText.post(new Runnable()
		{
			@Override
			public void run()
			{
				Selection.setSelection(mStatusText.getText(), 0);
			}
		});
	}
	
	public void onDestory()
	{
		super.onDestroy();
	}

	/**
	 * Stores the three values that onCreate reads back when savedInstanceState is non-null.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("text", mStatusText.getText().toString());
		outState.putLong(WeiboStatus.RT_STATUS_ID, mRepostSId);
		outState.putBoolean(EXTRA_KEY_ALSO_AS_COMMENT, mAlsoAsCommentChk.isChecked());
	}
	
	/**
	 * Shows either "exceed" plus the overflow or "left" plus the remainder; a count of 145 shows
	 * the exceed tip followed by 5.
	 */
	synchronized protected void updateCharCount() {
		int leftWord = MAX_WEIBO_STATUS_LENGTH
				- Utils.getCharCount(mStatusText.getText().toString());
		
		if(leftWord < 0)
		{
			mLeftWordTipText.getTextColors();
			mLeftWordTipText.setTextColor(getResources().getColor(R.color.red));
			mLeftWordTipText.setText(getString(R.string.weibo_share_exceed_word_tip)+String.valueOf(-leftWord));
		}
		else
		{
			// The attribute array is recycled right after the colour id is read, and R.color.black
			// is the fallback resource.
			TypedArray array = obtainStyledAttributes(R.styleable.Nanopage_Theme);
			// index 14 of the theme attributes holds the normal tip text color
			int colorId = array.getResourceId(14, R.color.black);
			int colorNormal = getResources().getColor(colorId);
			array.recycle();
			mLeftWordTipText.setTextColor(colorNormal);
			mLeftWordTipText.setText(getString(R.string.weibo_share_left_word_tip)+String.valueOf(leftWord));
		}
	}

	/**
	 * Both buttons share one path; whether the post is a repost is decided later in publish from
	 * mRepostSId.
	 */
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.publish_btn:
			case R.id.repost_btn:
				int leftWord = MAX_WEIBO_STATUS_LENGTH
						- Utils.getCharCount(mStatusText.getText().toString());
				if(leftWord < 0)
				{
					showDialog(DIALOG_CONFIRM_EXCEED_CHAR_COUNT);
				}
				else
				{
					publish();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * On RESULT_OK the account is reloaded and the screen finishes if it still fails; any other
	 * result code finishes at once.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQUEST_CODE_BIND_RESULT)
		{
			if(resultCode == RESULT_OK)
			{
				boolean bindResult = loadWeiboAccount();
				if(!bindResult)
				{
					finish();
				}
			}
			else
				finish();
		}
	}

	/**
	 * Copies the shared static mWeibo after loading, so mWeibo is only current after this call.
	 */
	private boolean loadWeiboAccount()
	{
		boolean ret = SinaWeiboActivity.loadWeiboAccount(this);
		mWeibo = SinaWeiboActivity.mWeibo;
		return ret;
	}
	
	/**
	 * Runs the network call off the UI thread and reports the outcome only through the success or
	 * fail broadcast actions.
	 */
	private static class UpdateStatusThread extends Thread
	{
		Weibo weibo;
		Context context;
		String status;
		/**
		 * -1 by default, so the three-argument constructor always leads to a plain updateStatus.
		 */
		long repostId = -1;
		boolean alsoAsComment;
		public UpdateStatusThread(Context context, Weibo weibo, String status)
		{
			this.context = context;
			this.weibo = weibo;
			this.status = status;
		}
		
		public UpdateStatusThread(Context context, Weibo weibo,
				String status, long repostId, boolean asComment)
		{
			this.context = context;
			this.weibo = weibo;
			this.status = status;
			this.repostId = repostId;
			alsoAsComment = asComment;
		}

		public void run()
		{
			try
			{
				if(repostId > 0)
				{
					weibo.repost(String.valueOf(repostId), status);
					// A comment is sent only when the box is checked and the text is non-empty.
					if(alsoAsComment && status != null && !status.equals(""))
					{
						weibo.updateComment(status, String.valueOf(repostId), null);
					}
				}
				else
				{
					weibo.updateStatus(status);
				}
				Log.d(LOG_TAG, "publish success");
				context.sendBroadcast(new Intent("com.i9i8.nanopage.weibo.publish.success"));
				// Returning here skips the fail broadcast; any exception falls through to it.
				return;
			}
			catch(WeiboException e)
			{
				e.printStackTrace();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			Log.d(LOG_TAG, "publish fail");
			context.sendBroadcast(new Intent("com.i9i8.nanopage.weibo.publish.fail"));
		}
	};
	
	/**
	 * Shows a toast and starts the thread without waiting, so the result is known only from the
	 * broadcasts.
	 */
	private void publish()
	{
		final String status = mStatusText.getText().toString();
		Toast.makeText(this, getString(R.string.weibo_share_publish_doing), Toast.LENGTH_SHORT).show();
		if(mRepostSId > 0)
		{
			// The application context is passed, so the thread holds no reference to this
			// activity.
			new UpdateStatusThread(getApplicationContext(), mWeibo, status, mRepostSId, mAlsoAsCommentChk.isChecked()).start();
		}
		else
		{
			new UpdateStatusThread(getApplicationContext(), mWeibo, status).start();
		}
	}
	
	private void close()
	{
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * The negative button only dismisses, while the positive one dismisses and then publishes the
	 * over-limit text; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
			case DIALOG_CONFIRM_EXCEED_CHAR_COUNT:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.weibo_share_exceed_word_count_confirm_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.weibo_share_exceed_word_count_confirm_msg)
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									try
									{
										dialog.dismiss();
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
								}
							}
					)
					.setPositiveButton(
							R.string.weibo_share_publish,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									try
									{
										dialog.dismiss();
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
									publish();
								}
							}
						)
					.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
}
