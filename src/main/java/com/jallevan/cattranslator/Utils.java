/*
 * Writes a 44-byte little-endian WAV header and then the samples to a file, and prints any write
 * error instead of throwing it.
 */
package com.jallevan.cattranslator;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Utils
{
	/**
	 * Writes data as a WAV file: a 44-byte RIFF/WAVE header for 16-bit mono PCM at 44100 Hz,
	 * then the data.
	 */
	public static void saveToWav(byte[] data, String path) {
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is the file length minus 8, so 1000 data bytes give 1036, and the byte
		// rate is 44100 samples times 2 bytes.
		header.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes())
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(44100).putInt(44100 * 2)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data.length);
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(header.array());
			out.write(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
