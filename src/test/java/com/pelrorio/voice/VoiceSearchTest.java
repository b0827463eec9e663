/*
 * Runs the voice client end to end under Robolectric. Synthetic PCM is written to WAV files by
 * ByteSplitter with FileByteOutput. VoiceSearch then streams each file over a WebSocket to a
 * RecognizerStub, and the listener copies the partial transcript, action and final transcript into
 * a three-slot array. Answers reach the listener through the main looper, so the waiting loops
 * idle the shadow main looper while polling. Other tests check three things: after abort the
 * listener ends on "abort" even with an answer already queued, a failing input stops every output
 * without an uncaught exception, and CalendarUtils inserts an event only when its dates parse.
 */
package com.pelrorio.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.CalendarContract;

import com.pelrorio.stubs.RecognizerStub;
import com.pelrorio.vast.model.VASTCalendar;
import com.pelrorio.voice.android.sdk.VoiceSearch;
import com.pelrorio.voice.android.sdk.VoiceSearchInfo;
import com.pelrorio.voice.android.sdk.VoiceSearchListener;
import com.pelrorio.voice.android.sdk.bytesplitter.ByteOutput;
import com.pelrorio.voice.android.sdk.bytesplitter.ByteSplitter;
import com.pelrorio.voice.android.sdk.impl.FileByteOutput;
import com.pelrorio.voice.android.sdk.util.CalendarUtils;
import com.pelrorio.voice.core.model.RequestModel;
import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.core.model.TranscriptModel;
import com.pelrorio.voice.java.audio.WavAudioInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The voice SDK as a library. WAV files are written through ByteSplitter and FileByteOutput,
 * then streamed by VoiceSearch to the recognizer stand-in. With -Dvoice.wav=FILE a WAV file of
 * one's own is sent too and its answer printed.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {

    /** 16 kHz mono PCM16: a 440 Hz tone, or silence when amplitude is 0. */
    public static byte[] pcm(double seconds, int amplitude) {
        // One second gives 16000 samples and 32000 bytes.
        int samples = (int) (seconds * 16000);
        byte[] data = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short value = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            // Samples are little-endian, low byte first: 8000 (0x1F40) is stored as 0x40, 0x1F.
            data[2 * i] = (byte) value;
            data[2 * i + 1] = (byte) (value >> 8);
        }
        return data;
    }

    static File writeWav(String name, byte[] pcm) throws Exception {
        // The path is relative to the working directory. Deleting the old file makes the length
        // poll below see only this run's bytes.
        File file = new File("target/voice/" + name);
        file.getParentFile().mkdirs();
        file.delete();
        ByteSplitter splitter = new ByteSplitter.Builder(new ByteArrayInputStream(pcm))
                .output(new FileByteOutput(file, 16000, e -> { throw new AssertionError(e); }))
                .build();
        splitter.start();
        // The splitter writes on its own thread. The loop polls until the header plus all samples
        // are on disk or 5 s pass, and the extra 100 ms sleep gives the writer a moment more after
        // that.
        long end = System.currentTimeMillis() + 5000;
        while (file.length() < 44 + pcm.length && System.currentTimeMillis() < end) Thread.sleep(20);
        Thread.sleep(100);
        return file;
    }

    static VoiceSearch build(String endpoint, File wav, String[] result) throws Exception {
        return new VoiceSearch.Builder()
                .setEndpoint(endpoint)
                .setAudioSource(new WavAudioInputStream(new FileInputStream(wav), false))
                .setRequestInfo(new RequestModel(1, 7, "ad-1", 0, "test", null, false))
                .setListener(new VoiceSearchListener() {
                    public void onRecordingStarted() {}
                    public void onRecordingStopped() {}
                    // Slot 0 holds the partial transcript, slot 1 the action, "abort" or the
                    // error, and slot 2 the final transcript.
                    public void onTranscriptionUpdate(TranscriptModel text) { result[0] = text.getTranscript(); }
                    public void onResponse(ResponseModel response, VoiceSearchInfo info) { result[1] = response.getAction(); result[2] = response.getTranscript(); }
                    public void onAbort(VoiceSearchInfo info) { result[1] = "abort"; }
                    public void onError(Throwable throwable, VoiceSearchInfo info) { result[1] = "error " + throwable; }
                })
                .build();
    }

    static String[] search(String endpoint, File wav) throws Exception {
        final String[] result = new String[3];
        VoiceSearch search = build(endpoint, wav, result);
        search.start();
        long end = System.currentTimeMillis() + 20000;
        // The loop ends once slot 1 is set by a response, abort or error, or after 20 s. Idling
        // the main looper runs the callbacks posted to it.
        while (result[1] == null && System.currentTimeMillis() < end) {
            ShadowLooper.shadowMainLooper().idle();
            Thread.sleep(20);
        }
        System.out.println("voice search " + wav + ": partial transcript '" + result[0] + "', action " + result[1] + ", transcript '" + result[2] + "'");
        return result;
    }

    @Test
    public void wavFilesGetTranscriptAndAction() throws Exception {
        File tone = writeWav("tone.wav", pcm(1, 8000));
        File silence = writeWav("silence.wav", pcm(1, 0));
        // One second of 16 kHz PCM16 is 32000 bytes, plus the 44-byte header.
        assertEquals(44 + 32000, tone.length());

        try (RecognizerStub recognizer = new RecognizerStub()) {
            String[] toneAnswer = search(recognizer.url(), tone);
            // A 440 Hz sine of amplitude 8000 has an RMS near 5657, far above the recognizer's
            // 300, so it gives "positive" and "yes". Silence has an RMS of 0 and gives "silence".
            assertEquals("positive", toneAnswer[1]);
            assertEquals("yes", toneAnswer[0]);
            assertEquals("yes", toneAnswer[2]);
            assertEquals("silence", search(recognizer.url(), silence)[1]);

            // An extra WAV file named by -Dvoice.wav only has to get some answer.
            String own = System.getProperty("voice.wav");
            if (own != null) {
                assertTrue(search(recognizer.url(), new File(own))[1] != null);
            }
        }
    }

    @Test
    public void abortDropsTheAnswerAlreadyQueued() throws Exception {
        File tone = writeWav("tone.wav", pcm(1, 8000));
        try (RecognizerStub recognizer = new RecognizerStub()) {
            String[] result = new String[3];
            VoiceSearch search = build(recognizer.url(), tone, result);
            search.start();
            // Idling once runs the work posted by start. The 3 s sleep then lets the answer arrive
            // without being run.
            ShadowLooper.shadowMainLooper().idle();
            // The answer arrives and waits on the main looper.
            Thread.sleep(3000);
            search.abort();
            ShadowLooper.shadowMainLooper().idle();
            assertEquals("abort", result[1]);
        }
    }

    @Test
    public void outputsStopWhenTheInputFailsAndAnUnopenedFileWritesNothing() throws Exception {
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        List<Exception> errors = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch stopped = new CountDownLatch(1);
        // The stream returns 100 zero bytes, then throws on the 101st read.
        InputStream failing = new InputStream() {
            int count;

            public int read() throws IOException {
                if (count++ < 100) return 0;
                throw new IOException("microphone gone");
            }
        };
        // The default handler is replaced so exceptions escaping the splitter's threads are
        // collected; the finally block restores it.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            new ByteSplitter.Builder(failing)
                    .errorListener(errors::add)
                    .output(new FileByteOutput(new File("pom.xml", "no.wav"), 16000, errors::add))
                    .output(new ByteOutput() {
                        public void onStart() {}
                        public void onBytes(ByteBuffer buffer) {}
                        public void onStop() { stopped.countDown(); }
                    })
                    .build().start();
            // Waits up to 2 s for the second output's onStop. The extra 200 ms lets late errors or
            // crashes arrive before the checks.
            assertTrue(stopped.await(2, TimeUnit.SECONDS));
            Thread.sleep(200);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(Collections.emptyList(), crashes);
        // The list gathers errors from both the splitter's error listener and the file output, and
        // exactly two are expected.
        assertEquals(2, errors.size());
    }

    @Test
    public void calendarEventIsInsertedWhenItsDatesParse() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Dates in "yyyy-MM-dd HH:mm:ss" form parse and the insert succeeds; "tomorrow" does not
        // parse, so the second call returns false.
        assertTrue(CalendarUtils.addEvent(context, new VASTCalendar("Sale", "Big sale", "2027-01-10 10:00:00", "2027-01-10 11:00:00", "")));
        assertEquals(false, CalendarUtils.addEvent(context, new VASTCalendar("Sale", "", "tomorrow", "", "")));
        // The first recorded insert belongs to the first event.
        android.content.ContentValues values = Shadows.shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Sale", values.getAsString(CalendarContract.Events.TITLE));
        // 10:00 to 11:00 on the same day is 3600000 ms.
        assertEquals(3600000L, values.getAsLong(CalendarContract.Events.DTEND) - values.getAsLong(CalendarContract.Events.DTSTART));
    }
}
