/*
 * Immutable settings made through the nested Builder. The builder starts with both timeouts at
 * 20,000 ms and the database off. Each setter changes one value and returns the builder for
 * chaining, and build copies the values into a new config.
 */
package com.ld.sdk.common.downloader;

/**
 * Settings of the downloader: timeouts in milliseconds, and whether download progress is kept in a
 * database so that a download started again later (after a failure or a restart) resumes.
 */
public class PRDownloaderConfig {
    /**
     * 20,000 ms is 20 seconds, used for both timeouts unless a setter changes them.
     */
    private static final int DEFAULT_TIMEOUT = 20_000;

    private final int readTimeout;
    private final int connectTimeout;
    private final boolean databaseEnabled;

    private PRDownloaderConfig(Builder builder) {
        readTimeout = builder.readTimeout;
        connectTimeout = builder.connectTimeout;
        databaseEnabled = builder.databaseEnabled;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public boolean isDatabaseEnabled() {
        return databaseEnabled;
    }

    public static class Builder {
        private int readTimeout = DEFAULT_TIMEOUT;
        private int connectTimeout = DEFAULT_TIMEOUT;
        /**
         * Left false when not set, so resuming across restarts is off by default.
         */
        private boolean databaseEnabled;

        public Builder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setDatabaseEnabled(boolean databaseEnabled) {
            this.databaseEnabled = databaseEnabled;
            return this;
        }

        /**
         * The values are copied, so changing the builder after build leaves configs already made
         * unchanged, and one builder can make several.
         */
        public PRDownloaderConfig build() {
            return new PRDownloaderConfig(this);
        }
    }
}
