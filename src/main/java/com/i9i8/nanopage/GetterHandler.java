package com.i9i8.nanopage;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the image viewer's delayed tasks on the main thread.
 */
class GetterHandler extends Handler {
	GetterHandler() {
		super(Looper.getMainLooper());
	}
}
