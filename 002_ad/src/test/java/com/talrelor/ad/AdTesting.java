package com.talrelor.ad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.protobuf.Message;
import com.talrelor.ad.listener.O2OAdListener;
import com.talrelor.adserver.AdServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Starts the stand-in ad server and points the SDK's setting at it; waits for the SDK's threads.
 * As a base class: an activity with a banner layout, and the server, for each test.
 */
public class AdTesting {
	protected Activity activity;
	protected LinearLayout layout;
	protected AdServer server;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = bannerLayout(activity);
		server = startServer(activity);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	public static AdServer startServer(Context context) throws Exception {
		Field instance = AdApplication.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null); // a new app for each test
		AdServer server = new AdServer(0);
		context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
				.putString("adServer", server.getUrl()).commit();
		return server;
	}

	/** A layout for a banner, in a RelativeLayout as the adapters' host gives it, on the screen. */
	public static LinearLayout bannerLayout(Activity activity) {
		RelativeLayout screen = new RelativeLayout(activity);
		LinearLayout layout = new LinearLayout(activity);
		screen.addView(layout);
		activity.setContentView(screen);
		return layout;
	}

	/**
	 * Runs the main looper's due tasks until the condition holds, for up to ten seconds, then gives
	 * the SDK's threads a moment to post what they do next (the timers after an image is shown).
	 */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("waited for " + what, condition.getAsBoolean());
		Thread.sleep(100);
	}

	/** A full-screen OfferWebView's frame: its image, close button and spinner. */
	public static ViewGroup fullScreenFrame(OfferWebView offer) {
		ViewGroup content = (ViewGroup) offer.findViewById(android.R.id.content);
		return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/** The track logs that the server received, as "value advertId". */
	public static List<String> logs(AdServer server) {
		List<String> logs = new ArrayList<String>();
		for (Message m : server.received)
			if (m instanceof BalinApi.APIAdvertTrackLog)
				logs.add(((BalinApi.APIAdvertTrackLog) m).getValue() + " "
						+ ((BalinApi.APIAdvertTrackLog) m).getAdvertId());
		return logs;
	}

	/** An ad listener that writes down what it hears: success, failed, close, click. */
	public static class Events implements O2OAdListener {
		public final List<String> heard = new CopyOnWriteArrayList<String>();

		public void onAdSuccess() { heard.add("success"); }
		public void onAdFailed() { heard.add("failed"); }
		public void onClose() { heard.add("close"); }
		public void onClick() { heard.add("click"); }
	}
}
