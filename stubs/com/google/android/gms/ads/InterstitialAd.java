/*
 * Stand-in for Google Mobile Ads' InterstitialAd: the ad service is not rebuilt in this project.
 * As with the service, the listener hears back later on the main thread: a load always succeeds,
 * and a shown ad is logged, then closed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class InterstitialAd
{
	private static final String LOG_TAG = InterstitialAd.class.getSimpleName();

	private final Handler handler;
	private String adUnitId;
	private AdListener adListener;

	public InterstitialAd(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public AdListener getAdListener() {
		return adListener;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		Log.d(LOG_TAG, "load " + adUnitId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				adListener.onAdLoaded();
			}
		});
	}

	/**
	 * Closes straight after any show, loaded or not; the library shows nothing before a load
	 * completes.
	 */
	public void show() {
		Log.d(LOG_TAG, "show " + adUnitId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				adListener.onAdClosed();
			}
		});
	}
}
