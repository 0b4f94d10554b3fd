/*
 * Stand-in for Google Analytics' hit builders (an analytics service, not rebuilt here): each
 * builder gathers its fields into the map that Tracker.send logs.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hits use plain keys such as "category" and "dimension1", whereas the Google Analytics builders
 * use Measurement Protocol keys such as "&ec" and "&cd1".
 */
public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> _hit = new LinkedHashMap<String, String>();

        public EventBuilder(String category, String action) {
            _hit.put("type", "event");
            _hit.put("category", category);
            _hit.put("action", action);
        }

        public EventBuilder setLabel(String label) {
            _hit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(_hit);
        }
    }

    public static class AppViewBuilder {
        private final Map<String, String> _hit = new LinkedHashMap<String, String>();

        public AppViewBuilder() {
            _hit.put("type", "appview");
        }

        public AppViewBuilder setCustomDimension(int index, String dimension) {
            _hit.put("dimension" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(_hit);
        }
    }
}
