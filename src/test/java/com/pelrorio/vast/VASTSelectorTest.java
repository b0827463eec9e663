/*
 * Checks how VASTSelector picks one media file and one companion from lists. Media comes first
 * from the inline.xml ad shared with VASTParserTest, then from hand-built lists. A MediaFormat
 * sets the accepted types and an exact bitrate, and setMediaFormat swaps the format between calls
 * on the same selector. Companions are chosen by how near their size is to an ImageFormat.
 */
package com.pelrorio.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelrorio.format.ImageFormat;
import com.pelrorio.format.MediaFormat;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VASTSelectorTest {

    /**
     * Each media URL joins type, bitrate and orientation, so the files in one list differ. Width
     * and height are 0.
     */
    static VASTMedia media(String type, int bitrate, String orientation) {
        return new VASTMedia("http://m/" + type + bitrate + orientation, type, bitrate, 0, 0, "", orientation, "", "", "");
    }

    @Test
    public void mediaIsChosenByTypeThenBitrateOrOrientation() throws Exception {
        VASTInline ad = (VASTInline) VASTParserTest.parse("inline.xml").get(0);
        // An accepted audio type wins over a video whose bitrate is nearer the default.
        assertEquals("audio/mpeg", new VASTSelector().selectMedia(ad.medias, null).type);

        // Bitrates here are in bit/s; only the last file is landscape.
        List<VASTMedia> medias = Arrays.asList(media("audio/mpeg", 96000, ""), media("audio/mpeg", 192000, ""), media("audio/mpeg", 320000, "landscape"));
        VASTSelector selector = new VASTSelector(new MediaFormat(new String[]{"audio/mpeg"}, 128000), null);
        // A bitrate that is set must match exactly.
        assertNull(selector.selectMedia(medias, null));
        // After setMediaFormat, the same selector accepts 192000 because it matches exactly.
        selector.setMediaFormat(new MediaFormat(new String[]{"audio/mpeg"}, 192000));
        assertEquals(192000, selector.selectMedia(medias, null).bitrate);
        // Orientation first, then the bitrate nearest 320 kbps.
        assertEquals("landscape", new VASTSelector().selectMedia(medias, "landscape").orientation);
        // No file is portrait, so the choice falls back to the bitrate nearest 320 kbps, which is
        // 320000.
        assertEquals(320000, new VASTSelector().selectMedia(medias, "portrait").bitrate);
        // A strict format takes no other type.
        assertNull(new VASTSelector(new MediaFormat("audio/ogg", 0, true), null).selectMedia(medias, null));
    }

    @Test
    public void companionNearestTheImageSizeIsChosen() {
        List<VASTCompanion> companions = Arrays.asList(
                new VASTCompanion("http://c/small", "image/png", 300, 250, null),
                new VASTCompanion("http://c/square", "image/jpg", 600, 600, null));
        // The default selector picks the 600×600 companion.
        assertEquals("http://c/square", new VASTSelector().selectCompanion(companions).url);
        // For a 320×240 target, 300×250 is far nearer than 600×600.
        assertEquals("http://c/small", new VASTSelector(null, new ImageFormat(320, 240)).selectCompanion(companions).url);
    }
}
