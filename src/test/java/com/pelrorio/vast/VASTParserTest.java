/*
 * Checks how VASTParser turns VAST XML into ad objects, and how the time and skip-offset helpers
 * convert their strings. The shared parse helper reads a file from stubs/adserver/vast and fills
 * the {{base}} and {{voice}} placeholders with fixed test URLs. It then passes the bytes through
 * XmlLoader.extractDocument to VASTParser.parseDocument, and VASTSelectorTest reuses it. Each test
 * casts entries of the returned list to VASTInline or VASTWrapper and checks the fields the parser
 * filled. One test builds its XML inline to show that an ad holding a non-numeric attribute is
 * dropped while the other ads in the document are kept.
 */
package com.pelrorio.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelrorio.core.android.net.XmlLoader;
import com.pelrorio.vast.model.VASTAd;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTDialogStep;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTMedia;
import com.pelrorio.vast.model.VASTSkipOffset;
import com.pelrorio.vast.model.VASTValues;
import com.pelrorio.vast.model.VASTWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VASTParserTest {

    /** Parses a VAST file of the ad-server stand-in, with {{base}} set to the given URL. */
    public static List<VASTAd> parse(String name) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs/adserver/vast", name)), StandardCharsets.UTF_8)
                .replace("{{base}}", "http://ads.test").replace("{{voice}}", "ws://voice.test");
        // The text is encoded back to UTF-8, the same charset it was read with, so non-ASCII
        // characters survive the round trip.
        return VASTParser.parseDocument(XmlLoader.extractDocument(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void inlineAdKeepsTrackingMediasCompanionsAndExtensions() throws Exception {
        List<VASTAd> ads = parse("inline.xml");
        // inline.xml must hold exactly one ad.
        assertEquals(1, ads.size());
        VASTInline ad = (VASTInline) ads.get(0);
        assertEquals("ad-1", ad.id);
        assertEquals(Integer.valueOf(2), ad.sequence);
        assertEquals("inline", ad.type);
        assertFalse(ad.isVoice());
        assertEquals("Adman", ad.adSystem);
        assertEquals("http://ads.test/track/impression", ad.impressions.get(0));
        // Events keep document order. The progress event at index 8 keeps its offset as the raw
        // text "0:00:01"; it is not converted to milliseconds.
        assertEquals(10, ad.events.size());
        assertEquals("progress", ad.events.get(8).event);
        assertEquals("0:00:01", ad.events.get(8).offset);
        assertEquals("https://advertiser.example/landing", ad.videoClicks.clickThrough);
        assertEquals("http://ads.test/track/click", ad.videoClicks.clickTracking.get(0));
        // Duration and skip offset are in milliseconds: 4000 is four seconds. A skip offset of
        // 2000 with isRate false is a time, not a percentage.
        assertEquals(4000, ad.duration);
        assertEquals(2000, ad.skipOffset.offset);
        assertFalse(ad.skipOffset.isRate);

        // Media files keep document order: the audio file is first and the video second.
        VASTMedia audio = ad.medias.get(0);
        assertEquals("http://ads.test/media/tone.wav", audio.url);
        assertEquals("audio/mpeg", audio.type);
        assertEquals(128, audio.bitrate);
        // A bad width keeps its default; height and orientation are still read.
        VASTMedia video = ad.medias.get(1);
        assertEquals(320, video.bitrate);
        assertEquals(0, video.width);
        assertEquals(480, video.height);
        assertEquals("portrait", video.orientation);

        assertEquals(1, ad.companions.size());
        VASTCompanion companion = ad.companions.get(0);
        assertEquals("image/png", companion.type);
        assertEquals(640, companion.width);
        assertEquals("https://advertiser.example/banner", companion.clickThrough);

        // Extensions are looked up by their type attribute.
        assertEquals("Visit the advertiser", ad.extensions.get("linkTxt").value);
        assertEquals("120", ad.extensions.get("Expires").value);
        // A non-voice ad has no dialog tree.
        assertNull(ad.dialog);
    }

    @Test
    public void wrapperKeepsItsTagUriAndTracking() throws Exception {
        VASTWrapper wrapper = (VASTWrapper) parse("wrapper.xml").get(0);
        assertEquals("http://ads.test/vast/inline.xml", wrapper.adTagURI);
        // Only the last path segment of the first tracking URL is compared, so the assertion does
        // not depend on the base URL.
        assertEquals("wrapper-start", wrapper.events.get(0).url.substring(wrapper.events.get(0).url.lastIndexOf('/') + 1));
        assertEquals(1, wrapper.videoClicks.clickTracking.size());
    }

    @Test
    public void emptyVastHasNoAdUntilReadAtTheRoot() throws Exception {
        // A VAST document without ads gives an empty list rather than null or an exception.
        assertTrue(parse("empty.xml").isEmpty());
    }

    @Test
    public void dialogTreeLinksStepsThroughTransitions() throws Exception {
        VASTInline ad = (VASTInline) parse("voice.xml").get(0);
        assertTrue(ad.isVoice());
        assertFalse(ad.isVideo());
        VASTDialogStep root = ad.dialog;
        assertEquals("root", root.id);
        assertEquals(3, root.transitions.size());
        // The root step's first value is a tracking value.
        assertTrue(root.values.values[0] instanceof VASTValues.TrackingValue);

        // By action, and by a word of the expression.
        VASTDialogStep yes = root.getTransition("positive").step;
        // assertSame shows that both lookups reach the same step object.
        assertSame(yes, root.getTransition("SURE").step);
        assertEquals("yes", yes.id);
        assertEquals(3, yes.values.values.length);
        assertTrue(yes.values.isIntent());
        // An action that matches no transition gives null rather than an exception.
        assertNull(root.getTransition("maybe"));

        // getDialogStep searches the whole tree from the root by step id, so it finds steps nested
        // below the root's direct transitions.
        VASTDialogStep confirm = VASTDialogStep.getDialogStep(root, "confirm");
        VASTValues.MediaValue media = (VASTValues.MediaValue) confirm.values.values[0];
        assertEquals(3000, media.duration);
        // A media file in a dialog value that has no bitrate keeps 0.
        assertEquals(0, media.value.get(0).bitrate);
        assertEquals("Sale", ((VASTValues.CalendarValue) VASTDialogStep.getDialogStep(root, "no").values.values[0]).value.name);
        assertTrue(VASTDialogStep.getDialogStep(root, "again").values.isRepeat());
    }

    @Test
    public void badNumbersSkipOnlyTheirAdAndStepsBehindATerminalTransitionAreFound() throws Exception {
        String linear = "<AdSystem>x</AdSystem><Creatives><Creative><Linear/></Creative></Creatives>";
        // Ad "a" has a non-numeric sequence and ad "c" a non-numeric priority. Ad "b" is valid,
        // but its terminal "bye" transition, which has no step, comes before the transition that
        // leads to "deep".
        String vast = "<VAST><Ad id=\"a\" sequence=\"first\"><InLine>" + linear + "</InLine></Ad>"
                + "<Ad id=\"b\"><InLine>" + linear + "<Extensions><Extension type=\"dialog\"><Dialog><Step id=\"root\"><Transitions>"
                + "<Transition action=\"bye\"/><Transition action=\"go\"><Step id=\"deep\"/></Transition></Transitions></Step></Dialog></Extension></Extensions></InLine></Ad>"
                + "<Ad id=\"c\"><InLine>" + linear + "<Extensions><Extension type=\"dialog\"><Dialog><Step id=\"root\"><Transitions>"
                + "<Transition action=\"go\" priority=\"high\"/></Transitions></Step></Dialog></Extension></Extensions></InLine></Ad></VAST>";
        List<VASTAd> ads = VASTParser.parseDocument(XmlLoader.extractDocument(new ByteArrayInputStream(vast.getBytes(StandardCharsets.UTF_8))));
        // Only ad "b" survives; each bad number removes only its own ad.
        assertEquals(1, ads.size());
        // The search has to pass the step-less "bye" transition and still reach "deep" under "go".
        assertEquals("deep", VASTDialogStep.getDialogStep(((VASTInline) ads.get(0)).dialog, "deep").id);
    }

    @Test
    public void skipOffsetAndTimesParse() {
        // 1 h is 3600000, 2 min is 120000, 3 s is 3000, and 500 ms more gives 3723500.
        assertEquals(3723500, VASTAd.stringTime2Milliseconds("01:02:03.500"));
        // Two fields are read as minutes and seconds: 2 × 60000 + 30000 = 150000.
        assertEquals(150000, VASTAd.stringTime2Milliseconds("2:30"));
        // Unparseable text gives -1 rather than throwing.
        assertEquals(-1, VASTAd.stringTime2Milliseconds("abc"));

        VASTSkipOffset rate = VASTSkipOffset.parse("25%");
        assertTrue(rate.isRate);
        assertEquals(25, rate.offset);
        // A percentage above 100 and free text are both rejected with null.
        assertNull(VASTSkipOffset.parse("150%"));
        assertNull(VASTSkipOffset.parse("soon"));
        assertEquals(5000, VASTSkipOffset.parse("00:00:05").offset);

        // At 25% of a total of 60, the event is at 15: position 10 is before it and 15 reaches it.
        // With a total of 0, a rate offset never fires.
        assertFalse(VASTSkipOffset.eventHappened(rate, 10, 60));
        assertTrue(VASTSkipOffset.eventHappened(rate, 15, 60));
        assertFalse(VASTSkipOffset.eventHappened(rate, 15, 0));
        VASTSkipOffset time = new VASTSkipOffset(5000);
        // A time offset is compared directly in milliseconds: 4999 is before 5000, and 5000
        // reaches it.
        assertFalse(VASTSkipOffset.eventHappened(time, 4999, 10000));
        assertTrue(VASTSkipOffset.eventHappened(time, 5000, 10000));
    }
}
