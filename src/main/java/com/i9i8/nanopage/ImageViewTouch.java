/*
 * Handles D-pad keys for the image viewer hosted by ViewImageActivity: left and right step to the
 * next or previous image when not zoomed in, and otherwise pan, while up and down always pan
 * vertically. It reads and updates the activity's index, snippet and headline lists and toasts
 * directly, and calls showImage while holding the activity's monitor. When a step is refused at
 * either end, the next or previous toast is shown instead of a new image.
 */
package com.i9i8.nanopage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

class ImageViewTouch extends ImageViewTouchBase {
    // Amount to pan for each up/down key press.
    private static final float PAN_RATE = 20;

    /**
     * Earliest event time, in milliseconds, at which another left/right key may change the image;
     * each change pushes it 500 ms ahead, so a press at 1200 after a change at 1000 pans instead
     * of stepping.
     */
    private long mNextChangePositionTime;

    private final ViewImageActivity mViewImage;

    public ImageViewTouch(Context context) {
        super(context);
        // The cast requires the view to be inflated by a ViewImageActivity; any other context
        // throws ClassCastException.
        mViewImage = (ViewImageActivity) context;
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewImage = (ViewImageActivity) context;
    }
    
    protected void postTranslateCenter(float dx, float dy) {
        super.postTranslate(dx, dy);
        center(true, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mViewImage.mPaused) return false;

        // We want the keys to work only if the current zoom level is 1.
        int i = mViewImage.mCurrentIndex;
        boolean moveToNext = false;
        boolean moveToPrev = false;

        try {        
            switch (keyCode) {            
            
            case KeyEvent.KEYCODE_DPAD_LEFT:
            	
               if (getScale() <= 1F && event.getEventTime() >= mNextChangePositionTime) {
            	   i++;
            	   moveToNext = true;
            	   mNextChangePositionTime = event.getEventTime() + 500;            	   
               } else {
            	   panBy(-20, 0);
            	   center(true, false);
            	   return true;
               }
            
               // Reaching break here leaves moveToNext set, so the code after the switch shows the
               // next-image toast rather than an image.
               if (mViewImage.mCurrentIndexInSite < 0) break;
               if (i >= mViewImage.mImageSnippets.size() && mViewImage.mCurrentIndexInSite >= mViewImage.mImageHeadlines.size() - 1) //at the end
            	   break;   	  
                   
               synchronized (mViewImage) {
            	   mViewImage.showImage(i);
            	   return true;
               }
               
            case KeyEvent.KEYCODE_DPAD_RIGHT:

                if (getScale() <= 1F && event.getEventTime() >= mNextChangePositionTime) {
             	   i--;
             	   moveToPrev = true;
             	   mNextChangePositionTime = event.getEventTime() + 500;            	   
                } else {
             	   panBy(20, 0);
             	   center(true, false);
             	   return true;
                }
             
                if (mViewImage.mCurrentIndexInSite < 0) break;
                // With i at -1 and the site index at 0 there is no earlier image, so the break
                // leads to the previous-image toast.
                if (i < 0 && mViewImage.mCurrentIndexInSite == 0) //at the start
             	   break;        
               
                
                synchronized (mViewImage) {
                	mViewImage.showImage(i);
                	return true;
                }
                
            case KeyEvent.KEYCODE_DPAD_UP:
            	panBy(0, PAN_RATE);
            	center(false, true);
            	return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
            	panBy(0, -PAN_RATE);
            	center(false, true);
            	return true; 
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.logException(e);
            return super.onKeyDown(keyCode, event);
        }

        //show a toast on the first or last image
        if (moveToNext) {
        	
     	   // Both toasts are cancelled first so only one of them is on screen at a time.
     	   mViewImage.mPrevToast.cancel();
     	   mViewImage.mNextToast.cancel();
            	   
     	   mViewImage.mNextToast.show();
     	   return true;
        }
        
        if (moveToPrev) {
        	
     	   mViewImage.mPrevToast.cancel();
     	   mViewImage.mNextToast.cancel();
            	   
     	   mViewImage.mPrevToast.show();
     	   return true;
        }               
        
        return super.onKeyDown(keyCode, event);
    }
}
