package com.pelrorio.example;

import android.content.Intent;

import com.pelrorio.adman.Region;
import com.pelrorio.stubs.AdServerStub;
import com.pelrorio.stubs.RecognizerStub;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: both stand-ins on loopback, a duration for every MediaPlayer
 * source (-Dexample.duration, 4000 ms by default), the activity started with a region that points
 * at the stand-ins, and the main looper run on.
 */
public class Host implements AutoCloseable {
    public final AdServerStub adServer;
    public final RecognizerStub recognizer;

    public Host() throws Exception {
        adServer = new AdServerStub();
        recognizer = new RecognizerStub();
        adServer.setVoiceUrl(recognizer.url());
        int duration = Integer.getInteger("example.duration", 4000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        ShadowLog.clear();
    }

    /** A region whose ad server answers with the given VAST file of the ad-server stand-in. */
    public Region region(String vast) {
        return new Region(adServer.base() + "/vast/" + vast, adServer.base() + "/stat", recognizer.url(), "STUB " + vast);
    }

    public ExampleActivity launch(String vast) {
        return Robolectric.buildActivity(ExampleActivity.class, new Intent().putExtra("region", region(vast).toBundle())).setup().get();
    }

    /** Runs the main looper (with its clock) until done, at most the given real time. */
    public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return true;
    }

    /** What the example logged: "AdmanEvent READY", "PlayerEvent PLAYING", ... */
    public static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) events.add(item.msg);
        return events;
    }

    public static boolean ended() {
        List<String> events = events();
        return events.contains("AdmanEvent COMPLETED") || events.contains("AdmanEvent SKIPPED")
                || events.contains("AdmanEvent FAILED") || events.contains("AdmanEvent NONE");
    }

    @Override
    public void close() throws Exception {
        adServer.close();
        recognizer.close();
    }
}
