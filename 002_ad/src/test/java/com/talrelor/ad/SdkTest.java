/*
 * Checks the SDK's shared parts: that AdApplication keeps the first app key it gets and sends it,
 * with the device details, in the ad request and the track logs; that a long key arrives whole and
 * the request and log threads end; and SDKUtils's width and its test of whether a view is covered.
 * setUp clears AdApplication's instance, so the first getInstance in each test decides the key.
 */
package com.talrelor.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.talrelor.ad.BalinApi.APIAdvertDeviceInfo;
import com.talrelor.ad.BalinApi.APIAdvertShow;
import com.talrelor.ad.BalinApi.APIAdvertTrackLog;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkTest extends AdTesting {
	@Test
	public void theAppKeyAndDeviceDetailsGoWithEveryRequestAndLog() throws Exception {
		// The second getInstance is ignored: the request and the log still carry key-7.
		AdApplication.getInstance("key-7", "secret", activity);
		AdApplication.getInstance("another key", "secret", activity);
		new AdPopup(activity);
		// contains compares protobuf messages by value, so the log must carry exactly these
		// fields.
		APIAdvertTrackLog imageIn = APIAdvertTrackLog.newBuilder().setValue(2)
				.setApiKey("key-7").setAdvertId("popup-1").build();
		waitFor("the popup's image-in log", () -> server.received.contains(imageIn));

		APIAdvertShow show = (APIAdvertShow) server.received.get(0);
		assertEquals("key-7", show.getApiKey());
		assertEquals(BalinApi.AdShowType.POPUP, show.getShowType());
		// The device details are fixed values, apart from the brand and OS version taken from
		// Build.
		assertEquals(APIAdvertDeviceInfo.newBuilder().setImei("00000000")
				.setMacAddress("00-00-00-00-00").setIpAddress("0.0.0.0").setPlatform("android")
				.setSdkVersion("1.0").setDeviceBrand(Build.MODEL)
				.setOsVersion(String.valueOf(Build.VERSION.SDK_INT)).build(), show.getDeviceInfo());
	}

	@Test
	public void aLongAppKeyReachesTheServerWholeAndTheRequestAndLogThreadsEnd() throws Exception {
		String key = String.join("", Collections.nCopies(20, "long-key-0")); // its length takes two bytes
		AdApplication.getInstance(key, "secret", activity);
		new AdPopup(activity);
		waitFor("the popup's shown log", () -> logs(server).contains("1 popup-1"));
		assertEquals(key, ((APIAdvertShow) server.received.get(0)).getApiKey());
		// Looks for any live thread still running code of HttpUtils's RequestAd or SendAdLog
		// classes, so a thread left blocked after its work fails the test.
		waitFor("the threads to end", () -> Thread.getAllStackTraces().values().stream()
				.flatMap(Arrays::stream).noneMatch(frame -> frame.getClassName()
						.matches("com\\.talrelor\\.ad\\.HttpUtils\\$(RequestAd|SendAdLog).*")));
	}

	@Test
	public void isViewCoveredByALaterSiblingOrAHiddenParent() {
		FrameLayout screen = new FrameLayout(activity);
		View under = new View(activity);
		View over = new View(activity);
		View beside = new View(activity);
		// under and over share the same square, over added later; beside sits 200 pixels to the
		// right and overlaps neither.
		screen.addView(under, new FrameLayout.LayoutParams(100, 100));
		screen.addView(over, new FrameLayout.LayoutParams(100, 100));
		FrameLayout.LayoutParams right = new FrameLayout.LayoutParams(100, 100);
		right.leftMargin = 200;
		screen.addView(beside, right);
		activity.setContentView(screen);
		// Idling runs the layout pass, so the views have positions before they are compared.
		shadowOf(Looper.getMainLooper()).idle();

		SDKUtils sdk = new SDKUtils(activity);
		// getWidth is the display's width in pixels.
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, sdk.getWidth());
		// Only a sibling added later that overlaps a view covers it; the earlier view and the one
		// beside it do not.
		assertTrue(sdk.isViewCovered(under));
		assertFalse(sdk.isViewCovered(over));
		assertFalse(sdk.isViewCovered(beside));
		// Hiding the parent makes even the topmost view count as covered.
		screen.setVisibility(View.INVISIBLE);
		assertTrue(sdk.isViewCovered(over));
	}
}
