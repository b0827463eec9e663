/*
 * load turns the loader's callback into a blocking call: a future is completed with either the
 * VAST or the failure, and the caller casts it. One test chains an outer MockWebServer wrapper
 * through the stub's wrapper.xml to its inline ad. Another lets a wrapper that points at itself
 * run into the depth limit. The last checks that a redirect is followed and that a 404 becomes a
 * failure.
 */
package com.pelrorio.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrorio.core.net.ICallback;
import com.pelrorio.stubs.AdServerStub;
import com.pelrorio.vast.model.VAST;
import com.pelrorio.vast.model.VASTInline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class VASTLoaderTest {

    public static Object load(VASTLoader loader, String url) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        loader.GET(url, new ICallback<VAST>() {
            public void onSuccess(VAST data) { result.complete(data); }
            public void onFail(Throwable throwable) { result.complete(throwable); }
        });
        // Waits at most 10 s; a callback that never comes ends in a TimeoutException from get.
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void wrapperChainLeadsToInlineWithEveryWrappersTracking() throws Exception {
        try (AdServerStub server = new AdServerStub(); MockWebServer outer = new MockWebServer()) {
            outer.enqueue(new MockResponse().setBody("<VAST><Ad><Wrapper><VASTAdTagURI>" + server.base()
                    + "/vast/wrapper.xml</VASTAdTagURI><Impression>" + server.base() + "/track/outer-impression</Impression></Wrapper></Ad></VAST>"));
            VASTLoader loader = new VASTLoader();
            VAST vast = (VAST) load(loader, outer.url("/outer.xml").toString());
            VASTInline ad = vast.getInline();
            assertEquals("ad-1", ad.id);
            // One history entry per document fetched: the outer wrapper, wrapper.xml and the
            // inline ad.
            assertEquals(3, loader.history.size());
            // Impressions are merged innermost first: the inline ad's own, then wrapper.xml's,
            // then the outer wrapper's.
            assertEquals(Arrays.asList(server.base() + "/track/impression", server.base() + "/track/wrapper-impression",
                    server.base() + "/track/outer-impression"), ad.impressions);
            assertTrue(ad.videoClicks.clickTracking.contains(server.base() + "/track/wrapper-click"));
            // The wrapper's start pixel is appended after the inline ad's own events.
            assertEquals(server.base() + "/track/wrapper-start", ad.events.get(ad.events.size() - 1).url);
            // byteArray holds the inline document, not a wrapper's.
            assertTrue(new String(vast.byteArray, "UTF-8").contains("<InLine>"));
            // Used again, the loader merges no tracking of the earlier chain.
            VAST again = (VAST) load(loader, server.base() + "/vast/inline.xml");
            assertEquals(Arrays.asList(server.base() + "/track/impression"), again.getInline().impressions);
        }
    }

    @Test
    public void wrapperChainStopsAtTheDepthLimit() throws Exception {
        File dir = Files.createTempDirectory("vast").toFile();
        new File(dir, "vast").mkdir();
        Files.write(new File(dir, "vast/loop.xml").toPath(),
                "<VAST><Ad><Wrapper><VASTAdTagURI>{{base}}/vast/loop.xml</VASTAdTagURI></Wrapper></Ad></VAST>".getBytes());
        // Set before the AdServerStub is built and cleared in finally, so the property does not
        // reach later tests.
        System.setProperty("adserver.dir", dir.getPath());
        try (AdServerStub server = new AdServerStub()) {
            Object result = load(new VASTLoader(), server.base() + "/vast/loop.xml");
            assertEquals("Depth limit exceeded", ((VASTException) result).getMessage());
            // loop.xml is fetched eleven times before the loader gives up, so this count pins
            // where the depth limit stops.
            assertEquals(11, server.requests().size());
        } finally {
            System.clearProperty("adserver.dir");
        }
    }

    @Test
    public void loaderFollowsRedirectsAndFailsOnHttpErrors() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // MockWebServer answers in queue order: the 302 goes to /start, and the inline ad goes
            // to the followed /vast.xml.
            server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", server.url("/vast.xml")));
            server.enqueue(new MockResponse().setBody("<VAST><Ad><InLine><AdSystem>x</AdSystem><Creatives><Creative><Linear/></Creative></Creatives></InLine></Ad></VAST>"));
            assertEquals("x", ((VAST) load(new VASTLoader(), server.url("/start").toString())).getInline().adSystem);

            // A 404 reaches onFail, with the status code and the URL in the message.
            server.enqueue(new MockResponse().setResponseCode(404));
            assertEquals("HTTP status code 404 for " + server.url("/missing"),
                    ((Throwable) load(new VASTLoader(), server.url("/missing").toString())).getMessage());
        }
    }
}
