/*
 * Handles the interstitial-only path. handle() checks the config references, parses appKey from
 * the ration's JSON key and, for ad type 128, reports the request as ready without contacting the
 * SDK. The real popup or full-screen request happens in showInterstitialAd(), which must follow
 * handle() because it reads the config interface and appKey that handle() stored. SDK callbacks
 * are turned into the base class's interstitial notifications for show success, request failure,
 * close and click count.
 */
package com.adsmogo.adapters.sdk;

import android.app.Activity;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.L;
import com.talrelor.ad.AdView;
import com.talrelor.ad.listener.O2OAdListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Otomod插屏广告适配器
 *
 */
public class TalrelorInterstitialAdapter extends AdsMogoAdapter {
   /**
    * Null until handle() runs; showInterstitialAd dereferences it without a check.
    */
   private AdsMogoConfigInterface adsMogoConfigInterface;
	private AdsMogoConfigCenter configCenter;

	@Override
	public Ration click() {
		return null;
	}

	public enum ADTalrelorTYPE {
		/**
		 * 全屏广告类型
		 */
		TALRELOR_FULL,
		
		/**
		 * 插屏广告类型(默认)
		 */
		TALRELOR_INTERSTITIAL
	}
	
	/**
	 * Static and shared by every instance of this class. It is independent of TalrelorAdapter's own
	 * setting, so each class must be set separately.
	 */
	private static ADTalrelorTYPE adTalrelorAdTYPE = ADTalrelorTYPE.TALRELOR_INTERSTITIAL;
	
	public static void setADTalrelorTYPE(ADTalrelorTYPE type){
		adTalrelorAdTYPE = type;
	}

	/**
	 * Written by handle() and read by showInterstitialAd for the SDK request.
	 */
	private String appKey = "";
	public TalrelorInterstitialAdapter(AdsMogoConfigInterface adsMogoConfigInterface,
			Ration ration) {
		super(adsMogoConfigInterface, ration);
	}

	@Override
	public void handle() {
		// 0、引用释放检查
		adsMogoConfigInterface = (AdsMogoConfigInterface) adsMogoConfigInterfaceReference.get();
		// These early returns report nothing, so the request gets neither a ready nor a failure
		// notice.
		if (adsMogoConfigInterface == null) {
			return;
		}
		// 1、广告适配器activity引用检查
		WeakReference<Activity> weakReference = adsMogoConfigInterface
				.getActivityReference();
		if (weakReference == null) {
			return;
		}
		Activity activity = weakReference.get();
		if (activity == null) {
			return;
		}
		// 2、广告中心配置检查
		configCenter = adsMogoConfigInterface.getAdsMogoConfigCenter();
		if (configCenter == null) {
			return;
		}
		
		
		// 3、获取Key
		try {
			// A malformed key or a missing "appKey" field is reported as a failed request.
			JSONObject object = new JSONObject(getRation().key);
			appKey = object.getString("appKey");
		} catch (Exception e) {
			L.e("AdsMOGO SDK", "TalrelorAdapter get key err:" + e);
			sendInterstitialRequestResult(false);
			return;
		}
		
		// 4、通知插屏已就绪
		
		if (configCenter.getAdType() == 128) {
			// Readiness is reported without any SDK request; other ad types get no result at all.
			sendReady();
		}
	}

	@Override
	public void finish() {
		L.d("AdsMOGO SDK", "talrelor finish");
	}
	

	
	private void sendReady() {
		sendInterstitialRequestResult(true);
	}
	
	
	public class TalrelorAdListenerImpl implements O2OAdListener{

		@Override
		public void onAdSuccess() {
			L.d_developer("AdsMOGO SDK", "talrelor onAdSuccess");
			// Success maps to a show notice rather than a request result, because handle() already
			// reported the request as ready.
			if(configCenter.getAdType() == 128){
				sendInterstitialShowSucceed();
			}
		}

		@Override
		public void onAdFailed() {
			L.e("AdsMOGO SDK", "talrelor onAdFailed ");
			// A failure that comes after readiness was reported is still sent as a failed request
			// result.
			if(configCenter.getAdType() == 128){
				sendInterstitialRequestResult(false);
			}
		}

		@Override
		public void onClose() {
			L.d("AdsMOGO SDK", "talrelor onClose");
			if(configCenter.getAdType() == 128){
				sendInterstitialCloseed(false);
			}
		}

		@Override
		public void onClick() {
			L.d("AdsMOGO SDK", "talrelor onClick");
			// Unlike the other callbacks, clicks are counted for every ad type.
			sendInterstitialClickCount();
		}
	}
	
	@Override
	public void requestTimeOut() {
		super.requestTimeOut();
		L.e("AdsMOGO SDK", "Talrelor Time out");
		sendInterstitialRequestResult(false);
	}

	@Override
	public void showInterstitialAd() {
		// The activity is not cached here, so it is fetched again; super.showInterstitialAd() and
		// the timer run only after these checks pass.
		WeakReference<Activity> weakReference = adsMogoConfigInterface
				.getActivityReference();
		if (weakReference == null) {
			return;
		}
		Activity activity = weakReference.get();
		if(activity == null){
			return;
		}
		if(activity.isFinishing()){
			return;
		}
		super.showInterstitialAd();
		try {
			startFullTimer();
		} catch (Exception e) {
			//全屏定时器启动失败时改用普通定时器
			startTimer();
		}
		
		// A null type matches neither branch, so nothing is requested, yet the timer has already
		// started.
		if (adTalrelorAdTYPE == ADTalrelorTYPE.TALRELOR_INTERSTITIAL) {
			AdView adView = AdView.createPopup(activity, appKey);
			adView.setAdListener(new TalrelorAdListenerImpl());
			adView.request();
		}else if (adTalrelorAdTYPE == ADTalrelorTYPE.TALRELOR_FULL) {
			AdView adView = AdView.createFullScreen(activity, appKey);
			adView.setAdListener(new TalrelorAdListenerImpl());
			adView.request();
		}
		
	}

}
