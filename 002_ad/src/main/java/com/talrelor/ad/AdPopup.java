/*
 * Shows an advert image in a square dialog with a close button. start builds the dialog and its
 * loading spinner on the UI thread, then requests a popup advert. onAdReceived downloads the first
 * image, and onFinish puts it into the dialog, adds a click-through when there is a redirect URL
 * and hides the spinner. A failed request hides the spinner and reports AD_FAILED; the dialog
 * stays open until closed.
 */
package com.talrelor.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class AdPopup extends BaseAdBanner implements AdListener {
	private Context mContext;
	private ImageView iv;
	private ProgressBar loadingProgressBar;

	private BalinApi.APIAdvert mAdvert;
	private BalinApi.APIAdvertContent mAdContent;

	public AdPopup(Context context) {
		init(context);
	}

	private void init(Context context) {
		mContext = context;

		start();
	}

	private void start() {
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				// The square side is 580/640 of the width using integer division, e.g. width 1080
				// gives 626400 / 640 = 978 pixels.
				int size = new SDKUtils(mContext).getWidth() * 580 / 640;
				final Dialog dialog = new Dialog(mContext);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				RelativeLayout relativeLayout = new RelativeLayout(mContext);
				relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(size,
						size));
				iv = new ImageView(mContext);
				iv.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				relativeLayout.addView(iv);
				// close button
				ImageView closeButton = new ImageView(mContext);
				closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
				closeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						tellListener(AD_CLOSE);
					}
				});
				RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				relativeLayout.addView(closeButton, closeParams);

				RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				loadingProgressBar = new ProgressBar(mContext);
				relativeLayout.addView(loadingProgressBar, progressParams);

				dialog.setContentView(relativeLayout);
				dialog.show();
				// The window size is set after show, fixing the dialog at size by size.
				dialog.getWindow().setLayout(size, size);
			}
		});

		// The request is sent at once, while the dialog may still be queued for the UI thread.
		new HttpUtils.RequestAd(BalinApi.AdShowType.POPUP_VALUE, this, mContext);
	}

	@Override
	public void onFinish(final Bitmap bmp) {
		// Log type 2 is sent when the image arrives, and log type 1 after the UI update has been
		// posted.
		new HttpUtils.SendAdLog(2, mAdvert.getId(), mContext);
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				iv.setImageBitmap(bmp);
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
				loadingProgressBar.setVisibility(View.GONE);
				tellListener(AD_SUCCESS);
			}
		});
		new HttpUtils.SendAdLog(1, mAdvert.getId(), mContext);
	}

	@Override
	public void onAdReceived(BalinApi.APIAdvert advert) {
		mAdvert = advert;
		mAdContent = mAdvert.getContent();
		
		// With no images nothing is downloaded, so the spinner keeps running and no AD_SUCCESS is
		// reported.
		if (mAdContent.getImagesCount() > 0) {
			String url = HttpUtils.getServer(mContext) + "/upload/";
			url += mAdContent.getImages(0);
			new HttpUtils.DownloadImageTask(this).execute(url);
		}
	}
	
	@Override
	public void onAdFailed() {
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				loadingProgressBar.setVisibility(View.GONE);
			}
		});
		tellListener(AD_FAILED);
	}

}
