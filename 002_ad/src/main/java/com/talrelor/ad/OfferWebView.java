/*
 * Runs in one of two modes chosen by the "iswebview" extra. In web mode it shows a WebView on the
 * "url" extra with JavaScript, zoom controls and DOM storage turned on. In image mode it fills the
 * screen with the image at "imgurl", a close button and a spinner. It logs type 2 at creation,
 * downloads the image with itself as listener, and once onFinish shows the image it logs type 1
 * and queues finish after the "time" delay. A click on the image opens a second instance in web
 * mode, and sFullScreenAd, captured at creation, is told of clicks and of the close.
 */
package com.talrelor.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.talrelor.ad.BalinApi.APIAdvert;

public class OfferWebView extends Activity implements AdListener {

	private LinearLayout linearLayout;
	// Image style
	private RelativeLayout mRelativeLayout;

	private ProgressBar loadingProgressBar;
	private ImageView iv;
	private ImageView closeButton;
	private String mUrl;
	private String mImageUrl;
	private boolean isWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mUrl = "";
		mImageUrl = "";
		if (getIntent().hasExtra("url"))
			mUrl = getIntent().getStringExtra("url");
		// A missing extra means image mode.
		isWebView = getIntent().getBooleanExtra("iswebview",false);
		linearLayout = new LinearLayout(OfferWebView.this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout
				.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
		
		if(isWebView){
			// Set WebView
			WebView wv = new WebView(OfferWebView.this);
			wv.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			wv.getSettings().setJavaScriptEnabled(true);
			wv.getSettings().setBuiltInZoomControls(true);
			wv.getSettings().setDomStorageEnabled(true);
			wv.loadUrl(mUrl);
			linearLayout.addView(wv);
		}
		else
		{		
			// Set view
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			mImageUrl = getIntent().getStringExtra("imgurl");
			// "time" is read in milliseconds, defaults to 35000 when absent, and is narrowed to
			// int.
			refresh_time = (int)getIntent().getLongExtra("time", 35*1000);
			adId = getIntent().getStringExtra("adid");
			// Copies the static so this activity keeps reporting to the ad that started it, and so
			// finish can clear its own reference.
			mFullScreenAd = sFullScreenAd;
			mRelativeLayout = new RelativeLayout(OfferWebView.this);
			mRelativeLayout.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			
			iv = new ImageView(OfferWebView.this);
			iv.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			// The image is clickable only when a url extra was given; a click logs type 0 against
			// adId before opening the link.
			if (mUrl.length() > 0) {
				iv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						new HttpUtils.SendAdLog(0,adId,OfferWebView.this);
						if (mFullScreenAd != null)
							mFullScreenAd.tellListener(BaseAdBanner.AD_CLICK);
						Intent i = new Intent();
						i.setClass(OfferWebView.this,
								OfferWebView.class);
						i.putExtra("url", mUrl);
						i.putExtra("iswebview", true);
						OfferWebView.this.startActivity(i);
						}
				});
			}
			mRelativeLayout.addView(iv);
			
			closeButton = new ImageView(OfferWebView.this);
			closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
			closeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					OfferWebView.this.finish();
				}
			});
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// Pinned to the top-right corner and drawn above the image, since it is added after
			// it.
			mRelativeLayout.addView(closeButton,params);

			RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			loadingProgressBar = new ProgressBar(OfferWebView.this);
			mRelativeLayout.addView(loadingProgressBar,progressParams);
			
			linearLayout.addView(mRelativeLayout);
			
			new HttpUtils.DownloadImageTask(this).execute(mImageUrl);

			runnable = new Runnable() {
				public void run() {
					OfferWebView.this.finish();
				}
			};
			// Marks the close timer as running so the first VISIBLE callback does not queue it
			// twice.
			isStart = true;
			linearLayout.addView(new AppLinearLayout(OfferWebView.this));
			new HttpUtils.SendAdLog(2,adId,OfferWebView.this);
		}
		setContentView(linearLayout);
	}

	@Override
	public void onFinish(final Bitmap bmp) {
		OfferWebView.this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				iv.setImageBitmap(bmp);
				loadingProgressBar.setVisibility(View.GONE);
			}
		});
		// Only image mode downloads, so this runs only there; the close timer starts from the
		// moment the image is shown.
		new HttpUtils.SendAdLog(1,adId,this);
		handler.postDelayed(runnable,refresh_time);		
	}
	@Override
	public void finish() {
		super.finish();
		// Clearing the field after sending AD_CLOSE keeps a repeated finish from reporting twice;
		// in web mode the field is never set, so nothing is reported.
		if (mFullScreenAd != null) {
			mFullScreenAd.tellListener(BaseAdBanner.AD_CLOSE);
			mFullScreenAd = null;
		}
	}
	@Override
	public void onBackPressed(){
		// In image mode Back does nothing, leaving the close button or the timer to end the
		// screen.
		if(isWebView)
			super.onBackPressed();
	}
	@Override
	public void onAdReceived(APIAdvert adInfo) {
		
	}

	/**
	 * Does nothing, so a failed download leaves the spinner up and queues no automatic close.
	 */
	@Override
	public void onAdFailed() {
		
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
	
	private void timerPause() {
		// Only image mode has a close timer, so pause and resume do nothing in web mode.
		if(isWebView == false){
			isStart = false;
			handler.removeCallbacks(runnable);
		}
	}

	private void timerResume() {
		if(isWebView == false){
			isStart = true;
			handler.postDelayed(runnable,refresh_time);
		}
	}
	private int refresh_time = 35*1000;
	private final Handler handler = new Handler();
	private Runnable runnable;
	private boolean isStart = false;
	private String adId;
	// the full-screen ad that starts this activity in image mode: told of its click and its close
	static BaseAdBanner sFullScreenAd;
	private BaseAdBanner mFullScreenAd;
}
