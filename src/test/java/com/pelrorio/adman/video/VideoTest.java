/*
 * Robolectric tests that launch VideoDemoActivity against a Host serving the VAST file, media
 * playlists and tracking pixels, wait for Adman events that DemoRun logs, and then check the views
 * and the HTTP requests the host recorded. Each test opens its Host in try-with-resources, so the
 * host is closed when the test ends, pass or fail. Host.runUntil waits for a condition and returns
 * whether it came true; Host.settle runs posted work before views are read. The last test builds a
 * VideoPlayerModule over a freshly inflated layout, to show the module drives whatever views it is
 * handed.
 */
package com.pelrorio.adman.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.test.R;
import com.pelrorio.adman.test.VideoDemoActivity;
import com.pelrorio.example.DemoRun;
import com.pelrorio.example.Host;
import com.pelrorio.player.IAudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/**
 * Video ads in DefaultAdmanVideoView and the demo app as the demo joins them, against
 * both stand-ins; then the rules of the video view and VideoPlayerModule.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * Reads the activity's private "adman" field by reflection, because the tests need the IAdman
     * the activity holds; it throws NoSuchFieldException if no field has that name.
     */
    static IAdman adman(VideoDemoActivity activity) throws Exception {
        Field field = VideoDemoActivity.class.getDeclaredField("adman");
        field.setAccessible(true);
        return (IAdman) field.get(activity);
    }

    /**
     * DemoRun.configure runs before the activity is built, so the host and VAST file are already
     * chosen when setup() drives create, start and resume.
     */
    static ActivityController<VideoDemoActivity> demo(Host host, String vast) {
        DemoRun.configure(host, vast);
        return Robolectric.buildActivity(VideoDemoActivity.class).setup();
    }

    /**
     * Searches the whole window tree from the decor view; it throws NullPointerException if no
     * view has the id.
     */
    static int visibility(VideoDemoActivity activity, int id) {
        return activity.getWindow().getDecorView().findViewById(id).getVisibility();
    }

    @Test
    public void demoShowsTheSpinnerWhilePreparingAndFollowsItsLifecycle() throws Exception {
        try (Host host = new Host()) {
            ActivityController<VideoDemoActivity> controller = demo(host, "video.xml");
            VideoDemoActivity activity = controller.get();
            // The demo window must have no title bar and must carry the FLAG_FULLSCREEN bit.
            assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
            assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
            // Right after setup, before any ad event, the loading spinner is visible.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
            // STARTED in the log marks the ad as playing; settle lets the posted view updates run
            // before the spinner is checked again.
            assertTrue(Host.runUntil(() -> DemoRun.logged("onAdmanEvent: STARTED"), 20000, 10));
            Host.settle();
            assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());

            // Pausing the activity must pause the ad, which the host sees as a request for the
            // pause pixel.
            controller.pause();
            assertTrue(Host.runUntil(() -> host.requested("GET /track/video-pause"), 5000, 10));
            // Rewound while paused, the player buffers and stays paused.
            adman(activity).getPlayer().rewind();
            // The condition is never true, so this only lets time pass for the player to react to
            // the rewind; its result is ignored.
            Host.runUntil(() -> false, 1000, 10);
            assertEquals(IAudioPlayer.State.PAUSED, adman(activity).getPlayer().getState());
            // Resuming the activity must resume the ad and fire the resume pixel.
            controller.resume();
            assertTrue(Host.runUntil(() -> host.requested("GET /track/video-resume"), 5000, 10));
            // After the full teardown the player view must be gone from the window.
            controller.pause().stop().destroy();
            Host.settle();
            assertNull(activity.getWindow().getDecorView().findViewById(R.id.adman_player_view));
        }
    }

    @Test
    public void demoLeftAsItsPlayerIsBuiltPreparesNothing() throws Exception {
        try (Host host = new Host()) {
            ActivityController<VideoDemoActivity> controller = demo(host, "video.xml");
            IAdman adman = adman(controller.get());
            // The test waits only until a player object exists and then tears the activity down at
            // once.
            assertTrue(Host.runUntil(() -> adman.getPlayer() != null, 10000, 10));
            controller.pause().stop().destroy();
            // The idle wait gives a late prepare time to show up as a playlist request before the
            // assertion.
            Host.runUntil(() -> false, 1500, 10);
            assertFalse(host.requested("GET /media/video/portrait.m3u8"));
        }
    }

    @Test
    public void emptyVastHidesTheSpinner() throws Exception {
        try (Host host = new Host()) {
            VideoDemoActivity activity = demo(host, "empty.xml").get();
            // With an empty VAST the SDK reports NONE instead of STARTED, and the spinner must
            // still end up GONE.
            assertTrue(Host.runUntil(() -> DemoRun.logged("onAdmanEvent: NONE"), 10000));
            Host.settle();
            assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        }
    }

    @Test
    public void videoPlaysInThePlayerViewWithTrackingThenBlursTheOutro() throws Exception {
        try (Host host = new Host()) {
            VideoDemoActivity activity = demo(host, "video.xml").get();
            assertTrue(Host.runUntil(() -> DemoRun.logged("onAdmanEvent: STARTED"), 20000, 10));
            Host.settle();
            PlayerView playerView = activity.findViewById(R.id.adman_player_view);
            assertNotNull(playerView.getPlayer());
            // In the default portrait configuration only the portrait playlist is fetched, never
            // the landscape one.
            assertTrue(host.requested("GET /media/video/portrait.m3u8"));
            assertFalse(host.requested("GET /media/video/landscape.m3u8"));
            // While playing, the pause control is visible.
            assertEquals(View.VISIBLE, visibility(activity, R.id.adman_pause));

            assertTrue(Host.runUntil(() -> DemoRun.logged("onAdmanEvent: COMPLETED"), 20000, 10));
            Host.settle();
            // Each of the four pixels must have been requested by the time COMPLETED is logged;
            // the pixel name is the assertion message.
            for (String pixel : new String[]{"impression", "start", "midpoint", "complete"}) {
                assertTrue(pixel, host.requested("GET /track/video-" + pixel));
            }
            // A dialog step follows: the blurred outro stays over the last frame.
            ImageView blur = activity.findViewById(R.id.adman_blur_overlay);
            assertEquals(View.VISIBLE, blur.getVisibility());
            assertNotNull(blur.getDrawable());
        }
    }

    @Test
    public void landscapeMediaAndRestartOnRotation() throws Exception {
        try (Host host = new Host()) {
            ActivityController<VideoDemoActivity> controller = demo(host, "video.xml");
            assertTrue(Host.runUntil(() -> DemoRun.logged("onAdmanEvent: STARTED"), 20000, 10));
            // The qualifier switch plus configurationChange simulates a rotation; the ad must then
            // fetch the landscape playlist.
            RuntimeEnvironment.setQualifiers("+land");
            controller.configurationChange();
            assertTrue(Host.runUntil(() -> host.requested("GET /media/video/landscape.m3u8"), 10000, 10));
        }
    }

    @Test
    public void controlsFollowTheStateAndSubtitlesToggle() throws Exception {
        try (Host host = new Host()) {
            VideoDemoActivity activity = demo(host, "video.xml").get();
            IAdman adman = adman(activity);
            assertTrue(Host.runUntil(() -> DemoRun.logged("onAdmanEvent: STARTED"), 20000, 10));
            // Dispatched on the main thread, the views change at once (later events hide the spinner).
            adman.getDispatcher().dispatch(new PlayerEvent(PlayerEvent.Type.BUFFERING));
            // BUFFERING shows the progress spinner and disables pause; the READY event below
            // reverses both.
            assertEquals(View.VISIBLE, visibility(activity, R.id.adman_progress));
            assertFalse(activity.findViewById(R.id.adman_pause).isEnabled());
            adman.getDispatcher().dispatch(new PlayerEvent(PlayerEvent.Type.READY));
            Host.settle();
            // After READY the spinner is INVISIBLE, not GONE, so it keeps its place in the layout.
            assertEquals(View.INVISIBLE, visibility(activity, R.id.adman_progress));
            assertTrue(activity.findViewById(R.id.adman_pause).isEnabled());

            // The subtitle buttons swap: clicking "off" shows "on", hides "off" and hides the
            // subtitle view, and clicking "on" shows the subtitle view again.
            activity.findViewById(R.id.adman_subtitles_off).performClick();
            assertEquals(View.VISIBLE, visibility(activity, R.id.adman_subtitles_on));
            assertEquals(View.INVISIBLE, visibility(activity, R.id.adman_subtitles_off));
            assertEquals(View.INVISIBLE, ((PlayerView) activity.findViewById(R.id.adman_player_view)).getSubtitleView().getVisibility());
            activity.findViewById(R.id.adman_subtitles_on).performClick();
            assertEquals(View.VISIBLE, ((PlayerView) activity.findViewById(R.id.adman_player_view)).getSubtitleView().getVisibility());

            // A pause click must reach the player, seen as the pause pixel, and swap the visible
            // button to play.
            activity.findViewById(R.id.adman_pause).performClick();
            assertTrue(Host.runUntil(() -> host.requested("GET /track/video-pause"), 5000, 10));
            Host.settle();
            assertEquals(View.VISIBLE, visibility(activity, R.id.adman_play));
        }
    }

    @Test
    public void videoPlayerModuleDrivesTheCallersViews() throws Exception {
        try (Host host = new Host()) {
            VideoDemoActivity activity = demo(host, "video.xml").get();
            IAdman adman = adman(activity);
            assertTrue(Host.runUntil(() -> DemoRun.logged("onAdmanEvent: STARTED"), 20000, 10));
            Host.settle();
            // A second copy of the portrait layout, inflated with no parent, so the module drives
            // views the activity never shows.
            View root = activity.getLayoutInflater().inflate(R.layout.adman_video_portrait, null);
            VideoPlayerModule module = new VideoPlayerModule(adman, root.findViewById(R.id.adman_player_view), root.findViewById(R.id.adman_blur_overlay),
                    root.findViewById(R.id.adman_play), root.findViewById(R.id.adman_pause), root.findViewById(R.id.adman_subtitles_on),
                    root.findViewById(R.id.adman_subtitles_off), root.findViewById(R.id.adman_progress), root.findViewById(R.id.adman_mic_active));
            // After binding, the module's clicks control the same ad as the activity's own view:
            // pause fires the pause pixel and play fires resume.
            adman.bindModule(module);
            root.findViewById(R.id.adman_pause).performClick();
            assertTrue(Host.runUntil(() -> host.requested("GET /track/video-pause"), 5000, 10));
            // The module swaps play and pause itself: play becomes VISIBLE and pause INVISIBLE.
            assertEquals(View.VISIBLE, root.findViewById(R.id.adman_play).getVisibility());
            assertEquals(View.INVISIBLE, root.findViewById(R.id.adman_pause).getVisibility());
            root.findViewById(R.id.adman_play).performClick();
            assertTrue(Host.runUntil(() -> host.requested("GET /track/video-resume"), 5000, 10));
            // showMic and enableControls act on the given views directly, with no player event in
            // between.
            module.showMic(true);
            module.enableControls(false);
            assertEquals(View.VISIBLE, root.findViewById(R.id.adman_mic_active).getVisibility());
            assertFalse(root.findViewById(R.id.adman_play).isEnabled());
            // Released while an outro image loads: the image is dropped when it arrives.
            module.preloadImage(host.adServer.base() + "/media/banner.png", null);
            module.release();
            assertTrue(Host.runUntil(() -> ShadowLog.getLogsForTag("VideoPlayerModule").toString().contains("success"), 5000, 10));
            // The extra wait lets any late log arrive; no "VideoPlayerModule" log may contain
            // "failed".
            Thread.sleep(200);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VideoPlayerModule")) assertFalse(item.msg, item.msg.contains("failed"));
        }
    }
}
