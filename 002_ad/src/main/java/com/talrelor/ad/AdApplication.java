/*
 * Records the app key given at setup: the constructor writes it to the private "AppSettings"
 * preferences under "apiKey", and getInstance keeps one shared instance.
 */
package com.talrelor.ad;

import android.content.Context;
import android.content.SharedPreferences;

public final class AdApplication {
    private static AdApplication instance = null;

    protected Context mContext = null;
    protected String mAppKey = null;
    public AdApplication(String appkey,String api_secret,Context context) {
        mAppKey = appkey;
        mContext = context;

        SharedPreferences settings = mContext.getSharedPreferences(
                "AppSettings",
                Context.MODE_PRIVATE);
            // turn the given values into our application settings and persist
            // them to the sharedPreferences
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("apiKey", mAppKey);
        editor.commit();
    }

    public static AdApplication getInstance(String appkey,String api_secret,Context context) {
        // Only the first call's arguments take effect; later calls return the existing instance
        // unchanged.
        if (instance == null) {
            instance = new AdApplication(appkey,api_secret,context);
        }
        return instance;
    }
}
