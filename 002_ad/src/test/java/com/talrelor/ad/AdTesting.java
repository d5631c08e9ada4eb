package com.talrelor.ad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.protobuf.Message;
import com.talrelor.ad.listener.O2OAdListener;
import com.talrelor.adserver.AdServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Starts the stand-in ad server and points the SDK's setting at it; waits for the SDK's threads. */
public class AdTesting {
	public static AdServer startServer(Context context) throws Exception {
		Field instance = AdApplication.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null); // a new app for each test
		AdServer server = new AdServer(0);
		context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
				.putString("adServer", server.getUrl()).commit();
		return server;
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
