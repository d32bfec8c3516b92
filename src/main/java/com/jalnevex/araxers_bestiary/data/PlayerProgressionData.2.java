package com.jalnevex.araxers_bestiary.data;
import com.jalnevex.araxers_bestiary.api.BestiaryRankChangedEvent;
import com.jalnevex.araxers_bestiary.config.Config;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Handles world-saved data for player ranks and progression.
 * (No live caches except one-tick ultra-light ones.)
 */
@Mod.EventBusSubscriber
public class PlayerProgressionData extends SavedData {

    /* =========================
       Persistent fields (saved)
       ========================= */

    // Rank-X progression totals
    private final Map<UUID, Map<String, Integer>> playerRankXPoints = new HashMap<>();

    // Per-challenge breakdown for Rank-X awards with caps
    // playerUUID -> entityId -> challengeId -> points
    private final Map<UUID, Map<String, Map<String, Integer>>> playerRankXChallengePoints = new HashMap<>();

    // S and post-S tracking
    private final Map<UUID, Map<String, Long>>   playerSReachedDay     = new HashMap<>();
    private final Map<UUID, Map<String, Integer>> playerSessionsSinceS = new HashMap<>();
    private final Map<UUID, Map<String, Long>>   playerLastSessionDay  = new HashMap<>();

    // Biome diversity challenge
    private final Map<UUID, Map<String, Set<String>>> playerBiomesSeenForEntity = new HashMap<>();

    // logger
    private static final Logger LOGGER = LogUtils.getLogger();

    // Mapping of player -> entity -> rank
    private final Map<UUID, Map<String, String>> playerEntityRanks = new HashMap<>();

    // Tracks consecutive elite streaks per player/entity
    private final Map<UUID, Map<String, Integer>> playerEliteStreakCounts = new HashMap<>();

    // Set of observed Rank-X instance IDs per player/entity
    private final Map<UUID, Map<String, Set<String>>> playerRankXObservedInstances = new HashMap<>();

    /* =========================
       Ultra-light live state (NOT saved)
       Only for single-tick transitions.
       ========================= */

    // Marks that S was just set for (player, entityType) in this exact tick.
    // This prevents biome diversity from updating during the same tick as S lock.
    private final transient Map<UUID, Map<String, Long>> playerSJustReachedTick = new HashMap<>();

    /* =========================
       Global Rank-X Bar support
       ========================= */

    // Per-player disabled global benefit indexes
    private final Map<UUID, Set<Integer>> playerDisabledGlobalBenefits = new HashMap<>();

    /**
     * Set a rank for a player and entity type
     */
    public void setRank(UUID playerUUID, EntityType<?> entityType, String rank) {
        if (!RankUtils.isValidRank(rank)) {
            LOGGER.warn("Attempted to set invalid rank {} for player {} and entity {}", rank, playerUUID, entityType.m_20675_());
            return;
        }
        
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        String oldRank = getRank(playerUUID, entityType);
        Map<String, String> ranks = playerEntityRanks.computeIfAbsent(playerUUID, k -> new HashMap<>());
        ranks.put(entityId, rank);
        // The data is marked dirty even when the rank is unchanged.
        m_77762_();
        
        // If rank actually changed, post the change event and handle S/X transitions
        if (!Objects.equals(oldRank, rank)) {
            try {
                MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
                if (srv != null) {
                    // Only an online player gets the event, the S/X bookkeeping and the benefits.
                    // For an offline player the rank is still stored above, but none of that
                    // follows.
                    ServerPlayer sp = srv.m_6846_().m_11259_(playerUUID);
                    if (sp != null) {
                        MinecraftForge.EVENT_BUS.post(new BestiaryRankChangedEvent(sp, entityType, oldRank, rank));

                        // If this rank transition crosses into S for the first time,
                        // immediately record it in the global SavedData.
                        try {
                            // The flag is true only when the old rank is below S and the new rank
                            // is at or above S. It is checked before the X crossing, so a jump
                            // over both S and X in one call takes only this branch.
                            boolean oldIsS = RankUtils.compareRanks(oldRank, "S") < 0 && RankUtils.compareRanks(rank, "S") >= 0;
                            boolean crossesX = RankUtils.compareRanks(oldRank, "X") < 0 && RankUtils.compareRanks(rank, "X") >= 0;
                            if (oldIsS && sp.m_9236_() instanceof ServerLevel slvl) {
                                // This records nothing unless the new rank is exactly "S". A jump
                                // from below S straight to a higher rank leaves no S day, and
                                // session tracking then stays inactive.
                                markSReachedIfNewAll(slvl, playerUUID, entityType, oldRank, rank);

                                // Apply global benefits immediately.
                                applyGlobalBenefitsIfEligible(sp);
                            } else if (crossesX && "X".equalsIgnoreCase(Config.globalRankProgressBarType)) {
                                // Crossed into X with an X-based global bar: apply immediately
                                applyGlobalBenefitsIfEligible(sp);
                            }
                        } catch (Exception ignored) {}
                    }
                }
            } catch (Throwable t) {
                LOGGER.warn("Failed to post BestiaryRankChangedEvent for player {} entity {}: {}", playerUUID, entityId, t.toString());
            }
        }
        
        LOGGER.debug("Set rank for player {} and entity {} to {}", playerUUID, entityId, rank);
    }

    /**
     * Clear Rank-X progression for a single player/entity.
     * This removes accumulated Rank-X points, per-challenge breakdowns, observed instances,
     * session counters (sessionsSinceS, lastSessionDay), biome diversity,
     * and elite streak counters so the player must rebuild Rank-X progression from scratch.
     */
    public void clearRankXForEntity(UUID playerUUID, EntityType<?> entityType) {
        if (playerUUID == null || entityType == null) return;
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();

        // Each map drops its player entry once it becomes empty, so no empty per-player maps are
        // saved. The rank itself, the S day and the disabled benefits are not touched.
        Map<String, Integer> totalMap = playerRankXPoints.get(playerUUID);
        if (totalMap != null) {
            totalMap.remove(entityId);
            if (totalMap.isEmpty()) playerRankXPoints.remove(playerUUID);
        }

        Map<String, Map<String, Integer>> byEntity = playerRankXChallengePoints.get(playerUUID);
        if (byEntity != null) {
            byEntity.remove(entityId);
            if (byEntity.isEmpty()) playerRankXChallengePoints.remove(playerUUID);
        }

        Map<String, Set<String>> observed = playerRankXObservedInstances.get(playerUUID);
        if (observed != null) {
            observed.remove(entityId);
            if (observed.isEmpty()) playerRankXObservedInstances.remove(playerUUID);
        }

        Map<String, Set<String>> biomes = playerBiomesSeenForEntity.get(playerUUID);
        if (biomes != null) {
            biomes.remove(entityId);
            if (biomes.isEmpty()) playerBiomesSeenForEntity.remove(playerUUID);
        }

        Map<String, Integer> sessions = playerSessionsSinceS.get(playerUUID);
        if (sessions != null) {
            sessions.remove(entityId);
            if (sessions.isEmpty()) playerSessionsSinceS.remove(playerUUID);
        }

        Map<String, Long> lastDay = playerLastSessionDay.get(playerUUID);
        if (lastDay != null) {
            lastDay.remove(entityId);
            if (lastDay.isEmpty()) playerLastSessionDay.remove(playerUUID);
        }

        Map<String, Integer> streak = playerEliteStreakCounts.get(playerUUID);
        if (streak != null) {
            streak.remove(entityId);
            if (streak.isEmpty()) playerEliteStreakCounts.remove(playerUUID);
        }

        // Mark saved data dirty so changes persist
        m_77762_();
        LOGGER.info("Cleared Rank-X progression for player {} entity {}", playerUUID, entityId);
    }

    /**
     * Try to increase a player's rank with a chance to fail - delegates to RankUtils.
     */
    public String tryIncreaseRank(UUID playerUUID, EntityType<?> entityType, double chance, Entity entity) {
        String currentRank = getRank(playerUUID, entityType);
        
        // Check if the entity has been spotted but not killed yet
        boolean isPartiallyDiscovered = isSpyglassObserved(playerUUID, entityType) && 
                getKillCount(playerUUID, entityType) == 0;
        
        // Delegate to static utility
        String newRank = RankUtils.tryIncreaseRank(currentRank, chance, entity, isPartiallyDiscovered, false);

        // If rank did not change, no further work required.
        if (currentRank.equals(newRank)) {
            // Returning early skips setRank, so an unchanged rank posts no event and does not mark
            // the data dirty.
            return newRank;
        }

        // Apply the rank change (keeps persistence + event reconciliation).
        setRank(playerUUID, entityType, newRank);

        LOGGER.debug("Increased rank for player {} and entity {} from {} to {} (partially discovered: {})", playerUUID, entityType.m_20675_(), currentRank, newRank, isPartiallyDiscovered);
        return newRank;
    }

    /**
     * Get total accumulated Rank-X points for a player/entity.
     * Returns 0 if none accumulated (e.g., still below S).
     */
    public int getRankXPoints(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        // A missing player or entity yields 0. The default map is a throwaway and is never stored.
        return playerRankXPoints
                .getOrDefault(playerUUID, new HashMap<>())
                .getOrDefault(entityId, 0);
    }

    // ------------------------
    // Rank-X: Challenge Awards
    // ------------------------

    /**
     * Core internal challenge award with one-tick guard, below-S guard, and CAP logic.
     * Accepts options to defer unlock evaluation (to batch-credit fast) or to silence logging (for bulk).
     */
    private boolean awardRankXChallengeInternal(ServerPlayer player, EntityType<?> entityType, String challengeId,
                                                boolean deferUnlock, boolean silentLog) {
        if (player == null || entityType == null || challengeId == null) return false;
        if (!Config.enableProgressionSystem) return false;

        // Look up config for this entity and challenge
        EntityAttributes attrs = com.jalnevex.araxers_bestiary.data.BestiaryAttributeManager.getAttributesForEntity(entityType);
        RankXConfig rx = (attrs != null) ? attrs.rankX() : null;
        if (rx == null) return false;

        RankXConfig.Challenge ch = getChallengeFast(entityType, challengeId);
        if (ch == null) return false;

        // Guard: ignore anything below S (never award below S)
        String rankNow = getRank(player.m_20148_(), entityType);
        // The order of the guards matters. Rank is checked before the S-tick guard, so nothing is
        // read from or created in the per-challenge maps for ineligible players.
        if (RankUtils.compareRanks(rankNow, "S") < 0) return false;

        // Guard: stop awarding once at or above X (prevents overshoot beyond max)
        if (RankUtils.compareRanks(rankNow, "X") >= 0) return false;

        // Guard: ignore during the same tick as S was just reached
        ServerLevel level = (ServerLevel) player.m_9236_();
        if (isSJustReachedThisTick(level, player.m_20148_(), entityType)) {
            LOGGER.debug("[RankX] Suppressing '{}' challenge award for {} during S-transition tick",
                    challengeId, ForgeRegistries.ENTITY_TYPES.getKey(entityType));
            return false;
        }

        UUID playerUUID = player.m_20148_();
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();

        // Per-challenge cap handling:
        Map<String, Map<String, Integer>> byEntity =
                playerRankXChallengePoints.computeIfAbsent(playerUUID, k -> new HashMap<>());
        Map<String, Integer> perChallenge = byEntity.computeIfAbsent(entityId, k -> new HashMap<>());

        int cappedSoFar = perChallenge.getOrDefault(challengeId, 0);
        // The cap is per challenge and entity. Example: cap 10, 8 already credited, 5 points per
        // award → 2 remaining, so 2 are added and the challenge reaches its cap.
        int remainingForThis = Math.max(0, ch.cap() - cappedSoFar);
        if (remainingForThis <= 0) return false; // cap already met for this challenge

        int toAdd = Math.min(ch.points(), remainingForThis);
        // A challenge whose points are 0 or negative never awards, even with cap room left.
        if (toAdd <= 0) return false;

        // Apply to per-challenge map
        perChallenge.put(challengeId, cappedSoFar + toAdd);

        // Apply to overall points map
        Map<String, Integer> pointsByEntity = playerRankXPoints.computeIfAbsent(playerUUID, k -> new HashMap<>());
        int current = pointsByEntity.getOrDefault(entityId, 0) + toAdd;

        // Hard safety: clamp to the configured target so we never exceed the nominal Rank-X requirement
        int target = Math.max(0, rx.getTarget());
        // The clamp affects only the total. The per-challenge map above keeps the full toAdd.
        // Example: target 100, total 97, toAdd 5 → the total is stored as 100 while the challenge
        // is still credited 5. A target of 0 or less disables the clamp.
        if (target > 0 && current > target) {
            current = target;
        }

        pointsByEntity.put(entityId, current);

        // Persist now
        m_77762_();
        if (!silentLog) {
            LOGGER.info("Awarded Rank-X challenge '{}' +{} (cap {}) to player {} for entity {}: total={}",
                    challengeId, toAdd, ch.cap(), player.m_7755_().getString(), entityId, current);
        }

        // Evaluate unlock state unless caller defers it (bulk fast)
        if (!deferUnlock) {
            // Callers that defer unlock must evaluate it themselves after the batch, or the totals
            // can reach the target without unlocking.
            evaluateRankXUnlock(player, entityType);
        }

        return true;
    }

    /**
     * Public entry point, delegates internally.
     */
    public void awardRankXChallenge(ServerPlayer player, EntityType<?> entityType, String challengeId) {
        awardRankXChallengeInternal(player, entityType, challengeId, /*deferUnlock*/ false, /*silentLog*/ false);
    }

    /**
     * Challenge: session_survival, using Minecraft day, not wall-clock.
     * First post-S interaction each in-game day (24000 tick) increments the session count.
     */
    public void registerRankXSessionInteraction(ServerPlayer player, EntityType<?> entityType) {
        // Unlike the award path, this does not check the progression toggle or the current rank.
        // Having an S day recorded is the only gate.
        if (player == null || entityType == null) return;

        ServerLevel level = (ServerLevel) player.m_9236_();
        UUID playerUUID = player.m_20148_();
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();

        // Require S to exist
        Map<String, Long> sByEntity = playerSReachedDay.computeIfAbsent(playerUUID, k -> new HashMap<>());
        Long sDay = sByEntity.get(entityId);
        if (sDay == null) return;

        // Compute current Minecraft day
        long currentDay = getCurrentDay(level);

        // If the day is earlier than S day (e.g., game time changed), ignore
        if (currentDay < sDay) return;

        // First interaction of this Minecraft day?
        Map<String, Long> lastDayByEntity = playerLastSessionDay.computeIfAbsent(playerUUID, k -> new HashMap<>());
        Long lastDay = lastDayByEntity.get(entityId);
        // lastDay is unboxed here, so the comparison is numeric, not by reference.
        if (lastDay == null || lastDay != currentDay) {
            // New session day for this entity
            lastDayByEntity.put(entityId, currentDay);

            Map<String, Integer> sessByEntity = playerSessionsSinceS.computeIfAbsent(playerUUID, k -> new HashMap<>());
            int newCount = sessByEntity.getOrDefault(entityId, 0) + 1;
            sessByEntity.put(entityId, newCount);

            // Persist state
            m_77762_();

            LOGGER.debug("Rank-X session +1 for {} on day {} (since S day {}): now {}",
                    entityId, currentDay, sDay, newCount);
        }
    }

    /**
     * Record a newly seen biome for this player/entity and add a "biome_diversity" challenge
     * based on the number of unique biomes seen (capped by config). Never grants below S.
     */
    public void recordBiomeSeen(ServerPlayer player, EntityType<?> entityType) {
        try {
            if (player == null || entityType == null) return;
            if (!Config.enableProgressionSystem) return;

            UUID playerUUID = player.m_20148_();
            // Guard: never track biomes below S
            String current = getRank(playerUUID, entityType);
            // Ranks at or above X still pass, so biomes keep being recorded at X.
            if (RankUtils.compareRanks(current, "S") < 0) return;

            // Guard: ignore during the same tick as S was just reached
            ServerLevel level = (ServerLevel) player.m_9236_();
            if (isSJustReachedThisTick(level, playerUUID, entityType)) {
                LOGGER.debug("[RankX] Suppressing biome_diversity record/award during S-transition tick for {}",
                        ForgeRegistries.ENTITY_TYPES.getKey(entityType));
                return;
            }

            String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();

            // Determine biome id safely
            Holder<Biome> biomeHolder = player.m_9236_().m_204166_(player.m_20183_());
            String biomeId = biomeHolder.m_203543_()
                    .map(k -> k.m_135782_().toString())
                    .orElse("unknown");

            Map<String, Set<String>> byEntity = playerBiomesSeenForEntity.computeIfAbsent(playerUUID, k -> new HashMap<>());
            Set<String> seen = byEntity.computeIfAbsent(entityId, k -> new HashSet<>());

            // Add and, if new, award
            if (seen.add(biomeId)) {
                m_77762_();
                // Only award if this entity participates (config exists)
                EntityAttributes attrs = com.jalnevex.araxers_bestiary.data.BestiaryAttributeManager.getAttributesForEntity(entityType);
                if (attrs != null) {
                    awardRankXChallenge(player, entityType, "biome_diversity");
                }

                LOGGER.debug("Recorded new biome {} for player {} entity {} ({} total biomes)",
                        biomeId, player.m_7755_().getString(), entityId, seen.size());
            }
        } catch (Exception e) {
            // Any failure is swallowed and only its message is logged, so partial state can
            // remain.
            LOGGER.warn("Failed to record biome seen: {}", e.getMessage());
        }
    }

    /**
     * Record that this player/entity has reached S rank at the current Minecraft day.
     * Only writes once per player/entity.
     * We also store a live-only tick marker to block biome_diversity updates within the same tick.
     */
    public void markSReachedIfNewAll(ServerLevel level, UUID playerUUID, EntityType<?> entityType, String previousRank, String newRank) {
        if (!"S".equals(newRank)) return;
        // Only consider if this transition is crossing into S
        if (RankUtils.compareRanks(previousRank, "S") >= 0) return;

        long day = getCurrentDay(level);
        // Everything here is written to the global instance, not to this one. The S day, session
        // counters and tick marker live there.
        PlayerProgressionData global = com.jalnevex.araxers_bestiary.data.GlobalPlayerProgressionData.get(level.m_7654_()).data();
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();

        // Save S day on global storage
        Map<String, Long> sByEntity = global.playerSReachedDay.computeIfAbsent(playerUUID, k -> new HashMap<>());
        // The S day is written once and kept, even if the player later drops below S and crosses
        // again. The session reset below runs on every crossing.
        if (!sByEntity.containsKey(entityId)) {
            sByEntity.put(entityId, day);
        }

        // Reset session counters and last session day on global storage
        global.playerSessionsSinceS.computeIfAbsent(playerUUID, k -> new HashMap<>()).put(entityId, 0);
        global.playerLastSessionDay.computeIfAbsent(playerUUID, k -> new HashMap<>()).remove(entityId);

        // Ultra-light live tick marker to block same-tick biome tracking
        try {
            // The marker holds game time, while the S day uses day time. The two clocks differ
            // once the time of day has been set.
            long now = level.m_46467_();
            Map<String, Long> byEntity = global.playerSJustReachedTick.computeIfAbsent(playerUUID, k -> new HashMap<>());
            byEntity.put(entityId, now);
        } catch (Exception ignored) {
            // If we fail to set, it simply won't block same-tick changes.
        }

        // Persist immediately.
        global.m_77762_();

        LOGGER.info("Recorded S-rank day {} for player {} entity {} (global)", day, playerUUID, entityId);

        // Try to apply global benefits immediately
        try {
            MinecraftServer server = level.m_7654_();
            ServerPlayer sp = server.m_6846_().m_11259_(playerUUID);
            if (sp != null) {
                // When called from setRank, benefits are applied here and then again by the
                // caller.
                applyGlobalBenefitsIfEligible(sp);
            }
        } catch (Exception ignored) {}
    }

    // ========= Helper: current day =========
    private static long getCurrentDay(ServerLevel level) {
        // Day time is split into 24000-tick days. Example: day time 50000 → day 2.
        return level.m_46468_() / 24000L;
    }

    // ========= Helper: count how many entity ranks are at or above S =========
    private int countSOrAbove(UUID playerUUID) {
        try {
            Map<String, String> ranks = playerEntityRanks.get(playerUUID);
            if (ranks == null || ranks.isEmpty()) return 0;
            int count = 0;
            for (String r : ranks.values()) {
                // Ranks at X also count here, since X compares at or above S. Any exception makes
                // the count 0.
                if (RankUtils.compareRanks(r, "S") >= 0) count++;
            }
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    private int countX(UUID playerUUID) {
        try {
            Map<String, String> ranks = playerEntityRanks.get(playerUUID);
            if (ranks == null || ranks.isEmpty()) return 0;
            int count = 0;
            for (String r : ranks.values()) {
                if (RankUtils.compareRanks(r, "X") >= 0) count++;
            }
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    // ========= Helper: current global benefit index =========
    private int computeCurrentGlobalBenefitIndex(int count) {
        // The thresholds are read in list order and the scan stops at the first one not met, so
        // they are expected in ascending order. Example: [10, 25, 50] with count 30 → index 1.
        // With count 5 → -1, meaning no benefit. An empty or null config falls back to a single
        // threshold of 50.
        List<Integer> thresholds = (Config.globalSRankThresholds != null && !Config.globalSRankThresholds.isEmpty())
                ? Config.globalSRankThresholds
                : List.of(50);
        int index = -1;
        for (int i = 0; i < thresholds.size(); i++) {
            int th = thresholds.get(i);
            if (count >= th) index = i;
            else break;
        }
        return index;
    }

    // ========= Helper: benefit enabled state =========
    private boolean isBenefitDisabledForPlayer(UUID playerUUID, int index) {
        Set<Integer> off = playerDisabledGlobalBenefits.get(playerUUID);
        return off != null && off.contains(index);
    }

    /**
     * Allow setting a benefit disabled (true) or enabled (false) per player.
     */
    public void setBenefitDisabled(ServerPlayer player, int index, boolean disabled) {
        if (player == null || index < 0) return;
        Set<Integer> set = playerDisabledGlobalBenefits.computeIfAbsent(player.m_20148_(), k -> new HashSet<>());
        // Nothing is reconciled or saved when the set did not change. Enabling a benefit can leave
        // an empty set stored for the player.
        boolean changed = disabled ? set.add(index) : set.remove(index);
        if (!changed) return;

        // Reconcile immediately
        reconcileGlobalBenefitsForPlayer(player);
        m_77762_();
    }

    /**
     * Parse and apply a single benefit by its config index.
     * Supports "namespace:id:value" where id resolves to either a MobEffect or an Attribute.
     * If MobEffect: apply a very long ambient effect without particles.
     * If Attribute: add a constant modifier with UUID v3 of "araxers_bestiary:global_benefit:<index>"
     */
    private void applyBenefitByIndex(ServerPlayer player, int index) {
        if (player == null) return;
        List<String> list = Config.globalBenefits;
        if (list == null || index < 0 || index >= list.size()) return;
        String def = list.get(index);
        if (def == null) return;

        String trimmed = def.trim();
        // A blank entry, "-", "skip" or "none" keeps an index slot without granting anything, so
        // later thresholds still line up with their benefits.
        if (trimmed.isEmpty() || "-".equals(trimmed) || "skip".equalsIgnoreCase(trimmed) || "none".equalsIgnoreCase(trimmed)) {
            LOGGER.debug("[GlobalBenefits] Skipping benefit at index {} by config entry '{}'", index, trimmed);
            return;
        }

        // Parse as: namespace:id:value (we split value as the last segment after the LAST colon)
        int lastColon = trimmed.lastIndexOf(':');
        // Splitting at the last colon lets the id keep its own colon. Example: "minecraft:speed:2"
        // → id "minecraft:speed", value "2". A leading colon, a trailing colon or no colon at all
        // is rejected.
        if (lastColon <= 0 || lastColon >= trimmed.length() - 1) {
            LOGGER.warn("[GlobalBenefits] Invalid definition '{}': expected 'namespace:id:value'", trimmed);
            return;
        }

        String namespaceAndId = trimmed.substring(0, lastColon);
        String valueStr = trimmed.substring(lastColon + 1);

        // namespaceAndId should be "namespace:id"
        ResourceLocation rl = ResourceLocation.m_135820_(namespaceAndId);
        if (rl == null) {
            LOGGER.warn("[GlobalBenefits] Invalid id in '{}': not a valid ResourceLocation", trimmed);
            return;
        }

        // The name-based UUID depends only on the index, so the same slot produces the same
        // modifier id across restarts. This lets the modifier for that slot be found again.
        UUID modifierId = UUID.nameUUIDFromBytes(("araxers_bestiary:global_benefit:" + index).getBytes(StandardCharsets.UTF_8));

        // Try MobEffect
        MobEffect eff = ForgeRegistries.MOB_EFFECTS.getValue(rl);
        // Effects are tried before attributes, so an id registered as both is treated as an
        // effect.
        if (eff != null) {
            int level;
            try {
                level = Integer.parseInt(valueStr.trim());
            } catch (Exception ex) {
                // If the value is not an integer, default to level 1 for effects
                level = 1;
            }
            if (level < 1) level = 1;

            // Example: "minecraft:speed:3" → amplifier 2. A non-integer value or a level below 1
            // becomes level 1, amplifier 0.
            int amplifier = level - 1; // effect amplifier is level-1
            // Apply a very long duration to persist, ambient and without particles
            int duration = 20 * 60 * 60 * 24 * 365; // ~1 year
            MobEffectInstance inst = new MobEffectInstance(eff, duration, amplifier, true, false);
            player.m_7292_(inst);
            LOGGER.info("[GlobalBenefits] Applied effect {} level {} (amp {}) to {} for threshold index {}", rl, level, amplifier, player.m_36316_().getName(), index);
            return;
        }

        // Try Attribute
        Attribute attLoc = ForgeRegistries.ATTRIBUTES.getValue(rl);
        if (attLoc != null) {
            double amount;
            try {
                amount = Double.parseDouble(valueStr.trim());
            } catch (Exception ex) {
                // A bad number still adds a modifier, with amount 0.0.
                amount = 0.0; // ignore bad number
            }
            AttributeInstance instAtt = player.m_21051_(attLoc);
            if (instAtt == null) return;

            AttributeModifier.Operation op = AttributeModifier.Operation.ADDITION;
            AttributeModifier mod = new AttributeModifier(modifierId, "BestiaryGlobalBenefit[" + index + "]", amount, op);
            // Add as permanent modifier, falling back to a transient one if that fails
            try {
                instAtt.m_22125_(mod);
            } catch (Throwable t) {
                instAtt.m_22118_(mod);
            }

            // Special case: if MAX_HEALTH was boosted, heal the player to reflect the new max (show hearts).
            if (attLoc.equals(Attributes.f_22276_)) {
                try {
                    // Health is set to the new maximum so the added hearts show as filled.
                    player.m_21153_(player.m_21233_());
                } catch (Exception ignored) {}
            }
            LOGGER.info("[GlobalBenefits] Applied attribute {} +{} to {} for threshold index {}", rl, amount, player.m_36316_().getName(), index);
            return;
        }

        LOGGER.warn("[GlobalBenefits] Unknown id '{}' (neither MobEffect nor Attribute)", namespaceAndId);
    }
}
