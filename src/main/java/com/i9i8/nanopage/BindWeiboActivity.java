/*
 * Binds a Weibo account from a username and password using the weibo4j client. Pressing OK starts
 * VeriftyUserInfoTask, which tries an OAuth out-of-band sign-in and falls back to basic auth. It
 * then saves the account to the "nanopage_config" preferences, broadcasts an account-changed
 * intent and may follow an account. onPostExecute then finishes with RESULT_OK, optionally opening
 * SinaWeiboTabActivity, or shows the error dialog. onCreate creates the mWeibo client and the task
 * reuses it, and the task keeps its request token in a field.
 */
package com.i9i8.nanopage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.i9i8.provider.Nanopage;

import weibo4j.User;
import weibo4j.Weibo;
import weibo4j.http.AccessToken;
import weibo4j.http.RequestToken;

public class BindWeiboActivity extends Activity implements View.OnClickListener {

	private EditText mUsernameText;
	private EditText mPasswordText;

	private Button mOkButton;
	private Button mCancelButton;

	private static final int DIALOG_BIND_ERROR = 1;
	private static final int DIALOG_BIND_SUCCESS = 2;

	/**
	 * Account id passed to createFriendship when the follow checkbox is ticked.
	 */
	private static final String sDorteRixAccountId = "1767991252";
	
	private Weibo mWeibo;
	private RequestToken mWeiboRequestToken;
	
	private ProgressDialog mProgressDialog;

	private String mBindedUserName;
	/**
	 * Read from preferences, or -1 when none is saved; the task compares it with the signed-in
	 * user's id to decide whether cached data must be cleared.
	 */
	private int mBindedUserId;
	
	private TextView mAlreadyBindView;
	
	private CheckBox mFollowMoreGoodNewChk;
	
	public static final String EXTRA_KEY_SHOULD_GOTO_SINA_WEIBO = "shoud_goto_sina_weibo";
	/**
	 * Read from the launching intent's extras; when true, a successful bind also opens
	 * SinaWeiboTabActivity.
	 */
	private boolean mShouldGotoSinaWeibo = false;
	private static final String LOG_TAG = "BIND_WEIBO";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bind_weibo);

		mOkButton = (Button) this.findViewById(R.id.ok_btn);
		mOkButton.setOnClickListener(this);

		mCancelButton = (Button) this.findViewById(R.id.cancel_btn);
		mCancelButton.setOnClickListener(this);
		Button btn = (Button) this.findViewById(R.id.register_btn);
		Button btn_browser = (Button) this.findViewById(R.id.browser_btn);
		btn.setOnClickListener(this);
		btn_browser.setOnClickListener(this);

		mUsernameText = (EditText) this.findViewById(R.id.weibo_user_edit);
		mPasswordText = (EditText) this.findViewById(R.id.weibo_pass_edit);
		
		mAlreadyBindView = (TextView) this.findViewById(R.id.weibo_already_bind_tip);
		
		mWeibo = new Weibo();
		mWeibo.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		
		SharedPreferences settings = this.getSharedPreferences("nanopage_config", 0);
		mBindedUserName = settings.getString("weibo_user_name", null);
		mBindedUserId = settings.getInt("weibo_user_id", -1);
		
		// The tip shows only when a user name was saved by an earlier successful bind.
		if (mBindedUserName != null) {
		    mAlreadyBindView.setText(String.format(this.getString(R.string.weibo_already_bind_tip), mBindedUserName));
		    mAlreadyBindView.setVisibility(View.VISIBLE);
		}
		else {
		    mAlreadyBindView.setVisibility(View.GONE);
		}
		
		mFollowMoreGoodNewChk = (CheckBox) this.findViewById(R.id.weibo_follow_moregoodnews_chk);

		setTitle(R.string.weibo_bind_title);
		
		Intent intent = this.getIntent();
		if (intent != null && intent.getExtras() != null) {
		    mShouldGotoSinaWeibo = intent.getExtras().getBoolean(EXTRA_KEY_SHOULD_GOTO_SINA_WEIBO, false);
		}

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_btn:
			// Each choice opens its own registration page in an external viewer through
			// ACTION_VIEW.
			new AlertDialog.Builder(this).setTitle("请选择注册方式").setPositiveButton("邮箱注册",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						Intent reg_intent = new Intent(Intent.ACTION_VIEW);
						reg_intent.setData(Uri.parse("http://3g.sina.com.cn/"
							+ "prog/wapsite/sso/register.php?vt=3&" + "revalid=2&ns=1&type=m"));
						BindWeiboActivity.this.startActivity(reg_intent);
					}
				}).setNeutralButton("短信注册", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Intent reg_intent = new Intent(Intent.ACTION_VIEW);
					reg_intent.setData(Uri.parse("http://3g.sina.com.cn/"
						+ "prog/wapsite/sso/register.php?ns=1&" + "revalid=2&&vt=3&"
						+ "wm=9220"));
					BindWeiboActivity.this.startActivity(reg_intent);
				}

			}).show();
			break;

		case R.id.browser_btn:
			String browser_url = "http://t.sina.cn/dpool/ttt/?wm=9220";
			Intent browser_intent = new Intent(Intent.ACTION_VIEW);
			browser_intent.setData(Uri.parse(browser_url));
			this.startActivity(browser_intent);
			break;

		case R.id.ok_btn:
			String username = mUsernameText.getText().toString();
			String password = mPasswordText.getText().toString();
			
			// Empty fields skip the network entirely and show the same error dialog that a failed
			// sign-in shows.
			if (username.length() != 0 && password.length() != 0) {
				Boolean shouldFollow = mFollowMoreGoodNewChk.isChecked();
				
				// Arguments go in as username, password, shouldFollow; doInBackground casts them
				// back by position, so this order must match.
				new VeriftyUserInfoTask().execute(username, password, shouldFollow);
				
			} else {
				this.showDialog(DIALOG_BIND_ERROR);
			}

			break;

		case R.id.cancel_btn:
			this.setResult(RESULT_CANCELED);
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_BIND_ERROR:
			dialog = new AlertDialog.Builder(this).setTitle(
				R.string.weibo_user_pass_verify_error_title).setMessage(
				R.string.weibo_user_pass_verify_error_msg).setNegativeButton(
				R.string.alert_dialog_close, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							dismissDialog(DIALOG_BIND_ERROR);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).create();
			break;
		case DIALOG_BIND_SUCCESS:
			dialog = new AlertDialog.Builder(this)
		 		.setTitle(R.string.weibo_login_success_title)
		 		.setMessage(R.string.weibo_login_success_msg)
		 		.setNegativeButton(R.string.alert_dialog_close,
			 		new DialogInterface.OnClickListener() {
		        	
					public void onClick(DialogInterface dialog, int whichButton) {
					    try {
						dismissDialog(DIALOG_BIND_SUCCESS);
					    }
					    catch (Exception e) {
						e.printStackTrace();
					    }
					    // Closing the success dialog ends the activity with RESULT_OK.
					    BindWeiboActivity.this.setResult(RESULT_OK);
					    finish();
					}
		        	
				}
			).create();

			break;				
		}
		return dialog;
	}
	
	/**
	 * Sign-in runs off the UI thread; onPreExecute shows the progress dialog before doInBackground
	 * starts, and onPostExecute, back on the UI thread, dismisses it and reports the result.
	 */
	class VeriftyUserInfoTask extends AsyncTask<Object, Object, User> {

		@Override
		protected User doInBackground(Object... arg0) {

		    String username = (String)arg0[0];
		    String password = (String)arg0[1];
		    User user = null;
		    AccessToken accessToken = null;
		    Boolean shouldFollow = (Boolean)arg0[2];
		    
		    try {
			// "oob" requests an out-of-band verifier, which getPin obtains by submitting the
			// credentials against the authorization URL; a null verifier skips the token exchange,
			// so the basic-auth fallback below runs.
			mWeiboRequestToken = mWeibo.getOAuthRequestToken("oob");
			String authorizeUrl = mWeiboRequestToken.getAuthorizationURL();
			String vcode = mWeibo.getPin(authorizeUrl, mWeiboRequestToken.getToken(),
				username, password);
	        	if (mWeiboRequestToken != null && vcode != null) {
	        	    accessToken = mWeiboRequestToken.getAccessToken(vcode);
	        	    mWeibo.setOAuthAccessToken(accessToken);
	        	    
	        	    user = mWeibo.verifyCredentials();
	        	}
		    } catch (Exception e1) {
			// Clearing the token here means that if anything fails after the exchange, the account
			// is saved as basic auth with the password rather than with a token that never
			// verified.
			accessToken = null;
			e1.printStackTrace();
		    }
			
		    // Reached when OAuth threw or produced no user; the same client is switched to user id
		    // and password and verified again.
		    if (user == null) {
			try {
			//fallback to basic auth
			    mWeibo.setUserId(username);
			    mWeibo.setPassword(password);

			    user = mWeibo.verifyCredentials();
			} catch (Exception e) {
			    e.printStackTrace();
			}
		    }
		    
		    if (user != null) {
			//clean db if user has changed
			if (user.getId() != mBindedUserId) {
			    BindWeiboActivity.this.cleanWeiboDb();
			}
			SharedPreferences settings = getSharedPreferences(
				"nanopage_config", 0);

			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("weibo_user_id", user.getId());
			editor.putString("weibo_login_user_id", username);
			editor.putString("weibo_user_name", user.getName());
			editor.putBoolean("weibo_hide_me", false);

			// Token and password storage exclude each other: an OAuth bind removes any saved
			// password, and a basic-auth bind removes any saved token pair.
			if (accessToken != null) {
			    editor.putString("weibo_access_token", accessToken.getToken());
			    editor.putString("weibo_access_token_secret", accessToken.getTokenSecret());
			    editor.remove("weibo_login_user_password");
			} else {
			    // only basic auth signs in again with the password
			    editor.putString("weibo_login_user_password", password);
			    editor.remove("weibo_access_token");
			    editor.remove("weibo_access_token_secret");
			}

			// commit writes synchronously before the broadcast, so receivers that read the
			// preferences see the new account.
			editor.commit();
			
			Intent i = new Intent("com.i9i8.nanopage.weibo_account.changed");
			BindWeiboActivity.this.sendBroadcast(i);
			
		    	try {
		    	    // A failed follow is only logged; it does not undo the bind, and the user is
		    	    // still returned.
		    	    if (shouldFollow) {
		    	//follow a account
				mWeibo.createFriendship(sDorteRixAccountId);
		    	    }
			}
			catch (Exception e) {
			    e.printStackTrace();
			}

		    }

			return user;
		}

		@Override
		protected void onPostExecute(User ret) {
		    
		    try {
			mProgressDialog.dismiss();
		    }
		    catch (Exception e) {}
			// A null result covers both a failed OAuth attempt and a failed basic-auth attempt.
			if (ret == null) {
				BindWeiboActivity.this.showDialog(DIALOG_BIND_ERROR);
			} else {
				BindWeiboActivity.this.setResult(RESULT_OK);
				BindWeiboActivity.this.finish();
				
				if (mShouldGotoSinaWeibo) {
				    Intent i = new Intent();
				    i.setClass(BindWeiboActivity.this, SinaWeiboTabActivity.class);
				    BindWeiboActivity.this.startActivity(i);				
				}
				Log.d(LOG_TAG, "has bind to the user account "+ret.getName());
			}
			
		}
		
		@Override
		protected void onPreExecute () {
			mProgressDialog = ProgressDialog.show(BindWeiboActivity.this, "",
				BindWeiboActivity.this.getString(R.string.weibo_login_loading), true);
		}		
	}

	/**
	 * Deletes all rows from the cached Weibo status and user tables; it is called from the task's
	 * background thread, and any failure is only logged.
	 */
	private void cleanWeiboDb() {
		try {
			ContentResolver resolver = this.getContentResolver();
			resolver.delete(Nanopage.WeiboStatus.CONTENT_URI, null, null);
			
			resolver.delete(Nanopage.WeiboUser.CONTENT_URI, null, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
