/*
 * Drives each AdView factory through request() against the server that setUp starts, with one
 * Events listener recording the callbacks in order. Each test waits on the main looper with
 * waitFor until the expected callbacks appear, then clicks a view the ad built and checks the next
 * callbacks and, where it matters, the first message the server received. The last test stops the
 * server before requesting, so that only a failure can be heard.
 */
package com.talrelor.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talrelor.ad.AdTesting.Events;
import com.talrelor.ad.BalinApi.APIAdvertShow;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest extends AdTesting {
	/**
	 * JUnit makes a new instance for each test, so heard starts empty every time.
	 */
	private final Events events = new Events();

	/**
	 * The listener must be set before request(), which hands it to the ad it builds at that
	 * moment; a listener set later would not reach that ad.
	 */
	private void request(AdView adView) {
		adView.setAdListener(events);
		adView.request();
	}

	@Test
	public void bannerTellsItsSuccessAndClickAndSendsTheAppKey() throws Exception {
		request(AdView.createBanner(activity, layout, 4, "key-9"));
		waitFor("success", () -> events.heard.contains("success"));
		// The layout's first child is the banner's image, whose click is reported as onClick.
		layout.getChildAt(0).performClick();
		// equals rather than contains, so an extra or repeated callback fails the test.
		waitFor("click", () -> events.heard.equals(Arrays.asList("success", "click")));
		// The first message received is the ad request, which carries the key given to
		// createBanner.
		APIAdvertShow show = (APIAdvertShow) server.received.get(0);
		assertEquals("key-9", show.getApiKey());
		assertEquals(BalinApi.AdShowType.STATIC_BANNER, show.getShowType());
	}

	@Test
	public void carouselBannerTellsItsClose() throws Exception {
		AdView adView = AdView.createBanner(activity, layout, 1, "key-9");
		adView.isCraousel(true);
		request(adView);
		waitFor("success", () -> events.heard.contains("success"));
		((ViewGroup) layout.getChildAt(0)).getChildAt(1).performClick();
		// The carousel frame's second child acts as its close button, so close follows success
		// with no click between.
		waitFor("close", () -> events.heard.equals(Arrays.asList("success", "close")));
		assertEquals(BalinApi.AdShowType.DYNAMIC_BANNER,
				((APIAdvertShow) server.received.get(0)).getShowType());
	}

	@Test
	public void popupTellsItsClose() throws Exception {
		request(AdView.createPopup(activity, "key-9"));
		waitFor("success", () -> events.heard.contains("success"));
		// The popup lives in a dialog, whose content holds the image first and the close button
		// second.
		ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
		waitFor("close", () -> events.heard.equals(Arrays.asList("success", "close")));
	}

	@Test
	public void fullScreenHandsItsListenerToOfferWebView() throws Exception {
		request(AdView.createOpenScreen(activity, "key-9"));
		waitFor("success", () -> events.heard.contains("success"));
		// Success comes before anything is on screen: the full-screen ad asks for OfferWebView by
		// intent, which the test then starts itself.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		OfferWebView offer = Robolectric.buildActivity(OfferWebView.class, intent).setup().get();
		ViewGroup frame = fullScreenFrame(offer);
		// The image loads on another thread, so the clicks wait until it has a drawable.
		waitFor("the image", () -> ((ImageView) frame.getChildAt(0)).getDrawable() != null);
		frame.getChildAt(0).performClick();
		frame.getChildAt(1).performClick();
		// Finishing after the close button was pressed must not report close a second time.
		offer.finish();
		waitFor("click and close, once",
				() -> events.heard.equals(Arrays.asList("success", "click", "close")));
		assertTrue(offer.isFinishing());
	}

	@Test
	public void aServerThatDoesNotAnswerTellsFailure() throws Exception {
		// With the server gone the ad request fails, and failed is the only callback.
		server.stop();
		request(AdView.createFullScreen(activity, "key-9"));
		waitFor("failed", () -> events.heard.equals(Arrays.asList("failed")));
	}
}
