package com.bririrex.app.ui.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * 
 * Base version of {@link SystemUiHider}.
 * 
 */
public class SystemUiHiderBase extends SystemUiHider {
	/**
	 * Whether or not the system UI is currently visible. This is a cached value
	 * from calls to {@link #hide()} and {@link #show()}.
	 */
	private boolean mVisible = true;

	/**
	 * Constructor not intended to be called by clients.
	 */
	protected SystemUiHiderBase(Activity activity, View anchorView,
			int flags) {
		super(activity, anchorView, flags);
	}

	@Override
	public void setup() {
		// Flag bit 1 set skips full-screen layout; bit 2 controls the FULLSCREEN flag in hide and
		// show.
		if ((mFlags & 1) == 0) {
			// Let the window lay out over the whole screen.
		    mActivity.getWindow().setFlags(
		            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
		            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isVisible() {
		return mVisible;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void hide() {
		// This implementation sets the full-screen flag if it was requested by
		// the client.
		if ((mFlags & 2) != 0) {
		    mActivity.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The listener is called before mVisible changes, so isVisible still gives the old state
		// inside the callback. It must not be null.
		mOnVisibilityChangeListener.onVisibilityChange(false);

		mVisible = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void show() {
		// This implementation clears the full-screen flag if it was requested by
		// the client.
		if ((mFlags & 2) != 0) {
		    // A value of 0 with FULLSCREEN as the mask clears only that flag.
		    mActivity.getWindow().setFlags(0,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		mOnVisibilityChangeListener.onVisibilityChange(true);

		mVisible = true;
	}

}
