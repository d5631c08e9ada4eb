/*
 * Gathers device details for ad requests and checks whether a view is fully visible on screen.
 * Most getters return fixed strings or Build values; getIMEI and getWidth depend on the context
 * given to the constructor.
 */
package com.talrelor.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

public class SDKUtils {
	private Context mContext;
	private String mImei;

	public SDKUtils(Context ctx) {
		mContext = ctx;
	}

	public String getIMEI() {
		if (mContext != null) {
			final TelephonyManager telephonyMgr = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			mImei = telephonyMgr.getDeviceId();
		} else {
			// With no context the literal string "null" is returned.
			mImei = "null";
		}

		return mImei;
	}

	public String getSDKVersion() {
		return "1.0";
	}

	public String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	public String getDeviceType() {
		return "Android";
	}

	public String getOSVersion() {
		return android.os.Build.VERSION.SDK;
	}

	/**
	 * The context must be an Activity, or the cast fails.
	 */
	public int getWidth() {
		return ((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getWidth();
	}

	/**
	 * Returns true when the view is not fully on screen, when any ancestor is not VISIBLE, or when
	 * a sibling placed after the view or after any of its ancestors overlaps its visible area.
	 */
	public boolean isViewCovered(final View view) {
		View currentView = view;

		Rect currentViewRect = new Rect();
		boolean partVisible = currentView.getGlobalVisibleRect(currentViewRect);
		// For example, a view measured 100 pixels tall with only 60 pixels on screen counts as
		// covered.
		boolean totalHeightVisible = (currentViewRect.bottom - currentViewRect.top) >= view
				.getMeasuredHeight();
		boolean totalWidthVisible = (currentViewRect.right - currentViewRect.left) >= view
				.getMeasuredWidth();
		boolean totalViewVisible = partVisible && totalHeightVisible
				&& totalWidthVisible;

		if (!totalViewVisible)
			return true;

		while (currentView.getParent() instanceof ViewGroup) {
			ViewGroup currentParent = (ViewGroup) currentView.getParent();
			if (currentParent.getVisibility() != View.VISIBLE)
				return true;

			int start = indexOfViewInParent(currentView, currentParent);
			// Only later children are checked, since a ViewGroup draws them over earlier ones by
			// default; for a view at index 1 of 3 children, only child 2 is compared.
			for (int i = start + 1; i < currentParent.getChildCount(); i++) {
				Rect viewRect = new Rect();
				view.getGlobalVisibleRect(viewRect);
				View otherView = currentParent.getChildAt(i);
				Rect otherViewRect = new Rect();
				otherView.getGlobalVisibleRect(otherViewRect);
				if (Rect.intersects(viewRect, otherViewRect))
					return true;
			}
			currentView = currentParent;
		}
		return false;
	}

	private int indexOfViewInParent(View view, ViewGroup parent) {
		int index;
		for (index = 0; index < parent.getChildCount(); index++)
			if (parent.getChildAt(index) == view)
				break;
		// When the view is not found the child count is returned, so the caller's sibling loop
		// checks nothing.
		return index;
	}

}
