package com.talrelor.ad;

import android.app.Activity;
import android.widget.LinearLayout;

import com.talrelor.ad.listener.O2OAdListener;

/**
 * The ad SDK's facade: creates a banner, a popup, a full-screen or an open-screen ad for an app key.
 */
public class AdView {
	private final Activity mActivity;
	private final String mAppKey;
	private final LinearLayout mLinearLayout;
	private final boolean isPopup;
	private boolean isCraousel = false;
	private O2OAdListener mAdListener;

	private AdView(Activity activity, String appKey, LinearLayout linearLayout, boolean popup) {
		mActivity = activity;
		mAppKey = appKey;
		mLinearLayout = linearLayout;
		isPopup = popup;
	}

	/** The banners set their own height, so adSize is not used. */
	public static AdView createBanner(Activity activity, LinearLayout linearLayout, int adSize,
			String appKey) {
		return new AdView(activity, appKey, linearLayout, false);
	}

	public static AdView createPopup(Activity activity, String appKey) {
		return new AdView(activity, appKey, null, true);
	}

	public static AdView createFullScreen(Activity activity, String appKey) {
		return new AdView(activity, appKey, null, false);
	}

	public static AdView createOpenScreen(Activity activity, String appKey) {
		return createFullScreen(activity, appKey);
	}

	/** A banner shows as a carousel (AdDynamicBanner) when true, else as a static banner. */
	public void isCraousel(boolean craousel) {
		isCraousel = craousel;
	}

	public void setAdListener(O2OAdListener listener) {
		mAdListener = listener;
	}

	public void request() {
		AdApplication.getInstance(mAppKey, null, mActivity);
		BaseAdBanner ad;
		if (mLinearLayout != null) {
			ad = isCraousel ? new AdDynamicBanner(mActivity, mLinearLayout)
					: new AdStaticBanner(mActivity, mLinearLayout);
		} else if (isPopup) {
			ad = new AdPopup(mActivity);
		} else {
			ad = new AdFullScreen(mActivity);
		}
		ad.setAdListener(mAdListener);
	}
}
