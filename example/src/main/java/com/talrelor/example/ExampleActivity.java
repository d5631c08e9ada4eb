/*
 * One activity plays both roles: the host that the adapters report to, and an app using the ad SDK
 * directly. run picks an example by name; the adapter examples pass through host, which gives the
 * adapter a config for its ad type, weak references to the three cores held in fields and this
 * activity as its listener, and then call handle and, for interstitials, showInterstitialAd. The
 * host callbacks and the carousel's listener all go to report, which appends to reports for the
 * tests and prints. Views handed over by the adapters and the layouts of the direct examples go
 * into the RelativeLayout made in onCreate, so run must come after onCreate.
 */
package com.talrelor.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adapters.sdk.TalrelorAdapter;
import com.adsmogo.adapters.sdk.TalrelorInterstitialAdapter;
import com.adsmogo.adapters.sdk.TalrelorSplashAdapter;
import com.adsmogo.controller.AdsMogoCore;
import com.adsmogo.controller.AdsMogoCoreListener;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.interstitial.AdsMogoInterstitialCore;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.splash.AdsMogoSplashCore;
import com.talrelor.ad.AdAppBanner;
import com.talrelor.ad.AdApplication;
import com.talrelor.ad.AdView;
import com.talrelor.ad.listener.O2OAdListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The example: one screen that does the AdsMogo host's part for the adapters in 001_sdk (a config,
 * a Ration, its cores and its listener) and an app's part for the ad SDK used directly.
 */
public class ExampleActivity extends Activity implements AdsMogoConfigInterface, AdsMogoCoreListener {
	/**
	 * The key that the direct examples pass and that the Ration's key carries.
	 */
	public static final String APP_KEY = "example-app-key";

	/**
	 * Public so the tests can read click counts and reports; host gives the adapters only weak
	 * references, so these fields are what keep the cores alive.
	 */
	public final AdsMogoCore core = new AdsMogoCore();
	public final AdsMogoInterstitialCore interstitialCore = new AdsMogoInterstitialCore();
	public final AdsMogoSplashCore splashCore = new AdsMogoSplashCore();
	/** What the adapters reported to the host, in order. */
	public final List<String> reports = new ArrayList<String>();

	/**
	 * The content view; addMogoView and bannerLayout add to it.
	 */
	private RelativeLayout screen;
	/**
	 * Set by each host call and returned to the adapters, so it describes the adapter hosted last.
	 */
	private AdsMogoConfigCenter configCenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screen = new RelativeLayout(this);
		setContentView(screen);
	}

	/**
	 * Runs one of: banner, banner-interstitial, interstitial, interstitial-full, splash (through
	 * the adapters), app-banner, carousel (the ad SDK used directly).
	 */
	public void run(String example) {
		if (example.equals("banner")) {
			host(new TalrelorAdapter(this, ration()), 2).handle();
		} else if (example.equals("banner-interstitial")) {
			AdsMogoAdapter adapter = host(new TalrelorAdapter(this, ration()), 128);
			adapter.handle();
			// The banner adapter is also asked for an interstitial, which AdaptersTest sees shown
			// as a popup.
			adapter.showInterstitialAd();
		} else if (example.startsWith("interstitial")) {
			// The type is set on the adapter class before the adapter is built and stays set for
			// later ones; interstitial-full picks the full-screen kind, and any other name
			// starting with interstitial the popup kind.
			TalrelorInterstitialAdapter.setADTalrelorTYPE(example.equals("interstitial-full")
					? TalrelorInterstitialAdapter.ADTalrelorTYPE.TALRELOR_FULL
					: TalrelorInterstitialAdapter.ADTalrelorTYPE.TALRELOR_INTERSTITIAL);
			AdsMogoAdapter adapter = host(new TalrelorInterstitialAdapter(this, ration()), 128);
			adapter.handle();
			adapter.showInterstitialAd();
		} else if (example.equals("splash")) {
			host(new TalrelorSplashAdapter(this, ration()), 2).handle();
		} else if (example.equals("app-banner")) {
			// The direct examples set the app key themselves; AdAppBanner has no AdView.request to
			// do it.
			AdApplication.getInstance(APP_KEY, "", this);
			new AdAppBanner(this, bannerLayout());
		} else if (example.equals("carousel")) {
			AdView adView = AdView.createBanner(this, bannerLayout(), 4, APP_KEY);
			adView.isCraousel(true);
			adView.setAdListener(new O2OAdListener() {
				public void onAdSuccess() { report("carousel: success"); }
				public void onAdFailed() { report("carousel: failed"); }
				public void onClose() { report("carousel: close"); }
				public void onClick() { report("carousel: click"); }
			});
			adView.request();
		} else {
			// An unknown name fails at once rather than doing nothing.
			throw new IllegalArgumentException("no example " + example);
		}
	}

	/** The host's entry for this ad network: its key is JSON holding the app key. */
	private static Ration ration() {
		Ration ration = new Ration();
		// The key becomes {"appKey":"example-app-key"}; AdaptersTest shows that a key without
		// appKey makes the banner adapter report failure.
		ration.key = "{\"appKey\":\"" + APP_KEY + "\"}";
		return ration;
	}

	/** Does the host's part: the config of the slot, the cores and the listener. */
	public <T extends AdsMogoAdapter> T host(T adapter, int adType) {
		// Replaces any earlier config, so only one slot is described at a time.
		configCenter = new AdsMogoConfigCenter(adType, 3);
		adapter.adsMogoCoreReference = new WeakReference<AdsMogoCore>(core);
		adapter.adsMogoInterstitialCoreReference = new WeakReference<AdsMogoInterstitialCore>(
				interstitialCore);
		adapter.adsmogosplashCoreReference = new WeakReference<AdsMogoSplashCore>(splashCore);
		adapter.adsMogoCoreListener = this;
		return adapter;
	}

	private LinearLayout bannerLayout() {
		LinearLayout layout = new LinearLayout(this);
		// Full width and wrapped height inside the screen's RelativeLayout.
		screen.addView(layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	private void report(String what) {
		reports.add(what);
		// Also printed, so a run of ExampleLauncher shows each report as it happens.
		System.out.println("host: " + what);
	}

	@Override
	public WeakReference<Activity> getActivityReference() {
		// A new weak reference on each call, always to this same activity.
		return new WeakReference<Activity>(this);
	}

	@Override
	public AdsMogoConfigCenter getAdsMogoConfigCenter() {
		return configCenter;
	}

	@Override
	public void addMogoView(ViewGroup view, RelativeLayout.LayoutParams params) {
		screen.addView(view, params);
	}

	@Override
	public void requestAdSuccess(ViewGroup adView, int adNetworkType) {
		// When the adapter passes no view, as the interstitial and splash examples do, the report
		// ends after the network number.
		report("success, network " + adNetworkType + (adView == null ? "" : ", view " + adView.getClass().getSimpleName()));
	}

	@Override
	public void requestAdFail(ViewGroup adView) {
		report("failure");
	}

	@Override
	public void playEnd() {
		report("playEnd");
	}

	@Override
	public void ErrorPlayEnd() {
		report("ErrorPlayEnd");
	}
}
