/*
 * Talks to the ad server over HTTP. getServer reads the base address from the AppSettings
 * preferences, and post sends a byte body with a 3 s connect and 5 s read timeout, returning the
 * response body or null. RequestAd and SendAdLog each build a serialized message carrying the
 * stored apiKey, wrap it in the _boundary_ad framing and post it from a new thread. RequestAd
 * parses the reply and calls onAdReceived or onAdFailed on that thread, while SendAdLog ignores
 * the reply. DownloadImageTask fetches and decodes an image in the background and passes it to its
 * listener's onFinish, or calls onAdFailed.
 */
package com.talrelor.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import com.talrelor.ad.BalinApi.APIAdvert;
import com.talrelor.ad.BalinApi.APIAdvertDeviceInfo;
import com.talrelor.ad.BalinApi.APIAdvertShow;
import com.talrelor.ad.BalinApi.APIAdvertTrackLog;

public class HttpUtils {
	private static final int sTimeoutConnection = 3000;
	private static final int sTimeoutSocket = 5000;

	/** The ad server's address: the "adServer" setting in AppSettings, else the default one. */
	public static String getServer(Context context) {
		return context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
				.getString("adServer", "http://203.0.113.10:8888");
	}

	/**
	 * Builds a fresh client for each call. Any exception, or a null response, yields null;
	 * otherwise the body bytes are returned whatever the status code.
	 */
	public byte[] post(String uri, byte[] content) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, sTimeoutConnection);
		HttpConnectionParams.setSoTimeout(params, sTimeoutSocket);
		((DefaultHttpClient) httpClient).setParams(params);

		try {
			HttpPost postRequest = new HttpPost(uri);
			ByteArrayEntity entity = new ByteArrayEntity(content);

			// The declared boundary must match the "--_boundary_ad" framing that RequestAd and
			// SendAdLog put around the message.
			entity.setContentType("multipart/form-data;boundary=\"_boundary_ad\"");
			postRequest.setEntity(entity);

			HttpResponse resp = httpClient.execute(postRequest);
			if (resp == null) {
				return null;
			}

			return getResponseBytes(resp);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null when reading the entity fails.
	 */
	public static byte[] getResponseBytes(HttpResponse resp) {
		try {
			return EntityUtils.toByteArray(resp.getEntity());
		} catch (IOException e) {
			return null;
		}
	}
	
	static public class DownloadImageTask extends AsyncTask<String, Void, AdListener> { 
		AdListener mListener;
		public DownloadImageTask(AdListener l) {
			mListener = l;
		}
	      /**
	       * Only the first URL is used. The listener is called from this background thread, so
	       * listeners must move UI work to the main thread themselves, as both listeners here do
	       * with runOnUiThread. A stream that BitmapFactory cannot decode gives a null bitmap,
	       * which still goes to onFinish.
	       */
	      protected AdListener doInBackground(String... urls) {      
	          String urldisplay = urls[0]; 
	          Bitmap bitmap = null;      
	          try {  
	        	  System.out.println("Start Download...");
	              InputStream in = new java.net.URL(urldisplay).openStream();      
	              bitmap = BitmapFactory.decodeStream(in);    
	              in.close();
	              mListener.onFinish(bitmap);
	          } catch (Exception e) {      
	              System.out.println("Error:" + e.toString());      
	              mListener.onAdFailed();
	          }      
	          return mListener;      
	      }      
	        
	}
	
	static public class RequestAd {
		public RequestAd (int type, final AdListener listener, Context context) {
			APIAdvertShow.Builder builder = APIAdvertShow.newBuilder();
			SharedPreferences sp;
			sp = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
			// Without a stored apiKey the empty string is sent.
			String apiKey = sp.getString("apiKey", "");
			builder.setApiKey(apiKey);
			
			builder.setShowTypeValue(type);
			
			APIAdvertDeviceInfo.Builder aBuilder = APIAdvertDeviceInfo.newBuilder();
			
			SDKUtils sdk = new SDKUtils(context);
			// Device identifiers are sent as fixed placeholder values
			aBuilder.setImei("00000000");
			aBuilder.setMacAddress("00-00-00-00-00");
			aBuilder.setIpAddress("0.0.0.0");
			aBuilder.setPlatform("android");
			// Sends the fixed SDK version, the device model as the brand, and the API level string
			// as the OS version.
			aBuilder.setSdkVersion(sdk.getSDKVersion());
			aBuilder.setDeviceBrand(sdk.getDeviceModel());
			aBuilder.setOsVersion(sdk.getOSVersion());
			
			builder.setDeviceInfo(aBuilder.build());
			final APIAdvertShow ad = builder.build();
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					Looper.prepare();
					try {
						HttpUtils http = new HttpUtils();
						
						String url = getServer(context) + "/advert_show";
						// Wrap the serialized request, byte for byte (ISO-8859-1), in the server's multipart boundary
						String content = "--_boundary_ad\r\n\r\n";
						content += new String(ad.toByteArray(), StandardCharsets.ISO_8859_1);
						content += "\r\n--_boundary_ad--";
						
						byte[] result = http.post(url, content.getBytes(StandardCharsets.ISO_8859_1));
						// A body that cannot be parsed lands in the catch below, which reports
						// onAdFailed.
						APIAdvert adInfo = APIAdvert.parseFrom(result);
						listener.onAdReceived(adInfo);
					} catch (Exception e) {
						e.printStackTrace();
						listener.onAdFailed();
					}
					// quitSafely runs before loop, so loop returns once the queue is empty and the
					// thread can end.
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			});
			thread.start();
		}
	}
	
	static public class SendAdLog {
		public SendAdLog(int logType, String id,final Context context) {
			APIAdvertTrackLog.Builder builder = APIAdvertTrackLog.newBuilder();
			SharedPreferences sp;
			sp = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
			String apiKey = sp.getString("apiKey", "");
			// The banners pass 0 for a click, 1 after the view delay and 2 when an ad is shown.
			builder.setValue(logType);
			builder.setApiKey(apiKey);
			builder.setAdvertId(id);
			final APIAdvertTrackLog adLog = builder.build();
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					Looper.prepare();
					try {
						HttpUtils http = new HttpUtils();
						String url = getServer(context) + "/advert_track_log/send";
						String content = "--_boundary_ad\r\n\r\n";
						content += new String(adLog.toByteArray(), StandardCharsets.ISO_8859_1);
						content += "\r\n--_boundary_ad--";
							
						// The reply is ignored; a failure is only printed.
						http.post(url, content.getBytes(StandardCharsets.ISO_8859_1));
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			});
			thread.start();
			
		}
	}

}
