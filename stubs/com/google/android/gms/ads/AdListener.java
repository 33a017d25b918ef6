/* Stand-in for Google Mobile Ads' AdListener: the ad service is not rebuilt in this project. */
package com.google.android.gms.ads;

/**
 * Has fewer callbacks than the library's AdListener, which also has onAdOpened.
 */
public abstract class AdListener
{
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
