/*
 * Exercises Adman end to end under Robolectric. Most tests open a Host in try-with-resources, then
 * launch the example activity on a VAST file or build an Adman on a region the host serves. They
 * wait with Host.runUntil for event strings such as "AdmanEvent STARTED" or "PlayerEvent PLAYING"
 * in Host.events(). Then they check the request lines the host's ad server logged, such as "GET
 * /track/start". Some tests also call the request builder, module binding, statistic loaders and
 * AudioPlayer directly.
 */
package com.pelrorio.adman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.module.BaseAdmanModule;
import com.pelrorio.adman.statistic.LiveStatisticLoader;
import com.pelrorio.adman.variable.AdmanVariable;
import com.pelrorio.adman.voice.VoiceStatisticLoader;
import com.pelrorio.example.ExampleActivity;
import com.pelrorio.example.Host;
import com.pelrorio.player.AudioPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests, audio playback, controls, modules and statistics through the README's example
 * activity against the stand-ins, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AdmanTest {

    /**
     * True once the host has recorded the given event string; used as the condition handed to
     * Host.runUntil.
     */
    static boolean event(String event) {
        return Host.events().contains(event);
    }

    @Test
    public void requestCarriesSiteUserClientAndVariables() throws Exception {
        // try-with-resources closes the Host even when an assertion throws.
        try (Host host = new Host()) {
            ExampleActivity activity = host.launch("inline.xml");
            assertTrue(Host.runUntil(() -> event("AdmanEvent STARTED"), 15000));
            // The first logged request is the VAST fetch. It must target inline.xml and carry the
            // site, user, version, language, network and audio output parameters, plus a Referer
            // naming the test package.
            String request = host.adServer.requests().get(0);
            assertTrue(request, request.startsWith("GET /vast/inline.xml?"));
            for (String part : new String[]{"site_id=777", "user_id=", "version=1.0", "lang=", "network_type=", "audio_output=", "(Referer com.pelrorio.adman.test)"}) {
                assertTrue(request + " lacks " + part, request.contains(part));
            }
            // Exactly one VAST response is kept in the history, and its raw bytes contain the ad
            // id "ad-1". PREPARE must be the very first event recorded.
            assertEquals(1, activity.adman.getVASTHistory().size());
            assertTrue(new String(activity.adman.getVASTBytes(), StandardCharsets.UTF_8).contains("ad-1"));
            assertEquals(Collections.singletonList("AdmanEvent PREPARE"), Host.events().subList(0, 1));
        }
    }

    @Test
    public void requestUrlHasAgeGenderAndModuleVariables() throws Exception {
        // buildUrl is checked without any server. The age becomes the range "20-30", FEMALE
        // becomes "F", and entries of the variables map join the query.
        Region region = new Region("http://ads.test/vast", "http://stat.test", "ws://voice.test", "URL TEST");
        AdmanRequest request = new AdmanRequest.Builder().setSiteId(5).setRegion(region)
                .setAge(new Age(20, 30)).setGender(Gender.FEMALE).build();
        String url = request.buildUrl(new UserId("u1"), new HashMap<>(Collections.singletonMap("lang", "en")));
        for (String part : new String[]{"site_id=5", "user_id=u1", "age=20-30", "gender=F", "lang=en"}) {
            assertTrue(url + " lacks " + part, url.contains(part));
        }
        assertTrue(url.startsWith("http://ads.test/vast?"));
        // A request with no gender, a null user id and null variables must leave out the gender
        // parameter entirely.
        assertFalse(new AdmanRequest.Builder().setRegion(region).build().buildUrl(null, null).contains("gender"));

        try (Host host = new Host()) {
            Map<String, String> values = new HashMap<>();
            values.put("station", "jazz");
            // A bound AdmanVariable adds its values to the ad request, so "station=jazz" must
            // appear in the VAST fetch.
            Adman adman = new Adman(RuntimeEnvironment.getApplication(), new AdmanRequest.Builder().setRegion(host.region("inline.xml")).build());
            adman.bindModule(new AdmanVariable(values));
            adman.preload();
            assertTrue(Host.runUntil(() -> adman.getCurrentAd() != null, 10000));
            assertTrue(host.adServer.requests().get(0).contains("station=jazz"));
            // After preload alone, the player is still null.
            assertEquals(null, adman.getPlayer());
        }
    }

    @Test
    public void audioAdFromAWrapperPlaysWithAllPixels() throws Exception {
        try (Host host = new Host()) {
            // wrapper.xml points to another VAST document, so the pixels of both the wrapper and
            // the inline ad it leads to must fire.
            host.launch("wrapper.xml");
            assertTrue(Host.runUntil(() -> event("AdmanEvent COMPLETED"), 20000));
            List<String> events = Host.events();
            // Order checks: STARTED comes before PLAYING, and SKIPPABLE comes before COMPLETE.
            assertTrue(events.indexOf("AdmanEvent STARTED") < events.indexOf("PlayerEvent PLAYING"));
            assertTrue(events.indexOf("PlayerEvent SKIPPABLE") < events.indexOf("PlayerEvent COMPLETE"));
            assertTrue(events.contains("PlayerEvent PROGRESS"));
            // The pause gives pixel requests sent around completion time to reach the server
            // before its log is read.
            Thread.sleep(300);
            // Each pixel is matched by its path, including the wrapper's own impression and start
            // pixels and the two progress pixels.
            for (String pixel : new String[]{"impression", "wrapper-impression", "start", "wrapper-start", "firstQuartile",
                    "midpoint", "thirdQuartile", "complete", "progress1s", "progress10"}) {
                assertTrue(pixel, host.adServer.requests().contains("GET /track/" + pixel));
            }
        }
    }

    @Test
    public void pauseResumeOpenAndSkipSendTheirPixels() throws Exception {
        try (Host host = new Host()) {
            ExampleActivity activity = host.launch("inline.xml");
            IAdman adman = activity.adman;
            assertTrue(Host.runUntil(() -> event("PlayerEvent PLAYING"), 15000));
            // Pausing sends the pause pixel, yet isPlaying is still true while paused.
            adman.pause();
            assertTrue(Host.runUntil(() -> event("PlayerEvent PAUSE") && host.requested("GET /track/pause"), 5000));
            assertTrue(adman.isPlaying());
            // play after a pause resumes the ad and sends the resume pixel rather than a new
            // start.
            adman.play();
            assertTrue(Host.runUntil(() -> event("PlayerEvent PLAY") && host.requested("GET /track/resume"), 5000));

            // open starts an ACTION_VIEW intent for the click-through URL and sends the click
            // pixel.
            adman.open();
            Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://advertiser.example/landing", opened.getDataString());
            assertTrue(Host.runUntil(() -> host.requested("GET /track/click"), 5000));

            // skip ends the ad with SKIPPED and the skip pixel. Afterwards isPlaying is false and
            // COMPLETED must not fire.
            adman.skip();
            assertTrue(Host.runUntil(() -> event("AdmanEvent SKIPPED") && host.requested("GET /track/skip"), 5000));
            assertFalse(adman.isPlaying());
            assertFalse(event("AdmanEvent COMPLETED"));
        }
    }

    /**
     * A module that records "id TYPE" for each player event, so a test can see which module heard
     * which event and in what order. It also exposes a fixed id and priority.
     */
    static class Recorder extends BaseAdmanModule implements PlayerEvent.Listener {
        final String id;
        final int priority;
        final List<String> calls;

        Recorder(String id, int priority, List<String> calls) {
            this.id = id;
            this.priority = priority;
            this.calls = calls;
        }

        public String getId() { return id; }
        public EventType[] eventTypes() { return new EventType[]{PlayerEvent.TYPE}; }
        public int eventPriority() { return priority; }
        public void onPlayerEvent(PlayerEvent event) { calls.add(id + " " + event.getType()); }
    }

    @Test
    public void boundModulesGetTheirEventsByPriority() throws Exception {
        try (Host host = new Host()) {
            ExampleActivity activity = host.launch("inline.xml");
            // The first ad runs to COMPLETED before any module is bound, so only the second start
            // reaches the recorders.
            assertTrue(Host.runUntil(() -> event("AdmanEvent COMPLETED"), 15000));
            List<String> calls = Collections.synchronizedList(new ArrayList<>());
            // high has priority 10 and low has priority 1; both append to the same synchronized
            // list.
            Recorder low = new Recorder("low", 1, calls), high = new Recorder("high", 10, calls);
            activity.adman.bindModule(low);
            activity.adman.bindModule(high);
            // getModuleAs finds a bound module by its id and returns it typed as the given class.
            assertEquals(high, activity.adman.getModuleAs("high", Recorder.class));
            activity.adman.start();
            assertTrue(Host.runUntil(() -> calls.contains("low PLAYING"), 15000));
            // Unbinding high during playback stops its events: getModule returns null for it, and
            // it never logs COMPLETE while low still does.
            activity.adman.unbindModule(high);
            assertEquals(null, activity.adman.getModule("high"));
            assertTrue(Host.runUntil(() -> calls.contains("low COMPLETE"), 15000));
            // The entry right after "high PLAYING" must be "low PLAYING". This shows the priority
            // 10 module receives the event before the priority 1 module.
            int playing = calls.indexOf("high PLAYING");
            assertEquals("low PLAYING", calls.get(playing + 1));
            assertTrue(calls.contains("low COMPLETE"));
            assertFalse(calls.contains("high COMPLETE"));
        }
    }

    @Test
    public void statisticsArePostedToTheStatServer() throws Exception {
        try (Host host = new Host()) {
            ExampleActivity activity = host.launch("inline.xml");
            assertTrue(Host.runUntil(() -> event("AdmanEvent READY"), 15000));
            // sendCanShow posts a live statistic and VoiceStatisticLoader posts the heard text;
            // both stat paths must be requested.
            activity.adman.sendCanShow();
            new VoiceStatisticLoader().send(activity.adman, "yes please");
            assertTrue(Host.runUntil(() -> host.requested("POST /stat/live") && host.requested("POST /stat/voice"), 5000));
            for (String request : host.adServer.requests()) {
                // The live post carries the event name and the site and ad ids. The voice post
                // carries the text URL-encoded, so "yes please" becomes "yes%20please", along with
                // the version.
                if (request.startsWith("POST /stat/live")) assertTrue(request, request.contains("event=can_show") && request.contains("site_id=777") && request.contains("ad_id=ad-1"));
                if (request.startsWith("POST /stat/voice")) assertTrue(request, request.contains("text=yes%20please") && request.contains("version=1.0"));
            }
            // A form POST after a JSON POST on the same loader sends its own fields.
            LiveStatisticLoader loader = new LiveStatisticLoader();
            // The third argument is null, and the JSON body goes to a separate path so it can be
            // told apart from the later form post.
            loader.POST(host.adServer.base() + "/stat/json", new JSONObject().put("k", "v"), null);
            assertTrue(Host.runUntil(() -> host.requested("POST /stat/json"), 5000));
            // The short wait lets the JSON post finish before the same loader is reused for a form
            // send.
            Thread.sleep(100);
            loader.send(activity.adman, "after_json");
            assertTrue(Host.runUntil(() -> host.adServer.requests().toString().contains("event=after_json"), 5000));
        }
    }

    @Test
    public void emptyVastGivesNoneMissingGivesFailedAndTwoFailuresRefuseTheNext() throws Exception {
        try (Host host = new Host()) {
            // With no request at all, the load fails as FAILED.
            List<String> none = Collections.synchronizedList(new ArrayList<>());
            // Without a request, start reports PREPARE and then FAILED before it returns. The list
            // is checked right after start, with no wait.
            Adman noRequest = new Adman(RuntimeEnvironment.getApplication());
            noRequest.addListener(event -> none.add(event.getType().name()));
            noRequest.start();
            assertEquals("[PREPARE, FAILED]", none.toString());

            // A VAST document with no ad gives NONE rather than FAILED.
            host.launch("empty.xml");
            assertTrue(Host.runUntil(() -> event("AdmanEvent NONE"), 10000));

            // A VAST path that fails to load ends with FAILED.
            Adman adman = new Adman(RuntimeEnvironment.getApplication(), new AdmanRequest.Builder().setRegion(host.region("missing.xml")).build());
            List<String> events = Collections.synchronizedList(new ArrayList<>());
            adman.addListener(event -> events.add(event.getType().name()));
            adman.start();
            assertTrue(Host.runUntil(() -> events.contains("FAILED"), 10000));
            // The second start makes a second attempt. The test waits for four events in all,
            // which matches two rounds of PREPARE and FAILED.
            adman.start();
            assertTrue(Host.runUntil(() -> events.size() == 4, 10000));
            // After two failures, a third start fails at once: the last event is FAILED and the
            // server sees no new request.
            int requests = host.adServer.requests().size();
            adman.start();
            assertEquals("FAILED", events.get(events.size() - 1));
            assertEquals(requests, host.adServer.requests().size());

            // Setting adman.timeout_fail_request_sec to 0 lifts that refusal, so the next start
            // reaches the server again.
            Bundle parameters = new Bundle();
            parameters.putLong("adman.timeout_fail_request_sec", 0);
            adman.setParameters(parameters);
            adman.start();
            assertTrue(Host.runUntil(() -> host.adServer.requests().size() > requests, 10000));
        }
    }

    @Test
    public void loadedAdExpiresAndGivenVastPlaysWithoutRequest() throws Exception {
        // Writes two copies of inline.xml into a temporary directory. In one, the >120< value is
        // replaced by >1<; in the other, by the text "soon".
        File dir = Files.createTempDirectory("vast").toFile();
        new File(dir, "vast").mkdir();
        String inline = new String(Files.readAllBytes(Paths.get("stubs/adserver/vast/inline.xml")), StandardCharsets.UTF_8);
        Files.write(new File(dir, "vast/inline.xml").toPath(), inline.replace(">120<", ">1<").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "vast/soon.xml").toPath(), inline.replace(">120<", ">soon<").getBytes(StandardCharsets.UTF_8));
        // The property is set before the Host is created, and cleared in finally so later tests go
        // back to the default directory.
        System.setProperty("adserver.dir", dir.getPath());
        try (Host host = new Host()) {
            Adman adman = new Adman(RuntimeEnvironment.getApplication(), new AdmanRequest.Builder().setRegion(host.region("inline.xml")).build());
            adman.preload();
            assertTrue(Host.runUntil(() -> adman.getCurrentAd() != null, 10000));
            // With the value 1, hasValidVAST is true right after loading and false after the 1.1
            // second sleep.
            assertTrue(adman.hasValidVAST());
            Thread.sleep(1100);
            assertFalse(adman.hasValidVAST());

            // An Expires value that is not a number is ignored: the default window holds.
            Adman soon = new Adman(RuntimeEnvironment.getApplication(), new AdmanRequest.Builder().setRegion(host.region("soon.xml")).build());
            soon.preload();
            assertTrue(Host.runUntil(() -> soon.getCurrentAd() != null, 10000));
            Thread.sleep(1100);
            assertTrue(soon.hasValidVAST());

            // setVASTBytes hands the first ad's bytes to a new Adman. Its start then plays them
            // without ever fetching none.xml, and no request for that path may appear.
            Adman given = new Adman(RuntimeEnvironment.getApplication(), new AdmanRequest.Builder().setRegion(host.region("none.xml")).build());
            given.setVASTBytes(adman.getVASTBytes(), true);
            given.start();
            assertTrue(Host.runUntil(() -> given.isPlaying(), 10000));
            for (String request : host.adServer.requests()) assertFalse(request, request.startsWith("GET /vast/none.xml"));
        } finally {
            System.clearProperty("adserver.dir");
        }
    }

    @Test
    public void mediaErrorFailsTheAdWithItsErrorPixelAndNoCompletion() throws Exception {
        try (Host host = new Host()) {
            // Every source the shadow player opens is given a length of 4000 ms and an error at
            // 1000 ms, so the ad fails partway through playback.
            ShadowMediaPlayer.setMediaInfoProvider(source -> {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(4000, 0);
                info.scheduleErrorAtOffset(1000, 1, 0);
                return info;
            });
            host.launch("inline.xml");
            // The failure must send the error pixel, and neither the complete pixel nor COMPLETED
            // may follow.
            assertTrue(Host.runUntil(() -> event("AdmanEvent FAILED") && host.requested("GET /track/error"), 15000));
            Thread.sleep(300);
            assertFalse(host.requested("GET /track/complete"));
            assertFalse(event("AdmanEvent COMPLETED"));
        }
        // A player disposed before its prepare thread runs prepares nothing.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        // A handler collects uncaught exceptions from any thread while players are created and
        // disposed. The previous handler is restored in finally, and the collected list must end
        // up empty.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Five players are created and disposed right away, each before its prepare thread can
            // run.
            for (int i = 0; i < 5; i++) new AudioPlayer(RuntimeEnvironment.getApplication(), "tone.wav", false).dispose();
            // The sleep gives those prepare threads time to run after dispose, so a crash would be
            // collected.
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void voiceAdReachesItsSkipOffsetAsCloseable() throws Exception {
        try (Host host = new Host()) {
            // The voice ad must complete and report CLOSEABLE at its skip offset, never SKIPPABLE.
            host.launch("voice.xml");
            assertTrue(Host.runUntil(() -> event("AdmanEvent COMPLETED"), 15000));
            assertTrue(event("PlayerEvent CLOSEABLE"));
            assertFalse(event("PlayerEvent SKIPPABLE"));
        }
    }
}
