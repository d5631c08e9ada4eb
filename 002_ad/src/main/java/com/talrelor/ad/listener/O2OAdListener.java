package com.talrelor.ad.listener;

/**
 * Hears what an ad created by AdView does; called on the main thread.
 */
public interface O2OAdListener {
	public void onAdSuccess();
	public void onAdFailed();
	public void onClose();
	public void onClick();
}
