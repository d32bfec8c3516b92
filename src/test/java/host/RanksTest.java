/*
 * Tests the rank rules, both by calling RankUtils directly and by driving the host with commands
 * and simulated actions, then checking server data, client data, toasts or command output. Random
 * rolls are judged by the set of results from many draws. Each test starts from a clean world and
 * has the server config restored afterwards, because most tests change weights, multipliers or
 * modes. The speed helper reads the active speed level from the status output to measure the
 * global tiers.
 */
package host;

import static host.HostFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jalnevex.araxers_bestiary.client.ClientProgressionData;
import com.jalnevex.araxers_bestiary.client.PacketHandler;
import com.jalnevex.araxers_bestiary.config.Config;
import com.jalnevex.araxers_bestiary.data.RankUtils;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Rules of the rank ladder, rolls, ES points, Rank X and the global tiers. */
class RanksTest {
    @BeforeEach
    void freshWorld() {
        clean();
    }

    @AfterEach
    void restore() {
        restoreServerConfig();
    }

    static UUID me() { return player().m_20148_(); }

    /**
     * Runs a roll 300 times and collects the distinct results. A single-element set means that
     * outcome came up every time, and two elements mean both occurred. A rare outcome could still
     * be missed in 300 draws.
     */
    static Set<String> outcomes(Supplier<String> roll) {
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 300; i++) seen.add(roll.get());
        return seen;
    }

    /**
     * Builds an Entity of the mob's type for the roll overload that takes an entity, such as in
     * the boss check.
     */
    static Entity create(String mob) {
        return type(mob).m_20615_(player().m_284548_());
    }

    @Test
    void ladderOrdersRanksAndStopsNormalProgressAtS() {
        // The empty rank and an unknown "Q" both step to E. S steps to itself, so normal progress
        // stops there, and X also stays X.
        assertEquals(List.of("E", "E", "D", "S", "S", "X"), List.of(RankUtils.getNextRank(""), RankUtils.getNextRank("Q"),
                RankUtils.getNextRank("E"), RankUtils.getNextRank("A"), RankUtils.getNextRank("S"), RankUtils.getNextRank("X")));
        // X orders above S, the empty rank below E, and an unknown rank compares equal to the
        // empty one.
        assertTrue(RankUtils.compareRanks("X", "S") > 0 && RankUtils.compareRanks("", "E") < 0 && RankUtils.compareRanks("Q", "") == 0);
        assertFalse(RankUtils.meetsRankThreshold("", "E"), "no rank never meets");
        assertTrue(RankUtils.meetsRankThreshold("X", "S") && !RankUtils.meetsRankThreshold("E", "D"));
        assertTrue(RankUtils.isValidRank("") && !RankUtils.isValidRank("s"));
        run("/bestiary rank set Dev minecraft:iron_golem A", "/bestiary rank increase Dev minecraft:iron_golem");
        // rank() reports a number: E is 1 through S as 6, with X as 7, so A increased once gives
        // 6.
        assertEquals(6, rank("minecraft:iron_golem"));
        // At S the increase is refused with a message, yet the command still reports result 1.
        assertEquals(List.of("Entity minecraft:iron_golem is already at maximum rank S for player Dev", "result 1"),
                run("/bestiary rank increase Dev minecraft:iron_golem").subList(0, 2));
        run("/bestiary rank set Dev minecraft:iron_golem X");
        assertEquals(7, rank("minecraft:iron_golem"), "X codes above S");
        assertEquals(1, result("/bestiary rank meets Dev minecraft:iron_golem S"));
        assertTrue(run("/bestiary rank set Dev minecraft:iron_golem X").get(0).startsWith("Entity minecraft:iron_golem already has rank X"));
    }

    @Test
    void rollsFollowWeightsDifficultyBossAndPartialDiscovery() {
        // Only S has weight, so a first rank drawn from the weights can only be S.
        serverConfig("rankEWeight", "0", "rankDWeight", "0", "rankCWeight", "0", "rankBWeight", "0", "rankAWeight", "0", "rankSWeight", "1");
        assertEquals(Set.of("S"), outcomes(() -> RankUtils.tryIncreaseRank("", 0.0)), "a first rank is drawn from the weights");
        // With the partial-discovery flag, E's weight is raised to at least 1, so E appears next
        // to S.
        assertEquals(Set.of("S", "E"), outcomes(() -> RankUtils.tryIncreaseRank("", 0.0, null, true, false)), "partly discovered: E weight floors at 1");
        // With the fifth argument true and a chance of 0.0, no first rank is given and "" comes
        // back.
        assertEquals("", RankUtils.tryIncreaseRank("", 0.0, null, false, true), "a kept draw needs the chance");
        assertEquals(List.of("S", "X"), List.of(RankUtils.tryIncreaseRank("S", 1.0), RankUtils.tryIncreaseRank("X", 1.0)));
        serverConfig("rankSWeight", "0");
        // Setting S to 0 leaves every weight at zero, so the draw falls back to a fixed table that
        // yields at least E, D and C.
        assertTrue(outcomes(() -> RankUtils.tryIncreaseRank("", 0.0)).containsAll(Set.of("E", "D", "C")), "all-zero weights use the fixed table");
        serverConfig("rankCDifficultyMultiplier", "1.0", "bossRankMultiplier", "3.0");
        // From D at chance 1.0, D's own multiplier (0.4 per the message) cuts the chance to 0.4,
        // so both C and D occur. The C multiplier set here has no effect on this step.
        assertEquals(Set.of("C", "D"), outcomes(() -> RankUtils.tryIncreaseRank("D", 1.0)), "D's multiplier 0.4 applies");
        assertEquals(Set.of("D"), outcomes(() -> RankUtils.tryIncreaseRank("E", 1.0)), "E keeps the base chance");
        serverConfig("enableProgressiveRankDifficulty", "false");
        assertEquals(Set.of("C"), outcomes(() -> RankUtils.tryIncreaseRank("D", 1.0)), "no multiplier when progressive difficulty is off");
        Entity wither = create("minecraft:wither"), zombie = create("minecraft:zombie");
        // For a boss, 0.4 times the boss multiplier 3.0 gives 1.2, which is at least 1 and so
        // always passes. The zombie at 0.4 gives both outcomes.
        assertEquals(Set.of("B"), outcomes(() -> RankUtils.tryIncreaseRank("C", 0.4, wither)), "boss: 0.4 x 3 always passes");
        assertEquals(Set.of("B", "C"), outcomes(() -> RankUtils.tryIncreaseRank("C", 0.4, zombie)));
        serverConfig("commandRolls", "0.0");
        run("/bestiary rank set Dev minecraft:iron_golem D");
        assertTrue(run("/bestiary rank roll Dev minecraft:iron_golem").contains("Entity minecraft:iron_golem rank roll resulted in no change for player Dev"));
        // Both the command chance and D's multiplier are 1.0, so the roll from D to C is certain.
        serverConfig("commandRolls", "1.0", "rankDDifficultyMultiplier", "1.0");
        assertTrue(run("/bestiary rank roll Dev minecraft:iron_golem").contains("Entity minecraft:iron_golem rank rolled from D to C for player Dev (without toast notification)"));
    }

    @Test
    void esPointsCapAtThresholdPromoteOneStepAndStopAtS() {
        var fish = type("minecraft:tropical_fish"); // pack: E_to_D 5, D_to_C 6, kill 20, hit 1, observe 2
        // A hit alone does not discover the mob, so it has neither a rank nor points.
        run("hit minecraft:tropical_fish");
        assertEquals(List.of(0, 0), List.of(rank("minecraft:tropical_fish"), data().getESPoints(me(), fish)), "a hit does not discover");
        // Observing for 41 ticks assigns E directly and adds the pack's 2 observe points.
        run("scope minecraft:tropical_fish 41");
        assertEquals(List.of(1, 2), List.of(rank("minecraft:tropical_fish"), data().getESPoints(me(), fish)), "observing assigns E, no roll");
        // 2 + 20 = 22 points pass E_to_D (5), but only one step to D is taken and the excess is
        // not carried over.
        run("kill minecraft:tropical_fish");
        assertEquals(List.of(2, 0), List.of(rank("minecraft:tropical_fish"), data().getESPoints(me(), fish)), "20 points: one step, rest dropped");
        run("hit minecraft:tropical_fish");
        // One hit gives 1 point toward D_to_C, which is 6.
        assertEquals(List.of(1, 6), List.of(ClientProgressionData.getESPoints(fish), ClientProgressionData.getESThreshold(fish)));
        run("/bestiary rank set Dev minecraft:tropical_fish S", "hit minecraft:tropical_fish");
        assertEquals(1, data().getESPoints(me(), fish), "no points at S");
    }

    @Test
    void firstDeedDrawsARankAndEachDeedAddsItsPoints() {
        serverConfig("rankEWeight", "1", "rankDWeight", "0", "rankCWeight", "0", "rankBWeight", "0", "rankAWeight", "0", "rankSWeight", "0");
        reset("minecraft:villager", "minecraft:wolf");
        // Points are read before the deeds so the checks measure only what the trade and the
        // taming add.
        int trade = data().getESPoints(me(), type("minecraft:villager")), tame = data().getESPoints(me(), type("minecraft:wolf"));
        run("trade", "tame minecraft:wolf");
        assertEquals(List.of(1, 1), List.of(rank("minecraft:villager"), rank("minecraft:wolf")));
        assertEquals(trade + 2, data().getESPoints(me(), type("minecraft:villager")), "global pointsTrade");
        assertEquals(tame + 4, data().getESPoints(me(), type("minecraft:wolf")), "global pointsTame");
    }

    @Test
    void rankXAwardsOnlyFromSCapsClampsAndWaitsForTheDayGate() {
        var ax = type("minecraft:axolotl"); // pack: target 12, minDaysSinceS 1, breed 5 cap 10, util_unique 5 cap 5
        run("breed minecraft:axolotl");
        assertEquals(0, data().getRankXPoints(me(), ax), "nothing below S");
        run("/bestiary rank set Dev minecraft:axolotl S", "use minecraft:axolotl minecraft:water_bucket");
        // Using the bucket in the same tick S is set gives no points, which is why later steps
        // tick first.
        assertEquals(0, data().getRankXPoints(me(), ax), "nothing in the tick S was reached");
        // Three breeds give 15 against a cap of 10, and the bucket gives 5 with a cap of 5. The 15
        // total is then clamped to the target of 12.
        run("tick 1", "breed minecraft:axolotl", "breed minecraft:axolotl", "breed minecraft:axolotl", "use minecraft:axolotl minecraft:water_bucket");
        sync();
        assertEquals(Map.of("breed", 10, "util_unique_interaction", 5), ClientProgressionData.getRankXChallengeProgress(ax));
        assertEquals(12, ClientProgressionData.getRankXPoints(ax), "total clamped to the target");
        assertEquals(6, rank("minecraft:axolotl"), "a day must pass since S");
        // Runs the clock 10 ticks past the next 24000 boundary. For a time of 30000, 30000 % 24000
        // = 6000 and 24000 - 6000 + 10 = 18010.
        long wait = 24000 - player().m_284548_().m_46468_() % 24000 + 10;
        assertTrue(toasts("tick " + wait).contains("Axolotl ranked up! | Rank S to X"));
        assertEquals(7, rank("minecraft:axolotl"));
    }

    @Test
    void killChallengesCheckGearDamageAndCaps() {
        var wither = type("minecraft:wither"); // mod data: defeat_no_hit 20, no_armor_no_shield_clear 20, per_entity_count 10 cap 20, target 60
        try {
            // Holding a shield and being hurt before the kill fail both gear and no-hit
            // challenges, so only the per-entity 10 is counted.
            run("/bestiary rank set Dev minecraft:wither S", "tick 1", "block minecraft:stone minecraft:shield", "hurt", "kill minecraft:wither");
            sync();
            assertEquals(Map.of("per_entity_count", 10), ClientProgressionData.getRankXChallengeProgress(wither), "shield and a hit on the kill tick");
            // Without the shield and with a tick after the last hurt, this kill adds 10 + 20 + 20
            // = 50. Together with the earlier 10 that reaches the 60 target.
            run("block minecraft:stone", "tick 1", "kill minecraft:wither");
            assertEquals(7, rank("minecraft:wither"), "60 points unlock X");
            sync();
            assertEquals(Map.of("per_entity_count", 20, "defeat_no_hit", 20, "no_armor_no_shield_clear", 20), ClientProgressionData.getRankXChallengeProgress(wither));
        } finally {
            // Repeats the action without the shield, so a failed assertion does not leave the
            // shield in place for other tests.
            run("block minecraft:stone");
        }
    }

    @Test
    void proximityObserveAndTameChallenges() {
        var creeper = type("minecraft:creeper"); // proximity_survival 10, observe 5
        // The creeper is spawned 3 away and the player is hurt just before 620 ticks pass, so at
        // least 600 unhurt ticks near it give proximity_survival its 10.
        run("/bestiary rank set Dev minecraft:creeper S", "tick 1", "spawn minecraft:creeper 3", "hurt", "tick 620");
        assertEquals(10, data().getRankXPoints(me(), creeper), "600 ticks near it unhurt");
        // Hurts spaced 300 and 320 ticks apart never leave 600 unhurt ticks, so nothing more is
        // added.
        run("hurt", "tick 300", "hurt", "tick 320");
        assertEquals(10, data().getRankXPoints(me(), creeper), "hurt within the last 600 ticks");
        run("scope minecraft:creeper 41");
        sync();
        assertEquals(Map.of("proximity_survival", 10, "observe", 5), ClientProgressionData.getRankXChallengeProgress(creeper));
        var wolf = type("minecraft:wolf"); // tame 10 cap 20, non_lethal 5
        run("/bestiary rank set Dev minecraft:wolf S", "tick 1", "tame minecraft:wolf");
        sync();
        assertEquals(10, ClientProgressionData.getRankXChallengeProgress(wolf).get("tame"));
        // Each tame adds 10, so three tames would give 30, but the cap holds it at 20.
        run("tame minecraft:wolf", "tame minecraft:wolf");
        sync();
        assertEquals(20, ClientProgressionData.getRankXChallengeProgress(wolf).get("tame"), "capped at 20");
    }

    @Test
    void globalTiersSumEffectsSkipDowngradeToggleAndFollowBarType() {
        resetAllRanks();
        // The thresholds [3, 0, 1, 2, 2] become [1, 2, 3]. The tiers then are: 1 S rank gives
        // speed 1, 2 S ranks give nothing ("skip"), and 3 S ranks give speed 2.
        serverConfig("globalSRankThresholds", "[3, 0, 1, 2, 2]", "globalBenefits", "[\"minecraft:speed:1\", \"skip\", \"minecraft:speed:2\"]");
        assertEquals(List.of(1, 2, 3), Config.globalSRankThresholds, "thresholds filtered, sorted, deduplicated");
        assertEquals(1, speed("/bestiary rank set Dev minecraft:pig S"));
        assertEquals(1, speed("/bestiary rank set Dev minecraft:sheep S"), "tier 1 is skipped");
        // At three S ranks, tiers 0 and 2 both apply, so 1 + 2 gives a speed level of 3.
        assertEquals(3, speed("/bestiary rank set Dev minecraft:cow S"), "levels of tiers 0 and 2 add up");
        assertEquals(1, speed("/bestiary rank reset Dev minecraft:cow", "logout", "login"), "the login reconcile removes tier 2");
        run("/bestiary rank set Dev minecraft:cow S");
        PacketHandler.sendGlobalBenefitToggle(0, true);
        try {
            // With tier 0 disabled, only tier 2's level 2 remains.
            assertEquals(2, speed("tick 1"), "tier 0 switched off");
        } finally {
            PacketHandler.sendGlobalBenefitToggle(0, false);
            run("tick 1");
        }
        serverConfig("globalRankProgressBarType", "\"X\"");
        // Counting X ranks only, there are none yet, so no tier applies. One X rank then reaches
        // the first threshold.
        assertEquals(0, speed(), "an X bar counts X ranks only");
        assertEquals(1, speed("/bestiary rank set Dev minecraft:cow X"));
    }

    /** The level of the speed effect the player has after the actions (0 for none). */
    static int speed(String... actions) {
        run(actions);
        // Takes the first speed line of the status output. For example, "effect
        // effect.minecraft.speed x 3, ..." gives 3. Without such a line the result is 0.
        return run("status").stream().filter(l -> l.startsWith("effect effect.minecraft.speed x "))
                .mapToInt(l -> Integer.parseInt(l.replaceAll("^effect effect.minecraft.speed x (\\d+),.*$", "$1"))).findFirst().orElse(0);
    }
}
