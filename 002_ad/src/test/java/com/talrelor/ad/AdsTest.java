/*
 * Builds each ad class directly, without AdView, and checks what it puts on screen, which track
 * logs it sends and what its clicks and timers do. The server's received messages are the record:
 * logs() turns track logs into "value advertId" strings, where the tests expect 2 when the image
 * is in, 1 once it has been shown for the log time and 0 on a click, and adRequests() counts ad
 * requests so a refresh shows as a second one. idleFor moves the main looper's clock forward so
 * the timed steps (the log time, the carousel's image changes, the show duration and the
 * full-screen time) run at once.
 */
package com.talrelor.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrelor.ad.BalinApi.APIAdvertShow;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AdTesting {
	/**
	 * Advances the looper's clock and runs what falls due; unlike waitFor it does not sleep, so
	 * work on other threads may still be pending.
	 */
	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Null while the view has no drawable; otherwise the drawable is taken to be a BitmapDrawable.
	 */
	private static Bitmap bitmap(ImageView image) {
		return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	private int adRequests() {
		int n = 0;
		for (Object m : server.received)
			if (m instanceof APIAdvertShow)
				n++;
		return n;
	}

	@Test
	public void staticBannerShowsLogsRefreshesAndOpensItsRedirectUrl() throws Exception {
		new AdStaticBanner(activity, layout);
		// Two children means the banner is built; its image is the first.
		waitFor("the banner's image", () -> layout.getChildCount() == 2);
		ImageView image = (ImageView) layout.getChildAt(0);
		assertNotNull(bitmap(image));
		// The banner sets the layout's own height to 100.
		assertEquals(100, layout.getLayoutParams().height);
		waitFor("the image-in log", () -> logs(server).contains("2 static-1"));
		// Two seconds of clock pass the log time, after which the shown log is sent.
		idleFor(2);
		waitFor("the shown log after the log time", () -> logs(server).contains("1 static-1"));

		image.performClick();
		// The click opens OfferWebView in web mode with the ad's redirect url.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(OfferWebView.class.getName(), started.getComponent().getClassName());
		assertEquals("https://example.com/static", started.getStringExtra("url"));
		assertTrue(started.getBooleanExtra("iswebview", false));
		waitFor("the click log", () -> logs(server).contains("0 static-1"));

		// Thirty seconds pass the show duration, after which the banner requests a new ad.
		idleFor(30);
		waitFor("a new request after the duration show", () -> adRequests() == 2);
	}

	@Test
	public void appBannerShowsItsIconAndWord() throws Exception {
		new AdAppBanner(activity, layout);
		// The app banner fills the layout with three children, the icon first and the text second.
		waitFor("the icon and the text", () -> layout.getChildCount() == 3);
		assertNotNull(bitmap((ImageView) layout.getChildAt(0)));
		assertEquals("A sample app: its icon and two lines of text",
				((TextView) layout.getChildAt(1)).getText().toString());
		// The click is taken by the layout itself rather than by the icon.
		layout.performClick();
		assertEquals("https://example.com/app",
				shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void dynamicBannerCyclesItsImagesAndItsCloseButtonHidesIt() throws Exception {
		new AdDynamicBanner(activity, layout);
		waitFor("the carousel", () -> layout.getChildCount() == 2);
		// Two image-in logs for the same advert: one for each image the carousel holds.
		waitFor("an image-in log for each image",
				() -> String.join(",", logs(server)).equals("2 dynamic-1,2 dynamic-1"));
		ViewGroup frame = (ViewGroup) layout.getChildAt(0);
		ImageView image = (ImageView) frame.getChildAt(0);
		Bitmap first = bitmap(image);
		// After four seconds the bitmap has changed, and after two more it equals the first again,
		// so the carousel goes back to its first image.
		idleFor(4);
		assertNotSame(first, bitmap(image));
		idleFor(2);
		assertEquals(first, bitmap(image));

		idleFor(30);
		waitFor("a new request after the duration show", () -> adRequests() == 2);
		// The refresh builds a new frame, yet the assertSame below shows it reuses the same
		// ImageView.
		waitFor("the carousel again", () -> layout.getChildAt(0) != frame);
		ViewGroup again = (ViewGroup) layout.getChildAt(0);
		assertSame(image, again.getChildAt(0));
		// The close button hides the layout and removes all its children.
		again.getChildAt(1).performClick();
		assertEquals(View.GONE, layout.getVisibility());
		assertEquals(0, layout.getChildCount());
	}

	@Test
	public void popupShowsItsImageInADialogThatItsCloseButtonDismisses() throws Exception {
		new AdPopup(activity);
		// The dialog is showing at once, before its image has arrived.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content))
				.getChildAt(0);
		ImageView image = (ImageView) content.getChildAt(0);
		waitFor("the popup's image", () -> bitmap(image) != null);
		// The content's third child is hidden once the image is in.
		assertEquals(View.GONE, content.getChildAt(2).getVisibility());
		image.performClick();
		assertEquals("https://example.com/popup",
				shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

		// The second child is the close button, which dismisses the dialog.
		content.getChildAt(1).performClick();
		assertFalse(dialog.isShowing());

		AdPopup failing = new AdPopup(activity); // popup-2, whose image the server lacks
		Events events = new Events();
		failing.setAdListener(events);
		// The listener is set only after the constructor returns and still hears the failure,
		// which comes once the image request has failed.
		waitFor("failed", () -> events.heard.equals(Arrays.asList("failed")));
		ViewGroup failed = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
				.findViewById(android.R.id.content)).getChildAt(0);
		// The third child is hidden after a failure just as after success.
		assertEquals(View.GONE, failed.getChildAt(2).getVisibility());
	}

	/** Starts the OfferWebView that a full-screen ad asked for, and waits for its image. */
	private OfferWebView showFullScreen(String advert) throws Exception {
		// A full-screen ad adds no views of its own; it starts an activity, so the test reads the
		// intent.
		new AdFullScreen(activity);
		waitFor("the full-screen activity", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The image url is the server's /upload/ path with the advert id's hyphens removed plus
		// .png: full-1 gives /upload/full1.png.
		assertEquals(server.getUrl() + "/upload/" + advert.replace("-", "") + ".png",
				intent.getStringExtra("imgurl"));
		assertEquals(advert, intent.getStringExtra("adid"));
		// The display time of 5000 ms is what the test without a redirect url counts down.
		assertEquals(5000L, intent.getLongExtra("time", 0));
		OfferWebView offer = Robolectric.buildActivity(OfferWebView.class, intent).setup().get();
		waitFor("the full-screen image", () -> bitmap(fullScreenImage(offer)) != null);
		return offer;
	}

	private static ImageView fullScreenImage(OfferWebView offer) {
		return (ImageView) fullScreenFrame(offer).getChildAt(0);
	}

	@Test
	public void fullScreenShowsItsImageOpensItsPageAndClosesByItsButton() throws Exception {
		OfferWebView offer = showFullScreen("full-1");
		waitFor("the image-in and shown logs",
				() -> logs(server).contains("2 full-1") && logs(server).contains("1 full-1"));
		// Back does not finish the image mode; the close button does.
		offer.onBackPressed();
		assertFalse(offer.isFinishing());

		fullScreenImage(offer).performClick();
		Intent page = shadowOf(offer).getNextStartedActivity();
		assertEquals("https://example.com/full", page.getStringExtra("url"));
		assertTrue(page.getBooleanExtra("iswebview", false));
		waitFor("the click log", () -> logs(server).contains("0 full-1"));

		// The image's parent is the frame whose second child is the close button.
		ViewGroup frame = (ViewGroup) fullScreenImage(offer).getParent();
		frame.getChildAt(1).performClick();
		assertTrue(offer.isFinishing());
	}

	@Test
	public void fullScreenWithoutRedirectUrlShowsAndClosesAtTheEndOfItsTime() throws Exception {
		// The first ad, full-1, is shown and finished; the next request gets full-2, the advert
		// with no redirect url.
		showFullScreen("full-1").finish();
		OfferWebView offer = showFullScreen("full-2");
		// With no redirect url the image gets no click listener.
		assertFalse(fullScreenImage(offer).hasOnClickListeners());
		// With the 5000 ms time, four seconds leave the activity open and the fifth closes it.
		idleFor(4);
		assertFalse(offer.isFinishing());
		idleFor(1);
		assertTrue(offer.isFinishing());
	}

	@Test
	public void webModeLoadsTheRedirectPageAndGoesBack() {
		// iswebview true picks the web mode, which loads url in a WebView instead of showing an
		// image.
		Intent intent = new Intent(activity, OfferWebView.class)
				.putExtra("url", "https://example.com/page").putExtra("iswebview", true);
		OfferWebView offer = Robolectric.buildActivity(OfferWebView.class, intent).setup().get();
		ViewGroup content = (ViewGroup) offer.findViewById(android.R.id.content);
		WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals("https://example.com/page", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// In web mode, with no page to go back to, back finishes the activity.
		offer.onBackPressed();
		assertTrue(offer.isFinishing());
	}
}
