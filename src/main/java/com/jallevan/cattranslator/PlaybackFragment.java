/*
 * Runs the playback screen for the clip that the record screen saves as wav.wav in the app's
 * external files directory. When the view is created, it starts SoundEngine with 1 and loads that
 * file into index 0, so the play button can start it. The restart button sends MainActivity back
 * to fragment 0. Alongside, it loads an interstitial ad. The listener shows the interstitial or
 * calls WAStat.showAD(100) at most once per created view, guarded by adShowed.
 */
package com.jallevan.cattranslator;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class PlaybackFragment extends Fragment
{
	public static final String LOG_TAG = PlaybackFragment.class.getSimpleName();

	private InteractiveImageView playButton;
	private InteractiveImageView restartButton;
	/**
	 * Created in onViewCreated, and created again by the ad-failure path.
	 */
	public SendStat WAStat;

	/**
	 * True only while this activity's preferences have never stored the "firstLoad" key as false.
	 */
	private boolean firstLoad = true;
	SharedPreferences sharedPreferences;

	/**
	 * Reset in onCreateView, so each newly created view may show one ad.
	 */
	private boolean adShowed = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreateView");

		adShowed = false;

		return inflater.inflate(R.layout.activity_play, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		sharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
		// The flag is read, then stored as false at once, so only the first view ever created sees
		// true.
		firstLoad = sharedPreferences.getBoolean("firstLoad", true);
		sharedPreferences.edit().putBoolean("firstLoad", false).commit();

		// The engine is started before the clip is loaded. The path matches the one RecordFragment
		// writes with Utils.saveToWav.
		SoundEngine.getInstance().cBegin(1);
		SoundEngine.getInstance().cLoadSound(0, getActivity().getExternalFilesDir(null).getAbsolutePath() + "/wav.wav");

		mInterstitialAd = new InterstitialAd(getActivity());
		mInterstitialAd.setAdUnitId(getString(R.string.interstitial));

		WAStat = new SendStat(getActivity());
		WAStat.requestData();

		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// Closing an ad starts a new load. Because adShowed is already true by then, that
				// load is not shown.
				requestNewInterstitial();
			}

			@Override
			public void onAdLoaded() {
				if (!adShowed) {
					// On the first launch the interstitial is always shown. After that,
					// RecordFragment's shared random picks between WAStat.showAD(100) and the
					// interstitial.
					if (firstLoad) {
						mInterstitialAd.show();
						firstLoad = false;
					} else if (RecordFragment.random.nextBoolean()) {
						WAStat.showAD(100);
					} else {
						mInterstitialAd.show();
					}
					adShowed = true;
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				// Once an ad has been shown for this view, later failures are ignored. Otherwise a
				// fresh SendStat is built and asked to show instead.
				if (adShowed)
					return;

				WAStat = new SendStat(getActivity());
				WAStat.requestData();
				WAStat.showAD(100);
			}
		});

		requestNewInterstitial();

		playButton = (InteractiveImageView) view.findViewById(R.id.play_btn);
		playButton.setOnClickListener(new InteractiveImageView.OnClickListener() {
			@Override
			public void onClick(View view) {
				SoundEngine.getInstance().cStartAllSounds();
			}
		});

		restartButton = (InteractiveImageView) view.findViewById(R.id.restart_btn);
		restartButton.setOnClickListener(new InteractiveImageView.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity)getActivity()).setFragment(0);
			}
		});
	}

	InterstitialAd mInterstitialAd;
	/**
	 * Starts an asynchronous load; its outcome arrives in the listener set in onViewCreated.
	 */
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
				.build();
		mInterstitialAd.loadAd(adRequest);
	}
}
