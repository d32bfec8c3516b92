package com.jalnevex.araxers_bestiary.client;

import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;

/**
 * Client-side data manager for the progression system
 * This class stores the kill counts and entity ranks
 * received from the server for client-side display and logic
 */
@OnlyIn(Dist.CLIENT)
public class ClientProgressionData {
    /**
     * All state is static and keyed by EntityType. A type with no entry reads as 0 kills, rank "",
     * false for every flag, 0 ES points and threshold, 0 Rank-X points and sessions, and -1 days.
     * Each update overwrites a single entry, so the latest value received wins.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    // Map of entity type to kill count
    private static final Map<EntityType<?>, Integer> killCounts = new HashMap<>();

    // Map of entity type to rank
    private static final Map<EntityType<?>, String> entityRanks = new HashMap<>();

    // Map to track newly discovered entities
    private static final Map<EntityType<?>, Boolean> newlyDiscoveredEntities = new HashMap<>();

    // Map to track spyglass observed entities
    private static final Map<EntityType<?>, Boolean> spyglassObservedEntities = new HashMap<>();

    // Map to track fully discovered entities
    private static final Map<EntityType<?>, Boolean> fullyDiscoveredEntities = new HashMap<>();

    // Mapping local-disabled benefits keyed by global benefit index
    private static final Set<Integer> disabledGlobalBenefits = new HashSet<>();

    // Rank-X client mirrors
    private static final Map<EntityType<?>, Integer> rankXPoints = new HashMap<>();
    /**
     * A missing entry reads as -1 rather than 0, so -1 marks a type with no received value and 0
     * stays a real count.
     */
    private static final Map<EntityType<?>, Integer> rankXDaysSinceS = new HashMap<>();
    private static final Map<EntityType<?>, Integer> rankXSessionsSinceS = new HashMap<>();
    /**
     * Each type holds its own copy, made in updateRankXProgress, so later changes to the caller's
     * map do not show up here.
     */
    private static final Map<EntityType<?>, Map<String, Integer>> rankXChallengeAwarded = new HashMap<>();

    // ES client progress caches
    private static final Map<EntityType<?>, Integer> esPoints = new HashMap<>();
    /**
     * Written only together with esPoints in updateESProgress, so a type reads either as 0/0 or as
     * the last pair received.
     */
    private static final Map<EntityType<?>, Integer> esThresholds = new HashMap<>();

    /**
     * Updates the kill count for an entity type
     *
     * @param entityType The entity type
     * @param killCount  The kill count
     */
    public static void updateKillCount(EntityType<?> entityType, int killCount) {
        // Stored as given, with no range check. A negative count is kept and fails every threshold
        // above it.
        killCounts.put(entityType, killCount);
        LOGGER.debug("Updated client-side kill count for {}: {}",
                entityType.m_20675_(), killCount);
    }

    /**
     * Updates the rank for an entity type
     *
     * @param entityType The entity type
     * @param rank       The rank
     */
    public static void updateRank(EntityType<?> entityType, String rank) {
        // Validate the rank before storing it
        if (!com.jalnevex.araxers_bestiary.data.RankUtils.isValidRank(rank)) {
            // A rejected rank leaves the previous rank in place; it is not cleared.
            LOGGER.warn("Attempted to set invalid rank {} for entity {}", rank, entityType.m_20675_());
            return;
        }

        String oldRank = entityRanks.getOrDefault(entityType, "");
        entityRanks.put(entityType, rank);
        LOGGER.debug("Updated client-side rank for {}: {} -> {}",
                entityType.m_20675_(), oldRank, rank);
    }

    /**
     * Gets the kill count for an entity type
     *
     * @param entityType The entity type
     * @return The kill count, or 0 if not found
     */
    public static int getKillCount(EntityType<?> entityType) {
        return killCounts.getOrDefault(entityType, 0);
    }

    /**
     * Gets the rank for an entity type
     *
     * @param entityType The entity type
     * @return The rank, or an empty string if not found
     */
    public static String getRank(EntityType<?> entityType) {
        // The empty string doubles as "no rank". isPartiallyDiscovered tests for exactly "", and
        // meetsRankThreshold passes it to RankUtils unchanged.
        return entityRanks.getOrDefault(entityType, "");
    }

    /**
     * Checks if the player has reached the threshold for an entity type
     *
     * @param entityType The entity type
     * @param threshold  The threshold to check against
     * @return true if the player has reached the threshold, false otherwise
     */
    public static boolean hasReachedThreshold(EntityType<?> entityType, int threshold) {
        // The check is inclusive: with threshold 5, five kills pass and four do not. A threshold
        // of 0 or below passes even for a type with no kill data.
        return getKillCount(entityType) >= threshold;
    }

    /**
     * Checks if the player has reached the rank threshold for an entity type
     *
     * @param entityType    The entity type
     * @param thresholdRank The rank threshold to check against
     * @return true if the player has reached the rank threshold, false otherwise
     */
    public static boolean meetsRankThreshold(EntityType<?> entityType, String thresholdRank) {
        String rank = getRank(entityType);
        return com.jalnevex.araxers_bestiary.data.RankUtils.meetsRankThreshold(rank, thresholdRank);
    }

    /**
     * Set the locally-disabled global benefit indices received from the server.
     *
     * @param disabled Set of global benefit indices that are disabled locally
     */
    public static void setDisabledGlobalBenefits(java.util.Set<Integer> disabled) {
        // Replaces the whole set rather than merging into it; null leaves the set empty.
        disabledGlobalBenefits.clear();
        if (disabled != null) disabledGlobalBenefits.addAll(disabled);
    }

    /**
     * Check if a specific global benefit index is locally disabled.
     *
     * @param globalIndex The index in the catalog
     * @return true if locally disabled
     */
    public static boolean isGlobalBenefitDisabled(int globalIndex) {
        return disabledGlobalBenefits.contains(globalIndex);
    }

    /**
     * Apply a single-toggle update received from the server.
     *
     * @param globalIndex The index to modify
     * @param disabled    New disabled state
     */
    public static void setGlobalBenefitDisabledLocally(int globalIndex, boolean disabled) {
        // Negative indices are ignored. There is no upper bound, so any non-negative index is
        // stored.
        if (globalIndex < 0) return;
        if (disabled) disabledGlobalBenefits.add(globalIndex);
        else disabledGlobalBenefits.remove(globalIndex);
    }

    /**
     * Updates ES progress (points/threshold) received from server
     */
    public static void updateESProgress(EntityType<?> entityType, int points, int threshold) {
        esPoints.put(entityType, points);
        esThresholds.put(entityType, threshold);
        LOGGER.debug("Updated ES progress for {}: {}/{}", entityType.m_20675_(), points, threshold);
    }

    public static int getESPoints(EntityType<?> entityType) {
        return esPoints.getOrDefault(entityType, 0);
    }

    public static int getESThreshold(EntityType<?> entityType) {
        return esThresholds.getOrDefault(entityType, 0);
    }

    /**
     * Checks if spawn locations should be shown for this entity based on current
     * progression system type
     *
     * @param entityType The entity type
     * @return true if spawn locations should be shown, false otherwise
     */
    public static boolean shouldShowSpawnLocations(EntityType<?> entityType) {
        // If progression system is disabled, always show
        if (!com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem) {
            return true;
        }

        // Sighting progression — show by default
        if ("sighting".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
            return true;
        }

        // Order matters: a disabled system shows everything before the type string is read. Only
        // "sighting" and "kills" are matched; any other value, including a misspelled one, falls
        // through to the rank check.
        if ("kills".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
            // Use kill count threshold
            return hasReachedThreshold(entityType, com.jalnevex.araxers_bestiary.config.Config.spawnLocationThreshold);
        } else {
            // Use rank-based progression system
            return meetsRankThreshold(entityType, com.jalnevex.araxers_bestiary.config.Config.spawnLocationRank);
        }
    }

    /**
     * Checks if loot item icons should be shown for this entity based on current
     * progression system type
     *
     * @param entityType The entity type
     * @return true if loot item icons should be shown, false otherwise
     */
    public static boolean shouldShowLootIcons(EntityType<?> entityType) {
        // If progression system is disabled, always show
        if (!com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem) {
            return true;
        }

        // Sighting progression — show by default
        if ("sighting".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
            return true;
        }

        // Same decision order as shouldShowSpawnLocations, using the loot icon threshold and rank.
        if ("kills".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
            // Use kill count threshold
            return hasReachedThreshold(entityType, com.jalnevex.araxers_bestiary.config.Config.lootIconThreshold);
        } else {
            // Use rank-based progression system
            return meetsRankThreshold(entityType, com.jalnevex.araxers_bestiary.config.Config.lootIconRank);
        }
    }

    /**
     * Checks if loot chance numbers should be shown for this entity based on
     * current progression system type
     *
     * @param entityType The entity type
     * @return true if loot chance numbers should be shown, false otherwise
     */
    public static boolean shouldShowLootChances(EntityType<?> entityType) {
        // If progression system is disabled, always show
        if (!com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem) {
            return true;
        }

        // Sighting progression — show by default
        if ("sighting".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
            return true;
        }

        // Same decision order as shouldShowSpawnLocations, using the loot chance threshold and
        // rank.
        if ("kills".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
            // Use kill count threshold
            return hasReachedThreshold(entityType, com.jalnevex.araxers_bestiary.config.Config.lootChanceThreshold);
        } else {
            // Use rank-based progression system
            return meetsRankThreshold(entityType, com.jalnevex.araxers_bestiary.config.Config.lootChanceRank);
        }
    }

    /**
     * Checks if advanced attributes should be shown for this entity based on
     * current progression system type
     *
     * @param entityType The entity type
     * @return true if advanced attributes should be shown, false otherwise
     */
    public static boolean shouldShowAdvancedAttributes(EntityType<?> entityType) {
        // If progression system is disabled, always show
        if (!com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem) {
            return true;
        }

        // Sighting progression — show by default
        if ("sighting".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
            return true;
        }

        // Same decision order as shouldShowSpawnLocations, using the advanced attributes threshold
        // and rank.
        if ("kills".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
            // Use kill count threshold
            return hasReachedThreshold(entityType,
                    com.jalnevex.araxers_bestiary.config.Config.advancedAttributesThreshold);
        } else {
            // Use rank-based progression system
            return meetsRankThreshold(entityType, com.jalnevex.araxers_bestiary.config.Config.advancedAttributesRank);
        }
    }

    /**
     * Checks if entity description should be shown for this entity based on current
     * progression system type
     *
     * @param entityType The entity type
     * @return true if entity description should be shown, false otherwise
     */
    public static boolean shouldShowDescription(EntityType<?> entityType) {
        // If progression system is disabled, always show
        if (!com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem) {
            return true;
        }

        // Sighting progression — show by default
        if ("sighting".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
            return true;
        }

        // Same decision order as shouldShowSpawnLocations, using the description threshold and
        // rank.
        if ("kills".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
            // Use kill count threshold
            return hasReachedThreshold(entityType, com.jalnevex.araxers_bestiary.config.Config.descriptionThreshold);
        } else {
            // Use rank-based progression system
            return meetsRankThreshold(entityType, com.jalnevex.araxers_bestiary.config.Config.descriptionRank);
        }
    }

    /**
     * Checks whether the mob type chip should be shown for this entity.
     *
     * @param entityType The entity type
     * @return true if the mob type chip should be shown, false otherwise
     */
    public static boolean shouldShowMobTypeChip(EntityType<?> entityType) {
        // If progression system is disabled, always show
        if (!com.jalnevex.araxers_bestiary.config.Config.enableProgressionSystem) {
            return true;
        }

        // This null check comes after the enable check, so with progression disabled a null type
        // still returns true.
        if (entityType == null) {
            return false;
        }

        // Sighting progression — the mob type always appears
        if ("sighting".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
            return true;
        }

        // Use configured thresholds for kills or ranks
        if ("kills".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
            return hasReachedThreshold(entityType, com.jalnevex.araxers_bestiary.config.Config.mobTypeChipKillsThreshold);
        } else {
            return meetsRankThreshold(entityType, com.jalnevex.araxers_bestiary.config.Config.mobTypeChipRank);
        }
    }

    /**
     * Updates the newly discovered status for an entity type
     *
     * @param entityType The entity type
     * @param isNew      Whether the entity is newly discovered
     */
    public static void updateNewlyDiscoveredStatus(EntityType<?> entityType, boolean isNew) {
        newlyDiscoveredEntities.put(entityType, isNew);
        LOGGER.debug("Updated client-side newly discovered status for {}: {}",
                entityType.m_20675_(), isNew);
    }

    /**
     * Checks if an entity is marked as newly discovered
     *
     * @param entityType The entity type
     * @return true if the entity is newly discovered, false otherwise
     */
    public static boolean isNewlyDiscovered(EntityType<?> entityType) {
        return newlyDiscoveredEntities.getOrDefault(entityType, false);
    }

    /**
     * Updates the spyglass observed status for an entity type
     *
     * @param entityType The entity type
     * @param isObserved Whether the entity has been observed with spyglass
     */
    public static void updateSpyglassObservedStatus(EntityType<?> entityType, boolean isObserved) {
        spyglassObservedEntities.put(entityType, isObserved);
        LOGGER.debug("Updated client-side spyglass observed status for {}: {}",
                entityType.m_20675_(), isObserved);
    }

    /**
     * Checks if an entity has been observed with spyglass
     *
     * @param entityType The entity type
     * @return true if the entity has been observed with spyglass, false otherwise
     */
    public static boolean isSpyglassObserved(EntityType<?> entityType) {
        return spyglassObservedEntities.getOrDefault(entityType, false);
    }

    /**
     * Updates the fully discovered status for an entity type
     *
     * @param entityType   The entity type
     * @param isDiscovered Whether the entity has been fully discovered
     */
    public static void updateFullyDiscoveredStatus(EntityType<?> entityType, boolean isDiscovered) {
        fullyDiscoveredEntities.put(entityType, isDiscovered);
        LOGGER.debug("Updated client-side fully discovered status for {}: {}",
                entityType.m_20675_(), isDiscovered);
    }

    /**
     * Checks if an entity has been fully discovered
     *
     * @param entityType The entity type
     * @return true if the entity has been fully discovered, false otherwise
     */
    public static boolean isFullyDiscovered(EntityType<?> entityType) {
        return fullyDiscoveredEntities.getOrDefault(entityType, false);
    }

    /**
     * Checks if an entity has been partially discovered (observed with spyglass
     * but not yet killed)
     *
     * @param entityType The entity type
     * @return true if the entity has been partially discovered, false otherwise
     */
    public static boolean isPartiallyDiscovered(EntityType<?> entityType) {
        // Check if sighting progression is active
        if ("sighting".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
            // With sighting progression, entities are either newly discovered or fully
            // discovered
            // There's no partial discovery state
            return false;
        }

        // If the entity is fully discovered, it's not partially discovered
        if (isFullyDiscovered(entityType)) {
            return false;
        }

        // If the entity has a rank (even F rank), it's not partially discovered
        if ("ranks".equals(com.jalnevex.araxers_bestiary.config.Config.progressionSystemType)) {
            // A rank rules out partial discovery only in "ranks" mode. In "kills" or any other
            // type, only the spyglass flag and the kill count decide. For example, an observed
            // type with 0 kills and rank "" is partial; one kill ends that.
            String rank = getRank(entityType);
            if (!rank.equals("")) {
                return false;
            }
        }

        // Otherwise, an entity is partially discovered if it has been spyglass observed
        // but has no kills yet
        return isSpyglassObserved(entityType) && getKillCount(entityType) == 0;
    }

    /**
     * Marks an entity as viewed
     *
     * @param entityType The entity type
     */
    public static void markAsViewed(EntityType<?> entityType) {
        // Log for debugging
        LOGGER.debug("Marking entity {} as viewed", entityType.m_20675_());

        // Check if the entity is already marked as viewed
        boolean wasNew = newlyDiscoveredEntities.getOrDefault(entityType, false);
        // Only an entry that is currently true is changed. A type with no entry is not added, and
        // it already reads as not new.
        if (!wasNew) {
            LOGGER.debug("Entity {} was already marked as viewed", entityType.m_20675_());
            return; // Already viewed, no need to do anything
        }

        // Mark as viewed (not newly discovered)
        newlyDiscoveredEntities.put(entityType, false);

        LOGGER.debug("Successfully marked entity {} as viewed on client side", entityType.m_20675_());
    }

    public static int getRankXPoints(EntityType<?> type) {
        return rankXPoints.getOrDefault(type, 0);
    }

    public static int getRankXDaysSinceS(EntityType<?> type) {
        // Returns -1 when nothing has been received for this type.
        return rankXDaysSinceS.getOrDefault(type, -1);
    }

    public static int getRankXSessionsSinceS(EntityType<?> type) {
        return rankXSessionsSinceS.getOrDefault(type, 0);
    }

    public static Map<String, Integer> getRankXChallengeProgress(EntityType<?> type) {
        // Returns the cached map itself, so a caller's writes change the cache. For a type with no
        // entry, the shared empty map is returned, and writing to it throws
        // UnsupportedOperationException.
        return rankXChallengeAwarded.getOrDefault(type, Collections.emptyMap());
    }

    /**
     * Updates all Rank-X progress values for a specific entity type in one call.
     */
    public static void updateRankXProgress(EntityType<?> type, int points, int daysSinceS, int sessionsSinceS,
            Map<String, Integer> challengeAwardedPerId) {
        rankXPoints.put(type, points);
        rankXDaysSinceS.put(type, daysSinceS);
        rankXSessionsSinceS.put(type, sessionsSinceS);
        // A null map leaves the previously stored challenge progress in place, while the three
        // counters above are still overwritten.
        if (challengeAwardedPerId != null) {
            rankXChallengeAwarded.put(type, new HashMap<>(challengeAwardedPerId));
        }
        LOGGER.debug("Updated client Rank-X for {}: pts={}, daysSinceS={}, sessions={}, challenges={}",
                type.m_20675_(), points, daysSinceS, sessionsSinceS,
                challengeAwardedPerId != null ? challengeAwardedPerId.size() : 0);
    }

    /**
     * Clears all client-side data
     */
    public static void clear() {
        LOGGER.debug("Clearing all client-side data...");

        // Log the sizes before clearing
        int killCountSize = killCounts.size();
        // These sizes are read before clearing because they only feed the log line below.
        int rankSize = entityRanks.size();
        int viewedCount = 0;

        // Count how many entities are marked as viewed
        for (Boolean isNew : newlyDiscoveredEntities.values()) {
            // Unboxing cannot meet null here, because the flag maps are only filled from primitive
            // booleans. Entries set to false are the ones counted as viewed.
            if (!isNew) {
                viewedCount++;
            }
        }

        // Count how many entities have been observed with spyglass
        int observedCount = 0;
        for (Boolean isObserved : spyglassObservedEntities.values()) {
            if (isObserved) {
                observedCount++;
            }
        }

        // Count how many entities have been fully discovered
        int fullyDiscoveredCount = 0;
        for (Boolean isDiscovered : fullyDiscoveredEntities.values()) {
            if (isDiscovered) {
                fullyDiscoveredCount++;
            }
        }

        LOGGER.debug("Clearing {} kill counts, {} ranks, {} viewed entities, {} observed entities, and {} fully discovered entities",
                killCountSize, rankSize, viewedCount, observedCount, fullyDiscoveredCount);

        // Clear all data
        killCounts.clear();
        entityRanks.clear();
        newlyDiscoveredEntities.clear();
        spyglassObservedEntities.clear();
        fullyDiscoveredEntities.clear();

        LOGGER.debug("Successfully cleared all client-side data");
        // The Rank-X and ES caches are emptied as well. disabledGlobalBenefits is left untouched;
        // it changes only through setDisabledGlobalBenefits and setGlobalBenefitDisabledLocally.
        rankXPoints.clear();
        rankXDaysSinceS.clear();
        rankXSessionsSinceS.clear();
        rankXChallengeAwarded.clear();

        // Clear ES progress
        esPoints.clear();
        esThresholds.clear();
    }
}
