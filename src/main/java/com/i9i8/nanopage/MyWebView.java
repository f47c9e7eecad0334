/*
 * Extends WebView so it is long-clickable whatever constructor builds it, and so an optional
 * GestureDetector sees each touch event first.
 */
package com.i9i8.nanopage;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public class MyWebView extends WebView {
	protected static final String LOG_TAG = "MyWebView";
	private GestureDetector gestureDetector = null;
	
	public MyWebView(Context context) {
		super(context);
		setLongClickable(true);
	}
  
	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLongClickable(true);
	}
	
	public MyWebView(Context context, AttributeSet attrs, int defStyle) {        
		super(context, attrs, defStyle);
		setLongClickable(true);
	}    

	public void setGestureDetector(GestureDetector aDetector) {
		gestureDetector = aDetector;
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		boolean r;
		
		// If the detector consumes the event, the WebView never sees it; events it returns false
		// for, and all events while no detector is set, get normal WebView handling.
		if (gestureDetector != null && gestureDetector.onTouchEvent(evt)) {
			r = true;
			Log.d(LOG_TAG, "gestureDetector onTouchEvent:" + evt);
		}
		else {
			Log.d(LOG_TAG, "WebView onTouchEvent:" + evt);
			r = super.onTouchEvent(evt);
		}
		
		return r;
	}
}
