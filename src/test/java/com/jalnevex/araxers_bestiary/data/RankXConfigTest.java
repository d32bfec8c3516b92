/*
 * Checks RankXConfig lookups and defaults: findChallenge gives the first challenge with a matching
 * id and null for an unknown or null id, null gates read as 3 and 3, and a null last argument
 * yields an empty disallowed-cheese list.
 */
package com.jalnevex.araxers_bestiary.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class RankXConfigTest {

    @Test
    void challengeLookupAndGateDefaults() {
        // Both challenges share the id "observe", so the result shows which of the two the lookup
        // keeps; the null second argument is what brings in the default gates.
        RankXConfig config = new RankXConfig(100, null,
                List.of(new RankXConfig.Challenge("observe", 5, 20), new RankXConfig.Challenge("observe", 9, 9)), null);
        assertEquals(5, config.findChallenge("observe").points(), "the first challenge with the id wins");
        assertNull(config.findChallenge("tame"));
        assertNull(config.findChallenge(null));
        assertEquals(3, config.getGates().getMinDaysSinceS());
        assertEquals(3, config.getGates().getMinSessions());
        assertEquals(0, new RankXConfig.GateConfig(-2, 1).getMinDaysSinceS(), "a negative gate turns off");
        assertTrue(config.getDisallowedCheese().isEmpty());
    }
}
