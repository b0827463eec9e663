/*
 * Robolectric tests of voice ads: the full dialog through ExampleActivity, link intents that wait
 * for a shown activity, the resume and stop reporting of ActivityLifecycleEvent, ResponseRunner
 * for each value type, VoiceAdSelector's step rules on the parsed voice.xml, and swapping in the
 * Embedded recognizer. Most tests open a Host and watch Host.events(), using after() to compare
 * only what followed a given event. Timing rests on Host.runUntil and short sleeps, and some
 * lifecycle steps need those sleeps between them. The selector test parses the file directly, and
 * the activity-switch test opens no Host at all.
 */
package com.pelrorio.adman.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.event.ActivityEvent;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.recognition.IVoiceRecognition;
import com.pelrorio.adman.recognition.IVoiceRecognitionListener;
import com.pelrorio.core.android.ActivityLifecycleEvent;
import com.pelrorio.example.ExampleActivity;
import com.pelrorio.example.Host;
import com.pelrorio.vast.VASTParserTest;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTValues;
import com.pelrorio.voice.VoiceSearchTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Voice ads and deferred intents through the example activity with AdmanVoice against both stand-ins, then the rules
 * of the dialog, the recognizer machine and the response values.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    /**
     * indexOf finds the first match; when the event is absent it returns -1, so the slice starts
     * at 0 and copies the whole list. The copy stays fixed while more events arrive.
     */
    static List<String> after(String first) {
        List<String> events = Host.events();
        return new ArrayList<>(events.subList(events.indexOf(first) + 1, events.size()));
    }

    @Test
    public void voiceAdIsAnsweredThroughTheDialog() throws Exception {
        try (Host host = new Host()) {
            ExampleActivity activity = host.launch("voice.xml");
            // The run waits for a second COMPLETED; after the first come two rounds of START, STOP
            // and RESPONSE, then that second COMPLETED.
            assertTrue(Host.runUntil(() -> Host.events().lastIndexOf("AdmanEvent COMPLETED") > Host.events().indexOf("AdmanEvent COMPLETED"), 40000));
            assertEquals(Arrays.asList("VoiceEvent START", "VoiceEvent STOP", "VoiceEvent RESPONSE",
                    "VoiceEvent START", "VoiceEvent STOP", "VoiceEvent RESPONSE", "AdmanEvent COMPLETED"), after("AdmanEvent COMPLETED"));
            assertEquals(AdmanVoice.State.NONE, activity.voice.getState());
            // A voice answer fires the positive mic tracking pixel and posts the voice statistics,
            // and the positive link is opened.
            assertTrue(Host.runUntil(() -> host.requested("GET /track/response-positive-mic") && host.requested("POST /stat/voice"), 5000));
            Intent link = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals("https://advertiser.example/yes", link.getDataString());
        }
    }

    @Test
    public void intentWaitsWhileNoActivityIsShown() throws Exception {
        try (Host host = new Host()) {
            // A plain Activity, only created, carries an Adman built from a request for this
            // host's region, with AdmanVoice bound.
            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
            IAdman adman = new com.pelrorio.adman.Adman(controller.get(), new com.pelrorio.adman.AdmanRequest.Builder().setRegion(host.region("voice.xml")).build());
            adman.bindModule(new AdmanVoice(controller.get()));
            // Seen from the second stop on, the app shows no activity.
            // (The resume is told on a timer: the pauses wait for it, as a person would.)
            controller.start().resume();
            // Each sleep lets the timed resume notice arrive before the next pause.
            Thread.sleep(100);
            controller.pause().stop().restart().resume();
            Thread.sleep(100);
            // The sequence ends stopped, so no activity is shown when the runner starts.
            controller.pause().stop();
            ResponseRunner runner = new ResponseRunner(adman.getSelector(), adman);
            AtomicBoolean done = new AtomicBoolean();
            // A positive response holding one link value.
            VASTValues link = new VASTValues("positive", null, new VASTValues.Value[]{new VASTValues.TextValue("link", "https://advertiser.example/later")}, 0);
            // The callback sets done when the runner finishes; even 200 ms after that, no activity
            // has been started.
            runner.start(controller.get(), link, false, "mic", () -> done.set(true));
            assertTrue(Host.runUntil(done::get, 5000));
            Thread.sleep(200);
            assertNull(Shadows.shadowOf(controller.get()).getNextStartedActivity());

            // Once the activity is shown again, the held link intent is started with its URL.
            controller.restart().resume();
            assertTrue(Host.runUntil(() -> Shadows.shadowOf(controller.get()).peekNextStartedActivity() != null, 5000));
            assertEquals("https://advertiser.example/later", Shadows.shadowOf(controller.get()).getNextStartedActivity().getDataString());

            Thread.sleep(100);
            controller.pause().stop();
            // A second run is held in the same way while stopped; calling startPositiveIntent
            // directly still ends in a started activity.
            done.set(false);
            runner.start(controller.get(), link, false, "mic", () -> done.set(true));
            assertTrue(Host.runUntil(done::get, 5000));
            adman.startPositiveIntent(controller.get());
            assertTrue(Host.runUntil(() -> Shadows.shadowOf(controller.get()).peekNextStartedActivity() != null, 5000));
        }
    }

    @Test
    public void switchingActivitiesWaitsToSettleAndKeepsTheAppShown() throws Exception {
        // The listener records the Activity for each ON_RESUMED and the bare type for any other
        // event, so the list shows every dispatched event in order.
        ActivityLifecycleEvent lifecycle = ActivityLifecycleEvent.init(RuntimeEnvironment.getApplication());
        List<Object> resumed = new java.util.concurrent.CopyOnWriteArrayList<>();
        lifecycle.getDispatcher().addListener(ActivityEvent.TYPE, (ActivityEvent.Listener) event -> resumed.add(event.getType() == ActivityEvent.Type.ON_RESUMED ? event.getActivity() : event.getType()), 0);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        Thread.sleep(100);
        // The restart and resume of the first activity are reported as its resume.
        first.pause().stop().restart().resume();
        assertTrue(Host.runUntil(() -> resumed.contains(first.get()), 1000));
        // Switching to another activity: its resume is told after the switch settles, and the
        // old activity's stop, which comes after that resume, hides nothing.
        first.pause();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.stop();
        Thread.sleep(500);
        assertEquals(Arrays.asList(first.get()), resumed);
        assertTrue(lifecycle.isDisplay());
        // The second activity's resume arrives later.
        assertTrue(Host.runUntil(() -> resumed.contains(second.get()), 3000));
    }

    @Test
    public void responseRunnerRunsEachValueType() throws Exception {
        try (Host host = new Host()) {
            ExampleActivity activity = host.launch("empty.xml");
            ResponseRunner runner = new ResponseRunner(activity.adman.getSelector(), activity.adman);
            // The ad is loaded from the host; the tracking value is the second value of the "yes"
            // step and the media value is the first of the "confirm" step.
            VASTInline ad = ((com.pelrorio.vast.model.VAST) com.pelrorio.vast.VASTLoaderTest.load(new com.pelrorio.vast.VASTLoader(), host.adServer.base() + "/vast/voice.xml")).getInline();
            VASTValues.Value tracking = com.pelrorio.vast.model.VASTDialogStep.getDialogStep(ad.dialog, "yes").values.values[1];
            VASTValues.Value media = com.pelrorio.vast.model.VASTDialogStep.getDialogStep(ad.dialog, "confirm").values.values[0];
            // For example, "+200|hello" is split at the bar into the number +200 and the text
            // hello, giving smsto:+200 with sms_body hello, while "+100" gives DIAL tel:+100.
            VASTValues values = new VASTValues("positive", null, new VASTValues.Value[]{
                    new VASTValues.TextValue("phone", "+100"), new VASTValues.TextValue("phone+text", "+200|hello"),
                    tracking, new VASTValues.TextValue("audio", host.adServer.base() + "/media/a.wav"), media,
                    new VASTValues.TextValue("repeat", "1"), new VASTValues.TextValue("link", "https://advertiser.example/last")}, 0);
            AtomicBoolean done = new AtomicBoolean();
            runner.start(activity, values, false, "button", () -> done.set(true));
            assertTrue(Host.runUntil(done::get, 20000));
            List<String> started = new ArrayList<>();
            Intent intent;
            while ((intent = Shadows.shadowOf(activity).getNextStartedActivity()) != null) started.add(intent.getAction() + " " + intent.getDataString() + " " + intent.getStringExtra("sms_body"));
            // Newest first.
            assertEquals(Arrays.asList("android.intent.action.VIEW https://advertiser.example/last null",
                    "android.intent.action.SENDTO smsto:+200 hello", "android.intent.action.DIAL tel:+100 null"), started);
            // The tracking value is for answers by voice ("response_positive_mic"), not by button.
            assertFalse(host.requested("GET /track/"));
            // The same tracking value run with "mic" as the source does request the pixel.
            runner.start(activity, new VASTValues("positive", null, new VASTValues.Value[]{tracking}, 0), false, "mic", () -> {});
            assertTrue(Host.runUntil(() -> host.requested("GET /track/response-positive-mic"), 5000));
        }
    }

    @Test
    public void dialogStepsUnknownTwiceRepeatAndFallbacksOnce() throws Exception {
        // The selector is built straight from the parsed file and reads its recognition endpoint
        // from it.
        VASTInline ad = (VASTInline) VASTParserTest.parse("voice.xml").get(0);
        VoiceAdSelector selector = new VoiceAdSelector(ad, null, VoiceAdSelector.getListVoiceResponse(ad));
        assertEquals("ws://voice.test", selector.getEndpointVoiceRecognition());
        // The fallback for silence is used once only.
        assertEquals("silence", selector.getResponse("silence").action);
        // A second silence response is null.
        assertNull(selector.getResponse("silence"));

        // The first unknown returns the unknown step; the second returns a repeat that keeps the
        // dialog going.
        assertEquals("unknown", selector.getResponse("unknown").type);
        VASTValues again = selector.getResponse("unknown");
        assertTrue(again.isRepeat());
        assertTrue(selector.isContinue(again));

        // The first positive is the "yes" step, an intent that continues; the second is the
        // confirm step, whose media value ends the dialog.
        VASTValues yes = selector.getResponse("positive");
        assertEquals("positive", yes.action);
        assertTrue(yes.isIntent());
        assertTrue(selector.isContinue(yes));
        VASTValues confirm = selector.getResponse("positive");
        assertEquals(VASTValues.MEDIA, confirm.values[0].type);
        assertFalse(selector.isContinue(confirm));
    }

    /** An embedded recognizer that answers as it is told and offers the tone it "heard". */
    static class Embedded implements IVoiceRecognition {
        /**
         * The answer it gives on every start, the count of starts, and the listener last set.
         */
        final String action;
        int starts;
        IVoiceRecognitionListener listener;

        Embedded(String action) { this.action = action; }

        public void setListener(IVoiceRecognitionListener listener) { this.listener = listener; }
        /**
         * The start fires all three callbacks before it returns; the listener is read once into a
         * local, so the three reach the same listener even if setListener runs during one of them.
         */
        public void start() {
            starts++;
            IVoiceRecognitionListener current = listener;
            current.onRecordingStarted();
            current.onRecordingStopped();
            current.onResponse(action, "");
        }
        public void stop(boolean abort) {}
        public void setParameters(Bundle parameters) {}
        /**
         * Each call returns a new stream over generated PCM.
         */
        public InputStream getStreamAudio() { return new ByteArrayInputStream(VoiceSearchTest.pcm(2, 8000)); }
        public void setStreamAudio(InputStream audioInputStream) {}
    }

    @Test
    public void embeddedRecognizerComesFirstAndTheSdkRetriesWhatItDidNotUnderstand() throws Exception {
        try (Host host = new Host()) {
            Host.microphone(false);
            ExampleActivity activity = host.launch("voice.xml");
            // Answering "unknown" makes the SDK retry with its own recognizer, which ends in the
            // positive mic pixel.
            Embedded embedded = new Embedded("unknown");
            activity.voice.setVoiceRecognition(embedded);
            // Told to retry, the SDK's recognizer hears the embedded one's tone, not the silent microphone.
            assertTrue(Host.runUntil(() -> host.requested("GET /track/response-positive-mic"), 30000));
            assertTrue(embedded.starts >= 1);

            // Once a recognizer that understands is set, each /stat/live POST must carry
            // event=embedded_response.
            Embedded understood = new Embedded("positive");
            activity.voice.setVoiceRecognition(understood);
            assertTrue(Host.runUntil(() -> host.requested("POST /stat/live"), 20000));
            for (String request : host.adServer.requests()) {
                if (request.startsWith("POST /stat/live")) assertTrue(request, request.contains("event=embedded_response"));
            }
        }
    }

    @Test
    public void buttonsAnswerWithoutSpeech() throws Exception {
        try (Host host = new Host()) {
            Host.microphone(false);
            ExampleActivity activity = host.launch("voice.xml");
            assertTrue(Host.runUntil(() -> Host.events().contains("VoiceEvent START"), 20000));
            // A negative click dispatched while listening ends the dialog with no STOP: START,
            // RESPONSE, then COMPLETED.
            activity.adman.getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.CLICK_NEGATIVE));
            assertTrue(Host.runUntil(() -> activity.voice.getState() == AdmanVoice.State.NONE, 20000));
            assertEquals(Arrays.asList("VoiceEvent START", "VoiceEvent RESPONSE", "AdmanEvent COMPLETED"), after("AdmanEvent COMPLETED"));
            // Exactly one content resolver insert is recorded.
            assertEquals(1, Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().size());
        }
    }
}
