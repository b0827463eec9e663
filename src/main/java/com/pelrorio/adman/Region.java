/*
 * Enum-like set of named endpoint triples for ads, statistics and voice. Every constructor call
 * registers the instance in a static name-sorted map, and that map backs values, both valueOf
 * methods and ordinal. Regions built at runtime or restored from a Bundle therefore join the
 * predefined ones. toBundle and valueOf(Bundle) round-trip a region through its four strings.
 */
package com.pelrorio.adman;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * A set of different endpoints.
 */
public final class Region {
    private static final String DEFAULT_VOICE_SERVER = "wss://v.adserver.example";
    private static final String EUROPE_VOICE_SERVER = "wss://v.adserver.example";
    private static final String GLOBAL_VOICE_SERVER = "wss://v3.adserver.example";

    /**
     * Must stay declared above the constants, because static fields initialise in order and each
     * constant's constructor writes into this map, which would otherwise still be null.
     */
    private static final Map<String, Region> valuesByName = new TreeMap<>();

    public final static Region EUROPE = new Region("https://x.adserver.example", "https://xs.adserver.example", EUROPE_VOICE_SERVER, "EUROPE");
    public final static Region GLOBAL = new Region("https://x3.adserver.example", "https://xs3.adserver.example", GLOBAL_VOICE_SERVER, "GLOBAL");
    public final static Region INDIA = new Region("https://x-india.adserver.example", "https://xs-india.adserver.example", EUROPE_VOICE_SERVER, "INDIA");
    public final static Region DEMO = new Region("https://d3x.adserver.example", "https://d3xs.adserver.example", GLOBAL_VOICE_SERVER, "DEMO");

    public final static Region TEST = new Region("https://test.adserver.example/x", "https://test.adserver.example/xs", DEFAULT_VOICE_SERVER, "TEST");
    public final static Region DEVELOP = new Region("http://x.dev.example", "http://xs.dev.example", "ws://192.168.0.196:8081", "DEVELOP");

    /**
     * This is only an alias, not a separate map entry, so values() does not list it twice.
     */
    public final static Region DEFAULT = EUROPE;

    public final String adServer;
    public final String statServer;
    public final String voiceServer;
    private final String name;

    public Region(String adServer, String statServer, String voiceServer, String name) {
        this.adServer = adServer;
        this.statServer = statServer;
        this.voiceServer = voiceServer;
        this.name = name;

        // A later region with the same name replaces this one in the map, though this object stays
        // usable.
        valuesByName.put(name, this);
    }

    public Region(String adServer, String statServer, String voiceServer) {
        // Without a name, the ad server URL becomes the name and the map key.
        this(adServer, statServer, voiceServer, adServer);
    }

    public Region(String adServer, String statServer) {
        this(adServer, statServer, DEFAULT_VOICE_SERVER);
    }

    public final String name() {
        return name;
    }

    /**
     * Gives the position in name-sorted order, not declaration order. The predefined names sort as
     * DEMO, DEVELOP, EUROPE, GLOBAL, INDIA, TEST, so EUROPE gives 2 until another name sorts
     * before it. A region whose name was later taken by another region gives -1.
     */
    public final int ordinal() {
        return new ArrayList<>(valuesByName.values()).indexOf(this);
    }

    @Override
    public final String toString() {
        return name();
    }

    public final Bundle toBundle() {
        Bundle result = new Bundle();

        result.putString("adServer", adServer);
        result.putString("statServer", statServer);
        result.putString("voiceServer", voiceServer);
        result.putString("name", name());

        return result;
    }

    public static final Region[] values() {
        return valuesByName.values().toArray(new Region[0]);
    }

    public static final Region valueOf(String name) {
        // Returns null for a name that was never registered.
        return valuesByName.get(name);
    }

    /**
     * A registered name wins over the bundle's URLs; otherwise a new region is built and thereby
     * registered. The bundle must carry a name, since a natural-order TreeMap rejects a null key.
     */
    public static final Region valueOf(Bundle bundle) {
        String name = bundle.getString("name");
        if(valuesByName.containsKey(name)) {
            return valuesByName.get(name);
        }

        return new Region(bundle.getString("adServer"), bundle.getString("statServer"), bundle.getString("voiceServer"), name);
    }
}
