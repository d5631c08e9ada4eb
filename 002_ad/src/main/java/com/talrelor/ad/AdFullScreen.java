/*
 * Requests a full-screen advert and, once it arrives, opens OfferWebView with the advert's
 * redirect URL, first image URL, display time and id as intent extras. Nothing is downloaded here,
 * so onFinish is empty.
 */
package com.talrelor.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Requests a full-screen ad and opens it in OfferWebView.
 */
public class AdFullScreen extends BaseAdBanner implements AdListener {
	private Context mContext;

	private BalinApi.APIAdvert mAdvert;
	private BalinApi.APIAdvertContent mAdContent;
	private BalinApi.APIShowType mAdShowType;


	public AdFullScreen(Context context) {
		init(context);
	}

	private void init(Context context) {
		mContext = context;

		start();
	}

	private void start() {
		new HttpUtils.RequestAd(BalinApi.AdShowType.FULL_SCREEN_VALUE, this, mContext);
	}

	@Override
	public void onAdReceived(BalinApi.APIAdvert advert) {
		mAdvert = advert;
		mAdContent = mAdvert.getContent();
		mAdShowType = mAdContent.getShowType();
		
		Intent i = new Intent();
		i.setClass(mContext, OfferWebView.class);
		// The url extra is only added when the redirect URL is non-empty.
		if (mAdvert.getRedirectUrl().length() > 0) {
			i.putExtra("url", mAdvert.getRedirectUrl());
		}
		if(mAdContent.getImagesCount() > 0){
			String url = HttpUtils.getServer(mContext) + "/upload/";
			url += mAdContent.getImages(0);
			i.putExtra("imgurl", url);
		}
		i.putExtra("iswebview", false);
		// The show duration is multiplied by 1000 as a long and passed as milliseconds, e.g. 5
		// becomes 5000.
		i.putExtra("time", (long) mAdShowType.getDurationShow() * 1000L);
		i.putExtra("adid", mAdvert.getId());
		
		// Keeps this instance in a static field on OfferWebView before the activity starts.
		OfferWebView.sFullScreenAd = this;
		mContext.startActivity(i);
		// Sent once the activity has been started, not when it appears.
		tellListener(AD_SUCCESS);
	}
	
	@Override
	public void onAdFailed() {
		tellListener(AD_FAILED);
	}

	@Override
	public void onFinish(Bitmap bmp) {
		
	}

}
