/*
 * Immutable settings holder for a target number, a GateConfig of two non-negative minimums, and
 * read-only lists of Challenge records and disallowedCheese strings; findChallenge looks up a
 * challenge by id.
 */
package com.jalnevex.araxers_bestiary.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class RankXConfig {
    public static final int DEFAULT_TARGET = 100;

    private final int target;
    private final GateConfig gates;
    private final List<Challenge> challenges;
    private final List<String> disallowedCheese;

    public RankXConfig(int target, GateConfig gates, List<Challenge> challenges, List<String> disallowedCheese) {
        this.target = target;
        // Null gates fall back to 3 and 3 and null lists become empty. Non-null lists are copied,
        // so later changes to the caller's list are not seen, and the lists from the getters
        // reject modification.
        this.gates = gates == null ? new GateConfig(3, 3) : gates;
        this.challenges = challenges == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(challenges));
        this.disallowedCheese = disallowedCheese == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(disallowedCheese));
    }

    public int getTarget() {
        return target;
    }

    public GateConfig getGates() {
        return gates;
    }

    public List<Challenge> getChallenges() {
        return challenges;
    }

    public List<String> getDisallowedCheese() {
        return disallowedCheese;
    }

    /**
     * Linear scan that returns the first match, so with duplicate ids the earlier entry wins; a
     * null id or no match gives null.
     */
    public Challenge findChallenge(String id) {
        if (id == null) {
            return null;
        }
        for (Challenge c : challenges) {
            if (Objects.equals(c.id(), id)) {
                return c;
            }
        }
        return null;
    }

    public static class GateConfig {
        private final int minDaysSinceS;
        private final int minSessions;

        public GateConfig(int minDaysSinceS, int minSessions) {
            // Negative values are clamped to 0, e.g. GateConfig(-2, 5) stores 0 and 5.
            this.minDaysSinceS = Math.max(0, minDaysSinceS);
            this.minSessions = Math.max(0, minSessions);
        }

        public int getMinDaysSinceS() {
            return minDaysSinceS;
        }

        public int getMinSessions() {
            return minSessions;
        }
    }

    public record Challenge(String id, int points, int cap) {
    }
}
