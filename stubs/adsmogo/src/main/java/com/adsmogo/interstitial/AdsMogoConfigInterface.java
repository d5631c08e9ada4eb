// Stand-in for the AdsMogo mediation SDK (not the real SDK): what the host's screen offers an adapter.
package com.adsmogo.interstitial;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;

import java.lang.ref.WeakReference;

public interface AdsMogoConfigInterface {
	WeakReference<Activity> getActivityReference();

	AdsMogoConfigCenter getAdsMogoConfigCenter();

	/** Puts an adapter's ad view on the host's screen. */
	void addMogoView(ViewGroup view, RelativeLayout.LayoutParams params);
}
