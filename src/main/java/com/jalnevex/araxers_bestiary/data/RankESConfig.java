/*
 * Holds a ranking mode, defaulting to "chance" when null, and a Points block of threshold and
 * value maps with a boss multiplier.
 */
package com.jalnevex.araxers_bestiary.data;

import java.util.HashMap;
import java.util.Map;

public class RankESConfig {
    public final String mode;
    public final Points points;

    public RankESConfig(String mode, Points points) {
        this.mode = mode != null ? mode : "chance";
        // points is stored as given and may be null.
        this.points = points;
    }

    public static final class Points {
        public final Map<String, Integer> thresholds;
        public final Map<String, Integer> values;
        public final double bossMultiplier;

        public Points(Map<String, Integer> thresholds, Map<String, Integer> values, double bossMultiplier) {
            // Copying into new HashMaps keeps later changes to the caller's maps out; null gives
            // an empty map.
            this.thresholds = thresholds != null ? new HashMap<>(thresholds) : new HashMap<>();
            this.values = values != null ? new HashMap<>(values) : new HashMap<>();
            // Negative multipliers clamp to 0.0, e.g. -1.5 becomes 0.0.
            this.bossMultiplier = Math.max(0.0, bossMultiplier);
        }
    }
}
