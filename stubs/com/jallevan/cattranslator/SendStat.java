/* Stand-in for the ad statistics service, which is not rebuilt in this project: it logs what it is asked. */
package com.jallevan.cattranslator;

import android.content.Context;
import android.util.Log;

public class SendStat
{
	private static final String LOG_TAG = SendStat.class.getSimpleName();

	public SendStat(Context context) {
	}

	public void requestData() {
		Log.d(LOG_TAG, "requestData");
	}

	public void showAD(int percent) {
		Log.d(LOG_TAG, "showAD " + percent);
	}
}
