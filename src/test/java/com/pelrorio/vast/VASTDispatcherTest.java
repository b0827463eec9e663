/*
 * Loads the inline fixture from an AdServerStub and adds two progress pixels. It then feeds a
 * dispatcher seconds 1 to 3, percents 1 to 60, a click and a skip. Finally it checks the sorted
 * list of tracking requests the stub received.
 */
package com.pelrorio.vast;

import static org.junit.Assert.assertEquals;

import com.pelrorio.stubs.AdServerStub;
import com.pelrorio.vast.model.VASTEvent;
import com.pelrorio.vast.model.VAST;
import com.pelrorio.vast.model.VASTTrackingEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VASTDispatcherTest {

    /**
     * Waits up to 5 s for count requests, then 200 ms more so that any extra or repeated pixel is
     * also caught. Sorting drops the arrival order, which the test does not assert.
     */
    static List<String> sorted(AdServerStub server, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (server.requests().size() < count && System.currentTimeMillis() < end) Thread.sleep(20);
        Thread.sleep(200);
        List<String> list = new ArrayList<>(server.requests());
        Collections.sort(list);
        return list;
    }

    @Test
    public void progressAndQuartilePixelsReachTheServer() throws Exception {
        try (AdServerStub server = new AdServerStub()) {
            VAST vast = (VAST) VASTLoaderTest.load(new VASTLoader(), server.base() + "/vast/inline.xml");
            // Drops the VAST fetch itself so that only tracking requests are compared.
            server.requests().clear();
            AdSelector selector = new AdSelector();
            selector.ad = vast.getInline();
            selector.ad.events.add(new VASTTrackingEvent("progress", server.base() + "/track/progress2s", "00:00:02"));
            // The two offsets use different forms, with and without milliseconds, and both must
            // fire.
            selector.ad.events.add(new VASTTrackingEvent("progress", server.base() + "/track/progress3s", "00:00:03.000"));
            VASTDispatcher dispatcher = new VASTDispatcher(selector);

            for (int second = 1; second <= 3; second++) dispatcher.onProgress(second);
            for (int percent = 1; percent <= 60; percent++) dispatcher.onProgressPercent(percent);
            dispatcher.dispatch(VASTEvent.click);
            dispatcher.dispatch("skip");
            // Eight requests, each exactly once: 60 % passes the first quartile and the midpoint,
            // and no later quartile pixel is expected.
            assertEquals(Arrays.asList("GET /track/click", "GET /track/firstQuartile", "GET /track/midpoint",
                    "GET /track/progress10", "GET /track/progress1s", "GET /track/progress2s", "GET /track/progress3s",
                    "GET /track/skip"), sorted(server, 8));
        }
    }
}
