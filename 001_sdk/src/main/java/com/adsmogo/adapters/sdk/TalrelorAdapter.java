/*
 * Requests ads from the imported AdView SDK for two ad types and reports the outcome to the core
 * listener. For ad type 2, handle() builds a centered LinearLayout, adds it through addMogoView
 * and requests a banner into it. For ad type 128, showInterstitialAd() requests a popup or
 * full-screen ad, chosen by a class-wide static setting. handle() must run first, because it
 * stores the activity, config center and appKey that later calls read. Listener callbacks and
 * timeouts all go through sendResult, which reports once and then nulls adsMogoCoreListener so
 * that later results are dropped.
 */
package com.adsmogo.adapters.sdk;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.AdsMogoCore;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.interstitial.AdsMogoInterstitialCore;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.L;
import com.talrelor.ad.AdView;
import com.talrelor.ad.listener.O2OAdListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Otomod广告适配器
 *
 */
public class TalrelorAdapter extends AdsMogoAdapter {
   /**
    * Set by handle(); it stays null if handle() returned before reading the activity, and then
    * sendResult and showInterstitialAd do nothing.
    */
   private Activity activity;
	private AdsMogoConfigInterface adsMogoConfigInterface;
	private AdsMogoConfigCenter configCenter;
	/**
	 * Created only for ad type 2; for other types it stays null, so timeouts and failures pass a
	 * null view.
	 */
	LinearLayout linearLayout;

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
	 * Static, so it is shared by every instance of this class. It is read each time
	 * showInterstitialAd runs. It is separate from the field of the same name in
	 * TalrelorInterstitialAdapter.
	 */
	private static ADTalrelorTYPE adTalrelorAdTYPE = ADTalrelorTYPE.TALRELOR_INTERSTITIAL;
	
	/**
	 * Passing null makes showInterstitialAd request nothing, since neither of its branches
	 * matches.
	 */
	public static void setADTalrelorTYPE(ADTalrelorTYPE type){
		adTalrelorAdTYPE = type;
	}

	/**
	 * Filled by handle() from the ration's JSON key; showInterstitialAd reuses whatever the last
	 * handle() run stored.
	 */
	private String appKey = "";
	public TalrelorAdapter(AdsMogoConfigInterface adsMogoConfigInterface,
			Ration ration) {
		super(adsMogoConfigInterface, ration);
	}

	@Override
	public void handle() {
		// 0、引用释放检查
		adsMogoConfigInterface = (AdsMogoConfigInterface) adsMogoConfigInterfaceReference.get();
		// Each early return here skips sendResult, so no result is reported and no timer is
		// started on these paths.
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
		
		
		// 3、获取Key
		try {
			// The key must be a JSON object holding "appKey", e.g. {"appKey":"abc"} gives "abc";
			// malformed JSON or a missing field throws and is reported as a failed request.
			JSONObject object = new JSONObject(getRation().key);
			appKey = object.getString("appKey");
		} catch (Exception e) {
			L.e("AdsMOGO SDK", "TalrelorAdapter get key err:" + e);
			sendResult(false, null);
			return;
		}
		
		// 4、启动Timer
		
		if (configCenter.getAdType() == 2) {
			// Only ad type 2 builds a banner here; for any other type handle() ends after reading
			// the key, and popup or full-screen requests happen only in showInterstitialAd.
			startTimer();
			linearLayout = new LinearLayout(activity);
			// Gravity.CENTER already combines both centering flags, so OR-ing them in changes
			// nothing.
			linearLayout.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			linearLayout.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			adsMogoConfigInterface.addMogoView(linearLayout, layoutParams);
			
			// Config sizes 0 to 3 map to SDK sizes 1 to 4, e.g. getAdSize() 2 gives 3; any other
			// value keeps the default of 4.
			int adSize = 4;
			if(configCenter.getAdSize() == 0){
				adSize = 1;
			}else if(configCenter.getAdSize() == 1){
				adSize = 2;
			}else if(configCenter.getAdSize() == 2){
				adSize = 3;
			}else if(configCenter.getAdSize() == 3){
				adSize = 4;
			}
			
			// The banner is placed inside linearLayout, and that same container is the view later
			// passed to sendResult.
			AdView adView = AdView.createBanner(activity, linearLayout,adSize,appKey);
			adView.isCraousel(false);
			adView.setAdListener(new TalrelorAdListenerImpl());
			adView.request();
		}
	}

	@Override
	public void finish() {
		L.d("AdsMOGO SDK", "talrelor finish");
	}
	
	/**
	 * The timer is stopped first, even when nothing is reported because the activity is null or
	 * finishing.
	 */
	private void sendResult(boolean isSucceed, ViewGroup adView) {
		shoutdownTimer();
		if(activity == null){
			return;
		}
		if (!activity.isFinishing() && adsMogoCoreListener != null) {
			if(!isSucceed){
				adsMogoCoreListener.requestAdFail(adView);
			}else {
				// Both ad types report the same value 104; for any other type a success is not
				// reported, though the listener is still cleared.
				if(configCenter.getAdType() == 2){
					adsMogoCoreListener.requestAdSuccess(adView, 104);
				}else if(configCenter.getAdType() == 128){
					adsMogoCoreListener.requestAdSuccess(adView, 104);
				} 
			}
			adsMogoCoreListener = null;
		}
	}

	
	public class TalrelorAdListenerImpl implements O2OAdListener{

		@Override
		public void onAdSuccess() {
			L.d_developer("AdsMOGO SDK", "talrelor onAdSuccess");
			// Type 128 reports no view and type 2 reports the banner container; other types skip
			// sendResult, so the timer keeps running.
			if (configCenter.getAdType() == 128) {
				sendResult(true, null);
			}else if (configCenter.getAdType() == 2) {
				sendResult(true, linearLayout);
			}
		}

		@Override
		public void onAdFailed() {
			L.e("AdsMOGO SDK", "talrelor onAdFailed ");
			if(configCenter.getAdType() == 128){
				sendResult(false, null);
			}else if(configCenter.getAdType() == 2){
				sendResult(false, linearLayout);
			}
		}

		@Override
		public void onClose() {
			L.d("AdsMOGO SDK", "talrelor onClose");
		}

		@Override
		public void onClick() {
			
			L.d("AdsMOGO SDK", "talrelor onClick");
			// The click is counted with the interstitial core for type 128 and with the banner
			// core for type 2; if the weak reference was cleared, the click is dropped.
			if (configCenter != null) {
				if (configCenter.getAdType() == 128) {
					AdsMogoInterstitialCore interstitialCore =
							(AdsMogoInterstitialCore) adsMogoInterstitialCoreReference.get();
					if(interstitialCore != null){
						interstitialCore.countClick(getRation());
					}
				} else if (configCenter.getAdType() == 2) {
					if (adsMogoCoreReference != null) {
						AdsMogoCore adsMogoCore = (AdsMogoCore) adsMogoCoreReference.get();
						if (adsMogoCore != null) {
							adsMogoCore.countClick(getRation());
						}
					}
				}
			}
			
		}
	}
	
	@Override
	public void requestTimeOut() {
		super.requestTimeOut();
		L.e("AdsMOGO SDK", "Talrelor Time out");
		// Reports failure with linearLayout, which is null unless handle() built a banner.
		sendResult(false, linearLayout);
	}

	@Override
	public void showInterstitialAd() {
		super.showInterstitialAd();
		// Relies on the activity that handle() cached; super.showInterstitialAd() has already run
		// even when this returns early.
		if(activity == null){
			return;
		}
		if(activity.isFinishing()){
			return;
		}
		try {
			startFullTimer();
		} catch (Exception e) {
			//全屏定时器启动失败时改用普通定时器
			startTimer();
		}
		
		// Both branches use the appKey stored by handle().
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
