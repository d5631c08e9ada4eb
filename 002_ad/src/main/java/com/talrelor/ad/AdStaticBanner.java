/*
 * Shows a self-refreshing image ad inside a LinearLayout given by the caller. The constructor
 * collapses the layout and calls start(), and the request's reply comes back through onAdReceived,
 * which stores the advert and its durations and starts downloading the first image. onFinish puts
 * that image into the layout on the UI thread, then queues runnable to request the next ad after
 * refresh_time and logRunnable to send the view log after report_time. An invisible
 * AppLinearLayout child pauses and resumes both timers through the shared isStart and isShow
 * flags.
 */
package com.talrelor.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talrelor.ad.BalinApi.APIAdvert;
import com.talrelor.ad.BalinApi.APIAdvertContent;
import com.talrelor.ad.BalinApi.APIShowType;

public class AdStaticBanner extends BaseAdBanner implements AdListener{	
	
	public AdStaticBanner(Context ctx, LinearLayout linearLayout) {
		init(ctx, linearLayout);
	}

	private void init(Context ctx, LinearLayout linearLayout) {
		mContext = ctx;
		mLinearLayout = linearLayout;
		iv = new ImageView(mContext);
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Keeps the layout's own params so onFinish can put them back; until then the
				// layout gets zero width, so it takes no horizontal room while no image is shown.
				layoutparams = mLinearLayout.getLayoutParams();
				mLinearLayout.setLayoutParams(new RelativeLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				
		});
				
		runnable = new Runnable() {
			public void run() {
				System.out.println("AD REFRESH!");
				start();
				// Drops any queued copy of itself before queuing the next refresh refresh_time
				// milliseconds later.
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable,refresh_time);
			}
		};
		
		logRunnable = new Runnable() {
			public void run() {
				// Log type 1 goes out once the ad has stayed up for report_time; isShow then tells
				// timerResume not to queue it again for this ad.
				new HttpUtils.SendAdLog(1,mAdvert.getId(),mContext);
				logHandler.removeCallbacks(logRunnable);
				isShow = true;
			}
		};
		
		start();
		// Marks the timers as running so the first VISIBLE callback from AppLinearLayout does not
		// queue them a second time.
		isStart = true;
	}
	
	@Override
	public void onFinish(final Bitmap bmp) {
		System.out.println("onFinish(Bitmap bmp)");
		new HttpUtils.SendAdLog(2,mAdvert.getId(),mContext);
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mLinearLayout.removeAllViewsInLayout();
				iv.setImageBitmap(bmp);

				iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				// The image is clickable only when the advert has a non-empty redirect URL; a
				// click logs type 0, reports AD_CLICK and opens OfferWebView in web mode on that
				// URL.
				if (mAdvert.getRedirectUrl().length() > 0) {
					iv.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							new HttpUtils.SendAdLog(0,mAdvert.getId(),mContext);
							tellListener(AD_CLICK);
							Intent i = new Intent();
							i.setClass(mContext,
							OfferWebView.class);
							i.putExtra("url", mAdvert.getRedirectUrl());
							i.putExtra("iswebview", true);
							mContext.startActivity(i);
							}
					});
				}
				mLinearLayout.setLayoutParams(layoutparams);
				// Restores the saved params but forces a height of 100 pixels.
				mLinearLayout.getLayoutParams().height = 100;
				mLinearLayout.requestLayout();
				mLinearLayout.addView(iv);
				// Holds no content; it is added only so its window visibility callbacks can drive
				// timerPause and timerResume.
				mLinearLayout.addView(new AppLinearLayout(mContext));
				tellListener(AD_SUCCESS);
			}
		});
		
		handler.postDelayed(runnable, refresh_time);
		logHandler.postDelayed(logRunnable,report_time);
	}

	@Override
	public void onAdReceived(APIAdvert adInfo) {
		mAdvert = adInfo;
		mAdContent = mAdvert.getContent();
		mAdShowType = mAdContent.getShowType();
		// Server durations are in seconds; for example, a show duration of 30 gives a refresh_time
		// of 30000 ms.
		refresh_time = (int)mAdShowType.getDurationShow() * 1000;
		report_time = (int)mAdShowType.getDurationLog() * 1000;
		
		// With no images nothing is downloaded, so onFinish never runs and no refresh is queued
		// for this advert.
		if (mAdContent.getImagesCount() > 0) {
			String url =  HttpUtils.getServer(mContext) + "/upload/" + mAdContent.getImages(0);
			new HttpUtils.DownloadImageTask(AdStaticBanner.this).execute(url);
		}
	}

	@Override
	public void onAdFailed() {
		tellListener(AD_FAILED);
	}
	
	private class AppLinearLayout extends LinearLayout {

		public AppLinearLayout(Context context) {
			super(context);
		}

		@Override
		protected void onWindowVisibilityChanged(int visibility) {
			super.onWindowVisibilityChanged(visibility);
			if (visibility == View.VISIBLE) {
				if (!isStart) {
					timerResume();
				}
			} else {
				timerPause();
			}
		}
	}
	
	private void start() {
		isShow = false;
		new HttpUtils.RequestAd(BalinApi.AdShowType.STATIC_BANNER_VALUE,AdStaticBanner.this,mContext);
	}

	private void timerPause() {
		isStart = false;
		handler.removeCallbacks(runnable);
		logHandler.removeCallbacks(logRunnable);
	}

	private void timerResume() {
		isStart = true;
		handler.postDelayed(runnable,refresh_time);
		// The view log is queued again only if it had not fired before the pause.
		if(!isShow){
			logHandler.postDelayed(logRunnable,report_time);
		}
	}
	

	
	private Context mContext;
	
	private LinearLayout mLinearLayout;
	
	private ViewGroup.LayoutParams layoutparams;
	private APIAdvert mAdvert;
	private APIAdvertContent mAdContent;
	private APIShowType mAdShowType;
	private ImageView iv;
	private int refresh_time = 35*1000;
	private int report_time = 0;
	private final Handler handler = new Handler();
	private Runnable runnable;
	private boolean isStart = false;
	private boolean isShow = false;
	private final Handler logHandler = new Handler();
	private Runnable logRunnable;
	
}
