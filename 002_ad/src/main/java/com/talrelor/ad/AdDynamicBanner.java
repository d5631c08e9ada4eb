/*
 * Shows an advert in a LinearLayout supplied by the caller as a sequence of images that changes
 * every two seconds, with a close button, and requests a new advert on a timer. onAdReceived
 * clears the frame list and downloads image 0; each onFinish call stores a frame and downloads the
 * next one, until the list holds every image. Then the frames are placed in a new RelativeLayout
 * on the UI thread, and the refresh, frame-cycle and log runnables are posted. As in the app
 * banner, an AppLinearLayout child pauses and resumes the refresh and log timers when window
 * visibility changes. Closing removes the views, hides the layout and cancels all three timers.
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

import java.util.ArrayList;

public class AdDynamicBanner extends BaseAdBanner implements AdListener {
	private Context mContext;
	private LinearLayout mLinearLayout;
	private RelativeLayout mRelativeLayout;
	private ImageView iv;
	private ImageView closeButton;
	/**
	 * The host layout's own params, saved before it is collapsed and put back once every frame has
	 * loaded.
	 */
	private ViewGroup.LayoutParams layoutparams;

	private BalinApi.APIAdvert mAdvert;
	private BalinApi.APIAdvertContent mAdContent;
	private BalinApi.APIShowType mAdShowType;

	/**
	 * Milliseconds between advert requests; replaced from the advert's show duration times 1000.
	 */
	private int refresh_time = 35000;
	private int report_time = 0;

	private final Handler handler = new Handler();
	private Runnable runnable;

	private final Handler cycleHandler = new Handler();
	private Runnable cycleRunnable;
	/**
	 * Milliseconds each frame stays on screen before cycleRunnable shows the next.
	 */
	private int dynamic_time = 2000;

	/**
	 * Index of the frame cycleRunnable shows next.
	 */
	private int currentBmp = 0;
	/**
	 * Index of the next image to download; onAdReceived sets it to 1 because it requests image 0
	 * itself.
	 */
	private int nextImage = 0;
	private boolean isStart = false;
	private boolean isShow = false;

	private final Handler logHandler = new Handler();
	private Runnable logRunnable;

	public AdDynamicBanner(Context context, LinearLayout linearLayout) {
		init(context, linearLayout);
	}

	/**
	 * Downloaded frames in the order they arrive; onAdReceived clears it for each new advert.
	 */
	private ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();

	private void init(Context context, LinearLayout linearLayout) {
		mContext = context;
		mLinearLayout = linearLayout;

		iv = new ImageView(mContext);
		closeButton = new ImageView(mContext);

		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				layoutparams = mLinearLayout.getLayoutParams();
				mLinearLayout
						.setLayoutParams(new RelativeLayout.LayoutParams(0,
								ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		});

		// Requests a new advert and reposts itself; removing callbacks first keeps at most one
		// copy pending.
		runnable = new Runnable() {
			public void run() {
				System.out.println("AD REFRESH!");
				start();
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable, refresh_time);
			}
		};

		// cycles through the downloaded frames
		cycleRunnable = new Runnable() {
			public void run() {
				((Activity) mContext).runOnUiThread(new Runnable() {
					public void run() {
						// Skips the draw when the index is past the frames held so far.
						if (currentBmp + 1 <= bmpList.size())
							iv.setImageBitmap(bmpList.get(currentBmp));
					}
				});
				// Wraps the index back to 0 after the last image, e.g. with 3 images it runs 0, 1,
				// 2, 0.
				if (currentBmp + 1 == mAdContent.getImagesCount())
					currentBmp = 0;
				else
					currentBmp += 1;
				cycleHandler.removeCallbacks(cycleRunnable);
				cycleHandler.postDelayed(cycleRunnable, dynamic_time);
			}
		};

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

	/**
	 * Downloads run one at a time: with 3 images, onAdReceived fetches image 0; at size 1 this
	 * fetches image 1, at size 2 image 2, and at size 3 the advert is drawn.
	 */
	public void onFinish(Bitmap bmp) {
		System.out.println("onFinish(Bitmap bmp array)");
		new HttpUtils.SendAdLog(2, mAdvert.getId(), mContext);
		bmpList.add(bmp);
		String url;
		if (bmpList.size() < mAdContent.getImagesCount()) {
			url = HttpUtils.getServer(mContext) + "/upload/";
			url += mAdContent.getImages(nextImage);
			new HttpUtils.DownloadImageTask(this).execute(url);
			nextImage++;
		} else if (bmpList.size() == mAdContent.getImagesCount()) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					mLinearLayout.removeAllViewsInLayout();
					// Each new advert starts cycling at its first frame.
					currentBmp = 0;
					// iv and closeButton are still children of the old RelativeLayout, and Android
					// throws if a view that has a parent is added to another, so the old one is
					// emptied first.
					if (mRelativeLayout != null)
						mRelativeLayout.removeAllViews();
					mRelativeLayout = new RelativeLayout(mContext);
					mRelativeLayout
							.setLayoutParams(new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));

					iv.setImageBitmap(bmpList.get(currentBmp));
					iv.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
					// Besides removing the advert, cancels the refresh, cycle and log timers so no
					// further requests, frame changes or logs happen.
					closeButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mLinearLayout.removeAllViewsInLayout();
							mLinearLayout.setVisibility(View.GONE);
							handler.removeCallbacks(runnable);
							cycleHandler.removeCallbacks(cycleRunnable);
							logHandler.removeCallbacks(logRunnable);
							tellListener(AD_CLOSE);
						}
					});

					RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					if (mAdvert.getRedirectUrl().length() > 0) {
						iv.setOnClickListener(new View.OnClickListener() {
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

					// Puts the saved params back, then fixes the height at 100 pixels.
					mLinearLayout.setLayoutParams(layoutparams);
					mLinearLayout.getLayoutParams().height = 100;
					mLinearLayout.requestLayout();
					mRelativeLayout.addView(iv);
					mRelativeLayout.addView(closeButton, closeParams);
					mLinearLayout.addView(mRelativeLayout);
					mLinearLayout.addView(new AppLinearLayout(mContext));
					tellListener(AD_SUCCESS);
				}
			});
			// The timers start only once every frame has loaded.
			handler.postDelayed(runnable, refresh_time);
			cycleHandler.postDelayed(cycleRunnable, dynamic_time);
			logHandler.postDelayed(logRunnable, report_time);
		}
	}

	private void start() {
		isShow = false;
		new HttpUtils.RequestAd(BalinApi.AdShowType.DYNAMIC_BANNER_VALUE, this, mContext);
	}

	private void timerPause() {
		isStart = false;
		handler.removeCallbacks(runnable);
		logHandler.removeCallbacks(logRunnable);
	}

	private void timerResume() {
		isStart = true;
		handler.postDelayed(runnable, refresh_time);

		// The log is reposted only if it has not yet been sent for the current advert.
		if (isShow == false) {
			logHandler.postDelayed(logRunnable, report_time);
		}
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

	@Override
	public void onAdReceived(BalinApi.APIAdvert advert) {
		mAdvert = advert;
		mAdContent = mAdvert.getContent();
		mAdShowType = mAdContent.getShowType();
		
		this.refresh_time = (int) mAdShowType.getDurationShow() * 1000;
		this.report_time = (int) mAdShowType.getDurationLog() * 1000;
		
		// Emptied so onFinish counts frames from zero for the new advert.
		bmpList.clear();
		if (mAdContent.getImagesCount() > 0) {
			String url;
			url = HttpUtils.getServer(mContext) + "/upload/";
			url += mAdContent.getImages(0);
			nextImage = 1;
			new HttpUtils.DownloadImageTask(this).execute(url);
		}
		
	}
	
	@Override
	public void onAdFailed() {
		tellListener(AD_FAILED);
	}

}
