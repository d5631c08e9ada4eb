/*
 * Callbacks for ad loading: the advert, its failure, and a downloaded bitmap.
 */
package com.talrelor.ad;

import android.graphics.Bitmap;

public interface AdListener {
	public void onFinish(Bitmap bmp);
    public void onAdReceived(BalinApi.APIAdvert advert);
    public void onAdFailed();
}
