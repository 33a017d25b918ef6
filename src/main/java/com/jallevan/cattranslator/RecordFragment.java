/*
 * Records the microphone into a rolling buffer, measures how long the user made sound, and
 * replaces it with a clip of the same length built from random asset sounds. A tap starts
 * recording. findAudioRecord picks the first sample rate and channel setup that initializes. A
 * background thread keeps the newest REC_LENGTH bytes in wav. A second tap, or a full buffer,
 * stops it and calls meow. meow resamples the bytes to 44100 Hz and finds the loud span by
 * 1024-byte chunk peaks. It then saves a random mix from createWav and switches to fragment 2, or
 * shows a prompt if no speech was found. The reader thread and meow share wav under the fragment's
 * lock.
 */
package com.jallevan.cattranslator;

import android.app.Fragment;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class RecordFragment extends Fragment
{
	public static final String LOG_TAG = RecordFragment.class.getSimpleName();

	private static int BUF_SIZE = 4096;
	/**
	 * 524288 bytes, which is 262144 16-bit samples, or about 5.9 seconds at 44100 Hz mono.
	 */
	private static int REC_LENGTH = 256 * 1024 * 2;

	/**
	 * A chunk counts as loud when its peak sample is above this value.
	 */
	private static int PHRASE_THRESHOLD = 1000;
	private static int MIN_PHRASE_LENGTH = 10;

	/**
	 * Shared with PlaybackFragment, which uses it to choose which ad to show.
	 */
	public static Random random = new Random(System.currentTimeMillis());

	private static final String[] files = { "1.wav", "2.wav", "3.wav", "4.wav", "5.wav",
			"6.wav", "7.wav", "8.wav", "9.wav", "10.wav", "11.wav", "12.wav", "13.wav", "14.wav",
			"15.wav", "16.wav", "17.wav", "18.wav", "19.wav", "20.wav", "21.wav", "22.wav" };

	private ImageView recToggle;
	private TextView text;

	private AudioRecord audioRecord;
	/**
	 * Both flags are written by the UI thread and the reader thread, hence volatile.
	 */
	private volatile boolean isReading = false;
	private volatile boolean isChecked = false;
	/**
	 * Always holds the most recent REC_LENGTH bytes read, oldest first.
	 */
	private byte[] wav = new byte[REC_LENGTH];

	private Animation anim;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_record, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		recToggle = (ImageView) view.findViewById(R.id.record_btn);
		text = (TextView) view.findViewById(R.id.text);
		anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);

		audioRecord = findAudioRecord();

		recToggle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				ImageView img = (ImageView) view;
				// Press shows the pressed look (dark unless recording already). Release flips the
				// state and either starts recording or stops it and processes the clip on the UI
				// thread.
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					if (isChecked)
					{
						img.setColorFilter(0);
					}
					else
						img.setColorFilter(getResources().getColor(R.color.dark));
				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					isChecked = !isChecked;
					if (isChecked) {
						startRecording();
					} else {
						img.setColorFilter(0);
						stopRecording();
						meow();
					}
				}

				return true;
			}
		});
	}

	/**
	 * Decodes little-endian 16-bit samples as the unsigned low byte plus the signed high byte
	 * times 256. For example, bytes 0x10 and 0x02 give 16 + 512 = 528. Starting from 0 means
	 * silence or all-negative chunks yield 0, and a trailing odd byte is skipped.
	 */
	private int getPeak(byte[] chunk) {
		int sample = 0;
		int result = 0;
		for (int i = 0; i < chunk.length - 1; i += 2) {
			sample = chunk[i] & 0xFF;
			sample += chunk[i + 1] * 256;
			if (sample > result) {
				result = sample;
			}
		}
		return result;
	}

	/**
	 * Returns part ind of size partSize, with the final part shorter. For a 2500-byte source and
	 * size 1024, parts are 1024, 1024, 452 bytes, and ind 3 starts past the end, so copyOfRange
	 * throws and null ends the caller's loop.
	 */
	private byte[] getPart(int ind, byte[] source, int partSize) {
		byte[] res = null;
		try {
			if ((ind + 1) * partSize < source.length)
				res = Arrays.copyOfRange(source, ind * partSize, (ind + 1) * partSize);
			else
				res = Arrays.copyOfRange(source, ind * partSize, source.length);
		} catch (Exception e) {
			// past the end of the source: no more parts
		}

		return res;
	}

	/**
	 * Upsamples to 44100 Hz by repeating each 2-byte sample. It repeats 2 times for 22050, 4 for
	 * 11025 and 8 for 8000, so bytes a,b at 22050 become a,b,a,b. Any other rate returns null.
	 */
	private byte[] convertWav(byte[] w, int rateSrc) {
		byte[] result = null;

		if (44100 == rateSrc) {
			result = w;
		} else if (22050 == rateSrc) {
			result = new byte[w.length * 2];
			for (int i = 0; i < w.length - 1; i += 2) {
				try {
					result[i * 2] = w[i];
					result[i * 2 + 1] = w[i + 1];
					result[i * 2 + 2] = w[i];
					result[i * 2 + 3] = w[i + 1];
				} catch (Exception e) {

				}
			}
		} else if (11025 == rateSrc) {
			result = new byte[w.length * 4];
			for (int i = 0; i < w.length - 1; i += 2) {
				try {
					result[i * 4] = w[i];
					result[i * 4 + 1] = w[i + 1];
					result[i * 4 + 2] = w[i];
					result[i * 4 + 3] = w[i + 1];
					result[i * 4 + 4] = w[i];
					result[i * 4 + 5] = w[i + 1];
					result[i * 4 + 6] = w[i];
					result[i * 4 + 7] = w[i + 1];
				} catch (Exception e) {

				}
			}
		} else if (8000 == rateSrc) {
			result = new byte[w.length * 8];
			for (int i = 0; i < w.length - 1; i += 2) {
				try {
					result[i * 8] = w[i];
					result[i * 8 + 1] = w[i + 1];
					result[i * 8 + 2] = w[i];
					result[i * 8 + 3] = w[i + 1];
					result[i * 8 + 4] = w[i];
					result[i * 8 + 5] = w[i + 1];
					result[i * 8 + 6] = w[i];
					result[i * 8 + 7] = w[i + 1];
					result[i * 8 + 8] = w[i];
					result[i * 8 + 9] = w[i + 1];
					result[i * 8 + 10] = w[i];
					result[i * 8 + 11] = w[i + 1];
					result[i * 8 + 12] = w[i];
					result[i * 8 + 13] = w[i + 1];
					result[i * 8 + 14] = w[i];
					result[i * 8 + 15] = w[i + 1];
				} catch (Exception e) {

				}
			}
		}

		return result;
	}

	/**
	 * Synchronized so the reader thread cannot shift wav while it is being copied here.
	 */
	private synchronized void meow() {
		byte[] src = wav;
		int i;

		// Drops the leading bytes up to the first one that is nonzero and even. If there is none,
		// the whole buffer is used.
		for (i = 0; i < wav.length; i++) {
			if ((wav[i] != 0) && (wav[i] % 2 == 0)) {
				src = Arrays.copyOfRange(wav, i, wav.length);
				break;
			}
		}
		// sampleRateRec is the rate of the recorder findAudioRecord returned.
		src = convertWav(src, sampleRateRec);

		// region Split input wav to small chunks
		i = 0;

		byte[] buf = getPart(i, src, 1024);
		List<Integer> peaks = new ArrayList<>();
		while (buf != null) {
			peaks.add(getPeak(buf));

			i++;
			buf = getPart(i, src, 1024);
		}
		StringBuilder peaksBuilder = new StringBuilder();
		for (Integer peak: peaks) {
			peaksBuilder.append(peak + " ");
		}
		String peaksStr = peaksBuilder.toString();
		Log.d(LOG_TAG, "peaks: " + peaksStr);
		// endregion
		// Turns each 1024-byte chunk into 1 if its peak is above PHRASE_THRESHOLD, else 0.
		for (i = 0; i < peaks.size(); i++)
		{
			if (peaks.get(i) > PHRASE_THRESHOLD)
				peaks.set(i, 1);
			else peaks.set(i, 0);
		}

		// Bridges short gaps: a 0 after a 1, with a 1 one or two chunks ahead, turns itself and
		// the next two into 1. For example, 1 0 1 0 becomes 1 1 1 1. Index -1 or past-the-end
		// lookups throw and leave that position as it is.
		for (i = 0; i < peaks.size(); i++) {
			try {
				if ((peaks.get(i - 1) == 1) && (peaks.get(i) == 0) && ((peaks.get(i + 2) == 1) || (peaks.get(i + 1) == 1))) {
					peaks.set(i, 1);
					peaks.set(i + 1, 1);
					peaks.set(i + 2, 1);
				}
			} catch (Exception e) {

			}
		}

		StringBuilder bitsBuilder = new StringBuilder();
		for (Integer peak: peaks) {
			bitsBuilder.append(peak);
		}
		peaksStr = bitsBuilder.toString();
		Log.d(LOG_TAG, "peaks: " + peaksStr);

		// Finds where the first and last runs of ten loud chunks begin. For example, in
		// 0011111111111100 first is 2 and last is 4, so size is 2048 bytes. With no run both are
		// -1, and with a single run they are equal, giving size 0.
		int first = peaksStr.indexOf("1111111111");
		int last = peaksStr.lastIndexOf("1111111111");
		int size = (last - first) * 1024;

		Log.d(LOG_TAG, "size: " + size);

		byte[] newWav = createWav(size);

		// The prompt goes through text.post because meow also runs on the reader thread.
		if (size == 0) {
			text.post(new Runnable() {
				@Override
				public void run() {
					text.setText(R.string.say);
					text.startAnimation(anim);
				}
			});
		} else {
			// Saved where PlaybackFragment loads it.
			Utils.saveToWav(newWav, getActivity().getExternalFilesDir(null).getAbsolutePath() + "/wav.wav");
			((MainActivity)getActivity()).setFragment(2);
		}
	}

	/**
	 * Loads every asset clip without its first 100 bytes. It then fills len bytes by chaining
	 * random clips end to end, cutting the last one off at len.
	 */
	private byte[] createWav(int len) {
		InputStream is = null;
		byte[][] samples = new byte[files.length][];

		for (int i = 0; i < files.length; i++)
		{
			try
			{
				is = getActivity().getAssets().open(files[i]);
				byte[] s = new byte[is.available()];
				is.read(s);
				samples[i] = Arrays.copyOfRange(s, 100, s.length);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally
			{
				try {
					is.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		byte[] resultWav = new byte[len];
		Arrays.fill(resultWav, (byte)0);

		byte[] cur = getNextSample(samples);
		int k = 0;
		for (int i = 0; i < resultWav.length; i++) {
			resultWav[i] = cur[k++];
			if (k >= cur.length) {
				k = 0;
				cur = getNextSample(samples);
			}
		}

		// Reset so the first pick of the next call avoids clip 0.
		lastId = 0;

		return resultWav;
	}

	private int lastId = 0;

	/**
	 * Rerolls until the index differs from the previous pick, so no clip repeats back to back.
	 * With 22 files, each pick has 21 choices.
	 */
	private byte[] getNextSample(byte[][] samples) {
		int id = random.nextInt(samples.length);
		while (id == lastId) {
			id = random.nextInt(samples.length);
		}
		lastId = id;

		return samples[id];
	}

	private void startRecording() {
		// A missing recorder is searched for again. If there is still none, the toggle is reset to
		// off and nothing starts.
		if (audioRecord == null)
		{
			Log.d(LOG_TAG, "another try to findRec");
			audioRecord = findAudioRecord();
			if (audioRecord == null)
			{
				isChecked = false;
				recToggle.setColorFilter(0);
				return;
			}
		}

		audioRecord.startRecording();
		isReading = true;

		new Thread(new Runnable() {
			@Override
			public void run() {
				int readCount = 0;
				int totalCount = 0;
				if (audioRecord != null)
				{
					// Clear old wav data
					Arrays.fill(wav, (byte)0);
					byte[] myBuffer = new byte[BUF_SIZE];
					while (isReading)
					{
						readCount = audioRecord.read(myBuffer, 0, BUF_SIZE);
						totalCount += readCount;

						// A full buffer ends recording from this thread. The UI reset is posted to
						// the view, and meow runs here before this last read is stored.
						if (totalCount >= REC_LENGTH)
						{
							stopRecording();
							recToggle.post(new Runnable() {
								@Override
								public void run() {
									recToggle.setColorFilter(0);
								}
							});
							isChecked = false;

							meow();
						}

						// shift the buffer left and append the new data at its end, never while meow
						// reads it
						synchronized (RecordFragment.this) {
							// Shifts wav left by readCount and appends the new bytes at the end.
							// With readCount 4096, wav[0] takes wav[4096] and the last 4096 bytes
							// come from myBuffer.
							for (int i = 0; i < REC_LENGTH; i++) {
								try {
									if (i < REC_LENGTH - readCount)
										wav[i] = wav[i + readCount];
									else wav[i] = myBuffer[i - REC_LENGTH + readCount];
								} catch (Exception e) {}
							}
						}
					}
				}
			}
		}).start();
	}
	/**
	 * Tried in this order, mono before stereo. The first rate that initializes decides
	 * sampleRateRec.
	 */
	private static int[] mSampleRates = new int[] {11025, 8000, 22050, 44100 };
	int sampleRate = 44100;
	int sampleRateRec = 44100;

	/**
	 * Each candidate gets its minimum buffer size. Ones rejected as bad values are skipped, and
	 * recorders that fail to initialize are released. It returns null when every combination
	 * fails.
	 */
	public AudioRecord findAudioRecord() {
		Log.d(LOG_TAG, "findAudioRecord");
		for (int rate : mSampleRates) {
			for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_16BIT }) {
				for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {
					try {
						int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
						if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
							// check if we can instantiate and have a success
							AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, bufferSize);

							if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
							{
								sampleRateRec = rate;
								Log.d(LOG_TAG, "samplerate: " + sampleRateRec);
								return recorder;
							}
							recorder.release();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}

	private void stopRecording() {
		// Clearing isReading ends the reader loop after its current pass.
		isReading = false;
		if (audioRecord != null)
			audioRecord.stop();
	}

	@Override
	public void onPause() {
		stopRecording();
		super.onPause();
	}

	@Override
	public void onStop() {
		// The released recorder is dropped, and startRecording searches for a new one on the next
		// tap.
		if (audioRecord != null)
			audioRecord.release();
		// startRecording finds a new one when the user records again
		audioRecord = null;
		super.onStop();
	}
}
