package com.pelrorio.example;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelrorio.adman.Region;
import com.pelrorio.stubs.AdServerStub;
import com.pelrorio.stubs.RecognizerStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: both stand-ins on loopback, a duration for every MediaPlayer
 * source (-Dexample.duration, 4000 ms by default), RECORD_AUDIO granted and a microphone that
 * hears a tone or silence (-Dexample.mic=tone|silence), the activity started with a region that
 * points at the stand-ins, and the main looper run on.
 */
public class Host implements AutoCloseable {
    public final AdServerStub adServer;
    public final RecognizerStub recognizer;

    public Host() throws Exception {
        adServer = new AdServerStub();
        recognizer = new RecognizerStub();
        adServer.setVoiceUrl(recognizer.url());
        int duration = Integer.getInteger("example.duration", 4000);
        // Every source gets the same duration; the 0 is the preparation delay, so sources prepare
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        // Cleared so events(), ended() and logged() see only this run's lines.
        ShadowLog.clear();
        // The intent storage lives for the process; each test has an application of its own.
        java.lang.reflect.Field storage = com.pelrorio.core.android.ActionIntentStorage.class.getDeclaredField("storage");
        storage.setAccessible(true);
        storage.set(null, null);
        // Granted before the activity is launched.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Any value other than "silence" gives the tone.
        microphone(!"silence".equals(System.getProperty("example.mic", "tone")));
    }

    /** What AudioRecord hears from now on: a tone or silence, delivered at 16 kHz mono PCM16 pace. */
    public static void microphone(boolean tone) {
        // Built once; every read cycles through this buffer.
        byte[] sound = com.pelrorio.voice.VoiceSearchTest.pcm(1, tone ? 8000 : 0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int position;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // At most 1024 bytes per read; the buffer wraps around and position stays below
                // its length.
                size = Math.min(size, 1024);
                for (int i = 0; i < size; i++) data[offset + i] = sound[(position + i) % sound.length];
                position = (position + size) % sound.length;
                try {
                    // 16 kHz mono PCM16 is 32000 bytes per second, so 1024 bytes sleep 32 ms. The
                    // interrupt flag is restored.
                    Thread.sleep(size * 1000L / 32000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** A region whose ad server answers with the given VAST file of the ad-server stand-in. */
    public Region region(String vast) {
        // Every URL is built on this Host's servers, so the region works only while the Host is
        // open.
        return new Region(adServer.base() + "/vast/" + vast, adServer.base() + "/stat", recognizer.url(), "STUB " + vast);
    }

    public ExampleActivity launch(String vast) {
        return launch(vast, false);
    }

    /** With weak, the example shows the weak view in broadcast mode. */
    public ExampleActivity launch(String vast, boolean weak) {
        // setup() runs create, start and resume, so adman.start() and play() have already run when
        // this returns.
        return Robolectric.buildActivity(ExampleActivity.class, new Intent().putExtra("region", region(vast).toBundle())
                .putExtra("weak", weak)).setup().get();
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The window must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory.
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return file;
    }

    /** Runs the main looper (with its clock) until done, at most the given real time. */
    public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // The default step of 100 ms runs the clock ten times faster than real time.
        return runUntil(done, millis, 100);
    }

    /**
     * With a clock step of 10 ms the clock keeps pace with real time, as the video player's
     * progress timer does; 100 runs ten times faster.
     */
    public static boolean runUntil(BooleanSupplier done, long millis, long clockStep) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // done is checked before the first idle, so a condition already true returns at once. On
        // timeout the result is false.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            // Each pass moves the clock by clockStep and sleeps 10 ms of real time, letting the
            // server threads answer.
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(clockStep));
            Thread.sleep(10);
        }
        return true;
    }

    /** Lets loads (a banner image, say) finish and the views be laid out, with the clock held still. */
    public static void settle() throws InterruptedException {
        // 50 passes of 20 ms, about 1 s real time; idle() runs only tasks already due and never
        // moves the clock.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.shadowMainLooper().idle();
            Thread.sleep(20);
        }
    }

    /** Whether the ad server got a request starting with this, such as "GET /track/start". */
    public boolean requested(String start) {
        for (String request : adServer.requests()) if (request.startsWith(start)) return true;
        return false;
    }

    /** What the example logged: "AdmanEvent READY", "PlayerEvent PLAYING", ... */
    public static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) events.add(item.msg);
        return events;
    }

    public static boolean ended() {
        List<String> events = events();
        // Any ending event counts as ended, whichever comes first.
        return events.contains("AdmanEvent COMPLETED") || events.contains("AdmanEvent SKIPPED")
                || events.contains("AdmanEvent FAILED") || events.contains("AdmanEvent NONE");
    }

    @Override
    public void close() throws Exception {
        adServer.close();
        recognizer.close();
    }
}
