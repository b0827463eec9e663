package com.pelrorio.voice.java.audio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Strips the 44-byte WAV header on construction and can slow reads down to the audio's byte rate
 * to mimic live speech.
 */
public class WavAudioInputStream extends InputStream {

	private static final int MAX_REALTIME_READ_SIZE = 512;

	private static final boolean LOG_DEBUG = false;

	private final InputStream wavInputStream;
	private final WavHeader wavHeader;
	private int totalBytesRead = 0;
	private boolean realTime;
	private long startTime;

	public WavAudioInputStream(InputStream inputStream) throws WavHeaderUtil.WavHeaderFactoryException {
		this(inputStream, true);
	}

	public WavAudioInputStream(InputStream inputStream, boolean realTime) throws WavHeaderUtil.WavHeaderFactoryException {
		// The header is consumed here, so later reads return only sample data.
		this.wavHeader = WavHeaderUtil.read(inputStream);
		this.wavInputStream = inputStream;
		this.setRealTimeFlag(realTime);
	}

	/**
	 * Returns the WavHeader instance containing header data of a wav file
	 * input stream.
	 * @return the WavHeader instance.
     */
	public WavHeader getWavHeader() {
		return wavHeader;
	}

	/**
	 * Set whether we should process the stream in real time. Some engines
	 * will be faster than the speech-rate that requires additional logic to
	 * simulate real-time speech. By default, we slow down the process to
	 * actually represent the speech-rate.
	 */
	public void setRealTimeFlag(boolean b) {
		if (!realTime && b) {
			totalBytesRead = 0;
		}

		realTime = b;
	}

	public boolean isRealTime() {
		return realTime;
	}

	public void resetRealTime() {
		totalBytesRead = 0;
	}

	@Override
	public int read() throws IOException {
		int value = wavInputStream.read();

		if (realTime && value >= 0) {
			// The clock starts at the first byte after a reset, so the pacing covers only the
			// audio read since then.
			if(totalBytesRead == 0) {
				startTime = System.currentTimeMillis();
			}

			totalBytesRead++;
			waitForNext();
		}

		return value;
	}

	@Override
	public int read(byte[] b) throws IOException {
		// In real-time mode each call reads at most 512 bytes, even when the buffer is larger, so
		// the waits stay short and even; a smaller buffer limits the read to its size.
		int length = realTime ? Math.min(MAX_REALTIME_READ_SIZE, b.length) : b.length;
		int bytesRead = wavInputStream.read(b, 0, length);

		// End of stream (-1) is not counted and never triggers a wait.
		if(realTime && bytesRead >= 0) {

			if (totalBytesRead == 0) {
				startTime = System.currentTimeMillis();
			}

			totalBytesRead += bytesRead;
			waitForNext();
		}

		return bytesRead;
	}

	/**
	 * Sleeps until wall time catches up with the audio duration read so far. For example, 32000
	 * bytes at a byte rate of 16000 should take 2000 ms.
	 */
	private void waitForNext() {
		try {
			long timeElapsed = System.currentTimeMillis() - startTime;
			double millisNeeded = (totalBytesRead / wavHeader.getByteRate()) * 1000;

			if(timeElapsed < millisNeeded) {
				long delay = (long) (millisNeeded - timeElapsed);

				// An interrupt ends the wait early; reading resumes, and the interrupt status is
				// kept so the thread can learn it was asked to stop.
				Thread.sleep(delay);
			}
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void close() throws IOException {
		wavInputStream.close();
	}
}
