/*
 * Runs one example, named by the example system property with banner as the default, and prints
 * each step rather than asserting. After run, the activity in view is the OfferWebView built from
 * the host's started intent if there is one, else the host itself, and the latest dialog, when
 * there is one, gives the root that is printed and clicked. click presses every view that has a
 * click listener, parent before children and in child order, so the ad is pressed before a close
 * button that comes after it; ten seconds of looper clock then let the timers fire before the
 * host's reports and the cores' counts are printed.
 */
package com.talrelor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrelor.ad.AdTesting;
import com.talrelor.ad.OfferWebView;
import com.talrelor.adserver.AdServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the example under Robolectric, the Android host here, against the stand-in ad server, as a
 * user: it waits for the ad, prints what is on screen, clicks the ad and then its close button,
 * lets the ad's time run out, and prints what the host heard. Not part of the test run:
 * mvn -q -pl example -am verify -Dtest=ExampleLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dexample=NAME
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
	@Test
	public void run() throws Exception {
		String example = System.getProperty("example", "banner");
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// startServer writes into the activity's preferences, so it runs after the activity exists
		// and before the example starts.
		AdServer server = AdTesting.startServer(activity);
		System.out.println("== example " + example + ", ad server " + server.getUrl());
		activity.run(example);
		settle();

		Activity shown = activity;
		// Only an example that starts an activity leaves an intent here; its OfferWebView is then
		// built so its screen can be printed and clicked.
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) {
			System.out.println("== started " + describe(started));
			shown = Robolectric.buildActivity(OfferWebView.class, started).setup().get();
			settle();
		}
		// A dialog, when the example made one, is what the user sees, so its content becomes the
		// root.
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog != null ? dialog.findViewById(android.R.id.content)
				: shown.findViewById(android.R.id.content);
		System.out.println("== on screen" + (dialog != null ? ", in a dialog" : ""));
		print(root, "  ");

		System.out.println("== the user clicks the ad, then its close button");
		click(root);
		// A click that opened the ad's page leaves an intent on the shown activity.
		Intent page = shadowOf(shown).getNextStartedActivity();
		if (page != null)
			System.out.println("== started " + describe(page));
		// Ten seconds cover the five-second full-screen time seen in the tests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		settle();
		// Notes when the started OfferWebView has closed, by its button or by its time.
		System.out.println("== on screen after 10 s of the ad's time"
				+ (shown != activity && shown.isFinishing() ? ": " + shown.getLocalClassName() + " has closed" : ""));
		// The host's own screen is printed whatever was shown, to see what the banners left
		// behind.
		print(activity.findViewById(android.R.id.content), "  ");
		System.out.println("== the host heard: " + activity.reports + "; the interstitial core: "
				+ activity.interstitialCore.getReports() + "; click counts: banner "
				+ activity.core.getClickCount() + ", interstitial "
				+ activity.interstitialCore.getClickCount() + ", splash "
				+ activity.splashCore.getClickCount());
		server.stop();
	}

	/** Lets the SDK's threads and the main looper run for a second. */
	private static void settle() throws InterruptedException {
		// A hundred rounds of idling with a 10 ms sleep: about a second for other threads to post
		// their work to the looper.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static String describe(Intent intent) {
		// The short class name is followed by every extra of the intent as key=value.
		StringBuilder s = new StringBuilder(intent.getComponent().getShortClassName());
		for (String key : intent.getExtras().keySet())
			s.append(" ").append(key).append("=").append(intent.getExtras().get(key));
		return s.toString();
	}

	/**
	 * One line per view, giving class, size, visibility when not visible, bitmap size, text,
	 * loaded url and whether it has a click listener; children follow, indented two more spaces.
	 */
	private static void print(View view, String indent) {
		StringBuilder s = new StringBuilder(indent + view.getClass().getSimpleName() + " "
				+ view.getWidth() + "x" + view.getHeight());
		if (view.getVisibility() != View.VISIBLE)
			s.append(view.getVisibility() == View.GONE ? " gone" : " invisible");
		if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
			BitmapDrawable image = (BitmapDrawable) ((ImageView) view).getDrawable();
			s.append(" image ").append(image.getBitmap().getWidth()).append("x")
					.append(image.getBitmap().getHeight());
		}
		if (view instanceof TextView)
			s.append(" \"").append(((TextView) view).getText()).append("\"");
		if (view instanceof WebView)
			s.append(" ").append(shadowOf((WebView) view).getLastLoadedUrl());
		if (view.hasOnClickListeners())
			s.append(" (clickable)");
		System.out.println(s);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}

	private static void click(View view) throws InterruptedException {
		// Clicks a view before its children and settles after each click, so the next click sees
		// what the last one did.
		if (view.hasOnClickListeners()) {
			view.performClick();
			settle();
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				click(((ViewGroup) view).getChildAt(i));
	}
}
