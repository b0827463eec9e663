/*
 * Describes an accepted audio format as MIME types, a bitrate and a strict flag. Every shorter
 * constructor delegates down to the three-argument one, with strict false when it is not given. A
 * bitrate of 0 means "not chosen": getBitrate then reports the 320000 code, and hasDefaultBitrate
 * tells the two cases apart. The two nested enums map the MIME constants and the bitrate codes to
 * and from constants, with null for an unknown value.
 */
package com.pelrorio.format;

import java.util.Arrays;

public class MediaFormat implements IFormat {

    public static final String MIMETYPE_AUDIO_MP3 = "audio/mp3";
    public static final String MIMETYPE_AUDIO_MPEG = "audio/mpeg";
    public static final String MIMETYPE_AUDIO_MP4 = "audio/mp4";
    public static final String MIMETYPE_AUDIO_AAC = "audio/aac";
    public static final String MIMETYPE_AUDIO_OGG = "audio/ogg";

    public static final int DEFAULT_BITRATE = 0;
    /**
     * The value getBitrate substitutes when bitrate is DEFAULT_BITRATE (0).
     */
    private static final int DEF_BITRATE = Bitrates.BITRATE_320.code;

    public final String[]   mimeTypes;
    private final int       bitrate;
    public final boolean    strict;

    public MediaFormat(String[] mimeTypes, int bitrate, boolean strict) {
        this.mimeTypes  = mimeTypes;
        this.bitrate    = bitrate;
        this.strict     = strict;
    }

    public MediaFormat(String mimeType, int bitrate, boolean strict){
        this(new String[]{mimeType}, bitrate, strict);
    }

    /**
     * Accepts all five audio constants and is not strict.
     */
    public MediaFormat(int bitrate) {
        this(new String[]{
                MIMETYPE_AUDIO_MP3,
                MIMETYPE_AUDIO_MPEG,
                MIMETYPE_AUDIO_MP4,
                MIMETYPE_AUDIO_AAC,
                MIMETYPE_AUDIO_OGG
        }, bitrate);
    }

    /**
     * For example, a format built with bitrate 0 returns 320000 here, while one built with 128000
     * returns 128000 unchanged.
     */
    public int getBitrate(){
        return this.bitrate == 0 ? DEF_BITRATE : this.bitrate;
    }

    public MediaFormat(String[] mimeTypes, int bitrate){
        this(mimeTypes, bitrate, false);
    }

    public MediaFormat(String[] mimeTypes){
        this(mimeTypes, DEFAULT_BITRATE);
    }

    public MediaFormat(String mimeType, int bitrate){
        this(mimeType, bitrate, false);
    }

    public MediaFormat(String mimeType){
        this(mimeType, DEFAULT_BITRATE);
    }

    /**
     * Matching is exact, so "audio/MP3" does not match MIMETYPE_AUDIO_MP3.
     */
    public boolean contains(String mimeType) {
        return Arrays.asList(mimeTypes).contains(mimeType);
    }

    public boolean hasDefaultBitrate(){
        return bitrate == 0;
    }

    public enum MIMETypes {
        AUDIO_MP3(MIMETYPE_AUDIO_MP3),
        AUDIO_MPEG(MIMETYPE_AUDIO_MPEG),
        AUDIO_MP4(MIMETYPE_AUDIO_MP4),
        AUDIO_AAC(MIMETYPE_AUDIO_AAC),
        AUDIO_OGG(MIMETYPE_AUDIO_OGG);

        public final String code;

        MIMETypes(String code){
            this.code = code;
        }

        /**
         * The search is linear and compares with equals, so a null code returns null rather than
         * throwing.
         */
        public static MIMETypes fromCode(String code) {
            for (MIMETypes type : MIMETypes.values() )
                if (type.code.equals(code))
                    return type;
            return null;
        }
    }

    /**
     * Codes are in bits per second, so BITRATE_128 is 128000.
     */
    public enum Bitrates {
        BITRATE_32(32000),
        BITRATE_96(96000),
        BITRATE_128(128000),
        BITRATE_160(160000),
        BITRATE_192(192000),
        BITRATE_256(256000),
        BITRATE_320(320000);


        public final int code;

        Bitrates(int code){
            this.code = code;
        }

        /**
         * Only exact codes match: fromCode(128000) gives BITRATE_128, and fromCode(128) gives
         * null.
         */
        public static Bitrates fromCode(int code) {
            for (Bitrates type : Bitrates.values() )
                if (type.code == code)
                    return type;
            return null;
        }
    }

}
