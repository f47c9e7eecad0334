package com.i9i8.nanopage;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own shadow of ZoomButtonsController leaves its zoom controls null, so the image
 * viewer's set-up fails; this empty shadow (robolectric.properties) lets the real class run.
 */
@Implements(ZoomButtonsController.class)
public class RealZoomButtons {
}
