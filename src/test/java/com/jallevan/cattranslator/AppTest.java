/*
 * Runs MainActivity under Robolectric and scripts the shadow microphone so that each read returns
 * a chosen loud or silent chunk. Touches on record_btn start and stop recording, and the tests
 * then check the saved WAV clip's header and size, the switch of screen, the bytes played, and the
 * recorder's lifecycle. The reads counter picks the next scripted chunk and is shared with the
 * recording thread. Ad behaviour is checked only through the log lines the ad stubs write.
 */
package com.jallevan.cattranslator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	/** Bytes of a 16-bit mono clip that RecordFragment makes from n bytes of a loud 11025 Hz recording. */
	private static int clipSize(int recorded) {
		// Integer arithmetic: 3 × 4096 = 12288 bytes gives 12288 × 4 / 1024 = 48 blocks, minus 10
		// is 38, so 38912 bytes; inputs under 2560 bytes go negative.
		return (recorded * 4 / 1024 - 10) * 1024;
	}

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * Atomic because the recording thread increments it while the test thread waits on it.
	 */
	private final AtomicInteger reads = new AtomicInteger();

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Each loud 16-bit little-endian sample reads as 16 × 256 + 2 = 4098; a loud length must be
	 * even, or the loop writes past the end.
	 */
	private static byte[] sound(int length, boolean loud) {
		byte[] data = new byte[length];
		for (int i = 0; loud && i < length; i += 2) {
			data[i] = 2;
			data[i + 1] = 16;
		}
		return data;
	}

	/** Gives the microphone these reads, then loud ones forever if endless, else empty ones. */
	private void feed(final boolean endless, final byte[]... data) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				int n = reads.getAndIncrement();
				// Past the script, endless mode returns a full loud buffer and otherwise a
				// zero-length read.
				byte[] next = n < data.length ? data[n] : endless ? sound(size, true) : new byte[0];
				// Assumes a scripted chunk is no longer than the requested size.
				System.arraycopy(next, 0, buffer, offset, next.length);
				return next.length;
			}
		});
	}

	private void touch(ImageView button, int action) {
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	private void assertTint(ImageView button, int color) {
		// Compares color and mode, since setColorFilter(int) builds an SRC_ATOP filter.
		assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), button.getColorFilter());
	}

	private void waitFor(Callable<Boolean> done) throws Exception {
		// Allows 30 seconds, and each round runs queued main-looper work so that posts from the
		// recording thread take effect.
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Fragment screen() {
		return activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Records the reads with record_btn, stopping by hand once all were read. */
	private void record(final byte[]... data) throws Exception {
		feed(false, data);
		ImageView button = (ImageView) activity.findViewById(R.id.record_btn);
		// The press only tints the button; the release starts the recording.
		touch(button, MotionEvent.ACTION_DOWN);
		assertTint(button, activity.getResources().getColor(R.color.dark));
		touch(button, MotionEvent.ACTION_UP);
		// Needs at least two empty reads after the scripted ones, so everything scripted has been
		// consumed before the second release stops the recording.
		waitFor(() -> reads.get() > data.length + 1);
		touch(button, MotionEvent.ACTION_DOWN);
		touch(button, MotionEvent.ACTION_UP);
		// Runs the queued screen change that follows the stop.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private byte[] clip() throws Exception {
		return Files.readAllBytes(new File(activity.getExternalFilesDir(null), "wav.wav").toPath());
	}

	private void assertClip(int dataSize) throws Exception {
		ByteBuffer wav = ByteBuffer.wrap(clip()).order(ByteOrder.LITTLE_ENDIAN);
		// The buffer's capacity is the file length: the header plus the data.
		assertEquals(44 + dataSize, wav.capacity());
		assertEquals("RIFF", new String(clip(), 0, 4));
		assertEquals("WAVEfmt ", new String(clip(), 8, 8));
		// Offsets 24 and 40 hold the sample rate and data size in the layout that Utils.saveToWav
		// writes.
		assertEquals(44100, wav.getInt(24));
		assertEquals(dataSize, wav.getInt(40));
		assertTrue(screen() instanceof PlaybackFragment);
	}

	private List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg.split(" ")[0]);
		return messages;
	}

	@Test
	public void launchShowsRecordScreen() {
		assertTrue(screen() instanceof RecordFragment);
		assertTrue(activity.findViewById(R.id.record_btn).isShown());
		assertTrue(activity.findViewById(R.id.text).isShown());
	}

	@Test
	public void phraseBecomesClipAndPlaybackScreen() throws Exception {
		record(sound(4096, true), sound(4096, true), sound(4096, true));
		assertClip(clipSize(3 * 4096));
	}

	@Test
	public void silenceOrShortSoundAsksToSayAgain() throws Exception {
		// A silent chunk and a loud chunk too short for a clip (clipSize(1024) is negative) both
		// leave the record screen with a prompt.
		for (byte[] data : new byte[][] { sound(4096, false), sound(1024, true) }) {
			TextView text = (TextView) activity.findViewById(R.id.text);
			text.setText("");
			shadowOf(text).clearAnimations();
			record(data);
			assertEquals(activity.getString(R.string.say), text.getText().toString());
			assertEquals(1, shadowOf(text).getAnimations().size());
			assertTrue(screen() instanceof RecordFragment);
			// Resets the counter so the next round's script starts from its first chunk.
			reads.set(0);
		}
	}

	@Test
	public void phraseSpansFromFirstToLastLoudRun() throws Exception {
		record(sound(4096, true), sound(4096, false), sound(4096, false), sound(4096, true));
		// The silent reads between two loud ones stay in the clip, so all four count: (64 - 10) ×
		// 1024 = 55296 bytes.
		assertClip(clipSize(4 * 4096));
	}

	@Test
	public void recordingStopsItselfAtRecLength() throws Exception {
		// Every read is loud, so only the length limit can end the recording.
		feed(true);
		ImageView button = (ImageView) activity.findViewById(R.id.record_btn);
		touch(button, MotionEvent.ACTION_DOWN);
		touch(button, MotionEvent.ACTION_UP);
		waitFor(() -> screen() instanceof PlaybackFragment);
		assertTint(button, 0);
		// the last read ends the recording before it is kept
		assertClip(clipSize(256 * 1024 * 2 - 4096));
	}

	@Test
	public void pauseStopsAndStopReleasesRecorder() throws Exception {
		Field field = RecordFragment.class.getDeclaredField("audioRecord");
		field.setAccessible(true);
		// Reads the private recorder by reflection, since no accessor exists.
		AudioRecord recorder = (AudioRecord) field.get(screen());
		feed(false);
		ImageView button = (ImageView) activity.findViewById(R.id.record_btn);
		// A release with no press first is enough to start recording.
		touch(button, MotionEvent.ACTION_UP);
		assertEquals(AudioRecord.RECORDSTATE_RECORDING, recorder.getRecordingState());
		controller.pause();
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.getRecordingState());
		controller.stop();
		assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
		// back on screen: the old recording is stopped by hand, the next one gets a new recorder
		controller.start().resume();
		// The first release stops the old recording and the second starts a new one, so the field
		// is read again afterwards.
		touch(button, MotionEvent.ACTION_UP);
		touch(button, MotionEvent.ACTION_UP);
		recorder = (AudioRecord) field.get(screen());
		assertEquals(AudioRecord.RECORDSTATE_RECORDING, recorder.getRecordingState());
		controller.pause();
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.getRecordingState());
	}

	/** A microphone that no sample rate opens. */
	@Implements(AudioRecord.class)
	public static class NoMicrophone
	{
		/**
		 * Robolectric routes AudioRecord's native buffer-size query here, so every rate, channel
		 * and format reports an error.
		 */
		@Implementation
		protected static int native_get_min_buff_size(int rate, int channels, int format) {
			return AudioRecord.ERROR_BAD_VALUE;
		}
	}

	@Test
	@Config(shadows = NoMicrophone.class)
	public void recordWithoutMicrophoneLeavesButtonIdle() {
		ImageView button = (ImageView) activity.findViewById(R.id.record_btn);
		touch(button, MotionEvent.ACTION_DOWN);
		touch(button, MotionEvent.ACTION_UP);
		assertTint(button, 0);
		// Pausing and stopping must go through without a recorder.
		controller.pause().stop();
	}

	@Test
	public void playButtonPlaysClip() throws Exception {
		record(sound(4096, true));
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Collects the bytes written to any AudioTrack during the test.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		ImageView play = (ImageView) activity.findViewById(R.id.play_btn);
		touch(play, MotionEvent.ACTION_DOWN);
		assertTint(play, activity.getResources().getColor(R.color.dark));
		touch(play, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idle();
		byte[] clip = clip();
		// What is played must equal the clip without its 44-byte header, as SoundEngine reads it.
		assertArrayEquals(Arrays.copyOfRange(clip, 44, clip.length), played.toByteArray());
	}

	@Test
	public void restartButtonShowsRecordScreen() throws Exception {
		record(sound(4096, true));
		activity.findViewById(R.id.restart_btn).performClick();
		// Runs the queued swap back to the record screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen() instanceof RecordFragment);
	}

	@Test
	public void firstPlaybackShowsInterstitialOnce() {
		activity.setFragment(2);
		shadowOf(Looper.getMainLooper()).idle();
		// shown once; closing it loads the next one
		assertEquals(Arrays.asList("load", "show", "load"), logs("InterstitialAd"));
		assertFalse(logs("SendStat").contains("showAD"));
		// The first playback clears firstLoad, so later ones take the random branch.
		assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("firstLoad", true));
	}

	@Test
	public void laterPlaybackShowsAdPickedByRandom() {
		activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("firstLoad", false).commit();
		for (int seed = 0; seed < 2; seed++) {
			ShadowLog.clear();
			// A second Random with the same seed predicts the fragment's first nextBoolean.
			RecordFragment.random = new Random(seed);
			boolean sendStat = new Random(seed).nextBoolean();
			activity.setFragment(2);
			shadowOf(Looper.getMainLooper()).idle();
			// true must pick the SendStat ad, and false the interstitial.
			assertEquals(sendStat, logs("SendStat").contains("showAD"));
			assertEquals(!sendStat, logs("InterstitialAd").contains("show"));
		}
	}

	@Test
	public void failedInterstitialShowsSendStatAd() {
		activity.setFragment(2);
		// The main looper is not idled, so the stub's queued onAdLoaded never runs; the failure is
		// then sent by hand.
		activity.getFragmentManager().executePendingTransactions();
		((PlaybackFragment) screen()).mInterstitialAd.getAdListener().onAdFailedToLoad(0);
		assertTrue(logs("SendStat").contains("showAD"));
	}
}
