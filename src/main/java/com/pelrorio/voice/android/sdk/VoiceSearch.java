package com.pelrorio.voice.android.sdk;

import android.text.TextUtils;

import com.pelrorio.voice.android.sdk.impl.VoiceSearchImpl;
import com.pelrorio.voice.core.model.RequestModel;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

/**
 * Base class for a voice search session; instances come from Builder.build, and the static debug
 * flag is shared by all of them.
 */
public abstract class VoiceSearch {
    public final static int SAMPLE_RATE = 16000;
    protected static boolean debug;

    /**
     * Set debug mode.
     * @param enable Based on the flag turn on (true) or turn off (false) debug mode.
     */
    public static void setDebug(boolean enable) {
        debug = enable;
    }

    /**
     * @return Returns <b>true</b> if debug mode enable, else <b>false</b>
     */
    public static boolean isDebug() {
        return debug;
    }


    /**
     * Use for VoiceSearch configuration
     */
    public static class Builder {
        /**
         * Defaults: server VAD window 1000 ms and maximum search time 10000 ms.
         */
        public long serverVadWindow = 1000;
        public int searchingMaxDuration = 10000;
        public URI endpoint;
        public InputStream audioInputStream;
        public RequestModel requestInfo;
        public VoiceSearchListener listener;
        public boolean compressAudio = true;
        public boolean debug = false;
        // Determines whether to wait for additional data from the server before stopping
        public boolean waitForExtraData = false;
        /**
         * Empty by default rather than null.
         */
        public String versionExtension = "";
        public String inputLanguageIetfTag;
        public String inputLanguageEnglishName;
        public boolean sendRequestInfoInHttpHeader = false;


        private static final List<String> SUPPORTED_SCHEMES = Arrays.asList("http", "https", "ws", "wss");

        /**
         * Required param for Voicesearch configuration.
         * The address of the server for voice input, made in the format URI.
         *
         * @param endPoint URI endPoint
         * @return Current Builder.
         * @throws IllegalArgumentException If schemes throws error then message
         *                                  "Only supports the following schemes: " + TextUtils.join(",",  SUPPORTED_SCHEMES) "
         */
        public VoiceSearch.Builder setEndpoint(URI endPoint) {
            // The field is assigned before the scheme check, so a rejected URI stays stored on the
            // builder after the exception.
            this.endpoint = endPoint;

            // A URI with no scheme gives null, which is not in the list and is rejected.
            if (!SUPPORTED_SCHEMES.contains(endpoint.getScheme())) {
                throw new IllegalArgumentException("Only supports the following schemes: " + TextUtils.join(",",  SUPPORTED_SCHEMES));
            }

            return this;
        }


        /**
         * Returns the address of the server for voice input in a String representation.
         *
         * @return Returns the address of the server for voice input in a String representation.
         */
        public String getEndpoint() {
            // Returns an empty string, never null, when no endpoint has been set.
            return (endpoint != null) ? endpoint.toString() : "";
        }


        /**
         * Required param for Voicesearch configuration.
         * The address of the server for voice input, made in the format String.
         *
         * @param endPoint String endpoint
         * @return Current Builder.
         * @throws IllegalArgumentException If URISyntaxException is caught, wrapping it as the cause.
         */
        public VoiceSearch.Builder setEndpoint(String endPoint) {
            try {
                // Goes through the URI overload, so the scheme check applies to string endpoints
                // too.
                return setEndpoint(new URI(endPoint));
            } catch (URISyntaxException error) {
                throw new IllegalArgumentException(error);
            }
        }


        /**
         * Required param for Voicesearch configuration.
         *
         * @param inputStream Get Audio data from a InputStream.
         * @return Current Builder.
         */
        public VoiceSearch.Builder setAudioSource(InputStream inputStream) {
            this.audioInputStream = inputStream;

            return this;
        }


        /**
         * Required param for Voicesearch configuration.
         *
         * @param requestInfo Provide request information.
         * @return Current Builder.
         */
        public Builder setRequestInfo(RequestModel requestInfo) {
            this.requestInfo = requestInfo;
            return this;
        }


        /**
         * Setting the server latency check in milliseconds.
         *
         * @param serverVadWindow Server timeout in milliseconds.
         * @return Current Builder.
         */
        public Builder setServerVadWindow(long serverVadWindow) {
            this.serverVadWindow = serverVadWindow;
            return this;
        }


        /**
         * Sets the maximum search duration.
         *
         * @param searchingMaxDuration Voice search maximum time set in milliseconds.
         * @return Current Builder.
         */
        public Builder setSearchMaxDuration(int searchingMaxDuration) {
            this.searchingMaxDuration = searchingMaxDuration;
            return this;
        }


        /**
         * VoiceSearch need the impl of VoiceSearchListener interface.
         *
         * @param listener Listener for voice search callbacks.
         * @return Current Builder.
         */
        public Builder setListener(VoiceSearchListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Enable the recording compress mode.
         *
         * @param compressAudio Compressed mode.
         * @return Current Builder.
         */
        public Builder setCompressAudio(boolean compressAudio) {
            this.compressAudio = compressAudio;
            return this;
        }

        /**
         * Toggle waiting for data for additional data from the server before ending search.
         *
         * @param waitForExtraData If true, wait for additional data from server before ending.
         * @return Current Builder.
         */
        public Builder setWaitForExtraData(boolean waitForExtraData) {
            this.waitForExtraData = waitForExtraData;
            return this;
        }

        /**
         * @param versionExtension Version extension.
         * @return Current Builder.
         */
        public Builder setVersionExtension(String versionExtension) {
            this.versionExtension = versionExtension;
            return this;
        }

        /**
         * Sets the IETF language tag of the expected spoken language input
         *
         * @param inputLanguageIetfTag IETF language tag.
         * @return Current Builder.
         */
        public Builder setInputLanguageIetfTag(String inputLanguageIetfTag) {
            this.inputLanguageIetfTag = inputLanguageIetfTag;
            return this;
        }

        /**
         * Sets the language input in English
         *
         * @param inputLanguageEnglishName English name of the input language.
         * @return Current Builder.
         */
        public Builder setInputLanguageEnglishName(String inputLanguageEnglishName) {
            this.inputLanguageEnglishName = inputLanguageEnglishName;
            return this;
        }

        public Builder setSendRequestInfoInHttpHeader(boolean sendRequestInfoInHttpHeader) {
            this.sendRequestInfoInHttpHeader = sendRequestInfoInHttpHeader;
            return this;
        }

        /**
         * Checks the four required settings in order and throws for the first one missing; the
         * other fields keep their defaults.
         */
        public VoiceSearch build() {
            if (endpoint == null) {
                throw new IllegalArgumentException("Endpoint must not be null");
            }

            if (audioInputStream == null) {
                throw new IllegalArgumentException("You must set a audio source");
            }

            if (requestInfo == null) {
                throw new IllegalArgumentException("You must set a request info");
            }

            if (listener == null) {
                throw new IllegalArgumentException("You must set a listener");
            }

            // The implementation receives the builder itself, so changes made to the builder
            // afterwards may still be visible to it.
            return new VoiceSearchImpl(this);
        }


        /**
         * @return Returns current builder settings.
         */
        @Override
        public String toString() {
            // Produces a readable dump of the settings; requestInfo, versionExtension,
            // waitForExtraData and sendRequestInfoInHttpHeader are not included.
            final StringBuilder sb = new StringBuilder();

            sb.append("endPoint = ");
            if (endpoint != null)
                sb.append(endpoint.toString());
            else
                sb.append("not set");

            sb.append("\n");

            sb.append("searchingMaxDuration = ");
            sb.append(searchingMaxDuration);
            sb.append(" ms\n");

            sb.append("audioInputStream = ");
            if (audioInputStream != null)
                sb.append(audioInputStream.getClass().getName());
            else
                sb.append("not set");

            sb.append("\n");

            sb.append("serverVadWindow = ");
            sb.append(serverVadWindow);
            sb.append(" ms\n");


            sb.append("listener = ");
            if (listener != null)
                sb.append(listener.getClass().getName());
            else
                sb.append(" error - not set");

            sb.append("\n");

            sb.append("compressAudio = ");
            sb.append(compressAudio);
            sb.append(" \n");

            sb.append("inputLanguageEnglishName = ");
            sb.append(inputLanguageEnglishName);
            sb.append(" \n");

            sb.append("inputLanguageIetfTag = ");
            sb.append(inputLanguageIetfTag);
            sb.append(" \n");

            sb.append("debug = ");
            // This is the builder's own debug field, not the static VoiceSearch flag.
            sb.append(debug);
            sb.append(" \n");

            return sb.toString();
        }
    }

    /**
     * Getting the current state of VoiceSearch
     *
     * @return Returns current VoiceSearchState
     */
    public abstract VoiceSearchState getState();

    /**
     * Starts VoiceSearch
     */
    public abstract void start();

    /**
     * Requesting data based on what has already been collected
     */
    public abstract void stopRecording();

    /**
     * Stops VoiceSearch
     */
    public abstract void abort();


    /**
     * @return Returns the current volume of the speech input
     */
    public abstract int getCurrentVolume();

}
