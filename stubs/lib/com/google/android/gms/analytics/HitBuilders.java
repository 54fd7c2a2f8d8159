// Stand-in for Google Play services' analytics HitBuilders (play-services-analytics): builders that
// turn a screen view, an event or an exception into the parameter map that Tracker.send takes.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Holds the parameters of one hit of the given type.
     */
    static class HitBuilder {
        final Map<String, String> mParams = new HashMap<>();

        HitBuilder(String hitType) {
            mParams.put("&t", hitType);
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            mParams.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mParams.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mParams.put("&el", label);
            return this;
        }
    }

    public static class ExceptionBuilder extends HitBuilder {
        public ExceptionBuilder() {
            super("exception");
        }

        public ExceptionBuilder setDescription(String description) {
            mParams.put("&exd", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            mParams.put("&exf", fatal ? "1" : "0");
            return this;
        }
    }
}
