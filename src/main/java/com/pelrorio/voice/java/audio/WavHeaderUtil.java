/*
 * Parses and builds the fixed 44-byte header of a WAVE stream, with the RIFF, fmt and data chunk
 * headers laid out back to back. read consumes those bytes, checks the four ASCII tags and fills a
 * WavHeader. write lays the same fields out in the same order, so a written header reads back
 * field for field. Numbers are assembled and split little-endian by the private converters, and
 * parse or I/O failures surface as WavHeaderFactoryException.
 */
package com.pelrorio.voice.java.audio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavHeaderUtil {
	public static WavHeader read(InputStream inputStream) throws WavHeaderFactoryException {
		try {
			WavHeader header = new WavHeader();
			byte[] headerBytes = new byte[44];
			// A single read call must deliver all 44 bytes; a short read is rejected, and so is
			// end of stream, where read returns -1.
			int bytesRead = inputStream.read(headerBytes);

			if (bytesRead != headerBytes.length) {
				throw new WavHeaderFactoryException("The InputStream does not have the necessary 44 bytes to be a valid header");
			}

			ByteBuffer bb = ByteBuffer.wrap(headerBytes);
			bb.order(ByteOrder.BIG_ENDIAN);
			byte[] chunk = new byte[4];
			bb.get(chunk);

			if (!"RIFF".equals(new String(chunk, "US-ASCII"))) {
				throw new WavHeaderFactoryException("The InputStream does not contain the necessary 'RIFF' header");
			}

			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.get(chunk);
			header.setChunkSize(convertToInt(chunk));

			bb.order(ByteOrder.BIG_ENDIAN);
			bb.get(chunk);
			if (!"WAVE".equals(new String(chunk, "US-ASCII"))) {
				throw new WavHeaderFactoryException("The InputStream does not contain the necessary 'WAVE' header");
			}

			bb.get(chunk);
			if (!"fmt ".equals(new String(chunk, "US-ASCII"))) {
				throw new WavHeaderFactoryException("The InputStream does not contain the necessary 'fmt ' header");
			}

			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.get(chunk);
			header.setSubchunk1Size(convertToInt(chunk));

			// The 4-byte chunk buffer is reused for 2-byte fields: only its first two slots are
			// filled and convertToInt reads just those, so leftover bytes from earlier fields do
			// not leak in.
			bb.get(chunk, 0, 2);
			header.setAudioFormat(convertToInt(chunk, 2));

			bb.get(chunk, 0, 2);
			header.setNumChannels(convertToInt(chunk, 2));

			bb.get(chunk);
			header.setSampleRate(convertToInt(chunk));

			bb.get(chunk);
			header.setByteRate(convertToInt(chunk));

			bb.get(chunk, 0, 2);
			header.setBlockAlign(convertToInt(chunk, 2));

			bb.get(chunk, 0, 2);
			header.setBitsPerSample(convertToInt(chunk, 2));

			bb.order(ByteOrder.BIG_ENDIAN);
			bb.get(chunk);
			// The layout is fixed: the data tag is expected at offset 36, right after the 16 fmt
			// field bytes, whatever the subchunk1 size says.
			if (!"data".equals(new String(chunk, "US-ASCII"))) {
				throw new WavHeaderFactoryException("The InputStream does not contain the necessary 'data ' header");
			}

			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.get(chunk);
			header.setSubchunk2Size(convertToInt(chunk));

			return header;
		} catch (IOException ioe) {
			// Stream errors land here, as does UnsupportedEncodingException from new String with a
			// named charset, since it is an IOException; both are wrapped.
			throw new WavHeaderFactoryException(ioe);
		}
	}

	public static byte[] write(WavHeader header) throws WavHeaderFactoryException {
		try {
			byte[] headerBytes = new byte[44];
			ByteBuffer bb = ByteBuffer.wrap(headerBytes);
			bb.order(ByteOrder.BIG_ENDIAN);
			bb.put("RIFF".getBytes("US-ASCII"));

			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.put(convertToUnsignedInt(header.getChunkSize()));

			bb.order(ByteOrder.BIG_ENDIAN);
			bb.put("WAVE".getBytes("US-ASCII"));
			bb.put("fmt ".getBytes("US-ASCII"));

			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.put(convertToUnsignedInt(header.getSubchunk1Size()));

			bb.put(convertToUnsignedShort(header.getAudioFormat()));
			bb.put(convertToUnsignedShort(header.getNumChannels()));
			bb.put(convertToUnsignedInt(header.getSampleRate()));
			bb.put(convertToUnsignedInt(header.getByteRate()));
			bb.put(convertToUnsignedShort(header.getBlockAlign()));
			bb.put(convertToUnsignedShort(header.getBitsPerSample()));

			bb.order(ByteOrder.BIG_ENDIAN);
			bb.put("data".getBytes("US-ASCII"));

			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.put(convertToUnsignedInt(header.getSubchunk2Size()));

			return bb.array();
		} catch(IOException ioe) {
			throw new WavHeaderFactoryException(ioe);
		}
	}

	private static int convertToInt(byte[] bytes) {
		return convertToInt(bytes, bytes.length);
	}

	/**
	 * Assembles an int little-endian, first byte lowest: 0x44, 0xAC, 0x00, 0x00 gives 68 + (172 <<
	 * 8) = 44100. Masking with 0xFF keeps negative bytes from sign-extending.
	 */
	private static int convertToInt(byte[] bytes, int byteCount) {
		int value = 0;

		for (int i = 0; i < byteCount; i++) {
			value += (bytes[i] & 0xFF) << (i * 8);
		}

		return value;
	}

	/**
	 * Reverse of convertToInt: 44100 becomes 0x44, 0xAC, 0x00, 0x00. Each cast keeps only the low
	 * 8 bits, so the arithmetic shift on the top byte does not matter.
	 */
	private static byte[] convertToUnsignedInt(int value) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) ((value & 0x000000FF));
		bytes[1] = (byte) ((value & 0x0000FF00) >> 8);
		bytes[2] = (byte) ((value & 0x00FF0000) >> 16);
		bytes[3] = (byte) ((value & 0xFF000000) >> 24);
		return bytes;
	}

	/**
	 * Keeps only the low 16 bits, little-endian; any higher bits of value are dropped.
	 */
	private static byte[] convertToUnsignedShort(int value) {
		byte[] bytes = new byte[2];
		bytes[0] = (byte) ((value & 0x000000FF));
		bytes[1] = (byte) ((value & 0x0000FF00) >> 8);
		return bytes;
	}

	public static class WavHeaderFactoryException extends Exception {
		private static final long serialVersionUID = 1L;

		public WavHeaderFactoryException() {}

		public WavHeaderFactoryException(String message) {
			super(message);
		}

		public WavHeaderFactoryException(String message, Throwable cause) {
			super(message, cause);
		}

		public WavHeaderFactoryException(Throwable cause) {
			super(cause);
		}
	}
}
