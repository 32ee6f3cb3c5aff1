// Stand-in for StravaZpot's StravaConfig (com.teldarix.stravazpot.common.api): the access token and debug logging.
package com.teldarix.stravazpot.common.api;

public class StravaConfig {

    final String token;
    final boolean debug;

    private StravaConfig(String token, boolean debug) {
        this.token = token;
        this.debug = debug;
    }

    public static Builder withToken(String token) {
        return new Builder(token);
    }

    public static class Builder {
        private final String token;
        private boolean debug;

        Builder(String token) {
            this.token = token;
        }

        /** Logs every call and its answer. */
        public Builder debug() {
            debug = true;
            return this;
        }

        public StravaConfig build() {
            return new StravaConfig(token, debug);
        }
    }
}
