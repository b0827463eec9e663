/*
 * Runs the demo activity for up to a minute of real time against a Host. configure writes the
 * demo's preferences before the activity is built. A polling loop then advances the main looper in
 * 100 ms slices and echoes new demo log lines and spinner changes. It takes one screenshot on the
 * first STARTED event and one on the first COMPLETED after it. It stops at a second COMPLETED, at
 * NONE or FAILED, or at the time limit, and then takes the activity through pause, stop and
 * destroy.
 */
package com.pelrorio.example;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.pelrorio.adman.test.R;
import com.pelrorio.adman.test.VideoDemoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Starts the demo app (VideoDemoActivity) in the host with both stand-ins, its settings pointing at
 * them, and prints its AdmanEvents and the spinner's visibility as they change, with a screenshot
 * under target/screenshots/ while the video plays:
 * mvn test -Dtest=DemoRun [-Dexample.vast=video.xml] [-Dexample.mic=tone|silence]. Not part of the
 * test suite (its name is not a test name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoRun {

    /** The demo's settings: its site and a region pointing at the stand-ins. */
    public static void configure(Host host, String vast) {
        // Each region value is read back with getString, so each key of the bundle becomes a
        // string preference named "region.<key>". commit writes synchronously, so all of this is
        // stored before the activity is built.
        Bundle region = host.region(vast).toBundle();
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putInt("siteId", 42);
        for (String key : region.keySet()) editor.putString("region." + key, region.getString(key));
        editor.commit();
    }

    public static List<ShadowLog.LogItem> demoLog() {
        return ShadowLog.getLogsForTag("AdManDemo");
    }

    public static boolean logged(String message) {
        // Only whole messages match, such as "onAdmanEvent: STARTED", across everything logged
        // since Host cleared the log.
        for (ShadowLog.LogItem item : demoLog()) if (item.msg.equals(message)) return true;
        return false;
    }

    @Test
    public void run() throws Exception {
        try (Host host = new Host()) {
            String vast = System.getProperty("example.vast", "video.xml");
            configure(host, vast);
            ActivityController<VideoDemoActivity> controller = Robolectric.buildActivity(VideoDemoActivity.class).setup();
            View loading = controller.get().findViewById(R.id.loading);
            // seen[0] is the spinner visibility last printed and starts at -1, which no View
            // visibility equals, so the first pass always prints it. seen[1] counts the demo log
            // lines already echoed.
            int[] seen = {-1, 0};
            boolean shot = false, outro = false;
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end) {
                // The condition never holds, so each call spends its full 100 ms of real time
                // while the clock moves in 10 ms steps and keeps pace with real time.
                Host.runUntil(() -> false, 100, 10);
                List<ShadowLog.LogItem> log = demoLog();
                for (; seen[1] < log.size(); seen[1]++) System.out.println("demo: " + log.get(seen[1]).msg);
                if (loading.getVisibility() != seen[0]) {
                    seen[0] = loading.getVisibility();
                    System.out.println("spinner: " + (seen[0] == View.VISIBLE ? "visible" : "hidden"));
                }
                if (!shot && logged("onAdmanEvent: STARTED")) {
                    shot = true;
                    Host.settle();
                    // With video.xml the file is demo-video.png, and the end shot below is
                    // demo-video-end.png.
                    System.out.println("screenshot: " + Host.screenshot(controller.get(), "demo-" + vast.replace(".xml", "")));
                }
                if (shot && !outro && logged("onAdmanEvent: COMPLETED")) {
                    outro = true;
                    Host.settle();
                    System.out.println("screenshot when the video ends: " + Host.screenshot(controller.get(), "demo-" + vast.replace(".xml", "") + "-end"));
                }
                long completed = demoLog().stream().filter(item -> item.msg.equals("onAdmanEvent: COMPLETED")).count();
                // The loop waits for a second COMPLETED rather than the first, so it goes on past
                // the first COMPLETED and its screenshot.
                if (completed >= 2 || logged("onAdmanEvent: NONE") || logged("onAdmanEvent: FAILED")) break;
            }
            controller.pause().stop().destroy();
            System.out.println("demo closed");
        }
    }
}
