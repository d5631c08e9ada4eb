// Stand-in for the AdsMogo mediation SDK (not the real SDK): the base of its adapters, with only the
// members that the adapters in 001_sdk use. The host sets the public references and the listener.
package com.adsmogo.adapters;

import android.os.Handler;
import android.os.Looper;

import com.adsmogo.controller.AdsMogoCore;
import com.adsmogo.controller.AdsMogoCoreListener;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.interstitial.AdsMogoInterstitialCore;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.splash.AdsMogoSplashCore;
import com.adsmogo.util.L;

import java.lang.ref.WeakReference;

public abstract class AdsMogoAdapter {
	/** How long the host waits for an ad before it calls requestTimeOut(). */
	public static final long TIMEOUT_MILLIS = 30000;

	public WeakReference<AdsMogoConfigInterface> adsMogoConfigInterfaceReference;
	public WeakReference<AdsMogoCore> adsMogoCoreReference;
	public WeakReference<AdsMogoInterstitialCore> adsMogoInterstitialCoreReference;
	public WeakReference<AdsMogoSplashCore> adsmogosplashCoreReference;
	public AdsMogoCoreListener adsMogoCoreListener;

	private final Ration ration;
	private final Handler timerHandler = new Handler(Looper.getMainLooper());
	private final Runnable timeOut = new Runnable() {
		public void run() {
			requestTimeOut();
		}
	};

	public AdsMogoAdapter(AdsMogoConfigInterface adsMogoConfigInterface, Ration ration) {
		this.adsMogoConfigInterfaceReference = new WeakReference<AdsMogoConfigInterface>(
				adsMogoConfigInterface);
		this.ration = ration;
	}

	public abstract void handle();

	public abstract void finish();

	public abstract Ration click();

	public Ration getRation() {
		return ration;
	}

	public void requestTimeOut() {
		L.d("AdsMOGO host", "request timed out");
	}

	public void showInterstitialAd() {
	}

	public void startTimer() {
		shoutdownTimer();
		timerHandler.postDelayed(timeOut, TIMEOUT_MILLIS);
	}

	public void startFullTimer() {
		startTimer();
	}

	public void startSplashTimer() {
		startTimer();
	}

	public void shoutdownTimer() {
		timerHandler.removeCallbacks(timeOut);
	}

	/** The request ends with the result, so the timer stops. */
	public void sendInterstitialRequestResult(boolean isReady) {
		shoutdownTimer();
		reportInterstitial(isReady ? "ready" : "failed");
	}

	public void sendInterstitialShowSucceed() {
		shoutdownTimer();
		reportInterstitial("show");
	}

	public void sendInterstitialCloseed(boolean closeFlag) {
		reportInterstitial("close");
	}

	public void sendInterstitialClickCount() {
		AdsMogoInterstitialCore core = adsMogoInterstitialCoreReference.get();
		if (core != null) {
			core.countClick(ration);
		}
	}

	private void reportInterstitial(String what) {
		AdsMogoInterstitialCore core = adsMogoInterstitialCoreReference.get();
		if (core != null) {
			core.report(what);
		}
	}
}
