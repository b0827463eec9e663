/*
 * Robolectric tests that launch ExampleActivity through Host with a VAST file and time their view
 * checks on Host.events(), a list of "Class TYPE" strings such as "PlayerEvent PLAYING". The
 * helpers find views through the decor view, so a removed ad view reads as null, and they record
 * every ControlEvent the SDK dispatches. launch with a second argument of true starts the weak
 * view path, and the other tests use the bound view. Together the tests cover the banner, link
 * text, time left, play, pause and close visibility, how clicks map to control events, the layout
 * per orientation, and the views during a voice dialog.
 */
package com.pelrorio.adman.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.view.core.AdmanBannerView;
import com.pelrorio.adman.voice.AdmanVoice;
import com.pelrorio.example.ExampleActivity;
import com.pelrorio.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DefaultAdmanView bound as a module and the weak view in broadcast mode through the
 * example activity, then the rules of the views.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewTest {

    /**
     * Returns null when no view in the window has the id, which the tests use to tell that the ad
     * view was removed.
     */
    static View find(ExampleActivity activity, int id) {
        return activity.getWindow().getDecorView().findViewById(id);
    }

    /**
     * A view that is missing counts as not shown, the same as one that is INVISIBLE or GONE.
     */
    static boolean shown(ExampleActivity activity, int id) {
        View view = find(activity, id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Each entry is "TYPE MODULE", such as "PAUSE ADMAN"; the list is synchronized so it can be
     * filled from whichever thread dispatches and read by the test.
     */
    static List<String> controls(ExampleActivity activity) {
        List<String> controls = Collections.synchronizedList(new ArrayList<>());
        activity.adman.getDispatcher().addListener(ControlEvent.TYPE,
                (ControlEvent.Listener) event -> controls.add(event.getType() + " " + event.getModule()), 100);
        return controls;
    }

    @Test
    public void audioAdViewShowsBannerLinkTimeAndControlsThenCloses() throws Exception {
        try (Host host = new Host()) {
            ExampleActivity activity = host.launch("inline.xml");
            assertTrue(Host.runUntil(() -> Host.events().contains("PlayerEvent PLAYING"), 15000));
            Host.settle();
            ViewGroup banner = (ViewGroup) find(activity, R.id.adman_banner);
            // The banner container's first child is the AdmanBannerView, an ImageView that must
            // hold a drawable once playing.
            assertNotNull(((ImageView) banner.getChildAt(0)).getDrawable());
            // Disposed while shown, the banner keeps a drawable bitmap until its posted clear has run.
            ((AdmanBannerView) banner.getChildAt(0)).dispose();
            // Straight after dispose the bitmap is not recycled; only after settle has run the
            // posted clear does the drawable hold a null bitmap.
            assertFalse(((BitmapDrawable) ((ImageView) banner.getChildAt(0)).getDrawable()).getBitmap().isRecycled());
            Host.settle();
            assertNull(((BitmapDrawable) ((ImageView) banner.getChildAt(0)).getDrawable()).getBitmap());
            // The link text comes from the ad, and the time left reads mm:ss; the pattern accepts
            // only 00:00 through 00:04.
            assertEquals("Visit the advertiser", ((TextView) find(activity, R.id.adman_text)).getText().toString());
            assertTrue(((TextView) find(activity, R.id.adman_left)).getText().toString().matches("00:0[0-4]"));
            // The controls extension asks for play and pause: pause while playing.
            assertTrue(shown(activity, R.id.adman_pause));
            // While playing, play and close are GONE, and a non-voice ad has no response container
            // at all.
            assertEquals(View.GONE, find(activity, R.id.adman_play).getVisibility());
            assertEquals(View.GONE, find(activity, R.id.adman_close).getVisibility());
            assertNull(find(activity, R.id.adman_response_container));

            // SKIPPABLE makes the close button visible, and after COMPLETED the banner is removed
            // from the window.
            assertTrue(Host.runUntil(() -> Host.events().contains("PlayerEvent SKIPPABLE"), 10000));
            Host.settle();
            assertTrue(shown(activity, R.id.adman_close));
            assertTrue(Host.runUntil(() -> Host.events().contains("AdmanEvent COMPLETED"), 10000));
            Host.settle();
            assertNull(find(activity, R.id.adman_banner));
        }
    }

    @Test
    public void clicksComeBackAsControlEvents() throws Exception {
        try (Host host = new Host()) {
            ExampleActivity activity = host.launch("inline.xml");
            List<String> controls = controls(activity);
            // Clicks are made only once the ad is skippable, so the close button is there to be
            // clicked at the end.
            assertTrue(Host.runUntil(() -> Host.events().contains("PlayerEvent SKIPPABLE"), 15000));
            Host.settle();
            // Pause must produce a PAUSE player event and swap the visible control to play.
            find(activity, R.id.adman_pause).performClick();
            assertTrue(Host.runUntil(() -> Host.events().contains("PlayerEvent PAUSE"), 5000));
            Host.settle();
            assertTrue(shown(activity, R.id.adman_play));
            find(activity, R.id.adman_play).performClick();
            find(activity, R.id.adman_text).performClick();
            // The text click starts an activity whose data is the landing URL.
            assertEquals("https://advertiser.example/landing", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
            // Of the text, banner container and banner image clicks, the final list holds a single
            // CLICK entry.
            find(activity, R.id.adman_banner).performClick();
            ((ViewGroup) find(activity, R.id.adman_banner)).getChildAt(0).performClick();
            find(activity, R.id.adman_close).performClick();
            assertTrue(Host.runUntil(() -> Host.events().contains("AdmanEvent SKIPPED"), 5000));
            // The expected order is pause, then play as RESUME, one CLICK, then close as SKIP, and
            // the skip ends the ad.
            assertEquals("[PAUSE ADMAN, RESUME ADMAN, CLICK ADMAN, SKIP ADMAN]", controls.toString());
            // The view is closed, and no overlay is left over the app's content.
            Host.settle();
            // After the skip the content frame has no children left.
            assertEquals(0, ((ViewGroup) find(activity, android.R.id.content)).getChildCount());
        }
    }

    @Test
    public void weakViewClosesWhenItsCloseButtonSkips() throws Exception {
        try (Host host = new Host()) {
            // The true argument starts the weak view path; its close button must still skip the ad
            // and remove its overlay.
            ExampleActivity activity = host.launch("inline.xml", true);
            assertTrue(Host.runUntil(() -> Host.events().contains("PlayerEvent SKIPPABLE"), 15000));
            Host.settle();
            find(activity, R.id.adman_close).performClick();
            assertTrue(Host.runUntil(() -> Host.events().contains("AdmanEvent SKIPPED"), 5000));
            Host.settle();
            assertEquals(0, ((ViewGroup) find(activity, android.R.id.content)).getChildCount());
        }
    }

    @Test
    public void layoutFollowsOrientationAndRebuildsOnRotation() throws Exception {
        try (Host host = new Host()) {
            ExampleActivity activity = host.launch("inline.xml");
            assertTrue(Host.runUntil(() -> Host.events().contains("PlayerEvent PLAYING"), 15000));
            Host.settle();
            // In portrait the banner spans the full width; in landscape it is 160 dp in pixels, so
            // a density of 2 gives a width of 320.
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, find(activity, R.id.adman_banner).getLayoutParams().width);
            RuntimeEnvironment.setQualifiers("+land");
            // onConfigurationChanged is called directly, so the same activity rebuilds its ad
            // layout in place instead of being recreated.
            activity.onConfigurationChanged(activity.getResources().getConfiguration());
            Host.settle();
            float density = activity.getResources().getDisplayMetrics().density;
            assertEquals((int) (160 * density), find(activity, R.id.adman_banner).getLayoutParams().width);
        }
    }

    @Test
    public void voiceAdKeepsItsViewOpenWhileTheDialogGoesOn() throws Exception {
        try (Host host = new Host()) {
            Host.microphone(false);
            ExampleActivity activity = host.launch("voice.xml");
            assertTrue(Host.runUntil(() -> Host.events().contains("PlayerEvent PLAYING"), 15000));
            Host.settle();
            // While the ad's audio plays, the response container exists but stays INVISIBLE.
            assertEquals(View.INVISIBLE, find(activity, R.id.adman_response_container).getVisibility());
            assertTrue(Host.runUntil(() -> Host.events().contains("VoiceEvent START"), 15000));
            Host.settle();
            // The ad's audio is over, but the voice module listens: the view stays, with the mic.
            assertTrue(Host.events().contains("AdmanEvent COMPLETED"));
            assertTrue(shown(activity, R.id.adman_response_container));
            assertTrue(shown(activity, R.id.adman_mic_active));
            // A positive click yields a RESPONSE voice event, hides the mic indicator and keeps
            // the banner.
            find(activity, R.id.adman_response_positive).performClick();
            assertTrue(Host.runUntil(() -> Host.events().contains("VoiceEvent RESPONSE"), 5000));
            Host.settle();
            assertEquals(View.INVISIBLE, find(activity, R.id.adman_mic_active).getVisibility());
            assertNotNull(find(activity, R.id.adman_banner));
            // Answered positively, the dialog asks again; a negative answer ends it and closes the view.
            assertTrue(Host.runUntil(() -> Host.events().lastIndexOf("VoiceEvent START") > Host.events().indexOf("VoiceEvent START"), 15000));
            Host.settle();
            find(activity, R.id.adman_response_negative).performClick();
            // The negative click returns AdmanVoice to NONE, and the banner is then removed.
            assertTrue(Host.runUntil(() -> activity.voice.getState() == AdmanVoice.State.NONE, 15000));
            Host.settle();
            assertNull(find(activity, R.id.adman_banner));
        }
    }

    @Test
    public void weakViewGetsBroadcastsAndSendsItsClicksBack() throws Exception {
        try (Host host = new Host()) {
            ExampleActivity activity = host.launch("inline.xml", true);
            List<String> controls = controls(activity);
            assertTrue(Host.runUntil(() -> Host.events().contains("PlayerEvent PLAYING"), 15000));
            Host.settle();
            // In the weak mode the banner image and link text arrive by broadcast.
            assertNotNull(((ImageView) ((ViewGroup) find(activity, R.id.adman_banner)).getChildAt(0)).getDrawable());
            assertEquals("Visit the advertiser", ((TextView) find(activity, R.id.adman_text)).getText().toString());
            // The test waits until a PROGRESS event has also filled in the time-left text.
            assertTrue(Host.runUntil(() -> Host.events().contains("PlayerEvent PROGRESS") && ((TextView) find(activity, R.id.adman_left)).getText().length() > 0, 5000));
            // Told directly, with no broadcast, progress has no extras to read.
            activity.weakView.onPlayerEvent(new PlayerEvent(PlayerEvent.Type.PROGRESS));
            Host.settle();
            // With no extras to read, the time left falls to 00:00.
            assertEquals("00:00", ((TextView) find(activity, R.id.adman_left)).getText().toString());

            find(activity, R.id.adman_pause).performClick();
            assertTrue(Host.runUntil(() -> Host.events().contains("PlayerEvent PAUSE"), 5000));
            Host.settle();
            assertTrue(shown(activity, R.id.adman_play));
            find(activity, R.id.adman_text).performClick();
            Host.settle();
            Intent link = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals("https://advertiser.example/landing", link.getDataString());
            // Clicks on the weak view come back as the same ControlEvents the bound view sends.
            assertEquals("[PAUSE ADMAN, CLICK ADMAN]", controls.toString());
            find(activity, R.id.adman_play).performClick();
            // A new ad started while the view shows: the view keeps its container and removes it at the end.
            activity.adman.start();
            // A second PLAYING after the first shows the restarted ad played while the view stayed
            // up; after COMPLETED the banner is gone.
            assertTrue(Host.runUntil(() -> Host.events().lastIndexOf("PlayerEvent PLAYING") > Host.events().indexOf("PlayerEvent PLAYING"), 15000));
            assertTrue(Host.runUntil(() -> Host.events().contains("AdmanEvent COMPLETED"), 15000));
            Host.settle();
            assertNull(find(activity, R.id.adman_banner));
        }
    }
}
