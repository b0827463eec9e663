/*
 * Keeps the timing, result and error details of one voice search in an object that cannot change.
 * The fields are set on the Builder and copied across by build(). A time of -1 means that moment
 * was never set, and the duration getters treat a negative recordingEndTime as unknown.
 */
package com.pelrorio.voice.android.sdk;

public class VoiceSearchInfo {

    private final long startTime;
    private final long recordingEndTime;
    private final long endTime;
    private final long parseDuration;
    private final VadSource vadSource;
    private final String contentBody;
    private final ErrorType errorType;
    private final Throwable errorException;

    private VoiceSearchInfo(final Builder inBuilder) {
        startTime = inBuilder.startTime;
        recordingEndTime = inBuilder.recordingEndTime;
        endTime = inBuilder.endTime;
        parseDuration = inBuilder.parseDuration;
        vadSource = inBuilder.vadSource;
        contentBody = inBuilder.contentBody;
        errorType = inBuilder.errorType;
        errorException = inBuilder.errorException;
    }

    /**
     * Does not check for unset values. With endTime left at -1 and startTime = 1000, the result is
     * -1001.
     */
    public long getTotalDuration() {
        return endTime - startTime;
    }

    public long getRecordingDuration() {
        // For example, with start 1000, recordingEnd 4000 and end 5500, this gives 3000, receiving
        // gives 1500 and total gives 4500.
        if (recordingEndTime >= 0) {
            return recordingEndTime - startTime;
        } else {
            return -1;
        }
    }

    public long getReceivingDuration() {
        // Uses the same check as getRecordingDuration, so both return -1 when recording never
        // ended.
        if (recordingEndTime >= 0) {
            return endTime - recordingEndTime;
        } else {
            return -1;
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public long getRecordingEndTime() {
        return recordingEndTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public VadSource getVadSource() {
        return vadSource;
    }

    public String getContentBody() {
        return contentBody;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public Throwable getErrorException() {
        return errorException;
    }

    public long getParseDuration() {
        return parseDuration;
    }

    public enum ErrorType {
        NETWORK, PROTOCOL, TIMEOUT, AUDIO, AUTHENTICATION, UNKNOWN
    }

    public enum VadSource {MANUAL, LOCAL, SERVER, TIMEOUT}

    public static class Builder {
        /**
         * Every time starts at -1 (unset). The fields are volatile so values set on one thread are
         * seen by build() called on another.
         */
        private volatile long startTime = -1;
        private volatile long recordingEndTime = -1;
        private volatile long endTime = -1;
        private volatile long parseDuration = -1;
        private volatile VadSource vadSource;
        private volatile String contentBody;
        private volatile ErrorType errorType;
        private volatile Throwable errorException;

        public Builder() {
        }

        public Builder withStartTime(final long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder withRecordingEndTime(final long recordingEndTime) {
            this.recordingEndTime = recordingEndTime;
            return this;
        }

        public Builder withEndTime(final long endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder setVadSource(final VadSource vadSource) {
            this.vadSource = vadSource;
            return this;
        }

        public Builder withContentBody(final String contentBody) {
            this.contentBody = contentBody;
            return this;
        }

        public Builder withParseDuration(final long duration) {
            this.parseDuration = duration;
            return this;
        }

        /**
         * The type and the exception are stored together, so one call sets both.
         */
        public Builder withError(final ErrorType errorType,
                                 final Throwable errorException) {
            this.errorType = errorType;
            this.errorException = errorException;
            return this;
        }

        public VoiceSearchInfo build() {
            return new VoiceSearchInfo(this);
        }

    }

}
