/*
 * Shows an icon-and-text advert inside a LinearLayout supplied by the caller and requests a new
 * one on a timer. init collapses the layout to zero width on the UI thread, keeps its original
 * layout params and calls start, which requests an app-banner advert with this object as listener.
 * onAdReceived stores the advert, turns its durations into millisecond delays and downloads the
 * first image. onFinish then restores the layout, adds the icon and text, and posts the refresh
 * runnable and the delayed log runnable. An added AppLinearLayout child watches window visibility
 * and pauses or resumes both timers through the shared isStart and isShow flags.
 */
package com.talrelor.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdAppBanner extends BaseAdBanner implements AdListener {
	private Context mContext;
	private LinearLayout mLinearLayout;
	private ImageView iv;
	private TextView tv;
	/**
	 * The host layout's own params, saved before it is collapsed so onFinish can put them back.
	 */
	private ViewGroup.LayoutParams layoutparams;

	private BalinApi.APIAdvert mAdvert;
	private BalinApi.APIAdvertContent mAdContent;
	private BalinApi.APIShowType mAdShowType;

	/**
	 * Milliseconds between advert requests; stays 35000 until onAdReceived sets it from the
	 * advert's show duration, e.g. 30 becomes 30000.
	 */
	private int refresh_time = 35000;
	/**
	 * Delay in milliseconds before logRunnable sends its log; with 0 it runs on the handler's next
	 * turn.
	 */
	private int report_time = 0;


	private final Handler handler = new Handler();
	private Runnable runnable;
	/**
	 * True while the timers count as running; timerResume only runs when this is false, so
	 * repeated VISIBLE callbacks post nothing extra.
	 */
	private boolean isStart = false;
	/**
	 * Set once logRunnable has sent its log, so a resume does not send it again for the same
	 * advert; start clears it for each new request.
	 */
	private boolean isShow = false;
	private final Handler logHandler = new Handler();
	private Runnable logRunnable;

	public AdAppBanner(Context context, LinearLayout linearLayout) {
		
		init(context, linearLayout);
	}

	private void init(Context context, LinearLayout linearLayout) {
		mContext = context;
		mLinearLayout = linearLayout;

		iv = new ImageView(mContext);
		tv = new TextView(mContext);

		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				layoutparams = mLinearLayout.getLayoutParams();

				mLinearLayout
						.setLayoutParams(new RelativeLayout.LayoutParams(0,
								ViewGroup.LayoutParams.WRAP_CONTENT));
				mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
				mLinearLayout.setBackgroundColor(Color.parseColor("#252525"));
			}
		});

		// Each run requests a new advert and reposts itself; removing callbacks first keeps at
		// most one copy pending.
		runnable = new Runnable() {
			public void run() {
				start();
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable, refresh_time);
			}
		};

		// Reads mAdvert, so it is only posted once an advert has arrived and its image has loaded.
		logRunnable = new Runnable() {
			public void run() {
				new HttpUtils.SendAdLog(1, mAdvert.getId(), mContext);
				logHandler.removeCallbacks(logRunnable);
				isShow = true;
			}
		};

		start();

		isStart = true;
	}

	private void start() {
		isShow = false;
		new HttpUtils.RequestAd(BalinApi.AdShowType.APP_BANNER_VALUE, this, mContext);
	}

	/**
	 * Called with the downloaded image; draws the advert on the UI thread and then starts the
	 * refresh and log timers.
	 */
	public void onFinish(final Bitmap bmp) {
		System.out.println("ICON + TEXT : ICON DOWNLOADED.");
		new HttpUtils.SendAdLog(2, mAdvert.getId(), mContext);
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				mLinearLayout.removeAllViewsInLayout();

				iv.setImageBitmap(bmp);
				iv.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
				iv.setPadding(10, 10, 10, 10);

				tv.setLayoutParams(new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setLines(2);
				tv.setText(mAdContent.getWord());
				tv.setTextColor(Color.parseColor("#FFFFFF"));
				tv.setPadding(0, 0, 10, 0);
				// Puts the saved params back, then fixes the height at 100 pixels.
				mLinearLayout.setLayoutParams(layoutparams);
				mLinearLayout.getLayoutParams().height = 100;
				mLinearLayout.requestLayout();

				mLinearLayout.addView(iv);
				mLinearLayout.addView(tv);
				// A click listener is only set when the advert has a non-empty redirect URL.
				if (mAdvert.getRedirectUrl().length() > 0) {
					mLinearLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							new HttpUtils.SendAdLog(0, mAdvert.getId(),
									mContext);
							tellListener(AD_CLICK);
							Intent i = new Intent();
							i.setClass(mContext, OfferWebView.class);
							i.putExtra("url", mAdvert.getRedirectUrl());
							i.putExtra("iswebview", true);
							mContext.startActivity(i);
						}
					});
				}
				// tracks window visibility to pause and resume the timers
				mLinearLayout.addView(new AppLinearLayout(mContext));
				tellListener(AD_SUCCESS);
			}
		});

		handler.postDelayed(runnable, refresh_time);
		logHandler.postDelayed(logRunnable, report_time);
	}

	/**
	 * Clearing isStart lets the next VISIBLE callback call timerResume.
	 */
	private void timerPause() {
		isStart = false;
		handler.removeCallbacks(runnable);
		logHandler.removeCallbacks(logRunnable);
	}

	private void timerResume() {
		isStart = true;
		handler.postDelayed(runnable, refresh_time);
		// The log is reposted only if it has not yet been sent for the current advert.
		if (isShow == false)
			logHandler.postDelayed(logRunnable, report_time);
	}

	private class AppLinearLayout extends LinearLayout {
		public AppLinearLayout(Context context) {
			super(context);
		}

		protected void onWindowVisibilityChanged(int visibility) {
			super.onWindowVisibilityChanged(visibility);
			if (visibility == View.VISIBLE) {
				if (isStart == false)
					timerResume();
			} else {
				timerPause();
			}
		}
	}

	/**
	 * Stores the received advert and starts downloading its first image.
	 * @param advert
	 */
	@Override
	public void onAdReceived(BalinApi.APIAdvert advert) {
		mAdvert = advert;
		mAdContent = mAdvert.getContent();
		mAdShowType = mAdContent.getShowType();
		
		// Both durations are multiplied by 1000 to get the millisecond delays the handlers use.
		this.refresh_time = (int) mAdShowType.getDurationShow() * 1000;
		this.report_time = (int) mAdShowType.getDurationLog() * 1000;
		
		// With no images nothing is downloaded, so onFinish does not run and no AD_SUCCESS or
		// timers come from this advert.
		if (mAdContent.getImagesCount() > 0) {
			String url = HttpUtils.getServer(mContext) + "/upload/";
			url += mAdContent.getImages(0);
			new HttpUtils.DownloadImageTask(this).execute(url);
		}
	}
	
	@Override
	public void onAdFailed() {
		tellListener(AD_FAILED);
	}
	
}
