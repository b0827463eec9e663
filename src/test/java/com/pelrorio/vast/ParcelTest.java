/*
 * roundTrip puts a value into an Intent, writes the intent to a Parcel, reads a new Intent back
 * and takes the extra out again. The tests parse fixture files through VASTParserTest.parse and
 * round-trip the first ad. They then check fields at several depths: scalars, lists, maps, a
 * nested companion and, for voice.xml, dialog steps holding typed values.
 */
package com.pelrorio.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTDialogStep;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ad and its companion travel in intent extras (broadcast mode), so they must come back whole.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    static <T extends Parcelable> T roundTrip(T value, Class<T> type) {
        Intent intent = new Intent().putExtra("value", value);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start of the parcel; without this, reading would begin at the end of what
        // was written.
        parcel.setDataPosition(0);
        Intent read = Intent.CREATOR.createFromParcel(parcel);
        // Bundles unparcel their extras lazily, so the loader must be set before
        // getParcelableExtra for the VAST model classes to be found.
        read.setExtrasClassLoader(type.getClassLoader());
        parcel.recycle();
        return read.getParcelableExtra("value");
    }

    @Test
    public void inlineAdAndCompanionSurviveAnIntent() throws Exception {
        VASTInline ad = roundTrip((VASTInline) VASTParserTest.parse("inline.xml").get(0), VASTInline.class);
        assertEquals("ad-1", ad.id);
        assertEquals(10, ad.events.size());
        // The event offset comes back as its text, while skipOffset and duration below come back
        // as numbers.
        assertEquals("0:00:01", ad.events.get(8).offset);
        assertEquals("https://advertiser.example/landing", ad.videoClicks.clickThrough);
        assertEquals(320, ad.medias.get(1).bitrate);
        assertEquals("image/png", ad.companions.get(0).creativeType);
        assertEquals("Visit the advertiser", ad.extensions.get("linkTxt").value);
        assertEquals(2000, ad.skipOffset.offset);
        assertEquals(4000, ad.duration);
        // An absent dialog must stay null after the trip.
        assertNull(ad.dialog);

        VASTCompanion companion = roundTrip(ad.companions.get(0), VASTCompanion.class);
        assertEquals("https://advertiser.example/banner", companion.clickThrough);
        assertEquals(640, companion.height);
    }

    @Test
    public void voiceDialogSurvivesAnIntent() throws Exception {
        VASTInline ad = roundTrip((VASTInline) VASTParserTest.parse("voice.xml").get(0), VASTInline.class);
        assertTrue(ad.isVoice());
        VASTDialogStep yes = ad.dialog.getTransition("positive").step;
        // The casts check that each value keeps its subclass; a value read back as another type
        // fails here with a ClassCastException.
        assertEquals("http://ads.test/media/yes-reply.wav", ((VASTValues.TextValue) yes.values.values[0]).value);
        assertEquals("response_positive_mic", ((VASTValues.TrackingValue) yes.values.values[1]).value.get(0).event);
        VASTValues.MediaValue media = (VASTValues.MediaValue) VASTDialogStep.getDialogStep(ad.dialog, "confirm").values.values[0];
        assertEquals(3000, media.duration);
        assertEquals("http://ads.test/media/confirm.wav", media.value.get(0).url);
        assertEquals("2027-01-10 10:00:00", ((VASTValues.CalendarValue) VASTDialogStep.getDialogStep(ad.dialog, "no").values.values[0]).value.begin);
    }
}
