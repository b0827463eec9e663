package com.pelrorio.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the ad server (not a rebuilt one): a plain HTTP server on loopback that serves the
 * files of a folder (stubs/adserver, or the folder named by -Dadserver.dir), answers 200 to any
 * path under /track/ and to POSTs (the statistics), and 404 to a missing file. In served text,
 * {{base}} becomes its own base URL and {{voice}} the recognizer's URL. Every request is printed
 * and kept in requests(): method, path with query, the Referer, and the form of a POST.
 */
public class AdServerStub implements AutoCloseable {
    private final MockWebServer server = new MockWebServer();
    private final File root;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile String voiceUrl = "";

    public AdServerStub() throws IOException {
        root = new File(System.getProperty("adserver.dir", "stubs/adserver"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start();
    }

    /** The base URL, without a trailing slash. */
    public String base() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public List<String> requests() {
        return requests;
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private MockResponse answer(RecordedRequest request) {
        String line = request.getMethod() + " " + request.getPath();
        if (request.getHeader("Referer") != null) {
            line += " (Referer " + request.getHeader("Referer") + ")";
        }
        if ("POST".equals(request.getMethod())) {
            line += " " + request.getBody().readUtf8();
        }
        requests.add(line);
        System.out.println("[adserver] " + line);

        String path = request.getRequestUrl().encodedPath();
        if ("POST".equals(request.getMethod()) || path.startsWith("/track/")) {
            return new MockResponse().setResponseCode(200);
        }
        File file = new File(root, path.substring(1));
        if (!file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            String name = file.getName();
            if (name.endsWith(".xml") || name.endsWith(".m3u8")) {
                String text = new String(bytes, StandardCharsets.UTF_8)
                        .replace("{{base}}", base()).replace("{{voice}}", voiceUrl);
                return new MockResponse().setHeader("Content-Type", name.endsWith(".xml") ? "text/xml" : "application/vnd.apple.mpegurl").setBody(text);
            }
            return new MockResponse().setBody(new Buffer().write(bytes));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }
}
