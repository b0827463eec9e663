/*
 * Reports a player's life from PREPARE through PROGRESS ticks to COMPLETE or FAILED, plus the
 * point where an ad becomes skippable or closeable; TYPE routes it to onPlayerEvent.
 */
package com.pelrorio.adman.event;

public class PlayerEvent extends BaseEvent<PlayerEvent.Type, PlayerEvent.Listener> {
    public static final EventType<Type, PlayerEvent, Listener> TYPE =
            new EventType<Type, PlayerEvent, Listener>("player") {
                @Override
                public void callListener(PlayerEvent event, Listener listener) {
                    listener.onPlayerEvent(event);
                }
            };

    /**
     * Who sent the event, for example the response runner; null for the ad's own player.
     */
    public final String sender;

    public PlayerEvent(Type type, String sender) {
        super(type);
        this.sender = sender;
    }

    public PlayerEvent(Type type) {
        this(type, null);
    }

    @Override
    public EventType<Type, PlayerEvent, Listener> getEventType() {
        return TYPE;
    }

    public interface Listener extends EventListener {
        void onPlayerEvent(PlayerEvent event);
    }

    public enum Type {
        PREPARE,
        READY,
        BUFFERING,
        /**
         * In Adman, PLAYING marks the first start of an ad's playback and PLAY each later resume.
         */
        PLAYING,
        PLAY,
        PAUSE,
        PROGRESS,
        COMPLETE,
        FAILED,
        CLOSEABLE,
        /**
         * CLOSEABLE is sent for voice ads and SKIPPABLE for others when the skip offset is
         * reached.
         */
        SKIPPABLE
    }
}
