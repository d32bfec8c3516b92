package com.jalnevex.araxers_bestiary.data;
import com.jalnevex.araxers_bestiary.config.Config;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

@Mod.EventBusSubscriber
public class PlayerProgressionData extends SavedData {
    private transient GlobalPlayerProgressionData globalOwner;

    void attachToGlobal(GlobalPlayerProgressionData owner) {
        globalOwner = owner;
    }

    // Marking this data dirty also marks the owning global data dirty.
    @Override
    public void m_77762_() {
        super.m_77762_();
        // globalOwner stays null until attachToGlobal runs, and until then only this instance is
        // marked dirty.
        if (globalOwner != null) {
            globalOwner.m_77762_();
        }
    }

    /**
     * Merges another store into this one per player and entity, so that no progress is lost.
     * Counts, points, challenge points and sessions-since keep the larger value. Flags are OR'd,
     * biome and instance sets are unioned, and ranks keep whichever one compareRanks places
     * higher. A null source changes nothing.
     */
    public void mergeFrom(PlayerProgressionData other, ServerLevel contextLevel) {
        if (other == null) return;
        for (Map.Entry<UUID, Map<String, Integer>> pe : other.playerKillCounts.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Integer> target = this.playerKillCounts.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Integer> e : pe.getValue().entrySet()) {
                target.merge(e.getKey(), e.getValue(), Integer::max);
            }
        }
        for (Map.Entry<UUID, Map<String, String>> pe : other.playerEntityRanks.entrySet()) {
            UUID player = pe.getKey();
            Map<String, String> target = this.playerEntityRanks.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, String> e : pe.getValue().entrySet()) {
                String cur = target.getOrDefault(e.getKey(), "");
                // The incoming rank replaces the current one only when it compares strictly
                // higher, so equal ranks leave the target untouched.
                if (RankUtils.compareRanks(e.getValue(), cur) > 0) {
                    target.put(e.getKey(), e.getValue());
                }
            }
        }
        for (Map.Entry<UUID, Map<String, Boolean>> pe : other.playerNewEntities.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Boolean> target = this.playerNewEntities.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Boolean> e : pe.getValue().entrySet()) {
                target.merge(e.getKey(), e.getValue(), (a, b) -> a || b);
            }
        }
        for (Map.Entry<UUID, Map<String, Boolean>> pe : other.playerSpyglassObservedEntities.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Boolean> target = this.playerSpyglassObservedEntities.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Boolean> e : pe.getValue().entrySet()) {
                target.merge(e.getKey(), e.getValue(), (a, b) -> a || b);
            }
        }
        for (Map.Entry<UUID, Map<String, Boolean>> pe : other.playerFullyDiscoveredEntities.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Boolean> target = this.playerFullyDiscoveredEntities.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Boolean> e : pe.getValue().entrySet()) {
                target.merge(e.getKey(), e.getValue(), (a, b) -> a || b);
            }
        }
        for (Map.Entry<UUID, Map<String, Integer>> pe : other.playerRankXPoints.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Integer> target = this.playerRankXPoints.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Integer> e : pe.getValue().entrySet()) {
                target.merge(e.getKey(), e.getValue(), Integer::max);
            }
        }
        for (Map.Entry<UUID, Map<String, Integer>> pe : other.playerESPoints.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Integer> target = this.playerESPoints.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Integer> e : pe.getValue().entrySet()) {
                target.merge(e.getKey(), e.getValue(), Integer::max);
            }
        }
        for (Map.Entry<UUID, Map<String, Map<String, Integer>>> pe : other.playerRankXChallengePoints.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Map<String, Integer>> target = this.playerRankXChallengePoints.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Map<String, Integer>> perEntity : pe.getValue().entrySet()) {
                Map<String, Integer> tEntity = target.computeIfAbsent(perEntity.getKey(), k -> new HashMap<>());
                for (Map.Entry<String, Integer> ch : perEntity.getValue().entrySet()) {
                    tEntity.merge(ch.getKey(), ch.getValue(), Integer::max);
                }
            }
        }
        for (Map.Entry<UUID, Map<String, Long>> pe : other.playerSReachedDay.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Long> target = this.playerSReachedDay.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Long> e : pe.getValue().entrySet()) {
                // Keeps the earlier day, so the first time S was reached survives the merge; e.g.
                // days 12 and 40 give 12.
                target.merge(e.getKey(), e.getValue(), Long::min);
            }
        }
        for (Map.Entry<UUID, Map<String, Integer>> pe : other.playerSessionsSinceS.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Integer> target = this.playerSessionsSinceS.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Integer> e : pe.getValue().entrySet()) {
                target.merge(e.getKey(), e.getValue(), Integer::max);
            }
        }
        for (Map.Entry<UUID, Map<String, Long>> pe : other.playerLastSessionDay.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Long> target = this.playerLastSessionDay.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Long> e : pe.getValue().entrySet()) {
                // Unlike the S-reached day, the last session day keeps the later value; e.g. days
                // 12 and 40 give 40.
                target.merge(e.getKey(), e.getValue(), Long::max);
            }
        }
        for (Map.Entry<UUID, Map<String, Set<String>>> pe : other.playerBiomesSeenForEntity.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Set<String>> target = this.playerBiomesSeenForEntity.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Set<String>> e : pe.getValue().entrySet()) {
                Set<String> set = target.computeIfAbsent(e.getKey(), k -> new HashSet<>());
                set.addAll(e.getValue());
            }
        }
        for (Map.Entry<UUID, Map<String, Set<String>>> pe : other.playerRankXObservedInstances.entrySet()) {
            UUID player = pe.getKey();
            Map<String, Set<String>> target = this.playerRankXObservedInstances.computeIfAbsent(player, k -> new HashMap<>());
            for (Map.Entry<String, Set<String>> e : pe.getValue().entrySet()) {
                Set<String> set = target.computeIfAbsent(e.getKey(), k -> new HashSet<>());
                set.addAll(e.getValue());
            }
        }
        // A single dirty mark after all maps are merged; through the override above it also
        // reaches the global owner when one is attached.
        this.m_77762_();
    }
    private final Map<UUID, Map<String, Integer>> playerRankXPoints = new HashMap<>();
    private final Map<UUID, Map<String, Map<String, Integer>>> playerRankXChallengePoints = new HashMap<>();
    private final Map<UUID, Map<String, Long>> playerSReachedDay = new HashMap<>();
    private final Map<UUID, Map<String, Integer>> playerSessionsSinceS = new HashMap<>();
    private final Map<UUID, Map<String, Long>> playerLastSessionDay = new HashMap<>();
    private final Map<UUID, Map<String, Set<String>>> playerBiomesSeenForEntity = new HashMap<>();
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DATA_NAME = "araxers_bestiary_progression";

    private final Map<UUID, Map<String, Integer>> playerESPoints = new HashMap<>();

    private final Map<UUID, Map<String, Integer>> playerKillCounts = new HashMap<>();

    private final Map<UUID, Map<String, String>> playerEntityRanks = new HashMap<>();

    private final Map<UUID, Map<String, Boolean>> playerNewEntities = new HashMap<>();

    private final Map<UUID, Map<String, Boolean>> playerSpyglassObservedEntities = new HashMap<>();

    private final Map<UUID, Map<String, Boolean>> playerFullyDiscoveredEntities = new HashMap<>();

    private final Map<UUID, Map<UUID, Map<String, Integer>>> playerEntityObservationTicks = new HashMap<>();
    private final Map<UUID, Long> playerLastRankXEvalDay = new HashMap<>();
    private final Map<UUID, Map<String, Integer>> playerEliteStreakCounts = new HashMap<>();
    private final Map<UUID, Map<String, Set<String>>> playerRankXObservedInstances = new HashMap<>();
    private transient final Map<UUID, Map<String, Set<String>>> sessionUtilUniqueInteractions = new HashMap<>();
    private transient final Map<UUID, Map<String, Set<String>>> sessionNonLethalInteractions = new HashMap<>();
    private transient final Map<UUID, Long> playerLastDamageGameTime = new HashMap<>();
    private transient final Map<UUID, Map<String, Integer>> playerProximityTicks = new HashMap<>();
    private transient final Map<UUID, Long> playerDailyRankXEvalProcessingDay = new HashMap<>();
    private transient final Map<UUID, Integer> playerDailyRankXEvalCursor = new HashMap<>();
    private transient final Map<UUID, Map<String, Long>> playerEncounterStartTicks = new HashMap<>();
    private transient final Map<UUID, Map<String, Long>> playerSJustReachedTick = new HashMap<>();
    private transient final Map<UUID, Map<String, Long>> playerLastCheeseUseTicks = new HashMap<>();
    private transient final Map<UUID, Map<String, Long>> playerObservedBeforeFightTick = new HashMap<>();
    /**
     * 6000 ticks is 300 seconds at 20 ticks per second. A disallowed token used within that span
     * blocks the cheese-free check.
     */
    private static final int RANKX_CHEESE_WINDOW_TICKS = 6000;
    /**
     * 12000 ticks is 600 seconds at 20 ticks per second. An observation this recent still counts
     * as observing before the fight.
     */
    private static final int RANKX_OBS_BEFORE_WINDOW_TICKS = 12000;
    private transient final Map<UUID, Long> playerLastClientScopingTick = new HashMap<>();
    private final Map<UUID, Integer> playerGlobalBenefitIndex = new HashMap<>();
    private final Map<UUID, Set<Integer>> playerDisabledGlobalBenefits = new HashMap<>();

    /**
     * Computed lazily once per entity type and shared by all instances. computeIfAbsent on a
     * ConcurrentHashMap runs precomputeRX at most once per key even under concurrent lookups.
     */
    private static final Map<net.minecraft.world.entity.EntityType<?>, PrecomputedRX> RX_PRECOMP = new java.util.concurrent.ConcurrentHashMap<>();

    private static PrecomputedRX getPrecomputedRX(net.minecraft.world.entity.EntityType<?> et) {
        return RX_PRECOMP.computeIfAbsent(et, PlayerProgressionData::precomputeRX);
    }

    /**
     * A missing rankX config or any exception yields EMPTY. EMPTY is cached like any other result,
     * so that type reports no challenges from then on.
     */
    private static PrecomputedRX precomputeRX(net.minecraft.world.entity.EntityType<?> et) {
        try {
            EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(et);
            var cfg = attrs != null ? attrs.rankX() : null;
            if (cfg == null) {
                return PrecomputedRX.EMPTY;
            }
            boolean defeatNoHit = false;
            boolean noArmorNoShield = false;
            boolean perEntityCount = false;
            boolean cleanClear = false;
            boolean noCheeseClear = false;
            boolean observeBeforeFight = false;
            boolean teamBonus = false;
            java.util.List<Integer> elite = new java.util.ArrayList<>();
            var list = cfg.getChallenges();
            if (list != null) {
                for (var ch : list) {
                    String id = ch.id();
                    if (id == null) continue;
                    switch (id) {
                        case "defeat_no_hit" -> defeatNoHit = true;
                        case "no_armor_no_shield_clear" -> noArmorNoShield = true;
                        case "per_entity_count" -> perEntityCount = true;
                        case "clean_clear" -> cleanClear = true;
                        case "no_cheese_clear" -> noCheeseClear = true;
                        case "observe_before_fight" -> observeBeforeFight = true;
                        case "team_bonus" -> teamBonus = true;
                        default -> {
                            // Ids of the form elite_streak_<n> become streak thresholds; e.g.
                            // "elite_streak_5" adds 5. Ids with a non-numeric suffix are skipped
                            // silently.
                            if (id.startsWith("elite_streak_")) {
                                try {
                                    int t = Integer.parseInt(id.substring("elite_streak_".length()));
                                    elite.add(t);
                                } catch (NumberFormatException ignored) {}
                            }
                        }
                    }
                }
            }
            int[] eliteArr;
            if (elite.isEmpty()) {
                eliteArr = new int[0];
            } else {
                // Thresholds are sorted ascending; e.g. elite_streak_10 and elite_streak_3 give
                // [3, 10]. Duplicate ids give duplicate entries.
                elite.sort(Integer::compareTo);
                eliteArr = new int[elite.size()];
                for (int i = 0; i < elite.size(); i++) eliteArr[i] = elite.get(i);
            }
            java.util.Set<String> disallowedSet = new java.util.HashSet<>(cfg.getDisallowedCheese());
            return new PrecomputedRX(defeatNoHit, noArmorNoShield, perEntityCount, cleanClear, noCheeseClear, observeBeforeFight, teamBonus, eliteArr, java.util.Collections.unmodifiableSet(disallowedSet));
        } catch (Exception ignored) {
            return PrecomputedRX.EMPTY;
        }
    }

    /**
     * Per-type snapshot of the rankX config: one flag per recognised challenge id, the sorted
     * elite streak thresholds, and the disallowed cheese tokens as a set for lookups.
     */
    private static final class PrecomputedRX {
        final boolean hasDefeatNoHit;
        final boolean hasNoArmorNoShieldClear;
        final boolean hasPerEntityCount;
        final boolean hasCleanClear;
        final boolean hasNoCheeseClear;
        final boolean hasObserveBeforeFight;
        final boolean hasTeamBonus;
        final int[] eliteStreakThresholds;
        final java.util.Set<String> disallowedCheeseSet;
        static final PrecomputedRX EMPTY = new PrecomputedRX(false,false,false,false,false,false,false,new int[0], java.util.Collections.emptySet());
        /**
         * Arguments are positional and must follow the field order a through g; swapping two
         * silently swaps the flags.
         */
        PrecomputedRX(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g, int[] elite, java.util.Set<String> disallowed) {
            this.hasDefeatNoHit = a;
            this.hasNoArmorNoShieldClear = b;
            this.hasPerEntityCount = c;
            this.hasCleanClear = d;
            this.hasNoCheeseClear = e;
            this.hasObserveBeforeFight = f;
            this.hasTeamBonus = g;
            this.eliteStreakThresholds = elite;
            this.disallowedCheeseSet = disallowed;
        }
    }

    private static final Map<net.minecraft.world.entity.EntityType<?>, Map<String, RankXConfig.Challenge>> RX_CHALLENGE_CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    private static RankXConfig.Challenge getChallengeFast(net.minecraft.world.entity.EntityType<?> et, String id) {
        // Null type or id, or any exception during lookup, returns null instead of throwing.
        if (et == null || id == null) return null;
        try {
            Map<String, RankXConfig.Challenge> map = RX_CHALLENGE_CACHE.computeIfAbsent(et, k -> {
                EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(k);
                var cfg = attrs != null ? attrs.rankX() : null;
                Map<String, RankXConfig.Challenge> m = new HashMap<>();
                if (cfg != null && cfg.getChallenges() != null) {
                    for (var c : cfg.getChallenges()) {
                        if (c != null && c.id() != null) m.put(c.id(), c);
                    }
                }
                return m;
            });
            // On a cache miss the config is asked again through findChallenge, and a hit is stored
            // in the cached map so later calls for that id skip this path.
            var ch = map.get(id);
            if (ch == null) {
                EntityAttributes attrs = BestiaryAttributeManager.getAttributesForEntity(et);
                var cfg = attrs != null ? attrs.rankX() : null;
                if (cfg != null) ch = cfg.findChallenge(id);
                if (ch != null) map.put(id, ch);
            }
            return ch;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Stores only the latest m_46467_ reading per player and token, so each new use overwrites the
     * previous one. A null player and a null or empty token are ignored.
     */
    private void markCheeseUsage(net.minecraft.server.level.ServerPlayer player, String token) {
        try {
            if (player == null || token == null || token.isEmpty()) return;
            long now = ((net.minecraft.server.level.ServerLevel) player.m_9236_()).m_46467_();
            Map<String, Long> per = playerLastCheeseUseTicks.computeIfAbsent(player.m_20148_(), k -> new HashMap<>());
            per.put(token, now);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the disallowed list from the config on every call. The overload below does the same
     * check against the precomputed set. Both return false whenever Config.enableCheeseDetection
     * is off.
     */
    private boolean usedDisallowedCheeseRecently(net.minecraft.server.level.ServerPlayer player, RankXConfig cfg) {
        if (player == null || cfg == null) return false;
        if (!Config.enableCheeseDetection) return false;
        java.util.List<String> dis = cfg.getDisallowedCheese();
        if (dis == null || dis.isEmpty()) return false;
        java.util.Map<String, Long> per = playerLastCheeseUseTicks.get(player.m_20148_());
        if (per == null || per.isEmpty()) return false;
        long now = ((net.minecraft.server.level.ServerLevel) player.m_9236_()).m_46467_();
        for (String token : dis) {
            Long last = per.get(token);
            // The window is inclusive: a token used at tick 1000 still counts at tick 7000 and no
            // longer at 7001.
            if (last != null && (now - last) <= RANKX_CHEESE_WINDOW_TICKS) return true;
        }
        return false;
    }

    private boolean usedDisallowedCheeseRecently(net.minecraft.server.level.ServerPlayer player, PrecomputedRX pre) {
        if (player == null || pre == null) return false;
        if (!Config.enableCheeseDetection) return false;
        if (pre.disallowedCheeseSet == null || pre.disallowedCheeseSet.isEmpty()) return false;
        java.util.Map<String, Long> per = playerLastCheeseUseTicks.get(player.m_20148_());
        if (per == null || per.isEmpty()) return false;
        long now = ((net.minecraft.server.level.ServerLevel) player.m_9236_()).m_46467_();
        for (String token : pre.disallowedCheeseSet) {
            Long last = per.get(token);
            if (last != null && (now - last) <= RANKX_CHEESE_WINDOW_TICKS) return true;
        }
        return false;
    }

    /**
     * Keyed by the entity type's registry id, so any instance of that type counts. A later
     * observation replaces the earlier tick.
     */
    private void markObservedBeforeFight(net.minecraft.server.level.ServerPlayer player, net.minecraft.world.entity.EntityType<?> entityType) {
        try {
            if (player == null || entityType == null) return;
            long now = ((net.minecraft.server.level.ServerLevel) player.m_9236_()).m_46467_();
            // Any exception here is swallowed, so a failure just leaves nothing recorded.
            String eid = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
            Map<String, Long> per = playerObservedBeforeFightTick.computeIfAbsent(player.m_20148_(), k -> new HashMap<>());
            per.put(eid, now);
        } catch (Exception ignored) {
        }
    }

    private boolean observedRecentlyBeforeKill(net.minecraft.server.level.ServerPlayer player, net.minecraft.world.entity.EntityType<?> entityType) {
        try {
            if (player == null || entityType == null) return false;
            Map<String, Long> per = playerObservedBeforeFightTick.get(player.m_20148_());
            if (per == null) return false;
            String eid = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
            Long last = per.get(eid);
            if (last == null) return false;
            long now = ((net.minecraft.server.level.ServerLevel) player.m_9236_()).m_46467_();
            // Example: observed at tick 5000, so a kill at tick 17000 still qualifies and one at
            // 17001 does not.
            return (now - last) <= RANKX_OBS_BEFORE_WINDOW_TICKS;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns 0 when the player or the entity has no recorded kills. The entity type must have a
     * registry key, since its id string is the map key.
     */
    public int getKillCount(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Integer> perPlayer = playerKillCounts.get(playerUUID);
        if (perPlayer == null) {
            return 0;
        }
        Integer val = perPlayer.get(entityId);
        return val == null ? 0 : val.intValue();
    }

    /**
     * Creates the per-player map on first use, marks the data dirty and returns the count after
     * the increment; e.g. a first kill returns 1.
     */
    public int incrementKillCount(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Integer> killCounts = this.playerKillCounts.computeIfAbsent(playerUUID, k -> new HashMap<>());
        int currentCount = killCounts.getOrDefault(entityId, 0).intValue();
        int newCount = currentCount + 1;
        killCounts.put(entityId, Integer.valueOf(newCount));
        this.m_77762_();
        LOGGER.debug("Incremented kill count for player {} and entity {}: now {}", new Object[]{playerUUID, entityId, Integer.valueOf(newCount)});
        return newCount;
    }

    /**
     * Returns an empty string when the player has no rank recorded for this entity.
     */
    public String getRank(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, String> perPlayer = playerEntityRanks.get(playerUUID);
        if (perPlayer == null) {
            return "";
        } else {
            String val = perPlayer.get(entityId);
            return val == null ? "" : val;
        }
    }
}
