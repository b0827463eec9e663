package com.pelrorio.voice.java.audio;

/**
 * Builds headers for 16-bit mono PCM with zero data sizes, for streams whose length is not known
 * in advance.
 */
public class WavHeaderFactory {
	/**
	 * Create WAVE header for specified sample rate. This is pretty much going to
	 * be the bare minimum required to create the header.
	 */
	public static WavHeader createPCM16MonoHeader(int sampleRate) {
		WavHeader header = new WavHeader();
		header.setChunkSize(0);
		header.setSubchunk1Size(16);
		header.setAudioFormat(1);
		header.setNumChannels(1);
		header.setSampleRate(sampleRate);
		header.setBitsPerSample(16);

		// At 16000 Hz this gives 16000 * 1 * 16 / 8 = 32000 bytes per second and a block align of
		// 2.
		header.setByteRate((header.getSampleRate() * header.getNumChannels() * header.getBitsPerSample()) / 8);
		header.setBlockAlign((header.getNumChannels() * header.getBitsPerSample()) / 8);
		header.setSubchunk2Size(0);

		return header;
	}
}
