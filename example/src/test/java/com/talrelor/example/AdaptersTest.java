/*
 * Runs the adapters through ExampleActivity's host against the server that AdTesting.startServer
 * starts, and checks what they report to the host and to its cores. The banner tests read the
 * listener's reports and the banner core's click count, the interstitial tests the interstitial
 * core's report list, and the splash tests the splash core's click count and the reports. Views
 * are found by position: screen() is the activity's RelativeLayout, popup() the latest dialog's
 * content, and fullScreen() starts the OfferWebView whose intent the ad left.
 */
package com.talrelor.example;

import static com.talrelor.ad.AdTesting.fullScreenFrame;
import static com.talrelor.ad.AdTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.adsmogo.adapters.sdk.TalrelorAdapter;
import com.adsmogo.model.obj.Ration;
import com.talrelor.ad.AdTesting;
import com.talrelor.ad.OfferWebView;
import com.talrelor.adserver.AdServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The adapters in 001_sdk, run by the example's host against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
	private ExampleActivity activity;
	private AdServer server;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// Must follow the activity's creation, since the server's url goes into that activity's
		// shared preferences and the old AdApplication instance is cleared.
		server = AdTesting.startServer(activity);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The RelativeLayout that ExampleActivity sets as its content.
	 */
	private ViewGroup screen() {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static ViewGroup popup() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Starts the OfferWebView that a full-screen ad asked for, and waits for its image. */
	private OfferWebView fullScreen() throws Exception {
		// Taking the intent consumes it, so each call deals with the next activity started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The default is true so that a missing extra fails too: the ad must open in image mode,
		// not web mode.
		assertFalse(intent.getBooleanExtra("iswebview", true));
		OfferWebView offer = Robolectric.buildActivity(OfferWebView.class, intent).setup().get();
		waitFor("the full-screen image", () -> ((ImageView) fullScreenFrame(offer).getChildAt(0)).getDrawable() != null);
		return offer;
	}

	@Test
	public void bannerReportsItsContainerOnceAndCountsClicks() throws Exception {
		activity.run("banner");
		waitFor("success", () -> !activity.reports.isEmpty());
		// Exactly one report, naming the LinearLayout the adapter handed to the host.
		assertEquals(Arrays.asList("success, network 104, view LinearLayout"), activity.reports);
		LinearLayout container = (LinearLayout) screen().getChildAt(0);
		container.getChildAt(0).performClick();
		// The click on the banner's image is counted by the host's banner core.
		waitFor("a counted click", () -> activity.core.getClickCount() == 1);
		// Thirty seconds of clock pass the banner's refresh, yet the host still has one report:
		// the container is reported only once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(1, activity.reports.size());
	}

	@Test
	public void bannerFailsOnABadKeyAndOnATimeOut() throws Exception {
		Ration ration = new Ration();
		// A key with no appKey field makes handle report failure at once, before any view is
		// added.
		ration.key = "{\"key\":\"no appKey\"}";
		activity.host(new TalrelorAdapter(activity, ration), 2).handle();
		assertEquals(Arrays.asList("failure"), activity.reports);
		assertEquals(0, screen().getChildCount());

		// A socket that listens but never answers: the connection is made and no reply comes, so
		// the adapter must time out; try-with-resources closes it afterwards.
		try (ServerSocket silent = new ServerSocket(0)) {
			activity.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
					.putString("adServer", "http://127.0.0.1:" + silent.getLocalPort()).commit();
			activity.run("banner");
			// Within thirty seconds of the looper's clock the adapter gives up and reports a
			// second failure.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			assertEquals(Arrays.asList("failure", "failure"), activity.reports);
		}
	}

	@Test
	public void bannerAdapterShowsAPopupAsItsInterstitial() throws Exception {
		activity.run("banner-interstitial");
		// The banner adapter's interstitial reports success with no view.
		waitFor("success", () -> activity.reports.equals(Arrays.asList("success, network 104")));
		// The popup's image is its first child; the click is counted on the interstitial core, not
		// the banner core.
		popup().getChildAt(0).performClick();
		waitFor("a counted click", () -> activity.interstitialCore.getClickCount() == 1);
	}

	@Test
	public void interstitialIsReadyThenShowsClosesAndCountsClicks() throws Exception {
		activity.run("interstitial");
		// ready is reported at once inside handle, before anything has loaded; show follows when
		// the ad is up.
		assertEquals(Arrays.asList("ready"), activity.interstitialCore.getReports());
		waitFor("show", () -> activity.interstitialCore.getReports().size() == 2);
		// Image first, then close button; the click is counted but never added to the report list.
		popup().getChildAt(0).performClick();
		popup().getChildAt(1).performClick();
		waitFor("close", () -> activity.interstitialCore.getReports()
				.equals(Arrays.asList("ready", "show", "close")));
		assertEquals(1, activity.interstitialCore.getClickCount());
	}

	@Test
	public void fullScreenInterstitialShowsInOfferWebViewOrReportsFailure() throws Exception {
		activity.run("interstitial-full");
		waitFor("show", () -> activity.interstitialCore.getReports()
				.equals(Arrays.asList("ready", "show")));
		// The frame's second child is the close button.
		fullScreenFrame(fullScreen()).getChildAt(1).performClick();
		waitFor("close", () -> activity.interstitialCore.getReports().size() == 3);

		// With the server stopped the same core gets ready again, then failed, appended after the
		// first run's reports.
		server.stop();
		activity.run("interstitial-full");
		waitFor("failed", () -> activity.interstitialCore.getReports()
				.equals(Arrays.asList("ready", "show", "close", "ready", "failed")));
	}

	@Test
	public void splashSucceedsCountsClicksAndEndsOnceWhenItCloses() throws Exception {
		activity.run("splash");
		waitFor("success", () -> activity.reports.equals(Arrays.asList("success, network 104")));
		OfferWebView offer = fullScreen();
		fullScreenFrame(offer).getChildAt(0).performClick();
		waitFor("a counted click", () -> activity.splashCore.getClickCount() == 1);
		// Five seconds, the full-screen time, close the ad by itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(offer.isFinishing());
		// Finishing again must not report playEnd a second time, as the exact check below shows.
		offer.finish();
		waitFor("playEnd", () -> activity.reports.size() == 2);
		// One more idle gives a second playEnd the chance to appear before the exact check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("success, network 104", "playEnd"), activity.reports);
	}

	@Test
	public void splashFailureEndsWithErrorPlayEnd() throws Exception {
		server.stop();
		activity.run("splash");
		// On failure the splash reports only ErrorPlayEnd and starts no activity.
		waitFor("ErrorPlayEnd", () -> activity.reports.equals(Arrays.asList("ErrorPlayEnd")));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
