/*
 * Requests an open-screen (splash) ad and reports its outcome to the splash core. handle resolves
 * the config, activity and config center, starts the splash timer, parses appKey and requests the
 * ad. Success, failure and timeout all go through sendResult, which stops the timer. On success it
 * keeps the listener so onClose can later report playEnd; on failure it reports ErrorPlayEnd and
 * clears the listener.
 */
package com.adsmogo.adapters.sdk;

import android.app.Activity;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.splash.AdsMogoSplashCore;
import com.adsmogo.util.L;
import com.talrelor.ad.AdView;
import com.talrelor.ad.listener.O2OAdListener;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Otomod开屏广告适配器
 *
 */
public class TalrelorSplashAdapter extends AdsMogoAdapter {
	private AdsMogoConfigInterface adsMogoConfigInterface;
	private AdsMogoConfigCenter configCenter;
    /**
     * Set only by handle and passed to the ad SDK when the request is built.
     */
    private Activity activity;

	@Override
	public Ration click() {
		return null;
	}

	public TalrelorSplashAdapter(AdsMogoConfigInterface adsMogoConfigInterface,
			Ration ration) {
		super(adsMogoConfigInterface, ration);
	}

	@Override
	public void handle() {
		L.d("AdsMOGO SDK", "Talrelor splash handle");
		// 0、引用释放检查
		adsMogoConfigInterface = (AdsMogoConfigInterface) adsMogoConfigInterfaceReference.get();
		// These returns happen before the timer starts, so nothing reports a result or a timeout
		// on these paths.
		if (adsMogoConfigInterface == null) {
			return;
		}
		// 1、广告适配器activity引用检查
		WeakReference<Activity> weakReference = adsMogoConfigInterface
				.getActivityReference();
		if (weakReference == null) {
			return;
		}
		activity = weakReference.get();
		if (activity == null) {
			return;
		}
		// 2、广告中心配置检查
		configCenter = adsMogoConfigInterface.getAdsMogoConfigCenter();
		if (configCenter == null) {
			return;
		}
		
		//启动开屏定时器
		startSplashTimer();
		
			//请求广告
		try {
			// A key that is not JSON, or has no "appKey" string, lands in the catch and is
			// reported as a failure.
			JSONObject object = new JSONObject(getRation().key);
			String appKey = object.getString("appKey");
			AdView adView = AdView.createOpenScreen(activity, appKey);
			adView.setAdListener(new OTOAdListenerImpl());
			adView.request();
		} catch (JSONException e) {
			e.printStackTrace();
			sendResult(false);
		}
	}

	@Override
	public void finish() {
		L.d("AdsMOGO SDK", "talrelor finish");
	}


	@Override
	public void requestTimeOut() {
		super.requestTimeOut();
		L.e("AdsMOGO SDK", "oto splash Time out");
		sendResult(false);
	}


	public class OTOAdListenerImpl implements O2OAdListener {

		@Override
		public void onClick() {
			L.d("AdsMOGO SDK", " oto splash onClick");
			// The splash core is held weakly; if it has been collected, the click goes uncounted.
			AdsMogoSplashCore adsMogoSplashCore = (AdsMogoSplashCore) adsmogosplashCoreReference.get();
			if (adsMogoSplashCore != null) {
				adsMogoSplashCore.countClick(getRation());
			}

		}

		@Override
		public void onClose() {
			L.d("AdsMOGO SDK", "oto splash onClose");
			// After a failure, the listener is already null, so a close that follows does not send
			// playEnd after ErrorPlayEnd.
			if (adsMogoCoreListener != null) {
				adsMogoCoreListener.playEnd();
				adsMogoCoreListener = null;
			}

		}

		@Override
		public void onAdSuccess() {
			L.d_developer("AdsMOGO SDK", "oto splash onAdSuccess");
			sendResult(true);

		}

		@Override
		public void onAdFailed() {
			L.e("AdsMOGO SDK", "oto splash onAdLoadFailed");
			sendResult(false);

		}
	}

	public void sendResult(boolean succ) {
		shoutdownTimer();
		if(adsMogoCoreListener != null){
			if (succ) {
				// Success reports no view with code 104 and keeps the listener, because onClose
				// still needs it to report playEnd.
				adsMogoCoreListener.requestAdSuccess(null,
						104);
			} else {
				// Failure clears the listener, so a later timeout or a second failure after this
				// reports nothing.
				adsMogoCoreListener.ErrorPlayEnd();
				adsMogoCoreListener = null;
			}
		}
	}

}
