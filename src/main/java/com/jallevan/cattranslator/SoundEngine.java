/*
 * Keeps one shared set of numbered sound slots that are used in order: cBegin sizes and empties
 * them, cLoadSound fills a slot with raw PCM found after a WAV header, and cStartAllSounds plays
 * every filled slot at once through its own static AudioTrack. Loading into a slot at or past the
 * last cBegin count fails, and the failure is only printed.
 */
package com.jallevan.cattranslator;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.RandomAccessFile;

/**
 * Plays numbered sound slots of 16-bit mono PCM at 44100 Hz, loaded from the WAV files that
 * Utils.saveToWav writes.
 */
public class SoundEngine
{
	private static final int HEADER_SIZE = 44;
	private static SoundEngine instance;

	private byte[][] sounds = new byte[0][];
	private AudioTrack[] tracks = new AudioTrack[0];

	public static synchronized SoundEngine getInstance() {
		if (instance == null)
			instance = new SoundEngine();
		return instance;
	}

	/** Prepares count empty slots and releases what the slots held before. */
	public void cBegin(int count) {
		for (AudioTrack track : tracks) {
			if (track != null)
				track.release();
		}
		sounds = new byte[count][];
		tracks = new AudioTrack[count];
	}

	/** Reads the PCM data after the WAV header of the file at path into the slot. */
	public void cLoadSound(int slot, String path) {
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			// A file shorter than the header gives a negative size, so the catch prints it and the
			// slot keeps its old sound.
			byte[] data = new byte[(int) file.length() - HEADER_SIZE];
			file.seek(HEADER_SIZE);
			file.readFully(data);
			sounds[slot] = data;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Plays every loaded sound from its start. */
	public void cStartAllSounds() {
		for (int i = 0; i < sounds.length; i++) {
			if (sounds[i] == null)
				continue;
			// The track from an earlier start is released first, so each call plays every sound
			// again from the start.
			if (tracks[i] != null)
				tracks[i].release();
			// The buffer size equals the clip length, so the whole sound fits the static buffer
			// before play.
			tracks[i] = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, sounds[i].length, AudioTrack.MODE_STATIC);
			tracks[i].write(sounds[i], 0, sounds[i].length);
			tracks[i].play();
		}
	}
}
