package com.jalnevex.araxers_bestiary.data;

import com.jalnevex.araxers_bestiary.config.Config;
import com.mojang.logging.LogUtils;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Holds per-player bestiary progress. Maps are keyed by player UUID and then by the entity
 * registry id string.
 */
@Mod.EventBusSubscriber
public class PlayerProgressionData extends SavedData {
    private final Map<UUID, Map<String, Integer>> playerRankXPoints = new HashMap<>();

    // per-entity, per-challenge RankX points awarded (challenge -> total)
    private final Map<UUID, Map<String, Map<String, Integer>>> playerRankXChallengePoints = new HashMap<>();

    // per-entity RankX tracking fields
    private final Map<UUID, Map<String, Long>> playerSReachedDay = new HashMap<>();
    /**
     * Player UUID to entity id to a session count, saved under "SessionsSinceS".
     */
    private final Map<UUID, Map<String, Integer>> playerSessionsSinceS = new HashMap<>();
    /**
     * Player UUID to entity id to a day value, stored as a long and saved under "LastSessionDay".
     */
    private final Map<UUID, Map<String, Long>> playerLastSessionDay = new HashMap<>();
    // per-entity biome diversity tracking: entityId -> Set<biomeIds>
    private final Map<UUID, Map<String, Set<String>>> playerBiomesSeenForEntity = new HashMap<>();
    private static final Logger LOGGER = LogUtils.getLogger();

    // Player-specific data
    private final Map<UUID, Map<String, Integer>> playerESPoints = new HashMap<>();
    private final Map<UUID, Map<String, Integer>> playerKillCounts = new HashMap<>();
    /**
     * Player UUID to entity id to a rank string, saved under "Ranks".
     */
    private final Map<UUID, Map<String, String>> playerEntityRanks = new HashMap<>();
    private final Map<UUID, Map<String, Boolean>> playerNewEntities = new HashMap<>();
    /**
     * Boolean flags stay present once set, and removeSpyglassObserved writes false instead of
     * deleting the entry.
     */
    private final Map<UUID, Map<String, Boolean>> playerSpyglassObservedEntities = new HashMap<>();
    /**
     * Cleared only by writing false, which removeFullyDiscovered does.
     */
    private final Map<UUID, Map<String, Boolean>> playerFullyDiscoveredEntities = new HashMap<>();

    // Spyglass observation tracking
    private final Map<UUID, Map<UUID, Map<String, Integer>>> playerEntityObservationTicks = new HashMap<>();
    // RankX Observe challenge: per-player tracking of observed entity instances (UUID strings)
    private final Map<UUID, Map<String, Set<String>>> playerRankXObservedInstances = new HashMap<>(); // playerUUID -> entityId -> Set<entityInstanceUUID>

    // Player-based Global Benefits
    private final Map<UUID, Integer> playerGlobalBenefitIndex = new HashMap<>(); // playerUUID -> counter
    /**
     * Player UUID to the set of disabled global benefit indices. Null members are dropped on save.
     */
    private final Map<UUID, Set<Integer>> playerDisabledGlobalBenefits = new HashMap<>();

    // Visibility checks: kill thresholds in "kills" mode, rank thresholds otherwise
    public boolean shouldShowLootChances(UUID playerUUID, EntityType<?> entityType) {
        // This is an exact, case-sensitive match on "kills". Any other value, including null,
        // falls through to the rank thresholds.
        if ("kills".equals(Config.progressionSystemType)) {
            return hasReachedThreshold(playerUUID, entityType, Config.lootChanceThreshold);
        } else {
            return meetsRankThreshold(playerUUID, entityType, Config.lootChanceRank);
        }
    }

    public boolean shouldShowAdvancedAttributes(UUID playerUUID, EntityType<?> entityType) {
        if ("kills".equals(Config.progressionSystemType)) {
            return hasReachedThreshold(playerUUID, entityType, Config.advancedAttributesThreshold);
        } else {
            return meetsRankThreshold(playerUUID, entityType, Config.advancedAttributesRank);
        }
    }

    public boolean shouldShowDescription(UUID playerUUID, EntityType<?> entityType) {
        if ("kills".equals(Config.progressionSystemType)) {
            return hasReachedThreshold(playerUUID, entityType, Config.descriptionThreshold);
        } else {
            return meetsRankThreshold(playerUUID, entityType, Config.descriptionRank);
        }
    }

    /**
     * Checks if an entity is newly discovered for a specific player
     */
    public boolean isNewlyDiscovered(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Boolean> perPlayer = playerNewEntities.get(playerUUID);
        // A player or entity with no entry reads as not new. A stored null is also treated as
        // false.
        if (perPlayer == null) return false;
        Boolean val = perPlayer.get(entityId);
        return val != null ? val : false;
    }

    /**
     * Marks an entity as newly discovered for a specific player
     */
    public void markAsNewlyDiscovered(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Boolean> newEntities = playerNewEntities.computeIfAbsent(playerUUID, k -> new HashMap<>());

        // Allow marking as new if already marked as viewed
        newEntities.put(entityId, true);
        m_77762_();
        LOGGER.debug("Marked entity {} as newly discovered for player {}", entityId, playerUUID);
    }

    /**
     * Marks an entity as viewed (no longer new) for a specific player
     */
    public void markAsViewed(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Boolean> newEntities = playerNewEntities.computeIfAbsent(playerUUID, k -> new HashMap<>());

        // Always allow marking as viewed
        newEntities.put(entityId, false);
        m_77762_();
        LOGGER.debug("Marked entity {} as viewed for player {}", entityId, playerUUID);
    }

    public boolean isSpyglassObserved(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Boolean> perPlayer = playerSpyglassObservedEntities.get(playerUUID);
        // A player or entity with no entry reads as not observed.
        if (perPlayer == null) return false;
        Boolean val = perPlayer.get(entityId);
        return val != null ? val : false;
    }

    public void markAsSpyglassObserved(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Boolean> spyglassObservedEntities = playerSpyglassObservedEntities.computeIfAbsent(playerUUID, k -> new HashMap<>());

        // Only a false-to-true change calls m_77762_ and logs. Repeat calls for an already
        // observed entity are no-ops.
        if (!spyglassObservedEntities.getOrDefault(entityId, false)) {
            spyglassObservedEntities.put(entityId, true);
            m_77762_();
            LOGGER.debug("Marked entity {} as spyglass observed for player {}", entityId, playerUUID);
        }
    }

    public boolean removeSpyglassObserved(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Boolean> spyglassObservedEntities = playerSpyglassObservedEntities.get(playerUUID);

        // Returns true only if the flag was true before the call. The entry is kept and set to
        // false, so it is still saved.
        if (spyglassObservedEntities != null && spyglassObservedEntities.getOrDefault(entityId, false)) {
            spyglassObservedEntities.put(entityId, false);
            m_77762_();
            LOGGER.debug("Removed spyglass observed status for entity {} for player {}", entityId, playerUUID);
            return true;
        }
        return false;
    }

    public boolean isFullyDiscovered(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Boolean> perPlayer = playerFullyDiscoveredEntities.get(playerUUID);
        // A player or entity with no entry reads as not fully discovered.
        if (perPlayer == null) return false;
        Boolean val = perPlayer.get(entityId);
        return val != null ? val : false;
    }

    public void markAsFullyDiscovered(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Boolean> fullyDiscoveredEntities = playerFullyDiscoveredEntities.computeIfAbsent(playerUUID, k -> new HashMap<>());

        if (!fullyDiscoveredEntities.getOrDefault(entityId, false)) {
            fullyDiscoveredEntities.put(entityId, true);
            m_77762_();
            LOGGER.debug("Marked entity {} as fully discovered for player {}", entityId, playerUUID);

            // This runs only on the first transition to fully discovered. The new flag is set only
            // when the entity is not already new and the kill count is 0, so an entity the player
            // has already killed is not flagged as new again.
            if (!isNewlyDiscovered(playerUUID, entityType) && getKillCount(playerUUID, entityType) == 0) {
                markAsNewlyDiscovered(playerUUID, entityType);
            }
            // Full discovery implies spyglass observation. markAsSpyglassObserved is itself a
            // no-op when the flag is already true, so this guard only avoids a redundant lookup.
            if (!isSpyglassObserved(playerUUID, entityType)) {
                markAsSpyglassObserved(playerUUID, entityType);
            }
        }
    }

    public boolean removeFullyDiscovered(UUID playerUUID, EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Boolean> fullyDiscoveredEntities = playerFullyDiscoveredEntities.get(playerUUID);

        if (fullyDiscoveredEntities != null && fullyDiscoveredEntities.getOrDefault(entityId, false)) {
            // The flag is set to false rather than removed, so the entry is still saved as false.
            // The new and spyglass flags set as a side effect of markAsFullyDiscovered are left
            // unchanged.
            fullyDiscoveredEntities.put(entityId, false);
            m_77762_();
            LOGGER.debug("Removed fully discovered status for entity {} for player {}", entityId, playerUUID);
            return true;
        }
        return false;
    }



    /**
     * Resets observation ticks for a specific player and entity
     */
    public void resetEntityObservationTicks(UUID playerUUID, UUID entityUUID) {
        // Observation ticks are never written by m_7176_, so they live only in memory. That is why
        // this reset does not call m_77762_.
        Map<UUID, Map<String, Integer>> entityObservationMap = playerEntityObservationTicks.get(playerUUID);
        if (entityObservationMap != null) {
            entityObservationMap.remove(entityUUID);
            LOGGER.debug("Reset observation ticks for player {} and entity {}", playerUUID, entityUUID);
        }
    }

    /**
     * Resets all observation ticks for a specific player
     */
    public void resetAllObservationTicks(UUID playerUUID) {
        // Does nothing for a player with no tick entry. The debug line is logged before the
        // removal.
        if (playerEntityObservationTicks.containsKey(playerUUID)) {
            LOGGER.debug("Reset all observation ticks for player {}", playerUUID);
            playerEntityObservationTicks.remove(playerUUID);
        }
    }

    // =============================================
    // RANK X INTEGRATION - OBSERVE CHALLENGE HELPERS
    // =============================================

    private boolean hasObservedInstance(UUID playerUUID, EntityType<?> entityType, UUID entityUUID) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Set<String>> perEntity = playerRankXObservedInstances.get(playerUUID);
        if (perEntity == null) return false;
        Set<String> set = perEntity.get(entityId);
        if (set == null) return false;
        // Instances are stored as UUID strings, so lookups must use entityUUID.toString() to match
        // what markObservedInstance and the saved lists hold.
        return set.contains(entityUUID.toString());
    }

    private void markObservedInstance(UUID playerUUID, EntityType<?> entityType, UUID entityUUID) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        Map<String, Set<String>> perEntity = playerRankXObservedInstances.computeIfAbsent(playerUUID, k -> new HashMap<>());
        Set<String> set = perEntity.computeIfAbsent(entityId, k -> new HashSet<>());
        // set.add returns false for an instance UUID that is already present, so repeat
        // observations of the same entity neither grow the set nor call m_77762_.
        if (set.add(entityUUID.toString())) {
            m_77762_();
        }
    }

    private boolean isRankXObserveChallengeComplete(UUID playerUUID, EntityType<?> entityType) {
        // A missing player, attributes, rankX config or "observe" challenge all count as complete,
        // so callers are not held back by a factor that does not apply to them.
        if (playerUUID == null || entityType == null) return true; // no context -> not based on Observe
        var attrs = BestiaryAttributeManager.getAttributesForEntity(entityType);
        var cfg = attrs != null ? attrs.rankX() : null;
        if (cfg == null) return true; // no config -> ignore this factor
        var ch = cfg.findChallenge("observe");
        if (ch == null) return true; // no Observe challenge defined -> don't block
        int cap = ch.cap();
        // A cap of 0 or less can never be met, so the challenge stays incomplete forever instead
        // of being trivially complete.
        if (cap <= 0) return false; // non-positive cap means never complete
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        // Players or entities with no recorded points count as 0 awarded. For example, with cap 5,
        // awarded 4 returns false and awarded 5 returns true.
        Map<String, Map<String, Integer>> perPlayer = playerRankXChallengePoints.getOrDefault(playerUUID, Collections.emptyMap());
        Map<String, Integer> perEntity = perPlayer.getOrDefault(entityId, Collections.emptyMap());
        int awarded = perEntity.getOrDefault("observe", 0);
        return awarded >= cap;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // The incoming tag is discarded and a fresh one is built, so nothing the caller put into
        // it survives. Every section below is rebuilt from the in-memory maps on each call.
        tag = new CompoundTag(); // Reset tag

        // Save kill counts for players
        CompoundTag killCountsTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Integer>> playerEntry : playerKillCounts.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<String, Integer> killEntry : playerEntry.getValue().entrySet()) {
                playerTag.m_128405_(killEntry.getKey(), killEntry.getValue());
            }
            killCountsTag.m_128365_(playerEntry.getKey().toString(), playerTag);
        }
        tag.m_128365_("KillCounts", killCountsTag);

        // Save entity ranks for players
        CompoundTag ranksTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, String>> playerEntry : playerEntityRanks.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<String, String> rankEntry : playerEntry.getValue().entrySet()) {
                playerTag.m_128359_(rankEntry.getKey(), rankEntry.getValue());
            }
            ranksTag.m_128365_(playerEntry.getKey().toString(), playerTag);
        }
        tag.m_128365_("Ranks", ranksTag);

        // Save newly discovered entities for players
        CompoundTag newEntitiesTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Boolean>> playerEntry : playerNewEntities.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<String, Boolean> newEntry : playerEntry.getValue().entrySet()) {
                playerTag.m_128379_(newEntry.getKey(), newEntry.getValue());
            }
            newEntitiesTag.m_128365_(playerEntry.getKey().toString(), playerTag);
        }
        tag.m_128365_("NewEntities", newEntitiesTag);

        // Save spyglass observed entities for players
        CompoundTag spyglassObservedTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Boolean>> playerEntry : playerSpyglassObservedEntities.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<String, Boolean> observedEntry : playerEntry.getValue().entrySet()) {
                playerTag.m_128379_(observedEntry.getKey(), observedEntry.getValue());
            }
            spyglassObservedTag.m_128365_(playerEntry.getKey().toString(), playerTag);
        }
        tag.m_128365_("SpyglassObserved", spyglassObservedTag);

        // Save fully discovered entities for players
        CompoundTag fullyDiscoveredTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Boolean>> playerEntry : playerFullyDiscoveredEntities.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<String, Boolean> discoveredEntry : playerEntry.getValue().entrySet()) {
                playerTag.m_128379_(discoveredEntry.getKey(), discoveredEntry.getValue());
            }
            fullyDiscoveredTag.m_128365_(playerEntry.getKey().toString(), playerTag);
        }
        tag.m_128365_("FullyDiscovered", fullyDiscoveredTag);

        // Save RankX points
        CompoundTag rankXPointsTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Integer>> playerEntry : playerRankXPoints.entrySet()) {
            // Player keys are written as UUID strings, and the entity ids inside are used directly
            // as compound keys.
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<String, Integer> entry : playerEntry.getValue().entrySet()) {
                playerTag.m_128405_(entry.getKey(), entry.getValue());
            }
            rankXPointsTag.m_128365_(playerEntry.getKey().toString(), playerTag);
        }
        tag.m_128365_("RankXPoints", rankXPointsTag);

        // Save ESPoints only if any exist
        if (!playerESPoints.isEmpty()) {
            CompoundTag esPointsTag = new CompoundTag();
            for (Map.Entry<UUID, Map<String, Integer>> playerEntry : playerESPoints.entrySet()) {
                CompoundTag playerTag = new CompoundTag();
                for (Map.Entry<String, Integer> entry : playerEntry.getValue().entrySet()) {
                    playerTag.m_128405_(entry.getKey(), entry.getValue());
                }
                esPointsTag.m_128365_(playerEntry.getKey().toString(), playerTag);
            }
            tag.m_128365_("ESPoints", esPointsTag);
        }

        // Save per-challenge RankX points
        CompoundTag rankXChallengePointsTag = new CompoundTag();
        // This is nested three levels deep: player UUID string, then entity id, then challenge
        // name with its point total.
        for (Map.Entry<UUID, Map<String, Map<String, Integer>>> playerEntry : playerRankXChallengePoints.entrySet()) {
            CompoundTag perPlayer = new CompoundTag();
            for (Map.Entry<String, Map<String, Integer>> perEntity : playerEntry.getValue().entrySet()) {
                CompoundTag perEntityTag = new CompoundTag();
                for (Map.Entry<String, Integer> perChallenge : perEntity.getValue().entrySet()) {
                    perEntityTag.m_128405_(perChallenge.getKey(), perChallenge.getValue());
                }
                perPlayer.m_128365_(perEntity.getKey(), perEntityTag);
            }
            rankXChallengePointsTag.m_128365_(playerEntry.getKey().toString(), perPlayer);
        }
        tag.m_128365_("RankXChallengePoints", rankXChallengePointsTag);

        // Save S-Rank tracking: S reached day
        CompoundTag sReachedDayTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Long>> playerEntry : playerSReachedDay.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<String, Long> entry : playerEntry.getValue().entrySet()) {
                playerTag.m_128356_(entry.getKey(), entry.getValue());
            }
            sReachedDayTag.m_128365_(playerEntry.getKey().toString(), playerTag);
        }
        tag.m_128365_("SReachedDay", sReachedDayTag);

        // Save S-Rank tracking: sessions since S
        CompoundTag sessionsSinceSTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Integer>> playerEntry : playerSessionsSinceS.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<String, Integer> entry : playerEntry.getValue().entrySet()) {
                playerTag.m_128405_(entry.getKey(), entry.getValue());
            }
            sessionsSinceSTag.m_128365_(playerEntry.getKey().toString(), playerTag);
        }
        tag.m_128365_("SessionsSinceS", sessionsSinceSTag);

        // Save S-Rank tracking: last session day
        CompoundTag lastSessionDayTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Long>> playerEntry : playerLastSessionDay.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<String, Long> entry : playerEntry.getValue().entrySet()) {
                playerTag.m_128356_(entry.getKey(), entry.getValue());
            }
            lastSessionDayTag.m_128365_(playerEntry.getKey().toString(), playerTag);
        }
        tag.m_128365_("LastSessionDay", lastSessionDayTag);

        // Save biomes seen per entity
        CompoundTag biomesSeenTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Set<String>>> playerEntry : playerBiomesSeenForEntity.entrySet()) {
            CompoundTag perPlayer = new CompoundTag();
            for (Map.Entry<String, Set<String>> perEntity : playerEntry.getValue().entrySet()) {
                // Each set becomes a ListTag of StringTags. Set iteration order is not stable, so
                // the saved list order carries no meaning.
                ListTag list = new ListTag();
                for (String biomeId : perEntity.getValue()) {
                    list.add(StringTag.m_129297_(biomeId));
                }
                perPlayer.m_128365_(perEntity.getKey(), list);
            }
            biomesSeenTag.m_128365_(playerEntry.getKey().toString(), perPlayer);
        }
        tag.m_128365_("BiomesSeenForEntity", biomesSeenTag);

        // Save RankX Observe challenge per-instance tracking
        CompoundTag observedInstancesTag = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Set<String>>> playerEntry : playerRankXObservedInstances.entrySet()) {
            CompoundTag perPlayer = new CompoundTag();
            for (Map.Entry<String, Set<String>> perEntity : playerEntry.getValue().entrySet()) {
                ListTag list = new ListTag();
                for (String uuidStr : perEntity.getValue()) {
                    list.add(StringTag.m_129297_(uuidStr));
                }
                perPlayer.m_128365_(perEntity.getKey(), list);
            }
            observedInstancesTag.m_128365_(playerEntry.getKey().toString(), perPlayer);
        }
        tag.m_128365_("RankXObservedInstances", observedInstancesTag);

        // Save Global Benefit index per player
        if (!playerGlobalBenefitIndex.isEmpty()) {
            CompoundTag gbTag = new CompoundTag();
            for (Map.Entry<UUID, Integer> entry : playerGlobalBenefitIndex.entrySet()) {
                gbTag.m_128405_(entry.getKey().toString(), entry.getValue());
            }
            tag.m_128365_("GlobalBenefitIndex", gbTag);
        }

        // Save disabled Global Benefit indices per player
        if (!playerDisabledGlobalBenefits.isEmpty()) {
            CompoundTag gbdTag = new CompoundTag();
            for (Map.Entry<UUID, Set<Integer>> entry : playerDisabledGlobalBenefits.entrySet()) {
                ListTag list = new ListTag();
                for (Integer idx : entry.getValue()) {
                    // Null indices are skipped, so a set that holds only null saves as an empty
                    // list under that player's key.
                    if (idx != null) list.add(IntTag.m_128679_(idx));
                }
                gbdTag.m_128365_(entry.getKey().toString(), list);
            }
            tag.m_128365_("GlobalBenefitDisabled", gbdTag);
        }

        return tag;
    }
}
