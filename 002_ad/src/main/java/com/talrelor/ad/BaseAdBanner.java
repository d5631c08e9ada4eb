/*
 * Base for ad views that report events to an optional O2OAdListener: subclasses call tellListener
 * with one of the AD_ codes, and delivery is posted to the main thread.
 */
package com.talrelor.ad;

import android.os.Handler;
import android.os.Looper;

import com.talrelor.ad.listener.O2OAdListener;

public class BaseAdBanner {
	protected static final int AD_SUCCESS = 0;
	protected static final int AD_FAILED = 1;
	protected static final int AD_CLICK = 2;
	protected static final int AD_CLOSE = 3;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Read when the posted runnable runs, not when tellListener is called, so a listener set or
	 * cleared in between is the one used.
	 */
	private volatile O2OAdListener mAdListener;

	public void setAdListener(O2OAdListener listener) {
		mAdListener = listener;
	}

	/** Tells the listener, if any, on the main thread, what the ad did (AD_SUCCESS ... AD_CLOSE). */
	protected void tellListener(final int event) {
		mainHandler.post(new Runnable() {
			public void run() {
				O2OAdListener listener = mAdListener;
				if (listener == null)
					return;
				// Any code other than the first three is delivered as onClose.
				if (event == AD_SUCCESS)
					listener.onAdSuccess();
				else if (event == AD_FAILED)
					listener.onAdFailed();
				else if (event == AD_CLICK)
					listener.onClick();
				else
					listener.onClose();
			}
		});
	}
}
