/*
 * Shows one screen at a time in the activity's content area: it starts on recording, and fragments
 * switch screens through setFragment.
 */
package com.jallevan.cattranslator;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

public class MainActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFragment(0);
	}

	/**
	 * Shows RecordFragment for 0 and PlaybackFragment for 2. RecordFragment may call it from its
	 * recording thread, so the change is made on the UI thread.
	 */
	public void setFragment(final int index) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any index except 2, including 0, builds a fresh RecordFragment, and commit only
				// queues the swap.
				Fragment fragment = index == 2 ? new PlaybackFragment() : new RecordFragment();
				getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
			}
		});
	}
}
