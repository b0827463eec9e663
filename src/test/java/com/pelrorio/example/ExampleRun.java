/*
 * Launches ExampleActivity through Host and waits in three stages. It waits up to 15 s for PLAYING
 * and takes a screenshot. It waits up to 30 s for the voice module to start listening, or for the
 * ad to end with the voice module idle. It then waits up to 60 s for that end. Afterwards it
 * prints the logged events, the intents the voice response runner logged, the activities the
 * application and the activity were asked to start, and the ad's metadata with the size of its
 * VAST history.
 */
package com.pelrorio.example;

import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.voice.AdmanVoice;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the README's library example against the stand-ins and prints what happened:
 * mvn test -Dtest=ExampleRun [-Dexample.vast=inline.xml] [-Dexample.weak=true] [-Dadserver.dir=DIR],
 * with a screenshot under target/screenshots/ while the ad plays. Not part of the
 * test suite (its name is not a test name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        try (Host host = new Host()) {
            String vast = System.getProperty("example.vast", "inline.xml");
            // Boolean.getBoolean is true only when the system property is "true", ignoring case.
            boolean weak = Boolean.getBoolean("example.weak");
            ExampleActivity activity = host.launch(vast, weak);
            if (Host.runUntil(() -> Host.events().contains("PlayerEvent PLAYING"), 15000)) {
                Host.settle();
                System.out.println("== screenshot " + Host.screenshot(activity, vast.replace(".xml", "") + (weak ? "-weak" : "")));
            }
            String name = vast.replace(".xml", "") + (weak ? "-weak" : "");
            // && binds tighter than ||, so the wait also ends when the ad finished with voice
            // idle. The second test then takes the listening screenshot only if START was really
            // logged.
            if (Host.runUntil(() -> Host.events().contains("VoiceEvent START") || Host.ended() && activity.voice.getState() == AdmanVoice.State.NONE, 30000)
                    && Host.events().contains("VoiceEvent START")) {
                Host.settle();
                System.out.println("== screenshot while listening " + Host.screenshot(activity, name + "-listening"));
            }
            Host.runUntil(() -> Host.ended() && activity.voice.getState() == AdmanVoice.State.NONE, 60000);
            IAdman adman = activity.adman;
            System.out.println("== events");
            for (String event : Host.events()) System.out.println(event);
            System.out.println("== voice answers run");
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adman.ResponseRunner")) {
                if (item.msg.startsWith("Run intent")) System.out.println(item.msg);
            }
            System.out.println("== activities started");
            Intent started;
            // The application and the activity each keep their own queue of started intents. Both
            // queues are drained, and each call removes one intent until it returns null.
            while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                System.out.println(started);
            }
            while ((started = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
                System.out.println(started);
            }
            System.out.println("== ad: " + adman.getMetadata() + ", VAST history: "
                    + (adman.getVASTHistory() == null ? 0 : adman.getVASTHistory().size()));
        }
    }
}
