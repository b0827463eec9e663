/*
 * Copies a fixed map of string properties into the parameters of every LOAD request event, so each
 * ad load carries them; other request event types are ignored. The module subscribes only to
 * request events, under the id "variable".
 */
package com.pelrorio.adman.variable;

import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.RequestEvent;
import com.pelrorio.adman.module.BaseAdmanModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Adman variable for custom properties. Use it for inject any properties into default request object.
 */
public class AdmanVariable extends BaseAdmanModule implements RequestEvent.Listener {
    public static final String ID = "variable";

    public final Map<String, String> values;

    /**
     * The map is kept by reference, so later edits by the caller reach later loads; putAll
     * overwrites any equal keys already in params.
     */
    public AdmanVariable(Map<String, String> values) {
        this.values = values;
    }

    public AdmanVariable() {
        this(new HashMap<String, String>());
    }

    @Override
    public void onRequestEvent(RequestEvent event) {
        switch (event.getType()) {
            case LOAD:
                event.params.putAll(values);
                break;
        }
    }

    @Override
    public EventType[] eventTypes() {
        return new EventType[]{RequestEvent.TYPE};
    }

    @Override
    public String getId() {
        return ID;
    }
}
