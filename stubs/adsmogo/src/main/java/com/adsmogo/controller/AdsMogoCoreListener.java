// Stand-in for the AdsMogo mediation SDK (not the real SDK): how an adapter reports to the host.
package com.adsmogo.controller;

import android.view.ViewGroup;

public interface AdsMogoCoreListener {
	void requestAdSuccess(ViewGroup adView, int adNetworkType);

	void requestAdFail(ViewGroup adView);

	/** A splash ad has ended. */
	void playEnd();

	/** A splash ad has failed. */
	void ErrorPlayEnd();
}
