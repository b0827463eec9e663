/*
 * Carries one ad request's progress between the source and its listeners, with TYPE routing each
 * event to onRequestEvent. The three public constructors fill only the fields a step needs and
 * leave the rest null, so a listener must check the type before reading ads, bytes or params.
 */
package com.pelrorio.adman.event;

import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.vast.model.VASTAd;

import java.util.List;
import java.util.Map;

/**
 * Steps of an ad request: LOAD carries the extra URL parameters (modules may add to them), SUCCESS
 * and NONE carry the parsed ads and the raw VAST.
 */
public class RequestEvent extends BaseEvent<RequestEvent.Type, RequestEvent.Listener> {
    public static final EventType<Type, RequestEvent, Listener> TYPE =
            new EventType<Type, RequestEvent, Listener>("request") {
                @Override
                public void callListener(RequestEvent event, Listener listener) {
                    listener.onRequestEvent(event);
                }
            };

    public final AdmanRequest request;
    public final List<VASTAd> ads;
    public final byte[] bytes;
    /**
     * The same map object is seen by every listener of one event, so an entry one listener adds is
     * visible to those called after it.
     */
    public final Map<String, String> params;

    private RequestEvent(AdmanRequest request, Type type, List<VASTAd> ads, byte[] bytes, Map<String, String> params) {
        super(type);
        this.request = request;
        this.ads = ads;
        this.bytes = bytes;
        this.params = params;
    }

    public RequestEvent(AdmanRequest request, Type type) {
        this(request, type, null, null, null);
    }

    public RequestEvent(AdmanRequest request, Type type, Map<String, String> params) {
        this(request, type, null, null, params);
    }

    public RequestEvent(AdmanRequest request, Type type, List<VASTAd> ads, byte[] bytes) {
        this(request, type, ads, bytes, null);
    }

    @Override
    public EventType<Type, RequestEvent, Listener> getEventType() {
        return TYPE;
    }

    public interface Listener extends EventListener {
        void onRequestEvent(RequestEvent event);
    }

    public enum Type {
        LOAD,
        SUCCESS,
        NONE,
        FAILED,
        /**
         * Adman reports this to its listeners the same as FAILED.
         */
        REQUEST_VERIFICATION_FAILED
    }
}
