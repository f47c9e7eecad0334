/*
 * Base activity that applies the stored user settings to each screen: it sets screen orientation
 * on create and start, and on start it sets fullscreen and takes a dim wake lock. On stop it
 * releases that lock. On first creation it starts a background thread that reads the night-mode
 * CSS file into PreferencesStore, and a static field keeps a second load from starting while one
 * runs. Helpers let subclasses toggle fullscreen, show progress views, set the title and wire a
 * back button.
 */
package com.i9i8.nanopage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dorterix.nanopage.common.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CustomActivity extends Activity {
	/**
	 * Static, so it is shared by every activity instance; a non-null value means a load is already
	 * running.
	 */
	static LoadSkinsThread loadSkinsThread = null;
	
	/**
	 * Subclasses set this false to keep onStart from changing the window's fullscreen flags.
	 */
	protected boolean allowFullScreenFlag = true;

    /**
     * True between onStart and onStop.
     */
    protected boolean mIsActive = false;

    private PowerManager.WakeLock mWakeLock;

    private static final String LOG_TAG = "CustomActivity_debug";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferencesStore.loadPreferences(this);
        Log.d(LOG_TAG, String.valueOf(PreferencesStore.screenOrientationLock));
        if (PreferencesStore.screenOrientationLock) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }


		// Load skin data from file
		if(PreferencesStore.isThemeCSSLoaded == false && loadSkinsThread == null) {
			loadSkinsThread = new LoadSkinsThread();
			loadSkinsThread.start();
		}
        //获取电源管理器实例
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created without being acquired; onStart and onStop take and release it depending on the
        // wake lock preference.
        mWakeLock = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE),
                "nanopage");
	}

	class LoadSkinsThread extends Thread {
		@Override
		public void run() {
			FileInputStream fis = null;
			try {
				fis = openFileInput(Constants.THEME_BLACK_CSS_FILE);
				// The buffer is sized from available() and filled by one read, then decoded with
				// the platform default charset.
				int length = fis.available();
				byte[] buffer = new byte[length];
				fis.read(buffer);
				PreferencesStore.themeNightCSS = new String(buffer);
				PreferencesStore.isThemeCSSLoaded = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch(Exception ex){
		    	ex.printStackTrace();
		    	Utils.logException(ex);
		    } finally {
		    	if (fis != null) {
		    		try {
		    			fis.close();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		}
		    	}
		    	// Cleared in finally whether or not the read succeeded.
		    	loadSkinsThread = null;
		    }
		}
	}

	public void showProcessIndicator(boolean flag){
		View mProcessIndictor = findViewById(R.id.titleProcessIndictor);
		if (mProcessIndictor != null){
			if (flag){
				mProcessIndictor.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the indicator's layout space, so the title bar does not shift.
				mProcessIndictor.setVisibility(View.INVISIBLE);
			}
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		if (allowFullScreenFlag) {
			enableFullScreen(PreferencesStore.fullScreenFlag);
		}
        if(PreferencesStore.wakeLock){
            mWakeLock.acquire();
        }

        // Applied again on every start, so a changed setting takes effect when the activity
        // returns to the foreground.
        if (PreferencesStore.screenOrientationLock) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        mIsActive = true;
	}

	@Override
	protected void onStop() {
        // Guarded by the same preference that onStart checks, so acquire and release match only
        // while that setting stays unchanged between the two calls.
        if(PreferencesStore.wakeLock){
        	mWakeLock.release();
        }
        mIsActive = false;
		super.onStop();
	}

	protected void saveFullScreenFlag() {
		SharedPreferences settings = getSharedPreferences(
				Constants.CONFIG_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(Constants.CONFIG_FULLSCREEN_KEY,
				PreferencesStore.fullScreenFlag);
		// commit writes synchronously and blocks the calling thread.
		editor.commit();
	}

	@Override
	public void setTitle(CharSequence title) {
		// Does not call super; if the layout has no myTitle view, nothing happens.
		TextView myTitle = (TextView) findViewById(R.id.myTitle);
		if (myTitle != null) {
			myTitle.setText(title);
		}
	}

	protected void installBackButtonCallback() {

		// The layout must contain R.id.back_button, because the result is used without a null
		// check.
		ImageButton backBtn = ((ImageButton) findViewById(R.id.back_button));
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}

		});
	}

	protected void back() {
		finish();
	}

	protected void enableFullScreen(boolean flag) {
		if (flag) {
			// Each branch clears the opposite flag before adding its own, so this method never
			// leaves both flags set.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}

	public void showLoadingProgress(boolean show) {
		View progressLayer = findViewById(R.id.progress_layer);
		if (progressLayer != null) {
			progressLayer.setVisibility(show ? View.VISIBLE : View.GONE);
			if (show) {
                // A clickable layer takes the touches, so views beneath it get no input while it
                // is shown.
                progressLayer.setClickable(true);
            }
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A short toast appears on every configuration change delivered to this activity, before
        // the superclass handles it.
        Toast.makeText(getApplicationContext(), getString(R.string.screen_rotation_notice), Toast.LENGTH_SHORT).show();
        super.onConfigurationChanged(newConfig);
    }
}
