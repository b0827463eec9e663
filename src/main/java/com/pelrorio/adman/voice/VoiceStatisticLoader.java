/*
 * Sends a voice statistic: the base loader's request data plus the given text, POSTed to the
 * region's stat server under /voice.
 */
package com.pelrorio.adman.voice;

import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.statistic.LiveStatisticLoader;

import java.util.Map;

public class VoiceStatisticLoader extends LiveStatisticLoader {

    @Override
    public void send(IAdman adman, String text) {
        Map<String, String> data = buildData(adman, adman.getRequest());
        data.put("text", text);

        POST(adman.getRequest().region.statServer + "/voice", data, defaultCallback);
    }
}
